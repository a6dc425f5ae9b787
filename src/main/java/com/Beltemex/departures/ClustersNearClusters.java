/*
 * Shows the stop areas near a stop area passed in the intent extra "currentCluster", with each
 * one's next departures. A worker thread fetches up to CLUSTER_LIMIT nearby stop areas and their
 * departures while progress dialog 1 is shown. It then posts back to the UI thread, which builds
 * one row per stop area in the content layout and dismisses the dialog. Tapping a row that has
 * departures opens DeparturesForClusterScreen for that stop area; failures add a single message
 * row.
 */
package com.Beltemex.departures;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.Departure;
import com.Beltemex.R;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.StopArea;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

public class ClustersNearClusters extends BaseMenuActivity 
{
	/**
	 * Inflates the plain message rows; createClustersInterface fetches its own inflater.
	 */
	LayoutInflater 			inflater 		= null;
	
	TextView title = null;
	Button back = null;
	LinearLayout content = null;
	StopArea currentCluster = null;
	/**
	 * The worker thread replaces this list, and the UI-thread runnable reads it only after the
	 * post.
	 */
	ArrayList<StopArea> clustersNear = new ArrayList<StopArea>();
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it from the
	 * worker run on the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * Caps the fetch request, the departure preload loop and the number of rows drawn.
	 */
	private static int CLUSTER_LIMIT = 6; 
	public GoogleAnalyticsTracker mAnalyticsTracker;
	
    /**
     * Sets up the views, reads the stop area from the intent, shows the progress dialog and starts
     * the worker thread; the rows appear only when the worker posts its result.
     */
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        // A window feature must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cluster_of_cluster);
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FlurryAgent.onStartSession(this, Globals.FLURRY_ID);

		/*Google Analytics*/
        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
	    mAnalyticsTracker.start(Globals.UA, 60, this);
	    mAnalyticsTracker.trackPageView("/Clusters");
	    
	    title = (TextView)this.findViewById(R.id.title);
	    back = (Button)this.findViewById(R.id.back);
	    content = (LinearLayout)this.findViewById(R.id.content);
	    
