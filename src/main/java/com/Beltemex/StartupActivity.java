/*
 * Chooses the first screen from the "startup" preference, starts it and finishes itself. Widget
 * launches are logged with Flurry. For the list option it opens LocationsScreen, which reads the
 * same preference again and goes on to DeparturesScreen.
 */
package com.Beltemex;

import android.content.Intent;
import android.os.Bundle;

import com.Beltemex.planner.Planner9292;
import com.Beltemex.planner.Routes;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.flurry.android.FlurryAgent;

public class StartupActivity extends BaseMenuActivity {

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("fromWidget")) {
			FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
			FlurryAgent.onEvent("widget_logo", null);

			FlurryAgent.onEndSession(this);
		}

		// Any unrecognised preference value falls back to Planner9292.
		Class<?> startClass = Planner9292.class;
		String startup = Preferences.get(mContext, "startup", Globals.STARTUP_DEFAULT);
		if (startup.equals(Globals.STARTUP_PLAN)) {
			startClass = Planner9292.class;
		} else if (startup.equals(Globals.STARTUP_LIST)) {
			// With STARTUP_LIST stored, this opens LocationsScreen, which matches STARTUP_LIST
			// again and forwards to DeparturesScreen.
			startClass = LocationsScreen.class;
		} else if (startup.equals(Globals.STARTUP_ROUTES)) {
			startClass = Routes.class;
		}

		startActivity(new Intent(mContext, startClass));

		finish();

	}

}
