/*
 * Serves as a base map screen. It keeps at most one result overlay and an optional
 * current-location marker on mapView, and moves that marker on each location update. It also
 * builds an options menu that opens other screens or shuts the app down. Location updates are
 * requested in onCreate and onResume and dropped in onPause, onStop and onDestroy, so they run
 * while the screen is in the foreground. A subclass must assign mapView before using the overlay
 * methods, and if the system locale changed since the last check, onResume restarts the activity
 * so translated labels are rebuilt.
 */
package com.Beltemex;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Window;

import com.Beltemex.delays.DelaysSummary;
import com.Beltemex.departures.DeparturesScreen;
import com.Beltemex.meer.Bell;
import com.Beltemex.meer.Feedback;
import com.Beltemex.meer.OVMap;
import com.Beltemex.overlays.CurrentLocationOverlay;
import com.Beltemex.planner.Routes;
import com.Beltemex.settings.Settings;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.LocationUtils;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class BaseMapActivity extends MapActivity implements MenuItem.OnMenuItemClickListener, LocationListener {
	Locale lastSeenLocale = null;
	public MapView mapView = null;
	Overlay resultOverlay = null;
	/**
	 * Null until addCurrentLocationOverlay runs; onLocationChanged ignores updates while it is
	 * null.
	 */
	CurrentLocationOverlay locationOverlay = null;

    /**
     * Removes the previous result overlay before adding ovl, so results never stack, and the first
     * call removes nothing. Throws if mapView is still null; invalidate redraws the map at once.
     */
    public void setResultOverlay(Overlay ovl) {
        List<Overlay> list = mapView.getOverlays();
        if (resultOverlay != null) {
            list.remove(resultOverlay);
        }
        list.add(ovl);
        resultOverlay = ovl;
        mapView.invalidate();
    }

    /**
     * Starts the marker at Globals.geoPoint. Each call appends another overlay; an earlier one
     * stays in the map's list, but only the newest moves on location updates.
     */
    public void addCurrentLocationOverlay() {
        locationOverlay = new CurrentLocationOverlay(Globals.geoPoint, this);
        mapView.getOverlays().add(locationOverlay);
    }

    public void onCurrentLocationClick() {
    }

    public void onTouchMapEvent(MotionEvent me) {
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LocationUtils.startInformingObject(this, this);

		lastSeenLocale = getBaseContext().getResources().getConfiguration().locale;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Locale l = getBaseContext().getResources().getConfiguration().locale;
		// A changed locale makes labels from trans stale, so the screen finishes and relaunches
		// with its own intent. The new instance requests locations in its own onCreate, which is
		// why this branch does not.
		if (!l.equals(lastSeenLocale)) {
			lastSeenLocale = l;
			finish();
			startActivity(getIntent());
		} else {
			LocationUtils.startInformingObject(this, this);
		}
	}

	@Override
	public void onStop() {
		LocationUtils.stopInformingObject(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Stopping here, not only in onStop, ends updates as soon as the screen leaves the
		// foreground; onResume requests them again.
		LocationUtils.stopInformingObject(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocationUtils.stopInformingObject(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// LocationListener
	// /////////////////////////////////////////////////////////////////////////
	@Override
	public void onLocationChanged(Location location) {
        if (locationOverlay != null) {
            locationOverlay.setPoint(location.getLatitude(), location.getLongitude());
            mapView.invalidate();
        }
	}

	/**
	 * These provider and status callbacks are required by LocationListener and do nothing here.
	 */
	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	// /////////////////////////////////////////////////////////////////////////

	protected boolean isRouteDisplayed() {
		return false;
	}

	public String trans(String s) {
		return Utils.trans(s, this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids must match the cases in onMenuItemClick: 0 to 3 on the top level, and 10 to 14
		// and 99 in the submenu.
		menu.add(0, 0, 0, trans("Menu.locations")).setIcon(getResources().getDrawable(R.drawable.tb_locaties)).setOnMenuItemClickListener(this);
		menu.add(0, 1, 0, trans("Menu.planner")).setIcon(getResources().getDrawable(R.drawable.tb_planning)).setOnMenuItemClickListener(this);
		menu.add(0, 2, 0, trans("Menu.meldingen")).setIcon(getResources().getDrawable(R.drawable.tb_storingen)).setOnMenuItemClickListener(this);
		menu.add(0, 3, 0, trans("Menu.settings")).setIcon(getResources().getDrawable(R.drawable.tb_instellingen)).setOnMenuItemClickListener(this);
		SubMenu fileMenu = menu.addSubMenu(trans("Menu.more")).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_more));
		fileMenu.add(0, 10, 0, trans("Menu.ov_chip")).setOnMenuItemClickListener(this);
		fileMenu.add(0, 11, 0, trans("Menu.ov_fiets")).setOnMenuItemClickListener(this);
		fileMenu.add(0, 12, 0, trans("Menu.taxiid")).setOnMenuItemClickListener(this);
		fileMenu.add(0, 13, 0, trans("Menu.call")).setOnMenuItemClickListener(this);
		fileMenu.add(0, 14, 0, trans("Menu.feedback")).setOnMenuItemClickListener(this);
		fileMenu.add(0, 99, 0, trans("Menu.close")).setOnMenuItemClickListener(this);
		return true;
	}

	public boolean onMenuItemClick(MenuItem item) {
		// Every id, known or not, returns true, so the click counts as handled. For example, id 11
		// opens OVMap with extra ov set to fiets and logs an analytics event.
		switch (item.getItemId()) {
			case 99:
				killThisApp();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				finish();
				break;
			case 0:
				startActivity(new Intent(this, DeparturesScreen.class));
				break;
			case 1:
				startActivity(new Intent(this, Routes.class));
				break;
			case 2:
				startActivity(new Intent(this, DelaysSummary.class));
				break;
			case 3:
				startActivity(new Intent(this, Settings.class));
				break;
			case 10:
                startActivity(new Intent(this, OVMap.class).putExtra("ov", "chip"));
                FlurryAgent.onEvent("more_ov-chip", null);
				break;
			case 11:
                startActivity(new Intent(this, OVMap.class).putExtra("ov", "fiets"));
                FlurryAgent.onEvent("more_ov-fiets", null);
				break;
			case 12:
                startActivity(new Intent(this, OVMap.class).putExtra("ov", "taxiid"));
                FlurryAgent.onEvent("more_taxiid", null);
				break;
			case 13:
				startActivity(new Intent(this, Bell.class));
                FlurryAgent.onEvent("more_call 0900-9292", null);
				break;
			case 14:
				startActivity(new Intent(this, Feedback.class));
                FlurryAgent.onEvent("more_feedback", null);
				break;
		}
		return true;
	}

	Method killMethod = null;

	private void killThisApp() {
		// Finishes any activity this one started with request code 0.
		finishActivity(0);

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		am.restartPackage("com.Beltemex");

		// Looked up by reflection so the call is made only where ActivityManager has the method; a
		// missing method or any failed call is ignored and shutdown goes on.
		try {
			killMethod = ActivityManager.class.getMethod("killBackgroundProcesses", String.class);
			killMethod.invoke(am, "com.Beltemex");
		} catch (Exception e) {
		}

		finishFromChild(this);
		finish();
	}
}
