/*
 * Lets the user pick a train station and returns it to the calling activity. onCreate shows
 * loading dialog 1 and calls setTrains, which loads the stations on a worker thread and posts the
 * adapter setup back through handler. The two order buttons switch between the loaded order
 * (abcOrder reloads via setTrains) and a sorted copy (nearbyOrder via orderTrainstations), and
 * only one of them is visible at a time. A tapped row ends the activity with Globals.OK and the
 * station in the intent; cancel and the back key end it with Globals.NOT_OK.
 */
package com.Beltemex.planner;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.model.TrainsAdapter;
import com.Beltemex.model.Trainstation;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Trainstation selector activity
 */
public class TrainstationSelector extends BaseMenuActivity 
{
	Button cancel = null;
	ListView listTrainstations = null;
	TextView title = null;
	
	/**
	 * The list currently shown: setTrains replaces it from its worker thread, and
	 * orderTrainstations replaces it with a sorted copy on the UI thread.
	 */
	ArrayList<Trainstation> trainstions = new ArrayList<Trainstation>();
	/**
	 * Created on the UI thread, so runnables posted from worker threads update the views there.
	 */
	Handler handler = new Handler();
	
	/** Google analytics */
	public GoogleAnalyticsTracker mAnalyticsTracker;		// Google Analytics tracker object
	
	//order
	Button abcOrder = null;
	Button nearbyOrder = null;
	
	/**
     * onCreate
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.trainstations); 
        
        //google analytics
        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
    	mAnalyticsTracker.start(Globals.UA, 60, this);
    	mAnalyticsTracker.trackPageView("/TrainstationsListScreen");
    	
    	//flurry
        FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
        
        title = (TextView)findViewById(R.id.title);
        title.setText(trans("Trainstations.title"));
        cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {          	
            	Intent i = new Intent();
            	// An empty intent with Globals.NOT_OK tells the caller that no station was picked.
            	setResult(Globals.NOT_OK, i);
        		finish();
            }
        });
        
        //order
        abcOrder = (Button)findViewById(R.id.abcOrder);
        nearbyOrder = (Button)findViewById(R.id.nearbyOrder);
        
        abcOrder.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				abcOrder();
			}
    	});
        
        nearbyOrder.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				//check if we have a valid geopoint
				if( Globals.geoPoint != null && (Globals.geoPoint.getLatitudeE6() != 0 || Globals.geoPoint.getLongitudeE6() != 0) )
				{
					// A point of exactly 0,0 counts the same as no location, so nearby sorting
					// runs only with a non-null, non-zero point.
					nearbyOrder();
				}
				else
				{
					//show toast
					Log.v("9292ov", "Globals.geoPoint: " + "null");
					handler.post(new Runnable() 
					{
				        public void run() 
				        {
				        	Toast.makeText(TrainstationSelector.this, trans("Globals.GPS"), Toast.LENGTH_LONG).show();	
				        }
				    });
					
				}
			}
    	});
        nearbyOrder.setText(trans("Trainstions.nearby"));
        
        /** Buttons */ 
        cancel.setText(trans("Globals.BACK"));

	    //trainstions
		listTrainstations = (ListView)findViewById(R.id.listTrainstations);
		// Dialog 1 is the spinner from onCreateDialog; setTrains dismisses it once loading
		// succeeds or fails.
		showDialog(1);
		
	   try
	   {			    
		   // setTrains returns as soon as its thread starts, so load errors are handled inside
		   // that thread, not by this catch.
		   setTrains();

	    }
	    catch (Exception e)
	    {
		}
	   
