/*
 * Shows a call-information page from a bundled HTML asset picked by the language preference, and
 * opens the phone dialer on a fixed number when the call row is tapped. Analytics sessions open in
 * onCreate and onRestart and close in onStop.
 */
package com.Beltemex.meer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/** Bellen met 9292 */
public class Bell extends BaseMenuActivity {
	public GoogleAnalyticsTracker mAnalyticsTracker;
	// GUI
	WebView callText = null;
	// End GUI
	// Data
	String name = "";

	LinearLayout callLayout = null;
	Button back = null;
	TextView title = null;
	TextView call = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bell);

		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		// Google tracking code
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();

		mAnalyticsTracker.start(Globals.UA, 60, this);

		mAnalyticsTracker.trackPageView("/Bell");
		// End Google tracking code

		title = (TextView) findViewById(R.id.title);
		title.setText(trans("Bell.title"));

		call = (TextView) findViewById(R.id.call);

		callText = (WebView) findViewById(R.id.callText);
		callLayout = (LinearLayout) findViewById(R.id.callLayout);
		// Data
		if (Preferences.get(this, "language", Globals.LANGUAGE_ENGLISH).equals(
				Globals.LANGUAGE_ENGLISH)) {
			name = "cal_en.html";
		} else {
			name = "cal_nl.html";
		}

		// The page is loaded from the app's assets folder, so no network is needed.
		callText.loadUrl("file:///android_asset/" + name);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		callLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FlurryAgent.onEvent("ov-bel_button", null);
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call.
				Bell.this.startActivity(new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:0900-9292")));
			}
		});
		call.setText(trans("Bell.call"));
	}

	@Override
	protected void onRestart() {
		// Reopens the sessions that onStop ended; the first ones are opened in onCreate.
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
