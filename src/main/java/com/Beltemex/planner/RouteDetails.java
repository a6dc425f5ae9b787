/*
 * Shows one saved Advice from the "advice" intent extra: its from, to and via places, and one row
 * per Solution. Tapping a row opens AdviceSavedDetails for that solution. A long press offers
 * deletion: the solution is removed in memory, the rows are rebuilt, and a worker thread writes
 * the edited advice back into the stored list under Globals.ADVICES_KEY while the WAIT progress
 * dialog is shown. The plus button opens Planner9292 prefilled with this route, and back opens
 * Routes. Analytics and Flurry sessions begin in onCreate and onRestart and end in onStop.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.model.Advice;
import com.Beltemex.model.Location;
import com.Beltemex.model.Solution;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RouteDetails extends BaseMenuActivity {
	
	Button back = null;
	LinearLayout layout = null;
	Advice currentBigAdvice = null;
	LayoutInflater inflater = null;
	TextView from = null;
	TextView to = null;
	TextView date = null;
	
	/**
	 * WAIT is the dialog id used with showDialog and onCreateDialog; handler is created on the UI
	 * thread so the worker can post the dismissal back to it.
	 */
	int WAIT = 1;
	Handler handler = new Handler();
	
	Button plus = null;
	
	TextView fromText = null;
	TextView toText = null;
	TextView viaText = null;
	TextView title = null;
	
	public GoogleAnalyticsTracker mAnalyticsTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		 	super.onCreate(savedInstanceState); 
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    setContentView(R.layout.route_details); 
		    
		    addFromToVia();
		    
		    mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		    mAnalyticsTracker.start(Globals.UA, 60, this);
		    mAnalyticsTracker.trackPageView("/RouteDetails");
		    
		    //FLURRY
		    FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
	        FlurryAgent.onEvent("saved_advise", null);
	        
		    inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    // The extra must be present, because the lines below dereference currentBigAdvice
		    // without a check.
		    if(getIntent().getSerializableExtra("advice") != null){
		    	currentBigAdvice = (Advice) getIntent().getSerializableExtra("advice");
		    }
		    
		    title = (TextView) findViewById(R.id.title);
		    from =  (TextView) findViewById(R.id.from);
		    to =  (TextView) findViewById(R.id.to);
		    date =  (TextView) findViewById(R.id.date);
		    layout = (LinearLayout) findViewById(R.id.layout);
		    from.setText(currentBigAdvice.getFromPlace());
		    to.setText(currentBigAdvice.getToPlace());
		    setVia(currentBigAdvice.getViaplace());
		   
		    fromText = (TextView) findViewById(R.id.fromText);
		    toText = (TextView) findViewById(R.id.toText);
		    viaText = (TextView) findViewById(R.id.viaText);
		    
		    fromText.setText(trans("AdviceScreen.fromText"));
		    toText.setText(trans("AdviceScreen.toText"));
		    viaText.setText(trans("AdviceScreen.viaText"));
		    
		    title.setText(trans("RouteDetails.title"));
		    
		    // Weekday and month names use English when Globals.LANGUAGE is English, and the Dutch
		    // locale otherwise.
		    Locale l = null;
		    if (Globals.LANGUAGE.equals(Globals.LANGUAGE_ENGLISH)) {
		    	l = Locale.ENGLISH;
		    } else {
		    	l = new Locale("NL", "nl");
		    }
		    
		    
		    
		    SimpleDateFormat sdfTo = new SimpleDateFormat("EEEE d MMMMM", l);
		    // The stored date is read as day, month, four-digit year with no separators, then
		    // shown as weekday, day and full month name after Utils adjusts the word order.
		    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		    
			try {
				Date datee = sdf.parse(currentBigAdvice.getDate());
				String newDate = Utils.fixDateLocaleWithWeekdayFirstAndMonthLast(sdfTo.format(datee));
				date.setText(newDate);
			} catch (Exception e) {
				// A date that fails to parse is only logged, and the date view keeps its layout
				// text.
				e.printStackTrace();
			}
			
			// The date view is hidden whatever the number of solutions.
			date.setVisibility(View.GONE);
		    if(currentBigAdvice.getSolutions().size() >1){
		    	date.setVisibility(View.GONE);
		    }
		    
		    plus = (Button) findViewById(R.id.plus);
		    plus.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
					FlurryAgent.onEvent("saved_advise_plus", null);
					// Besides the names, the planner receives Location objects carrying each
					// place's coordinates, plus a "fromRoutes" marker extra.
					Intent plan = new Intent(RouteDetails.this, Planner9292.class);
					plan.putExtra("fromRoutes","fromRoutes" );
					plan.putExtra("to", currentBigAdvice.getToPlace());
					plan.putExtra("via", currentBigAdvice.getViaplace());
					plan.putExtra("from", currentBigAdvice.getFromPlace());
					
					Location locTo = new Location();
					locTo.setLocation(currentBigAdvice.getToPlace());
					locTo.setLat(currentBigAdvice.getTolat());
				    locTo.setLon(currentBigAdvice.getTolon());
				    
				    Location locFrom = new Location();
					locFrom.setLocation(currentBigAdvice.getFromPlace());
					locFrom.setLat(currentBigAdvice.getFromlat());
				    locFrom.setLon(currentBigAdvice.getFromlon());
				    
				    Location locVia = new Location();
					locVia.setLocation(currentBigAdvice.getViaplace());
					locVia.setLat(currentBigAdvice.getVialat());
				    locVia.setLon(currentBigAdvice.getVialon());
					
					plan.putExtra("locationTo", locTo);
					plan.putExtra("locationFrom", locFrom);
					plan.putExtra("locationVia", locVia);

					startActivity(plan);
				}
			});
		    
		    back = (Button) findViewById(R.id.back);
		    back.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
					
					Intent routes = new Intent(RouteDetails.this, Routes.class);
					startActivity(routes);
					finish();
					
				}
			});
		    
		    makeSolutionRows();
		    
	}
	
	/**
	 * Appends one row per solution to layout without clearing it, so a caller that rebuilds must
	 * call removeAllViews first, as the delete handler does.
	 */
	void makeSolutionRows(){
		
		for (int i = 0; i < currentBigAdvice.getSolutions().size(); i++) {
			// j is the solution's index at build time; because every delete clears and rebuilds
			// the rows, each row's j stays aligned with the list.
			final int j = i;
			final Solution solution = currentBigAdvice.getSolutions().get(j);
			
			View v = inflater.inflate(R.layout.single_advice_row, null);
			TextView date = (TextView) v.findViewById(R.id.date);
			TextView interchanges =  (TextView) v.findViewById(R.id.interchanges);
			TextView transportTypes =  (TextView) v.findViewById(R.id.transportTypes);
			TextView hour_start_end = (TextView) v.findViewById(R.id.hour_start_end);
			
			date.setText(solution.getDeparturedate());
			
			// The interchange count is a string: "0" shows the direct-connection text, "1" the
			// singular word, and anything else, e.g. "2", shows "2 " plus the plural word.
			if(solution.getInterchanges().equals("0")){
				interchanges.setText(trans("Summary.direct_connection"));
			}else if(solution.getInterchanges().equals("1")){
				interchanges.setText(solution.getInterchanges() + " " + trans("Summary.interchange"));
			}else{
				interchanges.setText(solution.getInterchanges() + " " + trans("Summary.interchanges"));
			}
			
			String modes = "";
			String sep = "";
			// Modes are lower-cased and comma-joined, e.g. BUS and TRAIN give "bus, train"; an
			// empty list gives an empty string.
			for (String m : solution.getModes()) {
			    modes+=sep+m.toLowerCase();
			    sep=", ";
			}
			
			transportTypes.setText(modes);
			hour_start_end.setText(solution.getDeparturetime() + " - " + solution.getArrivaltime());
			
			v.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
					
					Intent savedAdvicedetails = new Intent(RouteDetails.this, AdviceSavedDetails.class);
					savedAdvicedetails.putExtra("advice", currentBigAdvice);
					savedAdvicedetails.putExtra("solution", solution);
					startActivity(savedAdvicedetails);
					
					
				}
			});
			
			v.setOnLongClickListener(new OnLongClickListener() {
				
				public boolean onLongClick(View arg0) {
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(RouteDetails.this)
				     .setTitle(trans("RouteDetails.delete_advise"))
				     .setIcon(getResources().getDrawable(R.drawable.icon2))
				     .setMessage(" ")
				     .setPositiveButton(trans("Globals.OK"), 
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog,int which) {
				               
				            	// The progress dialog opens before the in-memory removal, and the
				            	// worker thread closes it through handler once the saving step
				            	// ends.
				            	showDialog(WAIT);
				            	currentBigAdvice.getSolutions().remove(j);
				            	layout.removeAllViews();
				            	makeSolutionRows();
				            	
				            	new Thread(){
				        			public void run() {
				        				Object obj = null;
				        				try{
				        					// A failed read is swallowed and leaves obj null, so
				        					// nothing is written, but the dialog is still
				        					// dismissed.
				        					obj = Preferences.getObject(RouteDetails.this, Globals.ADVICES_KEY);
				        				}catch(Exception e){}
				        				
				        				if(obj != null){
				        					ArrayList<Advice> lijst = new ArrayList<Advice>();
				        					lijst = (ArrayList<Advice>)obj;
				        					
				        					for (int k = 0; k < lijst.size(); k++) {
				        						// A stored entry that equals the current advice is
				        						// removed, the edited advice is appended at the end,
				        						// and the whole list is written back.
				        						if(currentBigAdvice.equals(lijst.get(k))){
				        							lijst.remove(lijst.get(k));
				        							lijst.add(currentBigAdvice);
				        							Preferences.put(RouteDetails.this, Globals.ADVICES_KEY, lijst);
				        						}
				        						
				        					}
				        				}
				        					handler.post(new Runnable() {
		 		        			    		public void run() {
		 		        			    			dismissDialog(WAIT);
		 		        			    		}
		 		        			    	});
				        					
				        				
				        				
				        			}
				        		}.start();
				            
				    }})
				    .setNegativeButton(trans("Globals.CANCEL"), 
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog,int which) {
				     }});
				    dialog.create().show();
					
					return true;
				}
			});
			
			layout.addView(v);
			
		}
	}
	
        @Override
        protected Dialog onCreateDialog(int id) {
			ProgressDialog loadingDialog = null;
			// Only the WAIT id produces a dialog; any other id returns null.
			if (id == WAIT) {
				loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(trans("RouteDetails.deleting"));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setCancelable(true);
				loadingDialog.setTitle(trans("Globals.PLEASE_WAIT"));
			}
			return loadingDialog;
        }
        
        /**
         * Restarts the Flurry session and the tracker that onStop ended.
         */
        public void onRestart() {
        	super.onRestart();
        	FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
        	mAnalyticsTracker.start(Globals.UA, 60, this);
        }
        
        public void onStop() {
        	super.onStop();
        	//FLURRY
			
        	FlurryAgent.onEndSession(this);
        	
        	mAnalyticsTracker.stop();
        }
}