	    title.setText(trans("ClusterCluster.title"));
	    back.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v) 
	    	{
	    		finish();
	    	}
	    });
	    
		// Without the extra, currentCluster stays null; getLat then throws inside the worker, and
		// the catch below shows the network message row.
		if(getIntent().getSerializableExtra("currentCluster")!= null)
		{
			currentCluster = (StopArea)getIntent().getSerializableExtra("currentCluster");
		}
		
		// Builds the dialog through onCreateDialog(1); both posted runnables dismiss it.
		showDialog(1);
		// Captured as final so the anonymous thread can pass it as the Context.
		final Context activity = this;
		new Thread() 
		{ 
		    public void run() 
		    {
		    	try 
		    	{
		    		// Uses the current stop area's coordinates and CLUSTER_LIMIT as the count.
		    		clustersNear = Utils.getClusters(currentCluster.getLat() ,currentCluster.getLon(), "2000", CLUSTER_LIMIT, activity, false);
		    		int i = 0 ;
		    		// Loads departures for the first CLUSTER_LIMIT entries on this thread, off the
		    		// UI thread; with 8 results only the first 6 are fetched and the loop breaks
		    		// on the seventh.
		    		for (StopArea cluster : clustersNear)
		    		{
		    			 if (i < CLUSTER_LIMIT){
		    				 i++;
		    			  cluster.getDepartures(activity, false);
		    			 }
		    			 else
		    			 {
		    				 break;
		    			 }
		    		}
		    		
		    		// Views may only change on the UI thread, so the list is handed over through
		    		// the handler.
		    		handler.post(new Runnable() 
		    		{
						public void run() 
						{
							// With no nearby stop areas there is nothing to list: a toast is shown
							// and the screen closes.
							if (clustersNear.size()==0)
							{
								 Toast.makeText(ClustersNearClusters.this, trans("ClusterCluster.no_clusters"), Toast.LENGTH_LONG).show();
								 finish();
							}
							else
							{
							    createClustersInterface(clustersNear, true);
							}
							try {
								dismissDialog(1);
							} catch (IllegalArgumentException e) {
								// the screen is gone, and its dialog with it
							}
						}
					});
				} 
		    	catch (Exception e1) 
				{
		    		// views may only be touched on the UI thread
		    		handler.post(new Runnable()
		    		{
		    			public void run()
		    			{
		    				showMessageRow(trans("Globals.INTERNET_SHORT"), "", null);
		    				try {
		    					dismissDialog(1);
		    				} catch (IllegalArgumentException e) {
		    					// the screen is gone, and its dialog with it
		    				}
		    			}
		    		});
					// Runs after the post, so the trace is printed while the message row may still
					// be waiting in the queue.
					e1.printStackTrace();
				}
		    } 
		}.start();
    }
    /**
     * Adds one row built from the departure-row layout: message goes into the name field and
     * message2 into the second time slot. The arrow is shown and the row made clickable only when
     * a listener is given; every call here passes null.
     */
    private void showMessageRow(String message, String message2, View.OnClickListener listener)
    {
    	View v = inflater.inflate(R.layout.locations_row, null);
	    		
		TextView sagetuta 			= (TextView)v.findViewById(R.id.sagetuta);
		TextView name 				= (TextView)v.findViewById(R.id.name);
		TextView hour1 				= (TextView)v.findViewById(R.id.hour1);
		TextView hour2 				= (TextView)v.findViewById(R.id.hour2);
		TextView hour3 				= (TextView)v.findViewById(R.id.hour3);
		TextView place1 			= (TextView)v.findViewById(R.id.place1);
		TextView place2 		    = (TextView)v.findViewById(R.id.place2);
		TextView place3 			= (TextView)v.findViewById(R.id.place3);
		ImageView star 				= (ImageView)v.findViewById(R.id.image);
		
		if(listener == null)
		{
			sagetuta.setVisibility(View.GONE);
		}
		else
		{
			sagetuta.setVisibility(View.VISIBLE);
			v.setOnClickListener(listener);
		}
		
		name.setText(message);
		hour2.setText(message2);
		
		content.addView(v);
    }
    /**
     * Builds one row per stop area. With first true, rows stop after CLUSTER_LIMIT; with false,
     * all stop areas are drawn. For example, 8 stop areas with first true give rows for the first
     * 6 only.
     */
    private void createClustersInterface(ArrayList<StopArea> clusters, boolean first)
    {
    	int i = 0;
    	for(final StopArea s : clusters)
    	{
    		 // i rises before a row is built, so rows that fall back to the network message at the
    		 // continue below also count toward the limit.
    		 if (!first || (first && i <CLUSTER_LIMIT))
    		 {
    			i++;
    		
	    		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); //create the row in relation to the departures
	    		View v = inflater.inflate(R.layout.locations_row, null);
	    		// Fetched again on the UI thread. A null result means the departures could not be
	    		// loaded, and a message row takes this stop area's place.
	    		ArrayList<Departure> departures = s.getDepartures(mContext, false);
	    		
	    		if(departures == null)
	    		{
	    			showMessageRow(s.getName(), trans("Globals.INTERNET_SHORT"), null);
	    			continue;
	    		}
	    		
	    		TextView sagetuta = (TextView)v.findViewById(R.id.sagetuta);
	    		
	    		// Only rows with at least one departure get the arrow and open the detail screen.
	    		if(departures.size() > 0)
	    		{
	    			v.setOnClickListener(new View.OnClickListener() 
	    			{
						public void onClick(View v) 
						{
							Intent i = new Intent(ClustersNearClusters.this,
									DeparturesForClusterScreen.class);
							i.putExtra("cluster", s);
							startActivity(i);
						}
					});
	    			sagetuta.setVisibility(View.VISIBLE);
	    		}
	    		else
	    		{
	    			sagetuta.setVisibility(View.GONE);
	    		}
				
				TextView name = (TextView)v.findViewById(R.id.name);
				TextView hour1 = (TextView)v.findViewById(R.id.hour1);
				TextView hour2 = (TextView)v.findViewById(R.id.hour2);
				
				TextView hour3 = (TextView)v.findViewById(R.id.hour3);
				
				TextView place1 = (TextView)v.findViewById(R.id.place1);
				TextView place2 = (TextView)v.findViewById(R.id.place2);
				TextView place3 = (TextView)v.findViewById(R.id.place3);
				ImageView image = (ImageView)v.findViewById(R.id.image);
					
				// For a fixed mode, keeps only departures whose transport matches the mode and
				// stores them on the stop area. Each block filters the unfiltered list, so when
				// several blocks match, the last one wins. For example, mode "sneltram" keeps
				// departures whose transport is "tram" or contains "sneltram".
				if(!s.getMode().equals("anymode"))
				{
					Log.v("1", "StopArea with name; " + s.getName() + ", and type: " + s.getType());
					if(s.getType().equals(Globals.TYPE_TRAINSTATION))
					{
						name.setText(trans("Locations.trainstation")+" "+s.getName());
					}
					else
					{
						name.setText(s.getName());
					}
					ArrayList<Departure> newdeps = new ArrayList<Departure> ();
								
					if(s.getMode().equals(Globals.TYPE_TRAINSTATION))
					{
						image.setImageResource(R.drawable.train2);
						newdeps = new ArrayList<Departure> ();
						for(final Departure dep : departures)
						{
							if(dep.getHoe().trim().equalsIgnoreCase("intercity") || dep.getHoe().toLowerCase().trim().contains("trein"))
							{
								newdeps.add(dep);
							}
						}
						s.setDepartures(newdeps);
					}
					
					if(s.getMode().equalsIgnoreCase("tram") || s.getMode().equalsIgnoreCase("sneltram") || s.getMode().contains("tram"))
					{
						image.setImageResource(R.drawable.tram2);
						newdeps = new ArrayList<Departure> ();
						for(final Departure dep : departures)
						{
							if(dep.getHoe().trim().equalsIgnoreCase("tram") || dep.getHoe().toLowerCase().trim().contains("sneltram"))
							{
								newdeps.add(dep);
							}
						}
						s.setDepartures(newdeps);
					}
					
					// The "stadsbus" test reads getType, not getMode.
					if(s.getMode().equalsIgnoreCase("nachtbus") || s.getType().equalsIgnoreCase("stadsbus") || s.getMode().contains("liner") || s.getMode().contains("bus"))
					{
						image.setImageResource(R.drawable.bus2);
						newdeps = new ArrayList<Departure> ();
						for(final Departure dep : departures)
						{
							if(dep.getHoe().trim().equalsIgnoreCase("nachtbus") || dep.getHoe().toLowerCase().trim().contains("stadsbus")|| dep.getHoe().toLowerCase().trim().contains("liner")
									 || dep.getHoe().toLowerCase().trim().contains("bus"))
							{
								newdeps.add(dep);
							}
						}
						s.setDepartures(newdeps);
					}
					
					if(s.getMode().equalsIgnoreCase("train") || s.getMode().equalsIgnoreCase("trein") || s.getMode().equalsIgnoreCase("intercity"))
					{
						image.setImageResource(R.drawable.train2);
						newdeps = new ArrayList<Departure> ();
						for(final Departure dep : departures)
						{
							if(dep.getHoe().trim().equalsIgnoreCase("intercity") || dep.getHoe().toLowerCase().trim().contains("trein")|| dep.getHoe().toLowerCase().trim().contains("train"))
							{
								newdeps.add(dep);
							}
						}
						s.setDepartures(newdeps);
					}
					
					if(s.getMode().equalsIgnoreCase("metro") || s.getMode().equalsIgnoreCase("subway"))
					{
						image.setImageResource(R.drawable.metro2);
						newdeps = new ArrayList<Departure> ();
						for(final Departure dep : departures)
						{
							if(dep.getHoe().trim().equalsIgnoreCase("metro") || dep.getHoe().trim().equalsIgnoreCase("subway"))
							{
								newdeps.add(dep);
							}
						}
						s.setDepartures(newdeps);
					}
					
					
					if(s.getMode().equalsIgnoreCase("ferry") || s.getMode().equalsIgnoreCase("Veerboot"))
					{
						image.setImageResource(R.drawable.ferry2);
						newdeps = new ArrayList<Departure> ();
						for(final Departure dep : departures)
						{
							if(dep.getHoe().trim().equalsIgnoreCase("ferry") || dep.getHoe().trim().equalsIgnoreCase("Veerboot") )
							{
								newdeps.add(dep);
							}
						}
						s.setDepartures(newdeps);
					}
					// From here the rows show the list the stop area returns after filtering.
					departures = s.getCachedDepartures();
				}
				else
				{
					name.setText(s.getName());
					hour2.setText("");
					place2.setText(trans("Locations.choose_stop"));
					place2.setTextColor(Color.rgb(127, 127, 127));
				}
				
				
				
				// Also runs for "anymode", so with no departures the grey no-departures text
				// replaces the choose-stop prompt.
				if(departures.size() == 0)
				{
					hour2.setText("");
					place2.setText(trans("Locations.no_departures"));
					place2.setTextColor(Color.rgb(127, 127, 127));
				}
				else if(!s.getMode().equals("anymode"))
				{
					place2.setTextColor(Color.BLACK);
				}
				
				//if we want to see + minutes alert
				if(departures.size() > 0 && !s.getMode().equals("anymode"))
				{
					Departure dep = departures.get(0);
					if (dep.getStatus().trim().startsWith("+0")==true)
					{
						hour1.setTextColor(Color.BLACK);
					}
					else if (dep.getStatus().trim().startsWith("+") == true)
					{
						hour1.setTextColor(Color.RED);
					}
					else if (dep.getStatus().trim().startsWith("vervalt") == true)
					{
						hour1.setTextColor(Color.RED);
					}
					else
					{
						hour1.setTextColor(Color.BLACK);
					}
					dep = departures.get(0);
					hour1.setText(dep.getVertrek().trim() + " ");
					place1.setText(dep.getNaar().trim());
					Log.d("dep hoe ", dep.getHoe());
					
					// The icon is set again from the first departure's transport, overriding the
					// mode icon. Later matches win: "nachtbus" ends on the bus icon.
					if(dep.getHoe().toLowerCase().trim().equals("tram") || dep.getHoe().toLowerCase().trim().equals("sneltram"))
					{
						image.setImageResource(R.drawable.tram2);
					}
					if(dep.getHoe().toLowerCase().trim().equals("train") 
							|| dep.getHoe().toLowerCase().trim().equals("stoptrein") 
							|| dep.getHoe().toLowerCase().trim().equals("intercity") 
							|| dep.getHoe().toLowerCase().trim().equals("trein"))
					{
						image.setImageResource(R.drawable.train2);
					}
					if(dep.getHoe().toLowerCase().trim().contains("bus") || dep.getHoe().toLowerCase().trim().contains("liner"))
					{
						image.setImageResource(R.drawable.bus2);
					}
					if(dep.getHoe().toLowerCase().trim().equals("metro"))
					{
						image.setImageResource(R.drawable.metro2);
					}
					if(dep.getHoe().toLowerCase().trim().equals("ferry") || dep.getHoe().toLowerCase().trim().equals("veerdienst"))
					{
						image.setImageResource(R.drawable.ferry2);
					}
					
				}
				
				// The second and third slots use the same status colouring as the first; filling
				// the second also turns place1 black.
				if(departures.size() > 1 && !s.getMode().equals("anymode"))
				{
					place1.setTextColor(Color.BLACK);
					//hour2
					Departure dep = departures.get(1);
					if (dep.getStatus().trim().startsWith("+0")==true)
					{
						hour2.setTextColor(Color.BLACK);
					}
					else if (dep.getStatus().trim().startsWith("+") == true)
					{
						hour2.setTextColor(Color.RED);
					}
					else if (dep.getStatus().trim().startsWith("vervalt") == true)
					{
						hour2.setTextColor(Color.RED);
					}
					else
					{
						hour2.setTextColor(Color.BLACK);
					}
					hour2.setText(dep.getVertrek().trim() + " ");
					place2.setText(dep.getNaar().trim());
				}
				
				if(departures.size() > 2 && !s.getMode().equals("anymode"))
				{
					Departure dep = departures.get(2);
					if (dep.getStatus().trim().startsWith("+0")==true)
					{
						hour3.setTextColor(Color.BLACK);
					}
					else if (dep.getStatus().trim().startsWith("+") == true)
					{
						hour3.setTextColor(Color.RED);
					}
					else if (dep.getStatus().trim().startsWith("vervalt") == true)
					{
						hour3.setTextColor(Color.RED);
					}
					else
					{
						hour3.setTextColor(Color.BLACK);
					}
					hour3.setText(dep.getVertrek().trim() + " ");
					place3.setText(dep.getNaar().trim());
				}
				
				// A train-station type forces the train icon last, whatever the mode or the
				// departures chose.
				if(s.getType().equals(Globals.TYPE_TRAINSTATION))
				{
					image.setImageResource(R.drawable.train2);
				}
				
				content.addView(v); //adds the created view to the list
    		 }
    	}
    }
    /**
     * Returns null for any id other than 1. The dialog can be cancelled, but cancelling does not
     * stop the worker thread, which still posts its result.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	ProgressDialog progressDialog = null;
    		
    	if(id == 1)
    	{
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(trans("Locations.calculating"));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCancelable(true);
	        progressDialog.setTitle(trans("Globals.PLEASE_WAIT"));
    	}
    	
    	return progressDialog;
	}
}
