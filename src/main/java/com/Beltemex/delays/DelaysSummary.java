/*
 * Lists the current delays and opens DelayDetail for the one tapped. onCreate shows progress
 * dialog 1 and fetches the delays with Utils.parseDelays on a background thread. It then posts
 * work to the main thread that inflates one row per delay and dismisses the dialog. If the fetch
 * throws, an error toast is posted and the list still present in delays is rendered, so the dialog
 * is dismissed in both cases. Tracking starts in onCreate and onRestart and stops in onStop.
 */
package com.Beltemex.delays;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.model.Delay;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

public class DelaysSummary extends BaseMenuActivity {

	LinearLayout linear = null;
	Handler handler = new Handler();
	LayoutInflater inflater = null;
	
	public GoogleAnalyticsTracker mAnalyticsTracker;
	
	/**
	 * The list starts empty, so the row loop has a list to iterate even when the fetch fails
	 * before assigning a new one.
	 */
	ArrayList<Delay> delays = new ArrayList<Delay>();
	
	Button back = null;
	TextView title = null;
	
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delays_summary);
		
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();

	    mAnalyticsTracker.start(Globals.UA,60, this);

	    mAnalyticsTracker.trackPageView("/Summary");
			
			FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
			FlurryAgent.onEvent("messages", null);
		
		back = (Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		title = (TextView)findViewById(R.id.title);
		title.setText(trans("DelaysSummary.title"));
		
		
		inflater = (LayoutInflater)
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		linear = (LinearLayout)findViewById(R.id.linear);
		
		showDialog(1);
		// The fetch runs off the main thread. Every view change is sent back through the handler
		// because views may only be touched on the thread that created them.
		new Thread(){
			public void run(){
				try {
					delays = Utils.parseDelays();
					
				} catch (Exception e) {
					// The error toast goes through the handler because this code runs on the
					// background thread.
					handler.post(new Runnable(){

						@Override
						public void run() {
							Toast.makeText(DelaysSummary.this, trans("Globals.INTERNET"), Toast.LENGTH_LONG).show();
							
						}

					});
					
				}
				// This runs after both success and failure. On failure it is queued behind the
				// toast and renders whatever delays still holds, empty at first.
				handler.post(new Runnable(){

					@Override
					public void run() {
						// Each row's listener captures its own final Delay, so tapping a row opens
						// the detail screen for that delay only.
						for (final Delay d: delays){
							View vv = inflater.inflate(R.layout.delay_line, null);
							
							TextView text = (TextView)vv.findViewById(R.id.title);
							text.setText(d.getTitle());
							vv.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View view) {
									Intent detailI = new Intent(DelaysSummary.this, DelayDetail.class);
									detailI.putExtra("delay", d);
									startActivity(detailI);
									
								}
								
							});
							linear.addView(vv);
							
						} 
						try {
							dismissDialog(1);
						} catch (IllegalArgumentException e) {
							// the screen is gone, and its dialog with it
						}
						
					}
					
				});
				
			}
			
		}.start();
		
	}
	/**
	 * Only id 1 produces a dialog: a cancelable, indeterminate progress dialog with translated
	 * texts. Other ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    if (id==1){
	     dialog = new ProgressDialog(this);
	     ((ProgressDialog)dialog).setMessage(trans("DelaysSummary.loading_delays"));
	     ((ProgressDialog)dialog).setIndeterminate(true);
	     ((ProgressDialog)dialog).setCancelable(true);
	     ((ProgressDialog)dialog).setTitle(trans("Globals.PLEASE_WAIT"));
	    }
	    return dialog;
	}	
	
   /**
    * Closes the Flurry session and stops the tracker, for example when DelayDetail covers this
    * screen.
    */
   public void onStop(){
	    super.onStop();
		
		FlurryAgent.onEndSession(this);

	    // Stop the analytics tracking
	    mAnalyticsTracker.stop();
   }

   /**
    * Reopens the Flurry session and tracker that onStop closed, so returning from DelayDetail
    * resumes tracking with the same settings as onCreate.
    */
   public void onRestart(){
	    super.onRestart();

		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
	    mAnalyticsTracker.start(Globals.UA,60, this);
   }
	
}
