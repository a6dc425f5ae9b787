/*
 * Shows the title and the HTML description of a placemark passed in the intent under "ov". The
 * title comes from its own "title" extra. The description is shown in a WebView created at runtime
 * and added to the layout to fill it. Analytics sessions start in onCreate and end in onStop.
 */
package com.Beltemex.meer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.model.OVPlacemark;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Html;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class OVDetail extends BaseMenuActivity {
	// GUI
	LinearLayout linear = null;
	// End GUI
	// MICEL
	Handler handler = new Handler();
	LayoutInflater inflater = null;
	// End MISCEL
	// Data
	OVPlacemark currentPlacemark = null;
	// End Data
	public GoogleAnalyticsTracker mAnalyticsTracker;
	// GUI
	Button back = null;
	TextView title = null;

	// End GUI

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ovdetail);
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();

		mAnalyticsTracker.start(Globals.UA, 60, this);

		mAnalyticsTracker.trackPageView("/OvDetail");
		// End Google tracking code
		title = (TextView) findViewById(R.id.title);
		// The title is read from a separate string extra, not from the placemark.
		title.setText(getIntent().getStringExtra("title"));

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Data
		if (getIntent().getSerializableExtra("ov") != null) {
			currentPlacemark = (OVPlacemark) getIntent().getSerializableExtra(
					"ov");
		}

		// Misc
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		linear = (LinearLayout) findViewById(R.id.linear);
		WebView content = new WebView(this);
		content.setPadding(5, 10, 5, 0);
		// The description goes through Html.replaceHtmlEntities before loading; the assets base
		// URL lets the HTML reference bundled files.
		content.loadDataWithBaseURL("file:///android_asset/",
				Html.replaceHtmlEntities(currentPlacemark.getDescription()),
				"text/html", "UTF-8", "");
		// Colour 0 makes the WebView transparent so the layout background shows through.
		content.setBackgroundColor(0);
		// The view fills the layout in both directions.
		linear.addView(content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		mAnalyticsTracker.stop();
	}
}
