/*
 * Lets the user plan a public-transport journey: a from, to and optional via point, a date and
 * time, a departure or arrival choice, and which of five transport modes to leave out. Points come
 * from the launching intent, from the Search screen through onActivityResult, or from the current
 * location when a field shows the current-location label. Pressing plan starts a worker thread
 * that runs planCheckData, which checks the fields and then calls planWithAllDataChecked. That
 * method either plans at once or sets finishPlanningOnLocationUpdate so that onLocationChanged
 * starts planning later. The background step builds a query URL, reads and parses the reply and
 * opens Summary, with planIsRunning blocking overlapping runs and a progress dialog shown and
 * removed through the handler. Saving appends the route to a list kept in Preferences unless an
 * equal route is already there.
 */
package com.Beltemex.planner;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.model.Advice;
import com.Beltemex.model.GeneralAdvice;
import com.Beltemex.model.Location;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.HttpConnectionUtils;
import com.Beltemex.utils.LocationUtils;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements OnClickListener for most widgets (the mode buttons get their own listeners) and
 * LocationListener so that updates registered through LocationUtils arrive in onLocationChanged.
 */
public class Planner9292 extends BaseMenuActivity implements OnClickListener, LocationListener {
	
	public static final boolean DEBUG = true;
	
	/** arrival/departure values **/
	private static final String ARRIVAL = "arrival";
	private static final String DEPARTURE = "departure";
	
	/**
	 * Filled from colour resources in onCreate and used by the mode toggles to tint button text:
	 * the selected colour when a mode is active, the dimmed colour when it is excluded.
	 */
	private int BUTTON_COLOR_SELECTED = 0;
	private int BUTTON_COLOR_DIMMED = 0;
	
	
	public static String TAG = "9292ov";
	
	Button cancel = null;
	Button plan = null;
	
	TextView from = null;
	ImageView extentFrom = null;
	
	
	TextView to= null;
	ImageView extentTo = null;
	
	
	TextView via = null;
	ImageView extentVia=null;
	
	Button departureDay = null;
	Button departureHour= null;
	Button save= null;
	Button reverse= null;
	Button viaButton= null;
	
	LinearLayout departure_arrival= null;
	TextView departure_arrival_l= null;
	TextView departure_arrival_r= null;
	
	
	TextView title= null;
	TextView fromText= null;
	TextView toText= null;
	TextView viaText= null;
	
	
	RelativeLayout viaLayout= null;
	RelativeLayout fromLayout= null;
	RelativeLayout toLayout= null;
	
	/**
	 * Dialog ids for showDialog and the switch in onCreateDialog, together with PLAN_DIALOG; they
	 * must stay distinct, and they compile as case labels because they are final ints with
	 * constant initialisers.
	 */
	final int DATE_DIALOG_ID 		= 0;
	final int TIME_DIALOG_ID 		= 1;
	

	/**
	 * Set when the user picks "rate" in the rating popup, which leaves this screen; onResume then
	 * clears planIsRunning and removes the plan dialog, because that planning run never reached
	 * the background step.
	 */
	private boolean marketPopUpShown=false;
	
	/**
	 * mMonth is kept 1-based (Calendar month plus one) and turned back to 0-based for
	 * DatePickerDialog; mYear stays 0 until onStart first fills these, and that is what onStart
	 * checks.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Request codes for the three Search launches; onActivityResult uses them to decide which
	 * field and Location get the result.
	 */
	int INTENT_EXTENT_TO=100;
	int INTENT_EXTENT_FROM=111;
	int INTENT_EXTENT_VIA=222;
    
	public GoogleAnalyticsTracker mAnalyticsTracker; 
	/**
	 * Null means no chosen point, so planning geocodes the field's text instead; these are set
	 * from intent extras or search results, swapped by reverse, and cleared when a place name
	 * comes in without coordinates.
	 */
	Location locationFrom=null;
	Location locationTo=null;
	Location locationVia=null;
	
	
	/**
	 * Created together with the activity, so the default date and time that onStart shows is the
	 * moment the screen was built, not the moment it became visible.
	 */
	GregorianCalendar cal=new GregorianCalendar();
	
	Button bus=null;
	Button tram=null;
	Button train=null;
	Button metro=null;
	Button ferry=null;
	ImageView busImage=null;
	ImageView tramImage=null;
	ImageView trainImage=null;
	ImageView metroImage=null;
	ImageView ferryImage=null;
	TextView busText=null;
	TextView tramText=null;
	TextView trainText=null;
	TextView metroText=null;
	TextView ferryText=null;
	/**
	 * True means the mode is excluded from the query; the background step turns each true flag
	 * into its own digit in the geen parameter.
	 */
	boolean bus_dimmed=false;
	boolean tram_dimmed=false;
	boolean train_dimmed=false;
	boolean metro_dimmed=false;
	boolean ferry_dimmed=false;
	/**
	 * Holds ARRIVAL or DEPARTURE; it starts as DEPARTURE and changes only inside
	 * setArrivalDeparture, which restyles the slider at the same time.
	 */
	private String ARRIVAL_DEPARTURE=DEPARTURE;
	private final int PLAN_DIALOG=10;
	/**
	 * Created on the thread that builds the activity, the main thread, so every Runnable posted
	 * from the worker threads (toasts, dialogs) runs where views may be touched.
	 */
	Handler handler=new Handler();
	
	boolean fromTrainstation=false;
	boolean toTrainstation=false;
	/**
	 * Set to true at the start of the background planning step and reset on each of its exit
	 * paths; while it is true a further planning run does nothing.
	 */
	boolean planIsRunning=false;
	
