/*
 * Places a widget through Robolectric's app widget shadow and exercises it the way the home screen
 * would. Button clicks lead to a started service, which redraw takes, runs by hand and waits on
 * until the widget shows a finished draw. Stops come either from the app's own screens or from
 * Utils.putLastLocation. The tests then read the widget's text views to check the stop line with
 * its page counter, the departure cells and the error hints. The HomeScreen shadow defers every
 * drawn update to the main looper, so each check goes through redraw instead of reading the views
 * straight after an action.
 */
package com.Beltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.Beltemex.model.Location;
import com.Beltemex.planner.Planner9292;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.StopArea;
import com.Beltemex.utils.Utils;
import com.Beltemex.widget.Planner9292AppWidget;
import com.Beltemex.widget.Planner9292AppWidgetService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;

/** The home-screen widget, driven as the home screen drives it. */
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest extends AppTest {

	/** The home screen draws the views it is given on its own main thread; those given to the provider on all its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(int id, RemoteViews views) {
			// Posting instead of applying at once means the views change only when the main looper
			// runs, which is why redraw polls with waitFor.
			new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(id, views));
		}

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards to the form that takes the provider's widget ids, so provider-wide updates
			// reach the widget created by addWidget too.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	ShadowAppWidgetManager home() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Puts a widget on the home screen, which calls the provider's onUpdate. */
	int addWidget() {
		// Creates the widget with the app's layout. The redraw is needed because the resulting
		// update starts the service, and in this test environment nothing runs a started service
		// unless the test does.
		int w = home().createWidget(Planner9292AppWidget.class, R.layout.ov9292_appwidget);
		redraw(w);
		return w;
	}

	View view(int w, int id) {
		return home().getViewFor(w).findViewById(id);
	}

	String text(int w, int id) {
		return ((TextView) view(w, id)).getText().toString();
	}

	/** Runs the service with the intent last sent to it and waits until the widget is drawn (not its spinner). */
	void redraw(int w) {
		// A service start must be pending before anything else happens. getNextStartedService
		// below consumes it, so each redraw handles exactly one start.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		((TextView) view(w, R.id.appwidget_halte)).setText("");
		((TextView) view(w, R.id.appwidget_error_text)).setText("");
		// Runs onCreate and then onStartCommand with flags 0 and start id 1 on the intent just
		// taken. Both texts were emptied first, so the wait below cannot be met by what the
		// previous draw left.
		Robolectric.buildService(Planner9292AppWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Done once either text is set and the stop line no longer begins with Inlezen, so an
		// intermediate draw does not end the wait.
		waitFor(() -> (text(w, R.id.appwidget_halte).length() > 0 || text(w, R.id.appwidget_error_text).length() > 0)
				&& !text(w, R.id.appwidget_halte).startsWith("Inlezen"));
	}

	void press(int w, int button) {
		// Clicking a widget button only queues a service start; redraw then runs it and waits for
		// the result.
		view(w, button).performClick();
		redraw(w);
	}

	/** Saves a place as Search does when adding a location; the widget is updated. */
	void save(int w, String name, String lat, String lon, String type, String mode) {
		Globals.LANGUAGE = Globals.LANGUAGE_ENGLISH; // as set by the app's screens
		Location l = new Location();
		l.setLocation(name);
		l.setLat(lat);
		l.setLon(lon);
		l.setType(type);
		l.setMode(mode);
		// The redraw right after expects this call to have started the widget's service; without
		// such a start, redraw's first wait never ends.
		Utils.putLastLocation(l, app, true);
		redraw(w);
	}

	@Test
	public void widgetShowsTheDeparturesOfTheStopsSavedInTheApp() {
		int w = addWidget();
		// With no stops saved yet, the widget shows the add-locations hint instead of departures.
		assertEquals(Planner9292AppWidget.ERROR_VOEG_LOCATIES_TOE, text(w, R.id.appwidget_error_text));

		Activity planner = open(app.getPackageManager().getLaunchIntentForPackage("com.Beltemex"));
		menu(planner, 0);
		Activity departures = next(planner);
		tap(departures, R.id.add);
		Activity search = next(departures);
		((EditText) search.findViewById(R.id.locations)).setText("station Utrecht Centraal");
		tap(search, R.id.search);
		redraw(w);
		// The stop line carries the page as (current/total), and a single-digit total is expected
		// here.
		assertTrue(text(w, R.id.appwidget_halte).matches("Utrecht Centraal \\(1/\\d\\)"));
		assertEquals(View.VISIBLE, view(w, R.id.appwidget_4_cell).getVisibility());
		assertTrue(text(w, R.id.appwidget_1_hour).matches("\\d\\d:\\d\\d"));
		assertTrue(text(w, R.id.appwidget_1_name).matches("Amsterdam Centraal|Schiphol Airport"));
		assertTrue(text(w, R.id.appwidget_1_address).matches("intercity|stoptrein"));
		assertTrue(text(w, R.id.appwidget_1_rtext).matches("18|4|19|3|15|10b"));
		TextView status = (TextView) view(w, R.id.appwidget_1_text);
		// A status starting with + or reading cancelled must be red, and any other status black.
		// The expected colour is derived from the text itself because live departures vary.
		assertEquals(status.getText().toString().matches("\\+.*|cancelled") ? Color.RED : Color.BLACK, status.getCurrentTextColor());

		press(w, R.id.appwidget_down);
		assertTrue(text(w, R.id.appwidget_halte).startsWith("Utrecht Centraal (2/"));

		view(w, R.id.appwidget_logo).performClick();
		// The logo click starts an activity rather than the service, so it is opened directly
		// instead of redrawn.
		assertTrue(open(shadowOf(app).getNextStartedActivity()) instanceof Planner9292);

		// deleting the stop under My locations (long-press) updates the widget too
		menu(planner, 0);
		Activity again = next(planner);
		String row = Utils.trans("Locations.trainstation", app) + " Utrecht Centraal";
		waitFor(() -> withText(again, row) != null);
		View v = withText(again, row);
		// Walks up from the text view until some ancestor handles the long press, which opens the
		// delete confirmation.
		while (!v.performLongClick())
			v = (View) v.getParent();
		// Confirming removes the stored stop, so the following redraw must show the add-locations
		// hint again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		redraw(w);
		assertEquals(Planner9292AppWidget.ERROR_VOEG_LOCATIES_TOE, text(w, R.id.appwidget_error_text));
	}

	@Test
	public void upAndDownPageThroughTheDeparturesAndStopAtTheEnds() {
		int w = addWidget();
		// bus 28 leaves Janskerkhof every 12 minutes: 10 or 11 departures in two hours, 3 pages
		save(w, "Janskerkhof", "52.09300", "5.12280", "", "");
		assertEquals("Utrecht, Janskerkhof (1/3)", text(w, R.id.appwidget_halte));
		assertEquals("bus 28", text(w, R.id.appwidget_1_address));
		// Up on the first page and down on the last leave the page unchanged rather than wrapping
		// around.
		press(w, R.id.appwidget_up);
		assertEquals("Utrecht, Janskerkhof (1/3)", text(w, R.id.appwidget_halte));
		press(w, R.id.appwidget_down);
		press(w, R.id.appwidget_down);
		assertEquals("Utrecht, Janskerkhof (3/3)", text(w, R.id.appwidget_halte));
		assertEquals(View.VISIBLE, view(w, R.id.appwidget_2_cell).getVisibility());
		// Page 3 holds what is left after two full pages of four cells. With 10 departures that is
		// 2, and with 11 it is 3, so cell 2 shows and cell 4 does not.
		assertEquals(View.INVISIBLE, view(w, R.id.appwidget_4_cell).getVisibility());
		press(w, R.id.appwidget_down);
		assertEquals("Utrecht, Janskerkhof (3/3)", text(w, R.id.appwidget_halte));
		press(w, R.id.appwidget_up);
		assertEquals("Utrecht, Janskerkhof (2/3)", text(w, R.id.appwidget_halte));
	}

	@Test
	public void leftAndRightWrapThroughTheStopsTheWidgetKeeps() {
		int w = addWidget();
		save(w, "Janskerkhof", "52.09300", "5.12280", "", "");
		save(w, "Domplein", "52.09070", "5.12140", "Utrecht", "anymode"); // a place, not a stop: not on the widget
		save(w, "Enkhuizen", "52.69970", "5.28860", Globals.TYPE_TRAINSTATION, "");
		assertEquals("Utrecht, Janskerkhof (1/3)", text(w, R.id.appwidget_halte));
		press(w, R.id.appwidget_down);
		// Left from the first kept stop wraps to the last one, Enkhuizen. The page does not carry
		// over: going right again shows Janskerkhof at page 1.
		press(w, R.id.appwidget_left);
		assertEquals("Enkhuizen", text(w, R.id.appwidget_halte));
		// Enkhuizen is saved as a train station, yet it shows the no-transport hint, and its stop
		// line is the bare name with no page counter.
		assertEquals(Planner9292AppWidget.ERROR_GEEN_VERVOER, text(w, R.id.appwidget_error_text));
		press(w, R.id.appwidget_right);
		assertEquals("Utrecht, Janskerkhof (1/3)", text(w, R.id.appwidget_halte));
		press(w, R.id.appwidget_right);
		assertEquals("Enkhuizen", text(w, R.id.appwidget_halte));

		// With no active network, the refresh must end in the no-internet hint.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		press(w, R.id.appwidget_refresh_0);
		assertEquals(Planner9292AppWidget.ERROR_GEEN_INTERNET, text(w, R.id.appwidget_error_text));
	}

	@Test
	public void leftOrRightWhenTheStopsAreGoneShowTheHintAndKeepTheStopShown() throws Exception {
		int w = addWidget();
		save(w, "Janskerkhof", "52.09300", "5.12280", "", "");
		save(w, "Enkhuizen", "52.69970", "5.28860", Globals.TYPE_TRAINSTATION, "");
		// Kept so the same stops can be written back after each round of the loop below.
		ArrayList<StopArea> stops = Preferences.getStopAreas(app);
		for (int button : new int[] { R.id.appwidget_right, R.id.appwidget_left }) {
			Preferences.put(app, Globals.STOPAREAS_KEY, new ArrayList<StopArea>()); // deleted in the app, the widget not yet redrawn
			press(w, button);
			assertEquals(Planner9292AppWidget.ERROR_VOEG_LOCATIES_TOE, text(w, R.id.appwidget_error_text));
			Preferences.put(app, Globals.STOPAREAS_KEY, stops); // saved again, then the home screen's periodic update
			// Calls onUpdate directly, as the home screen's periodic update would; it starts the
			// service that redraw then runs.
			new Planner9292AppWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { w });
			redraw(w);
			// Once the stops are back, both buttons lead to the same result: the first stop at
			// page 1.
			assertEquals("Utrecht, Janskerkhof (1/3)", text(w, R.id.appwidget_halte));
		}
	}
}
