/*
 * Shows one travel advice. It reads the advice and the chosen trip from the launching intent and
 * fills the header with the from, to and via places and the departure date. A background thread
 * then requests the full route from the server. Back on the main thread, through the shared
 * handler, it inflates rows for each stop into routeStepsLayout. At the same time it builds a
 * plain-text email body in the email field, which onCreate, the posted runnable and addStop all
 * append to in that order. Share only forwards that text once emailIsReady is set after the last
 * stop. Rows and buttons open maps, a stop popup, the costs and share screens, save the advice to
 * preferences, or toggle intermediate stops.
 */
package com.Beltemex.planner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.Beltemex.model.Solution;
import com.Beltemex.model.Stop;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.HttpConnectionUtils;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.StopArea;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is its own click listener for the buttons; onClick tells them apart by comparing
 * view references, so each button must be registered in onCreate.
 */
public class AdviceScreen extends BaseMenuActivity implements OnClickListener{
	Button back = null, save = null;
	LinearLayout routeStepsLayout = null;
	TextView from = null,to = null,via = null,date = null,costs = null,
			share = null,showSteps = null,title= null, fromText = null,
			toText = null,viaText = null;
	Advice currentAdvice = null;
	Ov currentOv = null;
	/**
	 * Created when the activity is constructed on the main thread, so runnables that worker
	 * threads post here run on the UI thread and may touch views.
	 */
	Handler handler = new Handler();
	String fromString = "",toString = "",viaString = "";
	/**
	 * Dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	private int SAVING_ROUTE=0;
	/**
	 * Tracks whether intermediate stop rows are shown; only the showSteps handler flips it.
	 */
	boolean stepsShowed = false;
	Location locationFrom = null,locationTo = null,locationVia = null;
	/**
	 * The share text, built in route order: the header in onCreate, one block per stop in addStop,
	 * then the footer. Appending out of that order scrambles the shared message.
	 */
	String email = "";
	String geen = "";
	String dateArrival = "";
	/**
	 * Set only after the footer is appended; until then the share button does nothing.
	 */
	volatile boolean emailIsReady = false;
	/**
	 * These values are indexes into the items array in makePopupDialog; reordering that array
	 * requires changing them to match.
	 */
	private final int ITEM_STOP_DEPARTURE_TIMES =0;
	private final int ITEM_PLAN_FROM_THIS=1;
	private final int ITEM_PLAN_TO_THIS=2;
	private final int ITEM_SHOW_ON_MAP=3;
	private final int ITEM_SAVE_LOCATION=4;
	public GoogleAnalyticsTracker mAnalyticsTracker;

	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advice);
		
		addFromToVia();
		
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		mAnalyticsTracker.start(Globals.UA, 60,this);
		mAnalyticsTracker.trackPageView("/AdviseScreen");
		

		// start the flurry session
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		
		
		// Each extra is optional. A missing location stays null, and the train-station prefix and
		// cost parameters then simply lack it.
		if(getIntent().getSerializableExtra("locationTo")!=null) locationTo = (Location) getIntent().getSerializableExtra("locationTo"); 
		if(getIntent().getSerializableExtra("locationFrom")!=null)locationFrom = (Location) getIntent().getSerializableExtra("locationFrom");
		if(getIntent().getSerializableExtra("locationVia")!=null)locationVia = (Location) getIntent().getSerializableExtra("locationVia");
		if(getIntent().getStringExtra("geen")!=null) geen = getIntent().getStringExtra("geen");
		
		// Later code uses currentAdvice without a null check before the thread starts, so the
		// screen expects this extra to be present.
		if(getIntent().getSerializableExtra("advise")!=null){
			currentAdvice = (Advice) getIntent().getSerializableExtra("advise");
			fromString = currentAdvice.getFromPlace();
			toString = currentAdvice.getToPlace();
			viaString = currentAdvice.getViaplace();
		}
		if(getIntent().getSerializableExtra("ov")!=null){
			currentOv = (Ov) getIntent().getSerializableExtra("ov");
			Log.v("9292ov","ov: "+currentOv.getDeparturetime() +" & "+currentOv.getArrivaltime());
		}
			
		// Only non-blank via text is passed on.
		if(!viaString.trim().equals("")) setVia(viaString);

		
		back = (Button) findViewById(R.id.back);
		save = (Button) findViewById(R.id.save);
		costs = (TextView) findViewById(R.id.costs);
		share = (TextView) findViewById(R.id.share);
		showSteps = (TextView) findViewById(R.id.showSteps);
		title = (TextView) findViewById(R.id.title);
		fromText = (TextView) findViewById(R.id.fromText);
		toText = (TextView) findViewById(R.id.toText);
		viaText = (TextView) findViewById(R.id.viaText);
		
		fromText.setText(trans("AdviceScreen.fromText"));
		toText.setText(trans("AdviceScreen.toText"));
		viaText.setText(trans("AdviceScreen.viaText"));
		title.setText(trans("AdviseScreen.title"));
		costs.setText(trans("AdviceScreen.costs"));
		showSteps.setText(trans("AdviceScreen.show_steps"));
		costs.setText(trans("AdviceScreen.costs"));

		share.setText(trans("AdviceScreen.share"));
		save.setText(trans("AdviceScreen.save"));
		
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		costs.setOnClickListener(this);
		share.setOnClickListener(this);
		showSteps.setOnClickListener(this);

		
		routeStepsLayout = (LinearLayout) findViewById(R.id.routeStepsLayout);
		from = (TextView) findViewById(R.id.from);
		to = (TextView) findViewById(R.id.to);
		via = (TextView) findViewById(R.id.via);
		date = (TextView) findViewById(R.id.date);
		
		
		
		
		// Train-station locations get the translated station word in front of the place name, for
		// example "<station word> Place"; the same rule applies to to and via below.
		from.setText(currentAdvice.getFromPlace());
		if(null!=locationFrom&&locationFrom.getType().equals(Globals.TYPE_TRAINSTATION)){
			from.setText(trans("Search.trainstation")+" "+from.getText().toString());
		}
		
		
		to.setText(currentAdvice.getToPlace());
		if(null!=locationTo&&locationTo.getType().equals(Globals.TYPE_TRAINSTATION)){
			to.setText(trans("Search.trainstation")+" "+to.getText().toString());
		}
	
		
		via.setText(currentAdvice.getViaplace());
		if(null!=locationVia&&locationVia.getType().equals(Globals.TYPE_TRAINSTATION)) {
			via.setText(trans("Search.trainstation")+" "+via.getText().toString());
		}
		
		
		// Chooses the locale for weekday and month names: English when the app language is
		// English, otherwise the Dutch language code.
		Locale l;
		if (Globals.LANGUAGE.equals(Globals.LANGUAGE_ENGLISH)) {
			l = Locale.ENGLISH;
		} else {
			l = new Locale("NL", "nl");
		}
		
		
		// Pattern gives a full weekday, the day number and the month name. sdf2 parses the
		// server's dd-MM-yyyy date part.
		SimpleDateFormat sdfTo = new SimpleDateFormat("EEEE d MMMMM",l);
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
		String dateString = "";
		try{
			// Departure time is expected as "dd-MM-yyyy HH:mm:ss". The date part is parsed, and
			// the time keeps everything after the space minus its last three characters, so
			// "14:35:00" becomes "14:35".
			Date datee = sdf2.parse(currentOv.getDeparturetime().split(" ")[0]);
			String newDate = Utils.fixDateLocaleWithWeekdayFirstAndMonthLast(sdfTo.format(datee));

			Log.v("9292","dep time: "+currentOv.getDeparturetime() + " arrival: "+currentOv.getArrivaltime());
			String h = currentOv.getDeparturetime().substring(currentOv.getDeparturetime().indexOf(" ")+1, currentOv.getDeparturetime().length()-3);
			
			dateString = newDate+" "+trans("Globals.email_at")+" "+h;	
			
			date.setText(dateString);

			
			
			// Arrival uses the same split, giving the localized date plus "HH:mm" in dateArrival.
			String firstPart = currentOv.getArrivaltime().substring(0,currentOv.getArrivaltime().indexOf(" "));
			Date d = sdf2.parse(firstPart);
			String s = sdfTo.format(d);
			s = Utils.fixDateLocaleWithWeekdayFirstAndMonthLast(s);
			String secondPart = currentOv.getArrivaltime().substring(currentOv.getArrivaltime().indexOf(" ")+1,currentOv.getArrivaltime().length()-3);
			
			dateArrival = s+" "+secondPart;

		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Email header: the translated label with quotes stripped, the from text, the lowercased
		// "to" label with colons turned into spaces, the to text, then "on" and the date.
		email+=trans("Globals.email_travel_advise").replace("\"", "")+" "+from.getText().toString() + " "+trans("Planner.to").replace(":", " ").toLowerCase()+to.getText().toString()+" "+ trans("Globals.on")+" "+dateString+"\n\n";
		
		// Network work runs off the main thread; all view changes below are posted back through
		// the handler.
		new Thread(){
			public void run() {
				
				try{
				// parseAdvise replaces currentAdvice with the freshly parsed route, or sets it to
				// null when the server reports no route.
				parseAdvise();
				} catch(Exception e){
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(AdviceScreen.this, trans("Globals.INTERNET"), Toast.LENGTH_LONG).show();
						}
					});
					finish();
					return;
				}
				
					
				
				// Rows are inflated in a posted runnable because views may only be touched on the
				// UI thread.
				handler.post(new Runnable() {
					Solution currentSolution = null;
					LayoutInflater inflater;
					
					public void run() {
						
						// currentAdvice can be null here after parseAdvise. The guard also rejects
						// a missing solution, no routes or an empty stop list, so addStop can
						// assume the first route has stops.
						if(currentAdvice!=null)
							currentSolution = currentAdvice.getSolution();
						if(currentAdvice == null || currentSolution == null || currentSolution.getRoutes().isEmpty() ||
								currentSolution.getRoutes().get(0).getStops() == null || currentSolution.getRoutes().get(0).getStops().isEmpty()){
								Toast.makeText(AdviceScreen.this, trans("Planner.no_route"), Toast.LENGTH_LONG).show();
								finish();
								return;
						}
						
						 // The inflater field must be set before addStop runs, since every branch
						 // there uses it.
						 inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
						ArrayList<Stop> stops = currentSolution.getRoutes().get(0).getStops();
						for(int i=0;i<stops.size();i++){
							addStop(stops,i);
						}
						// Footer appended last; only after this does sharing become possible.
						email +="\n\n"+trans("Email.last_line");
						emailIsReady = true;

						
						
					}
					
					// Adds rows and email text for stop i by type. A departure with a walk time
					// gives a walk row. Any other departure gives a header and a stop line. An
					// arrival gives a stop line, plus a walk row if it has a walk time. An
					// intermediate stop gives a hidden line.
					public void addStop(final ArrayList<Stop> stops, int i){
						final Stop cstop = stops.get(i);
						final String stopName;
						
						// Drops the word "treinstation" from place and name and prefixes the place
						// when it differs. For example, place "Town" and name "Square" give "Town
						// Square", while place and name both "Town" give "Town " with a trailing
						// space.
						if(!cstop.getStopplace().replace("treinstation", "").trim().equals(cstop.getStopname().replace("treinstation", "").trim())){
							stopName = cstop.getStopplace().replace("treinstation", "").trim()+" "+cstop.getStopname().replace("treinstation", "").trim();
						} else {
							stopName = cstop.getStopname().replace("treinstation", "").trim()+" ";
						}
						if(cstop.getType().equals(Globals.TYPE_DEPARTURE)){
							// A walk leg. Clicking the row opens GeoMap with this stop as the
							// first point and the next stop as the second.
							if(cstop.getWalktime().length()>0){
								View layout = inflater.inflate(R.layout.line, null);
								TextView text = (TextView) layout.findViewById(R.id.title);
								text.setEllipsize(TruncateAt.MIDDLE);
								text.setText(trans("AdviceScreen.walk")+" "+cstop.getWalktime()+" "+trans("AdviceScreen.minutes"));
								email += trans("AdviceScreen.walk")+"\n"+cstop.getWalktime()+" "+trans("AdviceScreen.minutes")+"\n\n";
								
								// Relies on a stop following this one in the list.
								final Stop next = stops.get(i+1);
								
								// Comma decimal separators become dots, so "52,09" turns into
								// "52.09".
								final String latlat = cstop.getStopLat().replace(",", "."),
										lonlon = cstop.getStopLon().replace(",", ".");
								layout.setOnClickListener(new OnClickListener() {
									public void onClick(View arg0) {
										Intent map = new Intent(AdviceScreen.this, GeoMap.class);

											map.putExtra("lat2", next.getStopLat().toString());
											map.putExtra("lon2",next.getStopLon().toString());
									        
									        map.putExtra("lat", latlat);
									        map.putExtra("lon", lonlon);
									    
									        startActivity(map);
											
									}
								});
								
								
								routeStepsLayout.addView(layout);
					 		}else{
					 			// A vehicle leg: a header row naming the mode and service,
					 			// followed by a line row for the boarding stop.
					 			View layout = inflater.inflate(R.layout.header, null);
					 			TextView text = (TextView) layout.findViewById(R.id.title);
					 			text.setEllipsize(TruncateAt.MIDDLE);
					 			String modeid = cstop.getModeid();
					 				// The listed mode ids, and any ending in "SN", show mode and
					 				// service name without the service id; all other modes include
					 				// the id, in the row and in the email.
					 				if(modeid.equals("IC") || modeid.equals("HSL") || modeid.equals("HSI") || modeid.equals("HSN")
					 						|| modeid.equals("ICE") || modeid.equals("ICD") || modeid.equals("ST") || modeid.endsWith("SN") || modeid.equals("SPR")){
					 					text.setText(cstop.getMode()+" - "+cstop.getServicename());
					 					email += cstop.getMode()+"\n";
					 				}
					 				else { 
					 					text.setText(cstop.getMode()+" "+cstop.getServiceid()+" - "+cstop.getServicename());
					 					email +=cstop.getMode()+" "+cstop.getServiceid()+"\n";
					 				}

					 			// Bottom padding separates the header from the boarding row under
					 			// it.
					 			layout.setPadding(0,0,0,5);
					 			routeStepsLayout.addView(layout);
					 			
					 			View layout2 = inflater.inflate(R.layout.line, null);
					 			TextView text2 = (TextView) layout2.findViewById(R.id.title);
					 			text2.setEllipsize(TruncateAt.MIDDLE);
					 			// The platform is shown in brackets only when it is non-blank. The
					 			// email line starts with "V: " and puts the time last.
					 			if(cstop.getPlatform().trim().length()>0){
					 				text2.setText(cstop.getDeparturetime()+"  "+stopName +" ("+cstop.getPlatform()+") ");
						 			
					 				email+= "V: "+stopName+", "+trans("ClusterDepDetails.spoor").toLowerCase()+" "+cstop.getPlatform()+" ("+cstop.getDeparturetime()+")\n";
						 			
					 			}
					 			else {
					 				text2.setText(cstop.getDeparturetime()+"  "+stopName );
					 				email+= "V: "+stopName+" ("+cstop.getDeparturetime()+")\n";
					 			}
					 			
					 			// The boarding row opens the stop popup with the cleaned name
					 			// built above.
					 			layout2.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										makePopupDialog(v, stopName, cstop);
									}
								});
					 			routeStepsLayout.addView(layout2);
					 		}
					 			
					 			
						} else if(cstop.getType().equals(Globals.TYPE_ARRIVAL)){
							// An arrival with a blank place adds no row and no email text.
							if(cstop.getStopplace().trim().length()==0){
							} else {
								
								View layout = inflater.inflate(R.layout.line, null);
								TextView text = (TextView) layout.findViewById(R.id.title);
								text.setEllipsize(TruncateAt.MIDDLE);
					 			
								if(!cstop.getPlatform().trim().equals("")){
									text.setText(cstop.getArrivaltime()+"  "+stopName +" ("+cstop.getPlatform()+") ");
					 				
									email+= "A: "+stopName +", "+trans("ClusterDepDetails.spoor").toLowerCase()+ " "+ cstop.getPlatform()+ " (" +cstop.getArrivaltime() +")\n";

								}
								else {
									text.setText(cstop.getArrivaltime()+"  "+stopName );
									// Without a platform, the email arrival line ends with a blank
									// line; the platform variant ends with a single newline.
									email+= "A: "+stopName +" ("+cstop.getArrivaltime() +")\n\n";

								}
									
									layout.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											makePopupDialog(v, stopName, cstop);
										}
									});
									
					 			routeStepsLayout.addView(layout);
					 			
					 			fromString = currentAdvice.getFromPlace();
					 			toString = currentAdvice.getToPlace();
					 			// A walk after getting off. The row maps from this stop to the
					 			// point chosen below.
					 			if(cstop.getWalktime().length()>0){
									View layoutt = inflater.inflate(R.layout.line, null);
									TextView textt = (TextView) layoutt.findViewById(R.id.title);
									textt.setEllipsize(TruncateAt.MIDDLE);
									textt.setText(trans("AdviceScreen.walk")+" "+cstop.getWalktime()+" "+trans("AdviceScreen.minutes"));
									email+=trans("AdviceScreen.walk")+"\n"+cstop.getWalktime()+" "+trans("AdviceScreen.minutes")+"\n\n";

									// second map point: the destination for the last leg, otherwise the next stop, where the walk goes
									final String latlat,lonlon;
									// With six stops, i = 4 or 5 uses the advice destination and i
									// = 1 to 3 uses stop i+1. At i = 0 both map points are this
									// stop's own coordinates.
									if(i>=stops.size()-2){
										latlat = currentAdvice.getTolat().replace(",", ".");
										lonlon = currentAdvice.getTolon().replace(",", ".");
									} else if(i>0){											
										latlat = stops.get(i+1).getStopLat().replace(",", ".");
										lonlon = stops.get(i+1).getStopLon().replace(",", ".");
									}
									else {
										latlat = cstop.getStopLat().replace(",", ".");
										lonlon = cstop.getStopLon().replace(",", ".");
									}
									
									// First point is this stop's raw coordinates; the second is
									// the converted point chosen above.
									layoutt.setOnClickListener(new OnClickListener() {
										public void onClick(View arg0) {
											Intent map = new Intent(AdviceScreen.this, GeoMap.class);

											map.putExtra("lat",cstop.getStopLat().toString());
									        map.putExtra("lon", cstop.getStopLon().toString());

									        map.putExtra("lon2", lonlon);
									        map.putExtra("lat2", latlat);
									      
									        startActivity(map);
									        
									        
										}
									});
									
									
									routeStepsLayout.addView(layoutt);
						 		}
					 		
							}
							
						}   else if(cstop.getType().equals(Globals.TYPE_STOP)){
							// intermediate stops stay hidden until the steps are shown
							View layout = inflater.inflate(R.layout.line, null);
							// Intermediate stop rows are tagged and start hidden. The showSteps
							// toggle reveals them by visibility and hides them again through the
							// stored view.
							layout.setTag("stop");
							TextView text = (TextView) layout.findViewById(R.id.title);
							text.setEllipsize(TruncateAt.MIDDLE);
							text.setText(cstop.getArrivaltime()+"  "+stopName );							
							routeStepsLayout.addView(layout);
				 			layout.setVisibility(View.GONE);
				 			layout.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									makePopupDialog(v, stopName, cstop);

								}
							});
				 			// Stores the row on the Stop so onClick can hide it later by walking
				 			// the stop list.
				 			cstop.setView(layout);

						}
					}
					
					
				});
				
			}
		}.start();
	}
	
	/**
	 * Offers actions for one stop in a list dialog. The item index selects the action through the
	 * ITEM_ constants.
	 */
	private void makePopupDialog(View v, final String stopName, final Stop stopFinal){
		Log.v("9292ov","AdviceScreen.makeStopDialog: "+stopName+" "+stopFinal);
		
	
		// Order here defines the indexes: 0 departure times, 1 plan from, 2 plan to, 3 show on
		// map, 4 save location.
		final CharSequence[] items = {trans("AdviceScreen.stopDepartureTimes"),trans("Globals.PLAN_FROM_THIS"),
				trans("ClusterDepDetails.to_this"),
				trans("GLOBALS.SHOW_ON_MAP"),trans("GLOBALS.SAVE_LOCATION")};
		
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    	
		    	
		    	switch(item){
		    	case ITEM_PLAN_FROM_THIS:
		    		// Opens the planner with a marker extra and the stop name as the prefilled
		    		// start; the next case does the same for the destination.
		    		Intent plan = new Intent(AdviceScreen.this, Planner9292.class);
					plan.putExtra("fromThis", "fromThis");
					plan.putExtra("fromThisPlace", stopName);
					startActivity(plan);
		    		
					
		    		break;
		    	case ITEM_PLAN_TO_THIS:
		    		Intent i = new Intent(AdviceScreen.this, Planner9292.class);
					i.putExtra("toThis", "toThis");
					i.putExtra("toThisPlace",stopName);
					startActivity(i);
					
		    		break;
		    	case ITEM_SAVE_LOCATION:
		    		// Builds a location from the stop's name, mode and raw coordinates. It is
		    		// saved on a worker thread, and the toast is posted back afterwards.
		    		final Location location = new Location();
		    		location.setLocation(stopName);
		    		location.setMode(stopFinal.getMode());
		    		location.setLat(stopFinal.getStopLat());
		    		location.setLon(stopFinal.getStopLon());

		    		new Thread(){
		    			public void run() {
		    				Utils.putLastLocation(location,AdviceScreen.this, true);
		    				handler.post(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(AdviceScreen.this,trans("AdviceScreen.location_saved"), Toast.LENGTH_SHORT).show();
									
								}
							});
		    			}
		    		}.start();
		    		
		    		
					
		    		break;
		    	case ITEM_SHOW_ON_MAP:
		    		Intent map = new Intent(AdviceScreen.this, OVMap.class);
					// Passes the stop's coordinates together with fixed marker extras that OVMap
					// reads.
					map.putExtra("ov", "fiets");
			        map.putExtra("lat", stopFinal.getStopLat().toString());
			        map.putExtra("lon", stopFinal.getStopLon().toString());
			        map.putExtra("current", "current");
			        startActivity(map);
		    		
		    		
					
		    		break;
		    	
		    	case ITEM_STOP_DEPARTURE_TIMES:
					// The cluster lookup runs on a worker thread and opens departures for the
					// first cluster found. An empty result makes get(0) throw, which lands in the
					// catch and shows the no-clusters toast.
					new Thread() {
						@Override
						public void run() {
							try {
								ArrayList<StopArea> clusters = Utils
										.getClusters(stopFinal.getStopLat(),
												stopFinal.getStopLon(), "100");

								Intent i = new Intent();
								i.setClass(AdviceScreen.this,
										DeparturesForClusterScreen.class);
								i.putExtra("cluster", clusters.get(0));
								AdviceScreen.this.startActivity(i);

							} catch (Exception e) {
								Log.v("9292ov", "Something isnt right...");
								e.printStackTrace();
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(AdviceScreen.this, trans("Globals.no_clusters"), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}.start();
					break;
		    	}
		    	
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	public void onClick(View v) {
		if(v == save){
			// Shows the progress dialog before starting the thread. The post runs after saveAdvice
			// returns, including its early return, so the dialog is always dismissed and Routes
			// always opens.
			showDialog(SAVING_ROUTE);
			new Thread(){
				public void run() {
					saveAdvice();
					handler.post(new Runnable() {
						public void run() {
							dismissDialog(SAVING_ROUTE);
							Intent routes = new Intent(AdviceScreen.this, Routes.class);
							startActivity(routes);
						}
					});
				}
			}.start();
		} else if(v == back){
			finish();
		} else if(v == share){
			// Taps before the route rows are built are ignored silently.
			if(emailIsReady){
				FlurryAgent.onEvent("advise_share_bt", null);

				Intent shareScreen = new Intent(this, ShareScreen.class);
				shareScreen.putExtra("ov", currentOv);
				shareScreen.putExtra("advise", currentAdvice);
				shareScreen.putExtra("from", from.getText().toString());
				shareScreen.putExtra("to", to.getText().toString());
				Log.d("from to ",from.getText().toString()+" "+to.getText().toString());
				shareScreen.putExtra("email", email);
				startActivity(shareScreen);
			}
		} else if(v == costs){
			FlurryAgent.onEvent("advise_costs_bt", null);
			
			// The locations may be null when the intent lacked them; they are forwarded as they
			// are.
			Intent newCosts = new Intent(this, CostsScreen.class);
			newCosts.putExtra("locationFrom", locationFrom);
			newCosts.putExtra("locationTo", locationTo);
			newCosts.putExtra("locationVia", locationVia);
			newCosts.putExtra("advise", currentAdvice);
			startActivity(newCosts);
		} else if(v == showSteps){
			FlurryAgent.onEvent("plan_stops_bt", null);

			if(stepsShowed) {
				stepsShowed = false;
				showSteps.setText(trans("AdviceScreen.show_steps"));
			}
			else {
				stepsShowed = true;
				showSteps.setText(trans("AdviceScreen.hide_steps"));
			}
			showSteps.setSelected(stepsShowed);
			// Showing makes every GONE child visible; only intermediate stop rows are ever created
			// GONE.
			if(stepsShowed){
					if(routeStepsLayout.getChildCount()>0){
					for(int i=0;i<routeStepsLayout.getChildCount();i++){
						if(routeStepsLayout.getChildAt(i).getVisibility() == View.GONE)
						routeStepsLayout.getChildAt(i).setVisibility(View.VISIBLE);
					}
				}
			}
			else if(routeStepsLayout.getChildCount()>0){
					// Hiding goes through the Stop objects of the first route and their stored
					// views, rather than through the layout's children.
					ArrayList<Stop> stops = currentAdvice.getSolution().getRoutes().get(0).getStops();
					for(Stop st : stops){
						if(st.getType().equals(Globals.TYPE_STOP))
							st.getView().setVisibility(View.GONE);
					}
					
			}
		}
	}
	
	/**
	 * Builds the route request from the advice's coordinates and the chosen trip's date, time,
	 * interchanges and travel time, fetches it and parses it. Network and parse errors propagate
	 * to the caller; otherwise currentAdvice is replaced, or set to null when the server reports
	 * no route.
	 */
	private void parseAdvise() throws Exception{
		String via_="";
	
		String klant;
		// The key is chosen by the stored language preference, English or otherwise.
		if(Utils.getLanguageFromPreffs(this).equals(Globals.LANGUAGE_ENGLISH)) klant = Utils.getSecurityKey(this,Globals.EN_KLANT);
		else klant = Utils.getSecurityKey(this,Globals.NL_KLANT);
		
		String url = Globals.BASE_URL +"ovtravel.asp?key="+klant;
		String from_ = "Fromlon="+currentAdvice.getFromlon()+"&FromLat="+currentAdvice.getFromlat();
		String to_ = "Tolon="+currentAdvice.getTolon()+"&Tolat="+currentAdvice.getTolat();
		
		// Via coordinates are sent only when the via latitude is non-blank.
		if(!currentAdvice.getVialat().trim().equals(""))
			via_ = "Vialon="+currentAdvice.getVialon()+"&ViaLat="+ currentAdvice.getVialat();
		
		url+="&"+from_+"&"+to_;
		if(!via_.trim().equals(""))
			 url+= "&"+via_;
		
			// "dd-MM-yyyy HH:mm:ss" gives "HH:mm:ss", which is cut at the last colon and stripped
			// of colons, so "14:35:00" becomes "1435"; the date part loses its dashes and becomes
			// ddMMyyyy.
			String departureTime = currentOv.getDeparturetime().split(" ")[1];
			departureTime = departureTime.substring(0,departureTime.lastIndexOf(":"));
			departureTime = departureTime.replace(":", "");
		
		// A blank value is sent as the literal text "(null)".
		if(geen.trim().equals("")) geen = "(null)";
		url += "&Terug=0"+"&Datum="+currentOv.getDeparturetime().split(" ")[0].replace("-", "")+"&Tijd="+departureTime+"&Vraagtype=V&Geen="+geen;
		url += "&changes="+currentOv.getInterchanges();

		url += "&traveltime="+currentOv.getTraveltime();

		String is = "";
		try{
			 is = HttpConnectionUtils.readFromUrl(url);
		}catch(Exception e){
			throw e;
		}
		
		Advice adv=null;
		try{
			adv = Utils.parseRoute(HttpConnectionUtils.stringToInputStream(is));
		} catch(Exception e){
			throw e;
		}
		// Both branches show the no-route toast. Only when the response contains the translated
		// error text is currentAdvice nulled, which makes the row builder close the screen;
		// otherwise the advice from the intent stays in place.
		if(adv==null){							
			if(is.trim().toLowerCase().contains(trans("Globals.ERROR_NO_ROUTE"))){
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(AdviceScreen.this, trans("Planner.no_route"), Toast.LENGTH_LONG).show();
					}
				});
				currentAdvice = null;
			} else {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(AdviceScreen.this, trans("Planner.no_route"), Toast.LENGTH_LONG).show();
					}
				});
			}
		} else {	
			// Via coordinates are carried over from the previous advice onto the parsed one.
			adv.setVialat(currentAdvice.getVialat());
			adv.setVialon(currentAdvice.getVialon());			
			currentAdvice = adv;
		}

	}
	
	/**
	 * Stores the advice under ADVICES_KEY. It first copies the displayed place texts, including
	 * any station prefix, into the advice, then merges it with any stored advice whose from, to
	 * and via match ignoring case and surrounding spaces.
	 */
	private void saveAdvice(){
		currentAdvice.setFromPlace(from.getText().toString());
		currentAdvice.setToPlace(to.getText().toString());
		currentAdvice.setViaplace(via.getText().toString());
		
		boolean exists = false;
		Object o = null;
		try{
			o = Preferences.getObject(AdviceScreen.this, Globals.ADVICES_KEY);
		} catch (Exception e){ return; } // the stored routes can't be read: keep them rather than write a list of this one only
		ArrayList<Advice> advices = new ArrayList<Advice>();
		if(o!=null){
			advices = (ArrayList<Advice>)o;
			if(advices.size()>0){
				
				// Every matching entry gets this solution appended, not only the first; the advice
				// is added as a new entry only when none match.
				for(int i=0;i<advices.size();i++){
					Advice adv = advices.get(i);
					if(adv.getFromPlace().toLowerCase().trim().equals(currentAdvice.getFromPlace().trim().toLowerCase()) &&
							adv.getToPlace().toLowerCase().trim().equals(currentAdvice.getToPlace().trim().toLowerCase()) &&
							adv.getViaplace().toLowerCase().trim().equals(currentAdvice.getViaplace().trim().toLowerCase())){
						exists = true;
						adv.getSolutions().add(currentAdvice.getSolution());
					}
				}
				if(!exists)	advices.add(currentAdvice);
			} else{
				advices = new ArrayList<Advice>();
				advices.add(currentAdvice);
			}
		}
		else {
			advices = new ArrayList<Advice>();
			advices.add(currentAdvice);
		}
		
		
		// Writes the whole list back, replacing what was stored.
		Preferences.put(AdviceScreen.this, Globals.ADVICES_KEY, advices);
		//to check
		try{
		ArrayList<Advice> adv = (ArrayList<Advice>)Preferences.getObject(AdviceScreen.this, Globals.ADVICES_KEY);
		} catch(Exception e){}
		
		// The toast is posted because this method runs on the save thread.
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(AdviceScreen.this, trans("AdviceScreen.advice_saved"), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Returns null for any id other than SAVING_ROUTE.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog loadingDialog = null;
		if(id==SAVING_ROUTE){
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(trans("AdviceScreen.saving_route"));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			loadingDialog.setTitle(this.trans("Globals.PLEASE_WAIT"));
			return loadingDialog;
		}
	    return loadingDialog;
	} 
	
	/**
	 * Restarts the analytics sessions that onStop ended, so each visible period is tracked from
	 * its start.
	 */
	public void onRestart() {
	    super.onRestart();
	    FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		mAnalyticsTracker.start(Globals.UA, 60, this);
	}
	
	/**
	 * Ends both analytics sessions; onRestart opens them again if the screen returns.
	 */
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);

		// Stop the tracker when it is no longer needed.
		mAnalyticsTracker.stop();
	}
	
	
}
