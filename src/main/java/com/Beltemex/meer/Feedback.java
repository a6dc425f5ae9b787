/*
 * Shows a feedback page from an HTML asset in English or Dutch, depending on the language
 * preference. It also has a row that opens an email chooser addressed to the feedback address and
 * a row that opens the Disclaimer screen. Analytics sessions open in onCreate and onRestart and
 * close in onStop.
 */
package com.Beltemex.meer;

import android.content.Intent;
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
import com.Beltemex.utils.HttpConnectionUtils;
import com.Beltemex.utils.Preferences;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;

public class Feedback extends BaseMenuActivity {
	public GoogleAnalyticsTracker mAnalyticsTracker;
	// GUI
	Button back = null;
	WebView text = null;
	// End GUI
	// Data
	String name = "";
	// End Data
	LinearLayout giveLayout = null;
	TextView giveFeedbackText = null;
	TextView title = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		title = (TextView) findViewById(R.id.title);
		title.setText(trans("Menu.feedback"));
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();

		mAnalyticsTracker.start(Globals.UA, 60, this);

		mAnalyticsTracker.trackPageView("/Feedback");
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		// End Google tracking code
		// Data
		if (Preferences.get(this, "language", Globals.LANGUAGE_ENGLISH).equals(
				Globals.LANGUAGE_ENGLISH)) {
			name = "feedback_en.html";
		} else {
			name = "feedback_nl.html";
		}

		giveLayout = (LinearLayout) findViewById(R.id.giveLayout);

		giveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FlurryAgent.onEvent("ov-feedback_geef", null);
				// EXTRA_EMAIL must be a String array, hence the one-element rec. The
				// message/rfc822 type narrows the chooser to apps that handle email.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						"9292OV Pro Feedback Android");
				String[] rec = { Globals.FEEDBACK_email };
				sendIntent.putExtra(Intent.EXTRA_EMAIL, rec);
				sendIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(sendIntent, "Email:"));
			}
		});

		// The view is looked up inline because this row is not kept in a field.
		findViewById(R.id.disclaimerLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						FlurryAgent.onEvent("ov-feedback_disclaimer", null);
						Intent disclaimerIntent = new Intent(Feedback.this,
								Disclaimer.class);
						startActivity(disclaimerIntent);
					}
				});
		text = (WebView) findViewById(R.id.text);

		// This is necessary for the images aid/assets to show up
		try {
			// As in Disclaimer, the assets base URL lets relative image paths in the page resolve;
			// an unreadable asset is printed and leaves the view empty.
			text.loadDataWithBaseURL("file:///android_asset/",
					HttpConnectionUtils.convertStreamToString(getAssets().open(name)),
					"text/html", "UTF-8", "file:///android_asset/");
		} catch (IOException e) {
			e.printStackTrace();
		}

		text.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		giveFeedbackText = (TextView) findViewById(R.id.giveFeedbackText);
		giveFeedbackText
				.setText(Feedback.this.trans("Feedback.give_feedback"));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		// Restarts the sessions that onStop ended.
		mAnalyticsTracker.start(Globals.UA, 60, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		mAnalyticsTracker.stop();
	}
}