	/**
	 * Wires every widget and label through trans, applies any points passed in the intent, and
	 * installs the five mode toggles; setContentView has to come before any findViewById.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView, which follows on the next
		// statement.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		
		// Registers this activity for location updates so that a pending plan can finish in
		// onLocationChanged; onPause, onStop and onDestroy unregister it and onResume registers it
		// again.
		LocationUtils.startInformingObject(this, this);
		
		

		
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
	    // The 60 is the dispatch interval in seconds handed to the analytics tracker; the page
	    // view below is queued and sent on that schedule.
	    mAnalyticsTracker.start(Globals.UA, 60, this);
	    
	    mAnalyticsTracker.trackPageView("/PlannerScreen");

        FlurryAgent.onStartSession(this, Globals.FLURRY_ID);

	    
	    
	    fromTrainstation=false;
	    toTrainstation=false;
	    
	    // These extras may be absent, and then the fields stay null; the fromRoutes block below
	    // calls getLocation on all three, so that caller has to supply every one.
	    locationTo=(Location)getIntent().getSerializableExtra("locationTo");
	    locationFrom=(Location)getIntent().getSerializableExtra("locationFrom");
	    locationVia=(Location)getIntent().getSerializableExtra("locationVia");
	   
	    BUTTON_COLOR_SELECTED=getResources().getColor(R.color.modality_default);
	    BUTTON_COLOR_DIMMED=getResources().getColor(R.color.modality_dimmed);
	   
	    bus=(Button) findViewById(R.id.bus);
	    tram=(Button) findViewById(R.id.tram);
	    train=(Button) findViewById(R.id.train);
	    metro=(Button) findViewById(R.id.metro);
	    ferry=(Button) findViewById(R.id.ferry);
	    
	    
	    bus.setText(trans("Planner.bus"));
	    tram.setText(trans("Planner.tram"));
	    train.setText(trans("Planner.train"));
	    metro.setText(trans("Planner.metro"));
	    ferry.setText(trans("Planner.ferry"));
	    
	    cancel =(Button) findViewById(R.id.cancel);
	    cancel.setOnClickListener(this);
	    plan = (Button) findViewById(R.id.plan);
	    plan.setOnClickListener(this);
	    plan.setText(trans("Planner.plan"));
	    from=(TextView) findViewById(R.id.from);
	    extentFrom=(ImageView) findViewById(R.id.extentFrom);
	    
	    extentFrom.setOnClickListener(this);
	    
	    to=(TextView) findViewById(R.id.to);
	    extentTo=(ImageView) findViewById(R.id.extentTo);
	    extentTo.setOnClickListener(this);
	   
	    via=(TextView) findViewById(R.id.via);
	    extentVia=(ImageView) findViewById(R.id.extentVia);
	    
	    departure_arrival=(LinearLayout) findViewById(R.id.departure_arrival);
	    departure_arrival.setOnClickListener(this);
	    departure_arrival_l=(TextView) findViewById(R.id.departure_arrival_l);
	    departure_arrival_r=(TextView) findViewById(R.id.departure_arrival_r);
	    departure_arrival_l.setText(trans("Planner.departure"));
	    departure_arrival_r.setText(trans("Planner.arrival"));
	    
	    // Applies the starting DEPARTURE styling so the slider matches ARRIVAL_DEPARTURE before
	    // the first tap.
	    setArrivalDeparture(ARRIVAL_DEPARTURE);
	    
	   
	    
	    viaButton=(Button) findViewById(R.id.viaButton);
	    viaButton.setOnClickListener(this);
	    // The same translated key is shown with its colon on viaText further down; on the button
	    // the colon is stripped.
	    viaButton.setText(trans("Planner.via").replace(":", ""));

	    extentVia.setOnClickListener(this);
	    departureDay=(Button) findViewById(R.id.departureDay);
	   
	    departureDay.setOnClickListener(this);
	    departureHour=(Button) findViewById(R.id.departureHour);
	   
	    departureHour.setOnClickListener(this);
	    save=(Button) findViewById(R.id.save);
	   
	    save.setOnClickListener(this);
	    save.setText(trans("Planner.save"));
	    reverse=(Button) findViewById(R.id.reverse);
	  
	    reverse.setOnClickListener(this);
	    reverse.setText(trans("Planner.reverse"));
	    title=(TextView) findViewById(R.id.title);
	    title.setText(trans("Planner.title"));
	    fromText=(TextView) findViewById(R.id.fromText);
	    fromText.setText(trans("Planner.from"));
	    toText=(TextView) findViewById(R.id.toText);
	    toText.setText(trans("Planner.to"));
	    viaText=(TextView)findViewById(R.id.viaText);
	    viaText.setText(trans("Planner.via"));
	    
	    viaLayout= (RelativeLayout) findViewById(R.id.viaLayout); 
	    fromLayout= (RelativeLayout) findViewById(R.id.fromLayout); 
	    toLayout= (RelativeLayout) findViewById(R.id.toLayout); 
	    
	    viaLayout.setOnClickListener(this);
	    toLayout.setOnClickListener(this);
	    fromLayout.setOnClickListener(this);
	

	    // Cancel is only offered when Globals.savedRoutes holds routes, so with nothing saved this
	    // screen has no close button of its own.
	    if( Globals.savedRoutes.isEmpty()){
	    	cancel.setVisibility(View.GONE);
	    }else{
	    	cancel.setVisibility(View.VISIBLE);
	    }
	    // Shared by save, geocodeLocation and reverseGeocode; the last two run on the background
	    // planning thread because Geocoder lookups block.
	    gc = new Geocoder(this);
	    
	
	    // Can overwrite the from field with the current-location label, which later makes planning
	    // use the GPS point for departure.
	    locationManagerActions();
	    
	    // The placeholder texts count as empty: planCheckData and save compare the field text
	    // against these same translated strings.
	    via.setText(trans("Planner.viaPlaceHolder"));
	    to.setText(trans("Planner.toPlaceHolder"));
	    // Reopens a saved route: all three texts come from the passed Locations, and the via row
	    // only opens when the via name is not empty.
	    if(getIntent().getStringExtra("fromRoutes") != null && 
	    		     getIntent().getStringExtra("fromRoutes").equals("fromRoutes") ){
	    			to.setText(locationTo.getLocation());
		 			from.setText(locationFrom.getLocation());
		 			String viaString = locationVia.getLocation();
		 			
		 			if (viaString != null && !viaString.equalsIgnoreCase("")) {
		 				viaLayout.setVisibility(View.VISIBLE);

						viaButton.setSelected(true);
						viaButton.setText(trans("Planner.direct").replace(":", ""));
						
						
						// setBackgroundResource can replace the view's padding with the drawable's
						// own, so the padding is read first and put back afterwards.
						int bottom = toLayout.getPaddingBottom();
						int top = toLayout.getPaddingTop();
						int right = toLayout.getPaddingRight();
						int left = toLayout.getPaddingLeft();
						toLayout.setBackgroundResource(R.drawable.table_row_middle);
						toLayout.setPadding(left, top, right, bottom);
					}

					via.setText(viaString);
		 		}
	    
	    // Only a place name arrives here; locationFrom is cleared so that planning geocodes this
	    // text rather than using coordinates from another point.
	    if(getIntent().getStringExtra("fromThis") != null && 
	    		getIntent().getStringExtra("fromThis").equals("fromThis")){

		 			from.setText(getIntent().getStringExtra("fromThisPlace"));
		 			locationFrom=null;
    	}
	    
	    if(getIntent().getStringExtra("toThis") != null && 
	    		getIntent().getStringExtra("toThis").equals("toThis")){
		 			to.setText(getIntent().getStringExtra("toThisPlace"));
		 			locationTo=null;
    	}
	    // commodities counts the modes still active, starting at 5, and a mode can only be dimmed
	    // while another one stays active; for example with bus, tram, train and metro dimmed
	    // commodities is 1, so tapping ferry gives aux 0 and shows the error toast instead of
	    // dimming it.
	    bus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent("plan_bus", null);
		
				if(bus_dimmed){
					bus_dimmed=false;
				    bus.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_default));
				    bus.setTextColor(BUTTON_COLOR_SELECTED);
		    		commodities ++;
				}else{
					
					int aux = commodities - 1;
	
					if(aux == 0){
						Toast.makeText(Planner9292.this, trans("Planner.commodity_error"), Toast.LENGTH_LONG).show();
					}
					else{
						bus_dimmed=true;
					    bus.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_dimmed));
					    bus.setTextColor(BUTTON_COLOR_DIMMED);
						commodities --;
					}
				}
			}
		});
	    
	    // Same counting rule as the bus toggle, so at least one mode always stays selected.
	    tram.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent("plan_tram", null);
		
				if(tram_dimmed){
					commodities ++;
					
					tram_dimmed=false;
				    tram.setBackgroundDrawable(getResources().getDrawable(R.drawable.tram_default));
				    tram.setTextColor(BUTTON_COLOR_SELECTED);
				}else{
					
					int aux = commodities - 1;
	
					if(aux == 0){
						Toast.makeText(Planner9292.this, trans("Planner.commodity_error"), Toast.LENGTH_LONG).show();
						
					} else {
					    tram_dimmed=true;
					    commodities --;
					    tram.setBackgroundDrawable(getResources().getDrawable(R.drawable.tram_dimmed));
					    tram.setTextColor(BUTTON_COLOR_DIMMED);
					}
				}
			}
		});
	    
	    // Same rule again, here switching the background through setBackgroundResource.
	    train.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent("plan_train", null);
			
				if(train_dimmed){
					train_dimmed=false;
					commodities ++;
				    train.setBackgroundResource(R.drawable.train_default);
				    train.setTextColor(BUTTON_COLOR_SELECTED);
				}else{
					int aux = commodities - 1;
					 
						if(aux == 0){
						Toast.makeText(Planner9292.this, trans("Planner.commodity_error"), Toast.LENGTH_LONG).show();
						
					} else {
					    train_dimmed=true;
					    train.setBackgroundResource(R.drawable.train_dimmed);
					    train.setTextColor(BUTTON_COLOR_DIMMED);
					    commodities --;
					}
				}
			}
		});
	    
	    // Same rule for metro; un-dimming never needs a check, since it only raises the count.
	    metro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent("plan_metro", null);
			

				if(metro_dimmed){
					metro_dimmed=false;
				    metro.setBackgroundResource(R.drawable.metro_default);
				    metro.setTextColor(BUTTON_COLOR_SELECTED);
				    commodities ++;
				}else{
					int aux = commodities - 1;
					 
						if(aux == 0){
						Toast.makeText(Planner9292.this, trans("Planner.commodity_error"), Toast.LENGTH_LONG).show();
						
					} else {
				    metro_dimmed=true;
				    metro.setBackgroundResource(R.drawable.metro_dimmed);
				    metro.setTextColor(BUTTON_COLOR_DIMMED);
				    commodities --;
					} 
				}
			}
		});
	    
	    // Same rule for ferry, the last of the five modes that commodities counts.
	    ferry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent("plan_ferry", null);

				if(ferry_dimmed){

				    ferry.setBackgroundDrawable(getResources().getDrawable(R.drawable.ferry_default));
				    ferry.setTextColor(BUTTON_COLOR_SELECTED);
				    ferry_dimmed=false;
				    commodities ++;
				}else{
					int aux = commodities - 1;
					 
					if(aux == 0){
					Toast.makeText(Planner9292.this, trans("Planner.commodity_error"), Toast.LENGTH_LONG).show();
					
					} else {
						ferry_dimmed=true;
					    ferry.setBackgroundDrawable(getResources().getDrawable(R.drawable.ferry_dimmed));
					    ferry.setTextColor(BUTTON_COLOR_DIMMED);
					    commodities --;
					}
					
				}
			}
		});
	    
	    
	}
	/**
	 * Matches the five mode buttons, all active at start; adding or removing a mode button means
	 * changing this starting value too.
	 */
	int commodities=5;
	