	   //listener for train selector screen
	   listTrainstations.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	   { 
		   public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
			    // The item is read from the current adapter, so the position maps to the station
			    // in whatever order is on screen.
			    Trainstation trainstation = (Trainstation) listTrainstations.getAdapter().getItem(position); 
			 
			    Intent data = new Intent();			
	
				data.putExtra("train", trainstation.getName());		
								
				// Putting the station object in the intent needs Trainstation to be Serializable
				// or Parcelable; the caller gets the name under "train" and the object under
				// "trainstation".
				data.putExtra("trainstation", trainstation);		
									
				
				setResult(Globals.OK, data);
	
				//return to the calling activity
				finish();   
				
		   }
	   });	
	 }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// The back key ends the screen like cancel does, and returning true skips the default
    	// handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	    	Intent data = new Intent();
	    		    	
	    	setResult(Globals.NOT_OK, data);
			finish();
	        return true;
	    }
	    else 
	    {
	        return super.onKeyDown(keyCode, event);
	    }
    }
    
    public void onStop()
    {
    	super.onStop();
      	FlurryAgent.onEndSession(this);
    	mAnalyticsTracker.stop();
    }   
	
	//helper
	@Override
    protected Dialog onCreateDialog(int id) 
    {
        switch (id) 
        {
        // Only id 1 exists. It is cancelable so the user can leave the spinner, and any other id
        // gives no dialog.
        case 1:
            ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(trans("Globals.PLEASE_WAIT"));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
            loadingDialog.setTitle(trans("Globals.PLEASE_WAIT"));
            return loadingDialog;
        }
        return null;
     }
 
	/**
	 * Gets the unsorted order back by reloading through setTrains, then offers the nearby button
	 * again.
	 */
	void abcOrder()
	{
		showDialog(1);
		
		//set trains
		setTrains();
		
		abcOrder.setVisibility(View.GONE);
		nearbyOrder.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sorts what is already loaded. With an empty list there is nothing to sort, so the spinner is
	 * dismissed at once; either way the buttons swap.
	 */
	void nearbyOrder()
	{
		//show dialog
		showDialog(1);
		
		if( trainstions != null && trainstions.size() > 0)
		{
			//set trains in right order
			orderTrainstations();
		}
		else
		{
			//nothing to order
			dismissDialog(1);
		}
		
		abcOrder.setVisibility(View.VISIBLE);
		nearbyOrder.setVisibility(View.GONE);
	}
	
	/**
	 * Fetches the stations off the UI thread. On failure it dismisses the spinner, shows a
	 * no-internet toast and leaves the list as it is; on success it posts the adapter setup back
	 * to the UI thread.
	 */
	void setTrains()
	{
		Thread t = new Thread()
		{ 
			public void run()
			{
				try
				{	
					//get trainstations
					trainstions = Utils.getTrainstations(mContext);
				}
				catch(Exception e)
				{
					Log.v("9292ov", "exception while getting trainstation list: " + e);
					e.printStackTrace();
					
					handler.post(new Runnable() 
					{
				        public void run() 
				        {
				        	//dismiss dialog
							dismissDialog(1);
							
				        	Toast.makeText(TrainstationSelector.this, trans("Globals.NO_INTERNET"), Toast.LENGTH_LONG).show();	
				        }
				    });
					
					return;
				}
				
				
				handler.post(new Runnable() 
				{
			        public void run() 
			        {
			        	TrainsAdapter   adapter = new TrainsAdapter(TrainstationSelector.this, R.layout.location_row, trainstions);
						listTrainstations.setAdapter(adapter);
	   			  		listTrainstations.setCacheColorHint(0);				   			  		
	   			  		listTrainstations.setFastScrollEnabled(true);
	   			  		listTrainstations.setDividerHeight(0);
	   			  		
	   			  		// dismissDialog throws IllegalArgumentException if dialog 1 is not
	   			  		// showing, so that case is only logged.
	   			  		try
						{
	   			  			//dismiss dialog
	   			  			dismissDialog(1);
						}
						catch(IllegalArgumentException e)
						{
							e.printStackTrace();
						}   			  					            
			        }
			    });
			}
		}; 
		
		t.start(); 
	}
	
	/**
	 * Sorts a copy on a worker thread, using Trainstation's own compareTo order, so the list on
	 * screen is not reordered under its adapter. The copy replaces trainstions only inside the
	 * posted UI runnable.
	 */
	void orderTrainstations()
	{
		//show dialog
		showDialog(1);
		
		//sorted apart from the list on screen
		final ArrayList<Trainstation> sorted = new ArrayList<Trainstation>(trainstions);
		Thread t = new Thread()
		{ 
			public void run()
			{
				//order trainstions
				Collections.sort(sorted);
				
				handler.post(new Runnable() 
				{
			        public void run() 
			        {
			        	//set
			        	trainstions = sorted;
			        	TrainsAdapter   adapter = new TrainsAdapter(TrainstationSelector.this, R.layout.location_row, trainstions);
						listTrainstations.setAdapter(adapter);
	   			  		listTrainstations.setCacheColorHint(0);				   			  		
	   			  		listTrainstations.setFastScrollEnabled(true);
	   			  		listTrainstations.setDividerHeight(0);
		  	    				   			  		
				   			  //dismiss dialog
		   			  		dismissDialog(1);
			        }
			    });        
			}
		}; 
		
		t.start();
	}
}
