/*
 * Shows the user's saved travel advices and keeps that stored list current. onCreate loads the
 * list from Preferences under Globals.ADVICES_KEY and publishes it to Globals.savedRoutes. If
 * loading throws, it opens Planner9292 instead, and it does the same when the list is empty. It
 * then drops solutions dated before today, binds the list to a RouteAdapter and writes the pruned
 * list back on a short-lived thread. A tap opens RouteDetails or a prefilled planner, and a long
 * press deletes an advice after confirmation. Flurry and Google Analytics sessions start in
 * onCreate and onRestart and end in onStop.
 */
package com.Beltemex.planner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.model.Advice;
import com.Beltemex.model.Location;
import com.Beltemex.model.RouteAdapter;
import com.Beltemex.model.Solution;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Routes extends BaseMenuActivity {

	Button plus = null;
	ListView routesList = null;
	RouteAdapter route_adapter = null;
	/**
	 * Starts as an empty list, so a null stored object leaves it empty and triggers the redirect
	 * to the planner below.
	 */
	ArrayList<Advice> advices = new ArrayList<Advice>();

	TextView title = null;
	/**
	 * Reads only day, month and year; DateFormat.parse(String) stops after the pattern, so any
	 * trailing time text is ignored.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

	public GoogleAnalyticsTracker mAnalyticsTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.routes);

		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);

		title = (TextView) findViewById(R.id.title);
		title.setText(trans("Routes.title"));

		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		mAnalyticsTracker.start(Globals.UA, 60, this);
		mAnalyticsTracker.trackPageView("/SavedAdvises");

		routesList = (ListView) findViewById(R.id.routesList);
		plus = (Button) findViewById(R.id.plus);
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent plus = new Intent(Routes.this, Planner9292.class);

				startActivity(plus);
			}
		});
		plus.setText(trans("Routes.plan"));
		Object adv = null;
		try {
			// Any exception while reading the stored object counts as having no saved routes: the
			// planner opens and this screen closes.
			adv = Preferences.getObject(this, Globals.ADVICES_KEY);
		} catch (Exception ex) {
			Intent planner = new Intent(Routes.this, Planner9292.class);

			startActivity(planner);
			this.finish();
			return;
		}
		if (adv != null) {
			// The unchecked cast relies on Preferences holding an ArrayList<Advice> under this
			// key; the same key is written below.
			advices = (ArrayList<Advice>) adv;
			Globals.savedRoutes = advices;
		}
		if (advices != null && advices.isEmpty()) {
			Intent planner = new Intent(Routes.this, Planner9292.class);

			startActivity(planner);
			this.finish();
		}
		if (advices == null) {
			Intent planner = new Intent(Routes.this, Planner9292.class);

			startActivity(planner);
			this.finish();
		}

		// Keep only solutions that depart after this moment yesterday
		for (Advice advice : advices) {
			ArrayList<Solution> newSols = new ArrayList<Solution>();
			for (Solution solution : advice.getSolutions()) {
				// Defaults to now, so a departure date that fails to parse keeps its solution,
				// because now is always after yesterday.
				Date solDate = new Date();
				try {
					solDate = sdf.parse(solution.getDeparturedate());
				} catch (Exception ez) {

				}
				GregorianCalendar yesterCal = new GregorianCalendar();
				yesterCal.add(Calendar.DAY_OF_YEAR, -1);
				// A parsed day is midnight of that day. If it is 10:00 on the 15th, the cutoff is
				// 10:00 on the 14th. A solution dated the 15th (00:00) is kept, while one dated
				// the 14th (00:00) is dropped.
				if (solDate.after(yesterCal.getTime())) {
					newSols.add(solution);
				}
			}
			advice.setSolutions(newSols);
		}

		// Saves the pruned list off the UI thread after a 100 ms pause, so solutions removed above
		// also disappear from storage.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {

				}
				synchronized (advices) { // a deletion on the screen's thread changes the same list
					Preferences.put(Routes.this, Globals.ADVICES_KEY, advices);
				}

			};
		}.start();

		route_adapter = new RouteAdapter(this, R.layout.advice_row, advices);
		routesList.setAdapter(route_adapter);
		routesList.setCacheColorHint(Color.TRANSPARENT);
		routesList.setDividerHeight(0);

		// Advices that still have solutions open RouteDetails. Advices whose solutions were all
		// pruned reopen the planner instead, prefilled with the stored from, via and to places and
		// their coordinates.
		routesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long id) {
				Advice advice = (Advice) routesList.getAdapter().getItem(pos);

				if (advice.getSolutions().size() > 0) {
					Intent details = new Intent(Routes.this,
							RouteDetails.class);
					details.putExtra("advice", advice);
					startActivity(details);
				} else {
					Intent plan = new Intent(Routes.this, Planner9292.class);
					// The "fromRoutes" extra carries only a marker value alongside the three
					// Location extras.
					plan.putExtra("fromRoutes", "fromRoutes");
					plan.putExtra("to", advice.getToPlace());
					plan.putExtra("via", advice.getViaplace());
					plan.putExtra("from", advice.getFromPlace());
					Location locTo = new Location();
					locTo.setLocation(advice.getToPlace());
					locTo.setLat(advice.getTolat());
					locTo.setLon(advice.getTolon());

					Location locFrom = new Location();
					locFrom.setLocation(advice.getFromPlace());
					locFrom.setLat(advice.getFromlat());
					locFrom.setLon(advice.getFromlon());

					Location locVia = new Location();
					locVia.setLocation(advice.getViaplace());
					locVia.setLat(advice.getVialat());
					locVia.setLon(advice.getVialon());

					plan.putExtra("locationTo", locTo);
					plan.putExtra("locationFrom", locFrom);
					plan.putExtra("locationVia", locVia);
					startActivity(plan);

				}
			}

		});
		routesList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View v,
							int pos, long id) {
						final Advice advice = (Advice) routesList.getAdapter()
								.getItem(pos);
						AlertDialog ad = new AlertDialog.Builder(Routes.this)
								.setTitle(trans("Routes.delete_route"))
								.setIcon(
										getResources().getDrawable(
												R.drawable.icon2))
								.setMessage(" ")
								.setPositiveButton(
										trans("Globals.OK"),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												FlurryAgent.onEvent(
														"routes_delete_advise",
														null);
												synchronized (advices) {
												// ArrayList.remove(Object) removes the first element
												// equal to the pressed advice, and the list is
												// stored again while still holding the lock.
												advices.remove(advice);
												Preferences.put(Routes.this,
														Globals.ADVICES_KEY,
														advices);
												}
												// A new adapter is built over the same list rather
												// than notifying the old one. When the last advice
												// is deleted, the planner opens and this screen
												// finishes.
												if (advices.size() > 0) {
													route_adapter = new RouteAdapter(
															Routes.this,
															R.layout.advice_row,
															advices);
													routesList
															.setAdapter(route_adapter);

												} else {
													Intent planner = new Intent(
															Routes.this,
															Planner9292.class);

													startActivity(planner);
													Routes.this.finish();
												}
											}
										})
								.setNegativeButton(
										trans("Globals.CANCEL"),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												/* User clicked Cancel */
											}
										}).create();

						ad.show();
						return true;
					}
				});
	}

	/**
	 * Id 1 yields an indeterminate, cancelable progress dialog with translated title and message;
	 * any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {

		case 1:
			d = new ProgressDialog(this);
			((ProgressDialog) d).setMessage(trans("Routes.loading_routes"));
			((ProgressDialog) d).setIndeterminate(true);
			((ProgressDialog) d).setCancelable(true);
			((ProgressDialog) d).setTitle(trans("Globals.PLEASE_WAIT"));

			break;
		}
		return d;
	}

	@Override
	public void onRestart() {
		// Restarts the analytics sessions that onStop ended, because onCreate does not run again
		// when the activity returns from the stopped state.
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
