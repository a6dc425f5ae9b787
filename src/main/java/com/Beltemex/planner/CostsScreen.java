/*
 * Shows the fares of one travel advice as a list, one inflated onecosts row per Fare in the
 * advice's solution. onCreate reads the locations and the advice from the intent extras and starts
 * the Google Analytics tracker and a Flurry session. It then fills each row with translated
 * labels, departure and arrival names and euro-prefixed prices. onStop ends both sessions, and the
 * back button finishes the activity.
 */
package com.Beltemex.planner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.model.Advice;
import com.Beltemex.model.Fare;
import com.Beltemex.model.Location;
import com.Beltemex.utils.Globals;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class CostsScreen extends BaseMenuActivity implements android.view.View.OnClickListener {
	Advice currentAdvice = null;
	LinearLayout layout = null;
	LinearLayout costLayout = null;
	Button back = null;
	TextView title = null;
	Location locationFrom = null;
	Location locationTo = null;
	Location locationVia = null;
	public GoogleAnalyticsTracker mAnalyticsTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
        // The window feature is requested before setContentView, as Android requires features to
        // be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.costs);
		
		// Each extra is read only when present, so a missing one leaves its field null.
		if (getIntent().getSerializableExtra("locationTo") != null) {
			locationTo = (Location)getIntent().getSerializableExtra("locationTo");
		}
		
		if (getIntent().getSerializableExtra("locationFrom") != null) {
			locationFrom = (Location)getIntent().getSerializableExtra("locationFrom");
		}
				
		if (getIntent().getSerializableExtra("locationVia") != null) {
			locationVia = (Location)getIntent().getSerializableExtra("locationVia");
		}
		
		//Initializing Google AnalyticsTracker  
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance(); 
		// The tracker starts with a 60-second dispatch period and this activity as context; onStop
		// stops it again.
		mAnalyticsTracker.start(Globals.UA, 60, this);
		mAnalyticsTracker.trackPageView("/CostsScreen");
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		
		// The advice is required: without the "advise" extra currentAdvice stays null and the fare
		// loop below throws a NullPointerException.
		if (getIntent().getSerializableExtra("advise") != null) {
			currentAdvice = (Advice)getIntent().getSerializableExtra("advise");
		}
		
		title = (TextView) findViewById(R.id.title);
		title.setText(trans("Costs.title"));
				
		layout = (LinearLayout) findViewById(R.id.layout);				
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		for (Fare fare : currentAdvice.getSolution().getFares()) 
		{				
			// Inflating with a null parent gives a detached row, which is added to layout at the
			// end of the iteration.
			LinearLayout cost_linear = (LinearLayout) inflater.inflate(R.layout.onecosts, null);
			LinearLayout container = (LinearLayout) cost_linear.findViewById(R.id.fromToVia_container);
			
			// addFromToVia is inherited and fills the row's container before its own fields are
			// set.
			addFromToVia(container);
			
			TextView from = (TextView) cost_linear.findViewById(R.id.from);
			TextView to = (TextView) cost_linear.findViewById(R.id.to);
			TextView oneWay = (TextView) cost_linear.findViewById(R.id.oneWay);
			TextView return_ = (TextView) cost_linear.findViewById(R.id.return_);		
			TextView oneWayReduction = (TextView) cost_linear.findViewById(R.id.oneWayReduction);
			TextView returnReduction = (TextView) cost_linear.findViewById(R.id.returnReduction);
						
			TextView fromtext = (TextView) cost_linear.findViewById(R.id.fromText);
			fromtext.setText(trans("Costs.from"));
			
			TextView toText = (TextView) cost_linear.findViewById(R.id.toText);
			toText.setText(trans("Costs.to"));
						
			TextView oneWayText = (TextView) cost_linear.findViewById(R.id.oneWayText);
			oneWayText.setText(trans("Costs.one_way"));
			
			TextView returnText = (TextView) cost_linear.findViewById(R.id.returnText);
			returnText.setText(trans("Costs.return"));
					
			TextView oneWayReductionText = (TextView) cost_linear.findViewById(R.id.oneWayReductionText);
			oneWayReductionText.setText(trans("Costs.one_way_reduction"));
			
			TextView returnRedText = (TextView) cost_linear.findViewById(R.id.returnReductionText);
			returnRedText.setText(trans("Costs.return_reduction"));
			
			// Name and place are joined with each stripped of the other's text so neither repeats:
			// name "Station Utrecht" and place "Utrecht" give "Station " plus " " plus "Utrecht",
			// shown as "Station  Utrecht".
			from.setText(fare.getDeparturename().replace(fare.getDepartureplace(), "") + " " + fare.getDepartureplace().replace(fare.getDeparturename(), ""));
			to.setText(fare.getArrivalname().replace(fare.getArrivalplace(), "") + " " + fare.getArrivalplace().replace(fare.getArrivalname(), ""));

			// An empty price leaves the field blank instead of a lone euro sign; a price "4.20"
			// shows as "€ 4.20".
			oneWay.setText(fare.getPrice().length()==0?"":"\u20AC " + fare.getPrice());
			return_.setText(fare.getReturn_().length()==0?"":"\u20AC " + fare.getReturn_());
			oneWayReduction.setText(fare.getPricelow().length()==0?"":"\u20AC " + fare.getPricelow());
			returnReduction.setText(fare.getReturnlow().length()==0?"":"\u20AC " + fare.getReturnlow()); 
						
			layout.addView(cost_linear);
		}				
	}
		
	public void onClick(View v) {
		if (v == back)
			finish();
	}
	
	/**
	 * Ends the Flurry session and the analytics tracker started in onCreate, after the superclass
	 * has handled onStop.
	 */
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		mAnalyticsTracker.stop();
		}

}
