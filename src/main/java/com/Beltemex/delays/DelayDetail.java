/*
 * Shows one delay passed in the "delay" extra. The delay's title goes into an inflated delay_line
 * row, and its description is rendered as HTML in a WebView below the row. Flurry and Google
 * Analytics tracking are started in onCreate and stopped in onStop. The back button simply
 * finishes the activity.
 */
package com.Beltemex.delays;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.model.Delay;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Html;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class DelayDetail extends BaseMenuActivity  {

	LinearLayout linear = null;
	Handler handler = new Handler();
	LayoutInflater inflater = null;
	
	Delay currentDetail = null;

	Button back = null;
	TextView title = null;
	
	public GoogleAnalyticsTracker mAnalyticsTracker;
	
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delay_detail);
		
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		  // The tracker starts with the Globals.UA account and a 60-second dispatch period, then
		  // records a page view for this screen.
		  mAnalyticsTracker.start(Globals.UA,60, this);
		  mAnalyticsTracker.trackPageView("/DelayDetail");
		
		  title = (TextView)findViewById(R.id.title);
			title.setText(trans("DelayDetail.title"));
			
			back = (Button)findViewById(R.id.back);
			back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					
				}
			});
		
		// DelaysSummary puts the tapped Delay into this Serializable extra, and the title and
		// description below are read from it.
		if (getIntent().getSerializableExtra("delay") != null){
			currentDetail = (Delay) getIntent().getSerializableExtra("delay");		
			
		}
		
		inflater = (LayoutInflater)
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		linear = (LinearLayout)findViewById(R.id.linear);
		
		// The row reuses the same delay_line layout as the summary list, so the title looks the
		// same on both screens.
		View vv = inflater.inflate(R.layout.delay_line, null);
		
		TextView text = (TextView)vv.findViewById(R.id.title);
		text.setText(currentDetail.getTitle());
		linear.addView(vv);
		
		WebView content = new WebView(this);
		// A transparent background lets the layout's own background show behind the HTML.
		content.setBackgroundColor(Color.TRANSPARENT);
		// HTML entities are replaced before loading. The asset base URL lets relative references
		// in the description resolve against the app's assets.
		content.loadDataWithBaseURL("file:///android_asset/", 
				Html.replaceHtmlEntities(currentDetail.getDescription()), "text/html", "UTF-8","");
		linear.addView(content);
		
	}
	
	/**
	 * Ends the Flurry session and analytics tracking that onCreate started.
	 */
	public void onStop(){
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	
	    // Stop the analytics tracking
	    mAnalyticsTracker.stop();
	  }
	
}
