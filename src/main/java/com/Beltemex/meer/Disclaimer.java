/*
 * Shows the disclaimer as an HTML asset in English or Dutch, depending on the language preference.
 * It starts the analytics sessions in onCreate and ends them in onStop.
 */
package com.Beltemex.meer;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.HttpConnectionUtils;
import com.Beltemex.utils.Preferences;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;

public class Disclaimer extends BaseMenuActivity {
	public GoogleAnalyticsTracker mAnalyticsTracker;
	// GUI
	Button back = null;
	WebView text = null;
	// End GUI
	// Data
	String name = "";
	// End Data
	// GUI
	TextView title = null;
	// End GUI

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.disclaimer);
		title = (TextView) findViewById(R.id.title);
		title.setText(trans("Menu.disclaimer"));

		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();

		mAnalyticsTracker.start(Globals.UA, 60, this);

		mAnalyticsTracker.trackPageView("/Disclaimer");
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		if (Preferences.get(this, "language", Globals.LANGUAGE_ENGLISH).equals(
				Globals.LANGUAGE_ENGLISH)) {
			name = "disclaimer_en.html";
		} else {
			name = "disclaimer_nl.html";
		}

		text = (WebView) findViewById(R.id.disclaimer_text);

		// This is necessary for the images aid/assets to show up
		try {
			// The asset is read into a string and loaded with the assets folder as base URL, so
			// relative image paths in the page resolve there; if the asset cannot be read, the
			// error is printed and the view stays empty.
			text.loadDataWithBaseURL("file:///android_asset/",
					HttpConnectionUtils.convertStreamToString(getAssets().open(name)),
					"text/html", "UTF-8", "file:///android_asset/");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Scrollbars are drawn over the content instead of taking width from it.
		text.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		mAnalyticsTracker.stop();
	}
}