	@Override
	protected void onStart()
	{	
		super.onStart();
		if(mYear != 0) return; // back from another screen: the chosen date and time stay
		// Stores the month 1-based, so in March Calendar.MONTH gives 2 and mMonth becomes 3.
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH)+1;
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		mHour = cal.get(Calendar.HOUR_OF_DAY);
		mMinute = cal.get(Calendar.MINUTE);
		String day=(mDay<10?"0":"")+mDay;
		String month=(mMonth<10?"0":"")+mMonth;
		String date=day+":"+month+":"+mYear;
		// The day label is not zero-padded here (the 5th of March shows as 5-3-year), while the
		// date picker callback pads it (05-03-year).
		departureDay.setText(mDay+"-"+mMonth+"-"+mYear);
		// Only the minutes are padded, so 9 hours and 5 minutes shows as 9:05.
		departureHour.setText(mHour+":"+(mMinute<10?"0":"")+mMinute);
		
	}
	
	/**
	 * A rate choice in the rating popup left planning unfinished, so the flag and the dialog are
	 * reset here; location updates are registered again because onPause removed them.
	 */
	protected void onResume() {
		super.onResume();
		if(marketPopUpShown){
			planIsRunning=false;
			dismissDialogSafely(PLAN_DIALOG);
			marketPopUpShown=false;
		}
		LocationUtils.startInformingObject(this, this);
	   }
	
	protected void onDestroy() {
		LocationUtils.stopInformingObject(this);
	
		super.onDestroy();
	}
	@Override
	public void onStop(){
		LocationUtils.stopInformingObject(this);
		super.onStop();
	}
	
	/**
	 * Location updates are unregistered on each of pause, stop and destroy; only onResume and
	 * onCreate register them.
	 */
	@Override
	protected void onPause() {
		LocationUtils.stopInformingObject(this);
		super.onPause();

	}
	Geocoder gc;
	/**
	 * Handles a location update: it uses the update only to finish a plan that
	 * planWithAllDataChecked put on hold, clearing the flag first so that just one update restarts
	 * planning; the planning step reads Globals.geoPoint, not the location passed in.
	 */
	@Override
	public synchronized void onLocationChanged(android.location.Location location) {
			if (finishPlanningOnLocationUpdate) {
				finishPlanningOnLocationUpdate = false;
				planWithAllDataCheckedAndGpsIfNeeded();
			}
	}
	
	/**
	 * Volatile because it is set on the worker thread in planWithAllDataChecked and read in
	 * onLocationChanged; onActivityResult clears it so that returning from Search cancels a plan
	 * waiting for a location.
	 */
	volatile boolean finishPlanningOnLocationUpdate = false;

	/**
	 * Empty because LocationListener requires all its callbacks; provider changes don't affect
	 * this screen.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Runs once from onCreate: it either shows the current-location label as the default departure
	 * or, with GPS off, warns by toast; when GPS is on but no location is known yet, nothing
	 * happens.
	 */
	private void locationManagerActions() 
	{	
		//a known current location becomes the default departure point
		if(LocationUtils.getCurrentLocationNow()!=null){
			from.setText(trans("Planner.current_location"));
		}
		
		//here we handle the GPS disabled option
		else if(!LocationUtils.isGpsEnabled()){
			handler.post(new Runnable(){

				@Override
				public void run() {
					Toast.makeText(Planner9292.this, trans("Globals.GPS"), Toast.LENGTH_LONG).show();
				}
				
			});
			
		}
	}
	
	/**
	 * Builds the dialog inside a posted Runnable so it can be called from any thread; the OK
	 * button only closes it.
	 */
	public void showNoGpsYetDialog(){
		handler.post(new Runnable(){
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				
				builder.setTitle(trans("Globals.no_gps_yet_title"));
				
			    TextView tv = new TextView(mContext);
			    tv.setText( trans("Globals.no_gps_yet"));
			    builder.setView(tv);
				
				builder.setPositiveButton(trans("Globals.OK"), new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog, int id) {
				   
				     }
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
			
		});
	}
	
	

	/** highlights the selected departure/arrival option **/
	private void setArrivalDeparture(String ad) 
	{	
		// Any value other than DEPARTURE is handled as arrival, and the stored value is only
		// updated once the styling is done.
		boolean dep = ad.equals(DEPARTURE);
		boolean arr = !dep;
		
		int color_l = dep ? R.color.black : R.color.button_dimmed;
		int color_r = arr ? R.color.black : R.color.button_dimmed;
		
		departure_arrival.setBackgroundResource(dep ? R.drawable.sliderbackground_left : R.drawable.sliderbackground_right);
		
		departure_arrival_l.setTextColor(getResources().getColor(color_l));
		departure_arrival_r.setTextColor(getResources().getColor(color_r));
		
		departure_arrival_l.setTypeface(null, dep ? Typeface.BOLD : Typeface.NORMAL);
		departure_arrival_r.setTypeface(null, arr ? Typeface.BOLD : Typeface.NORMAL);
		
		ARRIVAL_DEPARTURE = ad;
	}

	/**
	 * Each branch compares v with one widget by identity, so a click runs at most one branch; the
	 * mode buttons are not handled here because they have their own listeners.
	 */
	@Override
	public void onClick(View v) {
		
		if(v== departure_arrival) 
		{
			FlurryAgent.onEvent("plan_arrival", null);		
			if (ARRIVAL_DEPARTURE.equals(ARRIVAL))  
				setArrivalDeparture(DEPARTURE);
			else 
				setArrivalDeparture(ARRIVAL);
		}
		
		// Hiding the via row keeps its text and locationVia; planning and save skip via while the
		// row is GONE, and the to row's background switches between a bottom and a middle row
		// shape.
		if(v==viaButton){
				FlurryAgent.onEvent("plan_via_bt", null);
			
				if(viaLayout.getVisibility()==View.VISIBLE){
					viaLayout.setVisibility(View.GONE);
					viaButton.setSelected(false);
					viaButton.setText(trans("Planner.via").replace(":", ""));
					
					int bottom = toLayout.getPaddingBottom();
					int top = toLayout.getPaddingTop();
					int right = toLayout.getPaddingRight();
					int left = toLayout.getPaddingLeft();
					toLayout.setBackgroundResource(R.drawable.table_row_bottom);
					toLayout.setPadding(left, top, right, bottom);
				}	
				else{
					
					viaLayout.setVisibility(View.VISIBLE);
					viaButton.setSelected(true);
					viaButton.setText(trans("Planner.direct").replace(":", ""));
					
					int bottom = toLayout.getPaddingBottom();
					int top = toLayout.getPaddingTop();
					int right = toLayout.getPaddingRight();
					int left = toLayout.getPaddingLeft();
					toLayout.setBackgroundResource(R.drawable.table_row_middle);
					toLayout.setPadding(left, top, right, bottom);
				}
			
		}
		
		// Planning starts on a new thread because it ends up in network and geocoder calls;
		// everything it does to the UI goes through the handler.
		if(v==plan){
			new Thread() { 
				public void run() { 
					marketPopUpShown=false;
					planCheckData();
					
				}

				
			}.start();
			

		}
		
		// Runs on the UI thread, including the geocoder lookups save makes for a current-location
		// field.
		if(v==save){
			FlurryAgent.onEvent("saved_advise", null);		
			
			save();
		}
		if(v==departureDay){
			
			FlurryAgent.onEvent("plan_date", null);	
			FlurryAgent.onEvent("plan_spinner", null);	
			
			// The Activity caches a dialog after the first showDialog, so onCreateDialog reads
			// mYear, mMonth and mDay only on the first opening.
			showDialog(DATE_DIALOG_ID);
			
			
		}
		
		if(v==departureHour){
			FlurryAgent.onEvent("plan_spinner", null);	
			showDialog(TIME_DIALOG_ID);
		}
		
		// Swaps the texts and the Location objects together so each text keeps its coordinates;
		// the via point stays as it is.
		if(v==reverse){
			String aux=to.getText().toString();
			to.setText(from.getText().toString());
			from.setText(aux);
			Location locationaux=locationFrom;
			locationFrom=locationTo;
			locationTo=locationaux;
			
			FlurryAgent.onEvent("plan_reverse_bt", null);	
		}
		

		// resultKey tells Search which extra to return the chosen Location under, and
		// onActivityResult reads it back with the key "to", "from" or "via".
		if(v==toLayout){
			FlurryAgent.onEvent("plan_to_veld", null);		
			
			Intent arrival=new Intent(this, Search.class);
			arrival.putExtra("title", trans("Planner.arrival"));
			
			arrival.putExtra("resultKey", "to");
			startActivityForResult(arrival, INTENT_EXTENT_TO);
			
		}
		
		if(v==fromLayout){
			FlurryAgent.onEvent("plan_from_veld", null);	
			Intent departure=new Intent(this, Search.class);
			departure.putExtra("title", trans("Planner.departure"));
			departure.putExtra("resultKey", "from");
			
			startActivityForResult(departure, INTENT_EXTENT_FROM);
		}
		
		
		if(v==viaLayout){
			FlurryAgent.onEvent("plan_via_veld", null);	
			Intent viaSearch=new Intent(this, Search.class);
			viaSearch.putExtra("title", trans("Search.via_title"));
			viaSearch.putExtra("resultKey", "via");
			
			startActivityForResult(viaSearch, INTENT_EXTENT_VIA);
		}
		
		if(v==cancel){
			
			finish();
		}
	
		
	}
	
	

	/**
	 * Runs on a worker thread: it returns early when the rating popup was posted (its skip button
	 * calls this method again), otherwise it checks in order for from equal to to without via,
	 * empty or placeholder fields, an empty via when the row is open, and no internet. Two empty
	 * fields are also equal to each other, so with via hidden they get both_locations_current.
	 * Equal texts containing the dropped-pin label pass straight through to planning.
	 */
	private void planCheckData() {
		
		if (!showMarketPopup()) {
			
			String errormessage=null;
			
			if (from.getText().toString().trim().toLowerCase()
					.equals(to.getText().toString().trim().toLowerCase())
					&& viaLayout.getVisibility()==View.GONE
					) {
				if(!from.getText().toString().contains(trans("Search.droppedpin"))){
					errormessage = (trans("Globals.both_locations_current"));
				}
			}else if (from.getText().toString().trim().length() == 0
					|| to.getText().toString().trim().length() == 0
					||to.getText().toString().equalsIgnoreCase(trans("Planner.toPlaceHolder"))) {
				errormessage = (trans("Globals.fill_all_fields"));
			}else
			if ( viaLayout.getVisibility()==View.VISIBLE
					&& ( via.getText().toString().trim().length() == 0 ||
							via.getText().toString().equalsIgnoreCase(trans("Planner.viaPlaceHolder"))) 
			       ) {
				errormessage = (trans("Globals.fill_all_fields"));
				
			}else if(!Utils.hasInternet(this)){
				errormessage = (trans("Globals.NO_INTERNET"));
				
			}

			// The toast and the dialog removal are posted because this code runs off the UI
			// thread.
			if(errormessage!=null){
				
				final String s=errormessage;
				
				handler.post(new Runnable(){

					public void run() {
						Toast
						.makeText(Planner9292.this, s,
								Toast.LENGTH_LONG).show();
						
						dismissDialogSafely(PLAN_DIALOG);
					}
					
				});
				
				
			} else {	planWithAllDataChecked();}
		}
	}
	
	/**
	 * Written by planWithAllDataChecked and read by the background planning step and by the
	 * Summary hand-off to decide which points come from Globals.geoPoint.
	 */
	boolean 	useGPSFrom	;
	boolean	useGPSTo	;
	boolean	useGPSVia	;
	/**
	 * A field counts as using GPS when its text contains the current-location label, compared
	 * trimmed and in lower case. Without such a field it plans at once; with an enabled provider
	 * and a known Globals.geoPoint it plans too. Otherwise it plans only when the last location is
	 * known and under two minutes old (1000*60*2 = 120000 ms), so a 90-second-old location plans
	 * and a 130-second-old one shows the GPS dialog and waits for onLocationChanged.
	 */
	private void planWithAllDataChecked() {
		

		useGPSFrom = from.getText().toString().trim().toLowerCase()
				.contains(trans("Planner.current_location").trim().toLowerCase());
		useGPSTo = to.getText().toString().trim().toLowerCase()
				.contains(trans("Planner.current_location").trim().toLowerCase());
		useGPSVia = false;
	
		if (viaLayout.getVisibility()==View.VISIBLE) {
			
			if (via.getText().toString().trim().toLowerCase().contains(trans("Planner.current_location").trim().toLowerCase())){
				  useGPSVia=true;
			  }
		
		}
		
		if(!useGPSFrom && !useGPSVia && !useGPSTo){
			
			planWithAllDataCheckedAndGpsIfNeeded();
			
		}else{
			
			boolean gpsEnabled=LocationUtils.isSomeLocationProviderEnabled();
			
			if( gpsEnabled && Globals.geoPoint!=null ){
				
				planWithAllDataCheckedAndGpsIfNeeded();
				
			}else {
				
				LocationUtils.getCurrentLocationNow();
				long locTime=LocationUtils.getCurrentLocationTime(this);
				// only a fix younger than two minutes is good enough to plan with
				if(Globals.geoPoint==null || locTime <=0 || System.currentTimeMillis()-locTime >=1000*60*2){
					
					handler.post(new Runnable(){

						public void run() {
							
							showGpsIsOffDialog();
							
						}
						
					});
					// Set after the dialog is posted, so the next location update calls
					// planWithAllDataCheckedAndGpsIfNeeded.
					finishPlanningOnLocationUpdate=true;
				}else{
					planWithAllDataCheckedAndGpsIfNeeded();
				}
			}
		}
	}
	
	/**
	 * Must run on the UI thread, so callers post it through the handler; OK opens the location
	 * settings through Utils, Cancel only closes the dialog.
	 */
	public void showGpsIsOffDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(trans("Globals.GPS"));
		builder
				.setPositiveButton(trans("Globals.OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						Utils.launchGPSOptions(Planner9292.this);
					}
				})
				.setNegativeButton(trans("Globals.CANCEL"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Can be called from any thread: the progress dialog is posted to the UI thread while the
	 * request runs on a new thread, so the dialog may appear after the work has started.
	 */
	private void planWithAllDataCheckedAndGpsIfNeeded(){
		
		handler.post(new Runnable(){

			public void run() {
				
				showDialog(PLAN_DIALOG);
				
			}
			
		});
		
		new Thread() { 
			public void run() { 
				planWithAllDataCheckedAndGpsIfNeeded_bg();
			}
		}.start();
		
	}

	/**
	 * Builds one query in order: client key by language, the from, to and optional via parameters,
	 * date, time, departure/arrival and excluded modes. It then reads the reply and parses it. On
	 * failure or an empty result it shows a toast, removes the dialog and clears planIsRunning; on
	 * success it opens Summary.
	 */
	private void planWithAllDataCheckedAndGpsIfNeeded_bg() {

		FlurryAgent.onEvent("routes_plan", null);		
		
		if (!planIsRunning) {
			
			planIsRunning = true;
			String from_ = "";
			String to_ = "";
			String via_ = "";
			
			
			String dep="";
			String hour="";
			String geen="";
			
			Advice advice = new Advice();
			String klant;

			// The key comes from Utils.getSecurityKey with the English or the Dutch client id,
			// picked by Globals.LANGUAGE.
			if (Globals.LANGUAGE.equals(Globals.LANGUAGE_ENGLISH)) {
				klant = Utils.getSecurityKey(this, Globals.EN_KLANT);
				 
			} else {
				klant = Utils.getSecurityKey(this, Globals.NL_KLANT);
				
			}

			String url = Globals.BASE_URL + "ovsummary.asp?key="
					+ klant
					+ "&Aantal=5";

			
			// GPS points are stored as micro-degrees, so dividing by 1E6 gives degrees: a
			// latitudeE6 of 52370000 becomes 52.37. The place name is reverse-geocoded up to twice
			// and then falls back to the current-location label.
			if (useGPSFrom) {

				
				from_ = "Fromlon="
						+ Globals.geoPoint.getLongitudeE6() / 1E6
						+ "&FromLat="
						+ Globals.geoPoint.getLatitudeE6() / 1E6;

				advice.setFromLat(Globals.geoPoint.getLatitudeE6()
						/ 1E6 + "");
				advice.setFromLon(Globals.geoPoint.getLongitudeE6()
						/ 1E6 + "");
				advice.setFromPlace(reverseGeocode(Globals.geoPoint));
				
				if (advice.getFromPlace() == null || advice.getFromPlace().equals("")){
					advice.setFromPlace(reverseGeocode(Globals.geoPoint));
					if (advice.getFromPlace() == null || advice.getFromPlace().equals("")) {
						advice.setFromPlace(trans("Planner.current_location"));
					}
				}
			} else {
				
				// A Location that has coordinates is used as it is; the train-station label is
				// stripped from the shown text to get the place name, and an empty stored name is
				// filled by reverse geocoding its point.
				if(locationFrom!=null && locationFrom.getLat()!=null && locationFrom.getLat().length()!=0 &&  locationFrom.getLon()!=null && locationFrom.getLon().length()!=0){
					if( locationFrom.getLat().length()!=0 && locationFrom.getLon().length()!=0){
						advice.setFromLat(locationFrom.getLat()+"");
						
						advice.setFromLon(locationFrom.getLon()+"");
						
						String from_orig = from.getText().toString();
						if (from_orig.contains(trans("Search.trainstation"))) {
							advice.setFromPlace(from.getText().toString()
									.replace(trans("Search.trainstation"), "")
									.trim());

						} else {
							if (locationFrom.getLocation().equalsIgnoreCase("")) {
								advice.setFromPlace(reverseGeocode(locationFrom.getGeoPoint()));
							} else {
								advice
										.setFromPlace(locationFrom.getLocation());
							}

						}
						from_ = "Fromlon=" + locationFrom.getLon()
								+ "&FromLat=" + locationFrom.getLat();
					}
				}else {
				
					// Without coordinates the text, minus the station label, is geocoded;
					// geocodeLocation returns a new Location even when nothing matched.
					locationFrom = geocodeLocation(from.getText()
							.toString().replace(trans("Search.trainstation"), "")
							.trim());
					
					from_ = "Fromlon=" + locationFrom.getLon()
							+ "&FromLat=" + locationFrom.getLat();
					advice.setFromLat(locationFrom.getLat() + "");
	
					advice.setFromLon(locationFrom.getLon() + "");
					advice.setFromPlace(from.getText().toString());
				}
			}

			
			if (useGPSTo) {
				
				to_ = "Tolon="
						+ Globals.geoPoint.getLongitudeE6() / 1E6
						+ "&Tolat="
						+ Globals.geoPoint.getLatitudeE6() / 1E6;

				advice.setToLat(Globals.geoPoint.getLatitudeE6()
						/ 1E6 + "");
				advice.setToLon(Globals.geoPoint.getLongitudeE6()
						/ 1E6 + "");
				advice.setToPlace(reverseGeocode(Globals.geoPoint));
				if (advice.getToPlace() == null || advice.getToPlace().equals("")){
					advice.setToPlace(reverseGeocode(Globals.geoPoint));
					if (advice.getToPlace() == null || advice.getToPlace().equals("")) {
						advice.setToPlace(trans("Planner.current_location"));
					}
				}
			} else {

				// Same three ways as for the from point: GPS, a Location with coordinates, or
				// geocoding the text when locationTo is null or has no latitude.
				if (locationTo == null || locationTo.getLat().length() == 0) {
					locationTo = geocodeLocation(to.getText().toString().replace(trans("Search.trainstation"), "")
									.trim());
					to_ = "Tolon=" + locationTo.getLon() + "&ToLat="
							+ locationTo.getLat();
					advice.setToLat(locationTo.getLat() + "");
					advice.setToLon(locationTo.getLon() + "");
					advice.setToPlace(to.getText().toString());
				} else {
					if (locationTo.getLat().length() != 0
							&& locationTo.getLon().length() != 0) {
						to_ = "Tolon=" + locationTo.getLon()
								+ "&ToLat=" + locationTo.getLat();
						advice.setToLat(locationTo.getLat() + "");
						advice.setToLon(locationTo.getLon() + "");
						String to_orig = to.getText().toString();
						if (to_orig.contains(trans("Search.trainstation"))) {
							advice.setToPlace(to.getText().toString()
									.replace(trans("Search.trainstation"), "").trim());
							
						} else {
							if (locationTo.getLocation().equalsIgnoreCase("")) {
								advice.setToPlace(reverseGeocode(locationTo.getGeoPoint()));
							} else {
								advice.setToPlace(locationTo.getLocation());
								
							}
							
						}
					}
					
				}
			}

			
			// Via is only sent while its row is visible, whatever locationVia holds.
			if (viaLayout.getVisibility()==View.VISIBLE) {
				
				if (useGPSVia) {

					
					via_ = "Vialon="
							+ Globals.geoPoint.getLongitudeE6() / 1E6
							+ "&ViaLat="
							+ Globals.geoPoint.getLatitudeE6() / 1E6;

					advice.setVialat(Globals.geoPoint.getLatitudeE6()
							/ 1E6 + "");
					advice.setVialon(Globals.geoPoint.getLongitudeE6()
							/ 1E6 + "");
					advice.setViaplace(reverseGeocode(Globals.geoPoint));
					
					if (advice.getViaplace() == null || advice.getViaplace().equals("")){
						advice.setViaplace(reverseGeocode(Globals.geoPoint));
						if (advice.getViaplace() == null || advice.getViaplace().equals("")) {
							advice.setViaplace(trans("Planner.current_location"));
						}
					}
				} else {
					if (locationVia == null || locationVia.getLat().length() == 0) {
						locationVia = geocodeLocation(via.getText().toString().replace(
								trans("Search.trainstation"), "").trim());
						via_ = "Vialon=" + locationVia.getLon() + "&ViaLat="
								+ locationVia.getLat();
						advice.setVialat(locationVia.getLat() + "");
						advice.setVialon(locationVia.getLon() + "");
						advice.setViaplace(via.getText().toString());

					} else {
						locationVia.getLat().length();
						locationVia.getLon().length();
						if (locationVia != null
								&& locationVia.getLat().length() != 0
								&& locationVia.getLon().length() != 0) {
							via_ = "Vialon=" + locationVia.getLon()
									+ "&ViaLat=" + locationVia.getLat();
							advice.setVialat(locationVia.getLat() + "");
							advice.setVialon(locationVia.getLon() + "");
							advice.setViaplace(via.getText().toString().replace(trans("Search.trainstation"), "").trim());
							String via_orig = via.getText().toString();
							if (via_orig
									.contains(trans("Search.trainstation"))) {
								advice.setViaplace(via.getText().toString()
										.replace(trans("Search.trainstation"), "").trim());
								
							} else {
								if (locationVia.getLocation()
										.equalsIgnoreCase("")) {
									advice.setViaplace(reverseGeocode(locationVia.getGeoPoint()));
								} else {
									advice
											.setViaplace(locationVia.getLocation());
								}

							}
						}

					}
				}
			}

			

			// from_ and to_ are always added; via only when a via parameter was built.
			url += "&" + from_;
			url += "&" + to_;
			if (via_.trim().length() != 0)
				url += "&" + via_;

			// The date becomes ddMMyyyy and the time HHmm: the 5th of March gives 0503 followed by
			// the year, and 8:07 gives 0807.
			String _day=(mDay<10?"0":"")+mDay;
			String _month=(mMonth<10?"0":"")+mMonth;
			dep = _day + _month + mYear;
			hour = (mHour<10?"0":"")+mHour;
			hour+= (mMinute<10?"0":"")+mMinute;
			// Each dimmed mode adds its digit in the fixed order bus, tram, metro, train, ferry,
			// so with bus and ferry dimmed geen is 25; with no mode dimmed the literal text (null)
			// is sent.
			geen = (bus_dimmed?"2":"") + (tram_dimmed?"4":"") + (metro_dimmed?"3":"")
			 + (train_dimmed?"1":"") + (ferry_dimmed?"5":"");
			
			if(geen.length()==0){
				geen="(null)";
			}
				
			// V when DEPARTURE is selected, A otherwise.
			String departureArrival=ARRIVAL_DEPARTURE.equals(DEPARTURE) ? "V":"A";
			
			url += "&Terug=0" + "&Datum=" + dep + "&Tijd=" + hour
					+ "&Vraagtype=" + departureArrival 
					+ "&Geen=" + geen;
			
			// The Advice keeps the same compact time and date strings that went into the URL.
			advice.setTijd(hour);
			advice.setHour(hour);
			advice.setDate(dep);
			String response;
			// A failed read shows the internet toast, removes the dialog, clears planIsRunning and
			// leaves the method.
			try {
				response = HttpConnectionUtils.readFromUrl(url);
			} catch (Exception e) {
				
				
				handler.post(new Runnable(){

					public void run() {
						
						Toast.makeText(Planner9292.this, trans("Globals.INTERNET"), Toast.LENGTH_LONG).show();
						
						try{
							dismissDialogSafely(PLAN_DIALOG);
						}catch(Exception ee){
							
						}
					}
					
				});
				
				planIsRunning = false;
				return;
			}

			// A parse exception is reported as no route, like an empty parse result.
			final GeneralAdvice adv;
			try {
				adv = Utils.parseOVS(HttpConnectionUtils.stringToInputStream(response));
			} catch (Exception e) {
				e.printStackTrace();
				handler.post(new Runnable(){
					public void run() {
						Toast.makeText(Planner9292.this, trans("Planner.no_route"), Toast.LENGTH_LONG).show();
					}
				});
				dismissDialogSafely(PLAN_DIALOG);
				planIsRunning = false;
				
				return;
			}
			// Both branches show the same no-route toast; the reply text is only checked for
			// Globals.ERROR_NO_ROUTE to pick between them.
			if (adv == null) {
				if (response.trim().toLowerCase().contains(Globals.ERROR_NO_ROUTE)) {
					handler.post(new Runnable(){

						public void run() {
							Toast.makeText(Planner9292.this, trans("Planner.no_route"),
									Toast.LENGTH_LONG).show();
						}

					});
					dismissDialogSafely(PLAN_DIALOG);
					planIsRunning = false;
				} else {

					handler.post(new Runnable(){

						public void run() {
							Toast.makeText(Planner9292.this, trans("Planner.no_route"),
									Toast.LENGTH_LONG).show();
						}

					});
					dismissDialogSafely(PLAN_DIALOG);
					planIsRunning = false;
				}
			}
			else {
				
				// Before the hand-off each Location whose name holds the station label is typed as
				// a train station, and a GPS-based one gets an empty type.
				if(adv.getOvs().size()>0){
					Intent routeScreen = new Intent(this, Summary.class);
					
					if(locationFrom!=null){
						if(locationFrom.getLocation().contains(trans("Search.trainstation"))){
							locationFrom.setType(Globals.TYPE_TRAINSTATION);
						}else {
							if(useGPSFrom){

								locationFrom.setType("");
								locationFrom.getType();
							}
						}
					}
					
					if(locationTo!=null){
						if(locationTo.getLocation().contains(trans("Search.trainstation"))){
							locationTo.setType(Globals.TYPE_TRAINSTATION);
						}else{
							if(useGPSTo){
								locationTo.setType("");
							}
						}
					}
					
					if(locationVia!=null){
						if(locationVia.getLocation().contains(trans("Search.trainstation"))){
							locationVia.setType(Globals.TYPE_TRAINSTATION);
						}else{
							if(useGPSVia){
								locationVia.setType("");
							}
						}
					}
					
			
					// Summary gets the three Locations, the Advice built here, the parsed result,
					// the geen string and the full URL used.
					routeScreen.putExtra("locationFrom", locationFrom);
					routeScreen.putExtra("locationTo", locationTo);
					routeScreen.putExtra("locationVia", locationVia);
					routeScreen.putExtra("advise", advice);
					routeScreen.putExtra("generalAdvise", adv);
					routeScreen.putExtra("geen", geen);
					routeScreen.putExtra("url", url);
					
					startActivity(routeScreen);
				}else
				{
				
					handler.post(new Runnable(){

						public void run() {
							
							Toast.makeText(Planner9292.this, trans("Planner.no_route"),
									Toast.LENGTH_LONG).show();
							
							dismissDialogSafely(PLAN_DIALOG);
						}
						
					});
					
					
					planIsRunning = false;
				}
				// Reached after Summary has been started or the empty-result toast was posted;
				// either way the next planning run can start.
				planIsRunning = false;
				
				dismissDialogSafely(PLAN_DIALOG);
			}
		}
	}
	
	/**
	 * Checks that from, to and an open via are filled, builds an Advice from the texts and any
	 * coordinates, and appends it to the stored list unless a route with the same from, to and via
	 * names (trimmed, ignoring case) is already there.
	 */
	private void save() {

		from.getText().toString();
		to.getText().toString();

		if (from.getText().toString().trim().length() == 0
				|| to.getText().toString().trim().length() == 0
				) {
			Toast.makeText(this, trans("Globals.fill_all_fields"),
					Toast.LENGTH_LONG).show();
		} else if ( viaLayout.getVisibility()==View.VISIBLE
				&& via.getText().toString().trim().length()==0
			) {
			Toast.makeText(this, trans("Globals.fill_all_fields"),
					Toast.LENGTH_LONG).show();
		}else{

			Advice adv = new Advice();
			// **from**
			if (from.getText().toString().trim().toLowerCase().contains(
					trans("Planner.current_location").trim().toLowerCase())) {
				List<Address> foundAdresses;
				try {
					foundAdresses = gc.getFromLocation(
							Globals.geoPoint.getLatitudeE6()
									/ 1E6, Globals.geoPoint
									.getLongitudeE6()
									/ 1E6, 10);

					if (foundAdresses.size() > 0) {
						String city = "";
						String address = "";
						// Only the first address is used: the loop breaks after one pass.
						for (Address fa : foundAdresses) {
							city = fa.getLocality();
							// The first address line is only used when the address has at least
							// two lines (highest index above 0); otherwise the place is the
							// locality followed by a space.
							if (fa.getMaxAddressLineIndex() > 0) {
								address = fa.getAddressLine(0);
							}
							break;
						}
						adv.setFromPlace(city + " " + address);
						adv.setFromLat(Globals.geoPoint.getLatitudeE6() / 1E6 + "");
						adv.setFromLon(Globals.geoPoint.getLongitudeE6() / 1E6 + "");
					}
				} catch (Exception e) {

				}
			} else {

				adv.setFromPlace(from.getText().toString());
				if (locationFrom != null) {
					adv.setFromLat(locationFrom.getLat());
					adv.setFromLon(locationFrom.getLon());
				}
				
			}
			
			// The via point is saved by name only, without coordinates.
			if(viaLayout.getVisibility()==View.VISIBLE){
				adv.setViaplace(via.getText().toString());
			}
			// **to**
			if (to.getText().toString().trim().toLowerCase().contains(
					trans("Planner.current_location").trim().toLowerCase())) {
				List<Address> foundAdresses;
				try {
					foundAdresses = gc.getFromLocation(
							Globals.geoPoint.getLatitudeE6()
									/ 1E6, Globals.geoPoint
									.getLongitudeE6()
									/ 1E6, 10);

					if (foundAdresses.size() > 0) {
						String city = "";
						String address = "";

						for (Address fa : foundAdresses) {
							city = fa.getLocality();
							if (fa.getMaxAddressLineIndex() > 0) {
								address = fa.getAddressLine(0);
							}
							break;
						}
						adv.setToPlace(city + " " + address);
						adv.setToLat(Globals.geoPoint.getLatitudeE6() / 1E6 + "");
						adv.setToLon(Globals.geoPoint.getLongitudeE6() / 1E6 + "");
					}
				} catch (Exception e) {

				}
			} else {
				// The to placeholder counts as empty; this check isn't made for from, since from
				// has no placeholder of its own.
				if(to.getText().toString().trim().toLowerCase().contains(
						trans("Planner.toPlaceHolder").trim().toLowerCase())){
					Toast.makeText(this, trans("Globals.fill_all_fields"),
							Toast.LENGTH_LONG).show();
					return;
				}
				adv.setToPlace(to.getText().toString());
				if (locationTo != null) {
					adv.setToLat(locationTo.getLat());
					adv.setToLon(locationTo.getLon());
				}
			}
			// the address of the current location could not be looked up: no route without a place
			if (adv.getFromPlace().trim().length() == 0 || adv.getToPlace().trim().length() == 0) {
				Toast.makeText(this, trans("Search.location_unidentified"),
						Toast.LENGTH_LONG).show();
				return;
			}

			Object obj=null;
			try{
			obj = Preferences.getObject(this, Globals.ADVICES_KEY);
			}catch(Exception ee){
				return; // the stored routes can't be read: keep them rather than write a list of this one only
			}
			ArrayList<Advice> advices;
			if (obj != null) {
				advices = (ArrayList<Advice>) obj;
				boolean exists=false;
				// A route counts as a duplicate only when from, to and via all match after
				// trimming and ignoring case.
				for(Advice a:advices){
					
					if(a.getFromPlace().trim().toLowerCase().equals(adv.getFromPlace().toLowerCase().trim()) && 
							a.getToPlace().trim().toLowerCase().equals(adv.getToPlace().trim().toLowerCase()) && a.getViaplace().trim().toLowerCase().equals(adv.getViaplace().trim().toLowerCase())){
						exists=true;
					}
				}
								
				if (!exists) {
					advices.add(adv);
					Toast.makeText(this, trans("Planner.route_saved"),
							Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(this, trans("Planner.route_exists"),
							Toast.LENGTH_LONG).show();
	
				}
			} else {
				// The first saved route creates the list without a toast; the list is written back
				// below in every case that gets this far, duplicates included.
				advices = new ArrayList<Advice>();
				advices.add(adv);
			}

			Preferences.put(this, Globals.ADVICES_KEY, advices);
		}
	}

	/**
	 * The date picker gets the month back as 0-based (mMonth-1), the time picker runs in 24-hour
	 * mode, and the plan dialog can be cancelled, which only closes it while the request keeps
	 * running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	       
		Dialog dialog = null;
		
	       switch (id) {
	       case DATE_DIALOG_ID:
	           dialog = new DatePickerDialog(this,
	                    mDateSetListener,
	                    mYear, mMonth-1, mDay);
	           break;
	           
	           
	       case TIME_DIALOG_ID:
	           dialog = new TimePickerDialog(this,
	                    mTimeSetListener, mHour, mMinute, true);
	           break;
	     
	       case PLAN_DIALOG:
	    	   ProgressDialog loadingDialog;
	    	   loadingDialog = new ProgressDialog(this);
	    	   loadingDialog.setMessage(trans("Planner.planning"));
	    	   loadingDialog.setIndeterminate(true);
	    	   loadingDialog.setCancelable(true);
	    	   loadingDialog.setTitle(trans("Globals.PLEASE_WAIT"));
	           dialog = loadingDialog;
	           break;
	       }
	       return dialog;
	}
	
	
	/**
	 * Clears a plan waiting for a location first, then skips all handling, super included, for
	 * request code 31337. Each Search request stores the returned Location and shows its name,
	 * prefixed with the station label for train stations; a RESULT without the expected extra
	 * returns without calling super.
	 */
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

		finishPlanningOnLocationUpdate=false;
		
		if(requestCode!=31337){
	
		if (requestCode == INTENT_EXTENT_TO) {
		
			if (resultCode == Search.RESULT) {
				if(data!=null && data.getSerializableExtra("to")!=null){
					locationTo = (Location)data.getSerializableExtra("to");
					// The station label prefix put in here is stripped again by the planning step
					// when it builds place names.
					if (locationTo.getType().equals(Globals.TYPE_TRAINSTATION)) {
						to
								.setText(trans("Search.trainstation")
										+ " " + locationTo.getLocation());
					} else {
						to.setText(locationTo.getLocation());
					}
				}else{
					return;
				}
			}
			
		}
		if (requestCode == INTENT_EXTENT_FROM) {
			if (resultCode == Search.RESULT) {
				if(data!=null && data.getSerializableExtra("from")!=null){
					locationFrom = (Location)data.getSerializableExtra("from");
					if (locationFrom.getType().equals(
							Globals.TYPE_TRAINSTATION)) {

						from.setText(trans("Search.trainstation") + " "
								+ locationFrom.getLocation());

					} else {
						from.setText(locationFrom.getLocation());
					}
				}else{
					return;
				}
			}
		}
		
		if (requestCode == INTENT_EXTENT_VIA) {
			if (resultCode == Search.RESULT) {
				if(data!=null && data.getSerializableExtra("via")!=null){
					locationVia = (Location)data.getSerializableExtra("via");
					if (locationVia.getType().equals(
							Globals.TYPE_TRAINSTATION)) {

						via.setText(trans("Search.trainstation") + " "
								+ locationVia.getLocation());

					} else {
						via.setText(locationVia.getLocation());
					}
				}else{
					return;
				}
			}
		}
		
		if(resultCode==Search.CURRENT_LOCATION){
			
			// This result code has to come with data holding a "?" extra that names the field to
			// set to the current-location label.
			String s=data.getStringExtra("?");
			
			if(s.equals("to"))
				to.setText(trans("Planner.current_location"));
			if(s.equals("from"))
				from.setText(trans("Planner.current_location"));
			if(s.equals("via"))
				via.setText(trans("Planner.current_location"));
		}
		
		
		if (resultCode != 100 && data != null) {
			String s=data.getStringExtra("?");
			if(to!=null && to.getText().equals("") && s!=null && s.equals("to"))
				to.setText(trans("Planner.current_location"));
			if(via!=null && via.getText().equals("") && s!=null &&  s.equals("via"))
				via.setText(trans("Planner.current_location"));
			if(from!=null && from.getText().equals("") && s!=null &&  s.equals("from"))
				from.setText(trans("Planner.current_location"));
			// Any other result code with data is passed to the base class as CURRENT_LOCATION.
			resultCode = Search.CURRENT_LOCATION;
		}

		

		super.onActivityResult(requestCode, resultCode, data);

		}
	}
	
	


   
	    /**
	     * Callback received when a date is set.
	     */
	    private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

	            // Compares midnight of the chosen day with now, and whole days are cut toward
	            // zero: at 15:00 choosing today gives 0 and is accepted, 14 days ahead gives 13
	            // and is accepted, 15 days ahead gives 14 and is refused, and yesterday gives -1
	            // and counts as the past. A refused choice keeps the previous date.
	            public void onDateSet(DatePicker view, int year, int monthOfYear,
	                    int dayOfMonth) {
	            	
	            	final GregorianCalendar date=new GregorianCalendar(year, monthOfYear, dayOfMonth);
	            	Date today=new Date();
	            	long dm=date.getTime().getTime();
	            	long tm=today.getTime();
	            	
	            	long diferenceInDays=(dm-tm)/(1000*60*60*24);
	            	if(diferenceInDays>=14){
	            		Toast.makeText(Planner9292.this, trans("Planner.only_14_days"), Toast.LENGTH_LONG).show();
	            	}else if(diferenceInDays<0){
	            		Toast.makeText(Planner9292.this, trans("Planner.on_past"), Toast.LENGTH_LONG).show();
	            	} else {
	            		// Pads day and month, so the 5th of March shows as 05-03-year, and stores
	            		// the month 1-based.
	            		String month=((monthOfYear+1)<10?"0":"")+(monthOfYear+1);
		                String day=((dayOfMonth)<10?"0":"")+dayOfMonth;
	            		departureDay.setText(day+"-"+month+"-"+year);
		            	mYear = year;
		                mMonth = monthOfYear +1;
		                mDay = dayOfMonth;
	            	}
	            }
	    };
	    
	    
	    /**
	     * Callback received when a time is set.
	     */
	    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	        new TimePickerDialog.OnTimeSetListener() {

	    		// Stores the chosen time as it is; only the minutes are padded in the label.
	    		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	                mHour = hourOfDay;
	                mMinute = minute;
	                if(mMinute < 10)
	                    departureHour.setText(mHour+":"+"0"+mMinute);
	                else
	                    departureHour.setText(mHour+":"+mMinute);
                }
        

	    };
	    
	    
		/**
		 * Blocks on the geocoder, so it is only called from the background planning thread; it
		 * takes the first of up to ten matches and names the Location after the query. With no
		 * match or an exception it returns a Location with no coordinates set.
		 */
		Location geocodeLocation(String address){
			
			
			Location loc=new Location();
			try {
				
				List<Address> foundAdresses = gc.getFromLocationName(address, 10);
				
				if (foundAdresses.size() > 0) {
					
					Address add = foundAdresses.get(0);
					loc.setLat(add.getLatitude()+"");
					loc.setLon(add.getLongitude()+"");
					loc.setLocation(address);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			
			return loc;
			
		}
		
		
		/**
		 * Returns the first address line, a space and the locality of the first of up to ten
		 * matches; with no match or an exception it returns the empty string, which the planning
		 * step treats as a failed lookup.
		 */
		String reverseGeocode(GeoPoint currentGeo){
			
			String name="";
			try {
			
				List<Address> foundAdresses = gc.getFromLocation(

						currentGeo.getLatitudeE6()
								/ 1E6, currentGeo.getLongitudeE6()
								/ 1E6, 10);
				
				if (foundAdresses.size() > 0) {
					
					Address add = foundAdresses.get(0);
					name = add.getAddressLine(0);
					name+=" "+add.getLocality();
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			
			
			return name;
			
		}
		
		/**
		 * Until the "market" preference is "true", each call counts plans in "counter". At 9 it
		 * posts the rating popup and returns true, stopping this planning run; otherwise it adds
		 * one, so "8" becomes "9" and the next plan shows the popup. A missing or non-numeric
		 * counter is reset to "1". The popup sets "market" to "true" when shown, so it appears
		 * once; both buttons raise the counter to 10, rate opens a store intent, and skip calls
		 * planCheckData again.
		 */
		private boolean showMarketPopup() {
			
			String number=Preferences.get(this, "counter");
			
			
			if(!Preferences.get(this, "market").trim().equals("true")){
				try{
					
					if(Integer.parseInt(number)==9){
						handler.post(new Runnable(){
							
							
							public void run() {
								Preferences.put(Planner9292.this, "market", "true");
								AlertDialog.Builder builder = new AlertDialog.Builder(Planner9292.this);
								
								builder.setMessage(trans("Globals.Welcome_Message"));
								builder.setPositiveButton(trans("Globals.Welcome_Rate"), new DialogInterface.OnClickListener() {
								     public void onClick(DialogInterface dialog, int id) {
								    	 startActivity(new Intent(Intent.ACTION_VIEW, Uri
				                                 .parse("market://search?q=pname:com.Beltemex")));
								    	 
							    	     marketPopUpShown=true;
							    	     int countInt=Integer.parseInt(number);
								    	     countInt++;
							    	        Preferences.put(Planner9292.this, "counter", countInt+"");
								     }
								});
								builder.setNegativeButton(trans("Globals.Welcome_Skip"), new DialogInterface.OnClickListener() {
								     public void onClick(DialogInterface dialog, int id) {
								    	 int countInt=Integer.parseInt(number);
								    	 countInt++;
				    	        Preferences.put(Planner9292.this, "counter", countInt+"");
								    	     planCheckData();
								     }
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
							
						});
						
						
						
						return true;
					}else{
						
						int countInt=Integer.parseInt(number);
						countInt++;
		    	        Preferences.put(Planner9292.this, "counter", countInt+"");
		    	        
					}
				}catch(Exception e){
					
					 Preferences.put(Planner9292.this, "counter", "1");
						
				}
				    	       
		        }
			
			return false;
		}
		

		/**
		 * Always posted to the UI thread, so worker threads can call it; removeDialog also drops
		 * the cached dialog, and any exception, such as for a dialog that was never shown, is
		 * swallowed.
		 */
		private void dismissDialogSafely(final int id) {
			
			handler.post(new Runnable(){

				public void run() {
					
					try{
						removeDialog(id);
					}catch(Exception e){
						
					}
				}
			});
		}
}
