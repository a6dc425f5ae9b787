/*
 * Shows a saved travel advice. The launching Intent supplies an Advice and a Solution; onCreate
 * fills the from/to/via/date fields from them, then posts one task to the main thread. That task
 * turns each stop of the first route into a row and writes the same steps into the plain-text
 * email body. The button handlers pass the advice data on to the share, costs and replan screens,
 * and show-steps toggles the rows for intermediate stops. Share does nothing until the row builder
 * has set emailIsReady, because until then the email text is incomplete.
 */
package com.Beltemex.planner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.GeoMap;
import com.Beltemex.R;
import com.Beltemex.departures.DeparturesForClusterScreen;
import com.Beltemex.meer.OVMap;
import com.Beltemex.model.Advice;
import com.Beltemex.model.Location;
import com.Beltemex.model.Ov;
import com.Beltemex.model.Route;
import com.Beltemex.model.Solution;
import com.Beltemex.model.Stop;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.StopArea;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AdviceSavedDetails extends BaseMenuActivity implements OnClickListener{
	Button back=null, save=null, replan=null;
	TextView showSteps = null;
	TextView title=null;
	LinearLayout routeStepsLayout = null;
	TextView from = null, to=null, via=null, date = null, costs=null, share=null;
	/**
	 * Read from the "advice" extra in onCreate; later code calls its getters directly, so this
	 * screen expects that extra to be present.
	 */
	Advice currentAdvice = null;
	Solution currentSolution = null;
	Handler handler = new Handler();
	/**
	 * fromString and toString stay empty until an arrival row is built; the share screen receives
	 * whatever they hold at that moment.
	 */
	String fromString = "", toString="", viaString="";
	boolean stepsShowed = false;
	TextView fromText = null, toText= null, viaText=null;
	public GoogleAnalyticsTracker mAnalyticsTracker;

	/**
	 * Plain-text copy of the route built in the same pass as the rows: a header line, one entry
	 * per step, then a closing line.
	 */
	String email = "";
	String dateArrival = "";
	/**
	 * Arrival time of the most recent arrival row built, so the last arrival in the route is what
	 * ends up in dateArrival.
	 */
	String hourArrival = "";
	/**
	 * Set only after every stop has been added to the email; the share handler checks it so it
	 * never sends a partial body.
	 */
	volatile boolean emailIsReady = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advice);

		addFromToVia();
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
	    mAnalyticsTracker.start(Globals.UA, 60, this);
	    mAnalyticsTracker.trackPageView("/AdviseSavedDetails");
	    FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		// The Intent extras are read before any view is filled, because the from/to/via and date
		// fields below depend on them.
		if (getIntent().getSerializableExtra("advice") != null){
			currentAdvice  = (Advice)getIntent().getSerializableExtra("advice");
		}
		if (getIntent().getSerializableExtra("solution") != null){
			currentSolution = (Solution)getIntent().getSerializableExtra("solution");
		}

		back = (Button)findViewById(R.id.back);
		save = (Button)findViewById(R.id.save);
		replan = (Button)findViewById(R.id.replan);
		costs = (TextView)findViewById(R.id.costs);
		share = (TextView)findViewById(R.id.share);
		showSteps = (TextView)findViewById(R.id.showSteps);
		title = (TextView)findViewById(R.id.title);

		back.setOnClickListener(this);
		save.setOnClickListener(this);
		costs.setOnClickListener(this);
		share.setOnClickListener(this);
		replan.setOnClickListener(this);
		showSteps.setOnClickListener(this);
		fromText = (TextView)findViewById(R.id.fromText);
		toText = (TextView)findViewById(R.id.toText);
		viaText = (TextView)findViewById(R.id.viaText);
		fromText.setText(trans("AdviceScreen.fromText"));
		toText.setText(trans("AdviceScreen.toText"));
		viaText.setText(trans("AdviceScreen.viaText"));
		title.setText(trans("AdviseScreen.title"));
		costs.setText(trans("AdviceScreen.costs"));
		showSteps.setText(trans("AdviceScreen.show_steps"));
		costs.setText(trans("AdviceScreen.costs"));
		share.setText(trans("AdviceScreen.share"));
		replan.setText(trans("AdviceScreen.replan"));
		// A saved advice cannot be saved again, so save is hidden and replan is shown in its
		// place.
		save.setVisibility(View.GONE);
		replan.setVisibility(View.VISIBLE);
		replan.setText(trans("AdviceScreen.replan"));
		routeStepsLayout = (LinearLayout)findViewById(R.id.routeStepsLayout);
		from = (TextView)findViewById(R.id.from);
		to = (TextView)findViewById(R.id.to);
		date = (TextView)findViewById(R.id.date);

		via = (TextView)findViewById(R.id.via);
		viaString = currentAdvice.getViaplace();

		// The via field is only set up when the via place has non-blank text.
		if (!viaString.trim().equals(""))
			setVia(viaString);
		from.setText(currentAdvice.getFromPlace());
		to.setText(currentAdvice.getToPlace());
		via.setText(currentAdvice.getViaplace());
		
		Locale l;
		if (Globals.LANGUAGE.equals(Globals.LANGUAGE_ENGLISH)) {
			l = Locale.ENGLISH;
		}
		else {
			// Any language other than English falls back to a Dutch locale for weekday and month
			// names.
			l = new Locale("NL", "nl");
		}
		
		// Output pattern with full weekday, day number and full month name; the year is not shown.
		final SimpleDateFormat sdfTo = new SimpleDateFormat("EEEE d MMMMM", l);
		final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		Date datee;
		String dateString = "";
		try{
			// Dashes are removed from the departure date so it matches the eight-digit
			// day-month-year pattern. If parsing fails, the exception is only printed and
			// dateString stays empty.
			datee = sdf.parse(currentSolution.getDeparturedate().replace("-", ""));
			String newDate = sdfTo.format(datee);
			newDate = Utils.fixDateLocaleWithWeekdayFirstAndMonthLast(newDate);
			dateString = newDate.trim()+" "+trans("Globals.email_at")+" "+currentSolution.getDeparturetime().trim();
		}
		catch (Exception e){e.printStackTrace();}
		
		date.setText(dateString);
		showSteps.setOnClickListener(this);
		// Email header: the travel-advice phrase with its quotes removed, from place, the
		// lowercased "to" word with its colon turned into a space, to place, and the date string
		// built above.
		email+= trans("Globals.email_travel_advise").replace("\"", "") + " "+from.getText().toString()+" "+trans("Planner.to").replace(":", " ").toLowerCase()+to.getText().toString()+" "+trans("Globals.on")+" "+dateString+"\n\n";

		// The thread only posts a Runnable to the handler, so all row building runs on the main
		// thread once onCreate has returned.
		Thread th = new Thread(){
			public void run(){
				handler.post(new Runnable(){
					LayoutInflater inflater;
					public void run(){
						// With no advice, no solution, no routes, or a first route without stops,
						// a toast is shown and the screen closes instead of drawing rows.
						if (currentAdvice == null || currentSolution == null || currentSolution.getRoutes().isEmpty() || currentSolution.getRoutes().get(0).getStops() == null || currentSolution.getRoutes().get(0).getStops().isEmpty()){
							Toast.makeText(AdviceSavedDetails.this, trans("Planner.no_route"), Toast.LENGTH_LONG).show();
							finish();
						}
						else{
							ArrayList<Stop> stops = currentSolution.getRoutes().get(0).getStops();
							inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// Rows are added in stop order, so the layout and the email list the
							// steps in the same sequence.
							for (int i = 0; i< stops.size();i++){
								addStop(stops, i);
							};
							email+="\n\n"+ trans("Email.last_line");
							emailIsReady = true;
							try{
								// The advice's own date is parsed as it is, without removing
								// dashes, and combined with the last arrival time into
								// dateArrival.
								Date datee = sdf.parse(currentAdvice.getDate());
								String newDate = sdfTo.format(datee);
								newDate = Utils.fixDateLocaleWithWeekdayFirstAndMonthLast(newDate);
								dateArrival = newDate+" "+hourArrival;
							}
							catch (Exception e){e.printStackTrace();}
						}
					}
					public void addStop(final ArrayList<Stop> stops, final int i){
						final Stop cstop = stops.get(i);
						final String stopName;
						// "treinstation" is removed from both place and stop name before they are
						// compared. Place "X" with name "Y" gives "X Y"; if both reduce to "X",
						// the label is just "X " with a trailing space.
						if (!cstop.getStopplace().replace("treinstation", "").trim().equals(cstop.getStopname().replace("treinstation", "").trim())){
							stopName = cstop.getStopplace().replace("treinstation", "").trim()+ " "+cstop.getStopname().replace("treinstation", "").trim();
						}
						else{
							stopName = cstop.getStopname().replace("treinstation", "").trim()+" ";
						}

						if (cstop.getType().equals(Globals.TYPE_DEPARTURE)){
							// A departure stop that carries a walk time becomes a walking row
							// instead of a vehicle departure.
							if (cstop.getWalktime().length()>0){
								View v = inflater.inflate(R.layout.line, null);
								TextView text = (TextView)v.findViewById(R.id.title);
								text.setEllipsize(TruncateAt.MIDDLE);
								text.setText(trans("AdviceScreen.walk")+" "+cstop.getWalktime()+" "+trans("AdviceScreen.minutes"));
								email+= trans("AdviceScreen.walk")+"\n"+cstop.getWalktime()+" "+trans("AdviceScreen.minutes")+"\n\n";
								// The walking row's map runs from this stop to the next one, so a
								// departure with a walk time is expected to have a following stop.
								final Stop next = stops.get(i+1);
								// Decimal commas become dots, so "52,37" is sent to the map as
								// "52.37".
								final String latlat = cstop.getStopLat().replace(",", ".");
								final String lonlon = cstop.getStopLon().replace(",", ".");

								v.setOnClickListener(new OnClickListener(){
									public void onClick(View arg0) {
										Intent map = new Intent(AdviceSavedDetails.this, GeoMap.class);
										map.putExtra("lat2", next.getStopLat().toString());
										map.putExtra("lon2", next.getStopLon().toString());
										map.putExtra("lat", latlat);
										map.putExtra("lon", lonlon);
										startActivity(map);
									}
								});
								routeStepsLayout.addView(v);
							}
							else{
								View v = inflater.inflate(R.layout.header, null);
								final TextView text = (TextView)v.findViewById(R.id.title);
								text.setEllipsize(TruncateAt.MIDDLE);
								String modeid = cstop.getModeid();
								// For these mode ids, and any id ending in "SN", the row and email
								// show the mode without the service id; every other mode shows
								// "mode serviceid".
								if (modeid.equals("IC") || modeid.equals("HSL") || modeid.equals("HSI") || modeid.equals("HSN") || modeid.equals("ICE") || modeid.equals("ICD") || modeid.equals("ST") || modeid.endsWith("SN") || modeid.equals("SPR"))
								{
									text.setText(cstop.getMode()+" - "+cstop.getServicename());
									email+= cstop.getMode()+"\n";
								}
								else{
									text.setText(cstop.getMode()+" "+cstop.getServiceid()+" - "+cstop.getServicename());
									email+= cstop.getMode()+" "+cstop.getServiceid()+"\n";

								}
								// A header row for the vehicle comes first, followed by a separate
								// line row with departure time, stop label and platform.
								v.setPadding(0, 0, 0, 5);
								routeStepsLayout.addView(v);
								
								View vv = inflater.inflate(R.layout.line, null);
								TextView text2 = (TextView)vv.findViewById(R.id.title);
								text2.setEllipsize(TruncateAt.MIDDLE);
								if (cstop.getPlatform().trim().length()>0){
									text2.setText(cstop.getDeparturetime()+"  "+stopName+ " ("+cstop.getPlatform()+") ");
									// "V:" marks a departure line in the email; the platform is
									// added only when it has non-blank text.
									email+= "V: "+stopName+", "+trans("ClusterDepDetails.spoor").toLowerCase()+" "+cstop.getPlatform()+" ("+cstop.getDeparturetime()+")\n";
								}
								else{
									text2.setText(cstop.getDeparturetime()+"  "+stopName);
									email+= "V: "+stopName+" ("+cstop.getDeparturetime()+")\n";
								}
								vv.setOnClickListener(new OnClickListener(){
									public void onClick(View view) {
										makePopupDialog(view, stopName, cstop);
									}
								});
								routeStepsLayout.addView(vv);
							}


						}
						else if (cstop.getType().equals(Globals.TYPE_ARRIVAL)){
							// Arrival stops with an empty place produce no row, no email line and
							// no change to hourArrival.
							if (cstop.getStopplace().trim().length()!=0){
								hourArrival = cstop.getArrivaltime();
								View vv = inflater.inflate(R.layout.line, null);
								TextView text2 = (TextView)vv.findViewById(R.id.title);
								text2.setEllipsize(TruncateAt.MIDDLE);
								if (!cstop.getPlatform().trim().equals("")){
									text2.setText(cstop.getArrivaltime()+"  "+stopName+ " ("+cstop.getPlatform()+") ");
									email+= "A: "+stopName+", "+trans("ClusterDepDetails.spoor").toLowerCase()+" "+cstop.getPlatform()+" ("+cstop.getArrivaltime()+")\n";
								}
								else{
									text2.setText(cstop.getArrivaltime()+"  "+stopName);
									// Only the arrival line without a platform ends with a blank
									// line in the email.
									email+= "A: "+stopName+" ("+cstop.getArrivaltime()+")\n\n";
								}
								vv.setOnClickListener(new OnClickListener(){
									public void onClick(View view) {
										makePopupDialog(view, stopName, cstop);
									}
								});
								routeStepsLayout.addView(vv);
								fromString = currentAdvice.getFromPlace();
								toString = currentAdvice.getToPlace();
								if (cstop.getWalktime().length()>0){
									View v = inflater.inflate(R.layout.line, null);
									TextView text = (TextView)v.findViewById(R.id.title);
									text.setEllipsize(TruncateAt.MIDDLE);
									text.setText(trans("AdviceScreen.walk")+" "+cstop.getWalktime()+" "+trans("AdviceScreen.minutes"));
									email+= trans("AdviceScreen.walk")+"\n"+cstop.getWalktime()+" "+trans("AdviceScreen.minutes")+"\n\n";
									final String lat2,lon2;
									// Near the end of the list the walk leads to the advice
									// destination. With 5 stops, i = 3 or 4 uses the destination
									// coordinates, and a smaller i uses the next stop's
									// coordinates.
									if (i >= stops.size()-2){
										lat2 = currentAdvice.getTolat().replace(",", ".");
										lon2 = currentAdvice.getTolon().replace(",", ".");
									}
									else{
										lat2 = stops.get(i+1).getStopLat().replace(",", ".");
										lon2 = stops.get(i+1).getStopLon().replace(",", ".");

									}
									
									v.setOnClickListener(new OnClickListener(){
										public void onClick(View arg0) {
											Intent map = new Intent(AdviceSavedDetails.this, GeoMap.class);
											map.putExtra("lat", cstop.getStopLat().toString());
											map.putExtra("lon", cstop.getStopLon().toString());
											map.putExtra("lon2", lon2);
											map.putExtra("lat2", lat2);
											startActivity(map);
										}
									});
									routeStepsLayout.addView(v);
								}
							}
						}

						else if (cstop.getType().equals(Globals.TYPE_STOP)){
							View vv = inflater.inflate(R.layout.line, null);
							// Intermediate stops are added hidden and tagged "stop". The
							// show-steps toggle makes them visible.
							vv.setTag("stop");
							TextView text2 = (TextView)vv.findViewById(R.id.title);
							text2.setEllipsize(TruncateAt.MIDDLE);
							text2.setText(cstop.getArrivaltime()+"  "+stopName);
							routeStepsLayout.addView(vv);
							vv.setVisibility(View.GONE);
							vv.setOnClickListener(new OnClickListener(){
								public void onClick(View view) {
									
									makePopupDialog(view, stopName, cstop);
								}
							});	

							// The row is stored on its Stop so the hide branch of the show-steps
							// toggle can find it again.
							cstop.setView(vv);
						}



					}
				});
			}

		};
		th.start();

	}
	
	

	@Override
	public void onClick(View v) {
		if (v == back)
			finish();
		else if (v == share){
			if (emailIsReady){
				FlurryAgent.onEvent("advise_share_bt", null);
				Ov currentOv = new Ov();
				// ":00" seconds are appended to each time, so "08:15" becomes "08:15:00" after the
				// date.
				currentOv.setDeparturetime(currentSolution.getDeparturedate()+" "+currentSolution.getDeparturetime()+":00");
				currentOv.setArrivaltime(currentSolution.getArrivaldate()+" "+currentSolution.getArrivaltime()+":00");

				Log.d("current ",currentOv.getDeparturetime()+" "+currentOv.getArrivaltime());
				Intent shareScreen = new Intent(AdviceSavedDetails.this, ShareScreen.class);
				shareScreen.putExtra("ov", currentOv);
				shareScreen.putExtra("advise", currentAdvice);
				shareScreen.putExtra("from", fromString);
				shareScreen.putExtra("to", toString);
				shareScreen.putExtra("email", email);
				startActivity(shareScreen);
			}
		}
		else if (v == costs){
			Intent costsIntent = new Intent(AdviceSavedDetails.this, CostsScreen.class);
			// The solution is attached to the advice so the costs screen gets both through a
			// single "advise" extra.
			currentAdvice.setSolution(currentSolution);
			costsIntent.putExtra("advise", currentAdvice);
			startActivity(costsIntent);
		}
		else if (v == replan){
			Intent plan = new Intent(AdviceSavedDetails.this, Planner9292.class);
			plan.putExtra("fromRoutes", "fromRoutes");
			plan.putExtra("to", currentAdvice.getToPlace());
			plan.putExtra("via", currentAdvice.getViaplace());
			plan.putExtra("from", currentAdvice.getFromPlace());



			// Location objects for to, from and via are rebuilt from the advice's names and
			// coordinates and passed to the planner next to the plain text fields.
			Location locTo = new Location();
			locTo.setLocation(currentAdvice.getToPlace());
			locTo.setLat(currentAdvice.getTolat());
			locTo.setLon(currentAdvice.getTolon());

			Location locFrom = new Location();
			locFrom.setLocation(currentAdvice.getFromPlace());
			locFrom.setLat(currentAdvice.getFromlat());
			locFrom.setLon(currentAdvice.getFromlon());

			Location locVia = new Location();
			locVia.setLocation(currentAdvice.getViaplace());
			locVia.setLat(currentAdvice.getVialat());
			locVia.setLon(currentAdvice.getVialon());

			plan.putExtra("locationTo", locTo);
			plan.putExtra("locationFrom", locFrom);
			plan.putExtra("locationVia", locVia);

			startActivity(plan);
		}
		else if (v == showSteps){
			
			// Flips the flag and the button label first; the code below then shows or hides rows
			// based on the new state.
			if (stepsShowed){
				stepsShowed = false;
				showSteps.setText(trans("AdviceScreen.show_steps"));
			}
			else{
				stepsShowed = true;
				showSteps.setText(trans("AdviceScreen.hide_steps"));
			}
			if (stepsShowed){
				if (routeStepsLayout.getChildCount()> 0){
					for (int i =0; i<routeStepsLayout.getChildCount(); i++){
						// Only intermediate-stop rows are ever GONE, so this loop reveals exactly
						// those.
						if (routeStepsLayout.getChildAt(i).getVisibility()== View.GONE)
							routeStepsLayout.getChildAt(i).setVisibility(View.VISIBLE);				
					}
				}
			}else{
				
				if (routeStepsLayout.getChildCount()> 0){
				
					// Hiding walks the first route's stops of type stop and uses the views saved
					// with setView, leaving other rows visible.
					for (Stop st : currentSolution.getRoutes().get(0).getStops()){
						if (st.getType().equals(Globals.TYPE_STOP))
							st.getView().setVisibility(View.GONE);
					}
	
				}
			}
		}
	}
	
    /**
     * Offers five actions for a tapped stop. The tapped item's label is matched against the same
     * translated strings used to build the list, so if two translations were identical, the first
     * matching branch would win.
     */
    public void makePopupDialog(View v, final String stopName, final Stop stopFinal){
    
    	Log.v("9292ov", "AdviceScreen.makeStopDialog: "+stopName+" "+stopFinal);
    	final AdviceSavedDetails details = this;
    	final CharSequence[] items = {trans("AdviceScreen.stopDepartureTimes"), trans("Globals.PLAN_FROM_THIS"), 
    			trans("ClusterDepDetails.to_this"), trans("GLOBALS.SHOW_ON_MAP"), trans("GLOBALS.SAVE_LOCATION") 
        	};

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("");
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	Log.v("9292ov", "onClick: "+items[item].toString());
    	    	if (items[item].toString().equals(trans("AdviceScreen.stopDepartureTimes"))){
    	    		Log.v("9292ov", "goto Vertrektijden");
    	    		// The stop-area lookup runs off the main thread and uses radius "1000" with
    	    		// the stop's coordinates. The first result is opened; any exception, including
    	    		// an empty list, shows a toast through the handler.
    	    		Thread t = new Thread(){
    	    			public void run(){
    	    				try{
    	    					ArrayList<StopArea> clusters = Utils.getClusters(stopFinal.getStopLat(), stopFinal.getStopLon(), "1000");
    	    					Intent i = new Intent();
    	    					i.setClass(details, DeparturesForClusterScreen.class);
    	    					i.putExtra("cluster", clusters.get(0));
    	    					startActivity(i);
    	    				}
    	    				catch (Exception e){
    	    					Log.v("9292ov", "Something isnt right...");
    	    					e.printStackTrace();
    	    					handler.post(new Runnable(){
    	    						public void run(){
    	    							Toast.makeText(details, trans("Globals.no_clusters"), Toast.LENGTH_LONG).show();
    	    						}
    	    					});
    	    				}
    	    			}
    	    		};
    	    		t.start();
    	    	}
    	    	else if (items[item].toString().trim().equals(trans("Globals.PLAN_FROM_THIS"))){
					Intent plan = new Intent(details, Planner9292.class);
	    			plan.putExtra("fromThis", "fromThis");
	    			plan.putExtra("fromThisPlace", stopName);
	    			startActivity(plan);
    	    	}
    	    	else if (items[item].toString().trim().equals(trans("GLOBALS.SHOW_ON_MAP"))){
        			Intent map = new Intent(details, OVMap.class);
        			// The map screen gets the stop's coordinates plus the fixed "ov" value "fiets"
        			// and the "current" marker.
        			map.putExtra("ov", "fiets");
        			map.putExtra("lat", stopFinal.getStopLat().toString());
        			map.putExtra("lon", stopFinal.getStopLon().toString());
        			map.putExtra("current", "current");
        			startActivity(map);
    	    		
    	    	}
    	    	else if (items[item].toString().trim().equals(trans("GLOBALS.SAVE_LOCATION"))){
    	    		final Location loc = new Location();
    	    		loc.setLocation(stopName);
    	    		loc.setMode(stopFinal.getMode());
    	    		loc.setLat(stopFinal.getStopLat());
    	    		loc.setLon(stopFinal.getStopLon());
    	    		// Saving runs on a background thread, and the confirmation toast is posted
    	    		// back to the main thread once putLastLocation returns.
    	    		Thread t = new Thread(){
    	    			public void run(){
    	    				Utils.putLastLocation(loc, details, true);
    	    				handler.post(new Runnable(){
    	    					public void run(){
    	    						Toast.makeText(details, trans("AdviceScreen.location_saved"), Toast.LENGTH_SHORT).show();
    	    					}
    	    				});
    	    				
    	    			}
    	    		};
    	    		t.start();
    	    		
    	    	}
    	    	else if (items[item].toString().trim().equals(trans("ClusterDepDetails.to_this"))){
    	    		// Plans a trip to this stop, passing only the stop label, in the same way the
    	    		// "plan from this" branch passes it as the start.
    	    		Intent plan = new Intent(details, Planner9292.class);
	    			plan.putExtra("toThis", "toThis");
	    			plan.putExtra("toThisPlace", stopName);
    	    		startActivity(plan);
    	    	}
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    	
    }

    /**
     * onCreate opens the first analytics sessions; onRestart reopens them after onStop has closed
     * them, so each visible period is tracked.
     */
    @Override
    public void onRestart() {
       super.onRestart();
       FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
       mAnalyticsTracker.start(Globals.UA, 60, this);
    }

    @Override
    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
       mAnalyticsTracker.stop();
    }

}
