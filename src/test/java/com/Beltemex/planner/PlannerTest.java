/*
 * Drives the journey planner screen and the screens it starts for results (Search, the station
 * selector and the map) with Robolectric. It checks what they show, the toasts they raise and the
 * request URL the planner sends with the summary it opens. A screen started for a result is opened
 * through tapFor, which records its caller and intent in callers. done later advances the main
 * looper until that screen finishes and hands its result back to the caller, so each done must
 * pair with a tapFor. PhoneGeocoder is installed as a shadow and given addresses before searches,
 * and fix feeds GPS positions. Preferences are written directly to set up saved places and the
 * cached station list.
 */
package com.Beltemex.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Beltemex.AppTest;
import com.Beltemex.PhoneGeocoder;
import com.Beltemex.LocationsScreen;
import com.Beltemex.R;
import com.Beltemex.model.Advice;
import com.Beltemex.model.Location;
import com.Beltemex.model.Trainstation;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Config(shadows = PhoneGeocoder.class)
public class PlannerTest extends AppTest {

	/**
	 * Maps each screen opened by tapFor to the activity that started it and the intent used. done
	 * reads this map, so done works only on screens opened through tapFor; any other screen finds
	 * no entry and fails.
	 */
	final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();

	/** Taps the view and opens the screen it starts for a result. */
	Activity tapFor(Activity a, int id) {
		tap(a, id);
		// Takes the start-for-result the tap produced; its intent is kept so the result can later
		// be matched to the same request.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		Activity next = open(r.intent);
		callers.put(next, new Object[] { a, r.intent });
		return next;
	}

	/** Lets time pass until the screen has finished, then hands its result to the screen that started it. */
	Activity done(Activity a) {
		waitFor(() -> {
			// Advancing the clock in 100 ms steps lets posted and delayed work run, since a screen
			// may finish from such work rather than straight after the tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return a.isFinishing();
		});
		Object[] c = callers.get(a);
		// Delivers the finished screen's result code and data to its caller, as the framework does
		// when the caller returns; idle then lets the caller act on it.
		shadowOf((Activity) c[0]).receiveResult((Intent) c[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle();
		return (Activity) c[0];
	}

	/** Types the text into Search, started from the planner's row, and searches. */
	void search(Activity planner, int row, String text) {
		// Started for a result, so done can hand the picked location back to the planner row that
		// asked for it.
		Activity search = tapFor(planner, row);
		((EditText) search.findViewById(R.id.locations)).setText(text);
		tap(search, R.id.search);
		done(search);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps Plan and returns the request the planner sent for the summary it opens. */
	static String plan(Activity planner) {
		// Clears earlier starts, so only an activity started by this Plan tap is taken as the
		// summary.
		shadowOf(planner).clearNextStartedActivities();
		tap(planner, R.id.plan);
		waitFor(() -> shadowOf(planner).peekNextStartedActivity() != null);
		Intent summary = shadowOf(planner).getNextStartedActivity();
		// Opens the summary to check it shows the options; the URL the planner built travels to it
		// in the url extra.
		assertNotNull(withText(open(summary), "Departure")); // the summary of options
		return summary.getStringExtra("url");
	}

	public static void pickDate(Activity planner, int daysAhead) {
		Calendar day = Calendar.getInstance();
		// Calendar.add rolls over months and years, so negative or large offsets still give a
		// valid day. For example, -1 from the first of a month gives the last day of the month
		// before.
		day.add(Calendar.DAY_OF_MONTH, daysAhead);
		tap(planner, R.id.departureDay);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The planner checks the day on this click, so an out-of-range day ends in a toast rather
		// than a change to the shown date.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	void fix(double lat, double lon) {
		// A fix at the given point, stamped with the current time and a 10 m accuracy, is handed
		// to the location service's shadow; idle lets the app's callbacks run.
		android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	@Test
	public void planJourney() {
		Activity planner = open(Planner9292.class);
		search(planner, R.id.fromLayout, "station Amsterdam Centraal");
		search(planner, R.id.toLayout, "station Utrecht Centraal");
		tap(planner, R.id.viaButton);
		search(planner, R.id.viaLayout, "station Breukelen");
		// Reverse swaps from and to and leaves via where it is. The URL below shows the
		// coordinates swapped as well, with Utrecht's under From.
		tap(planner, R.id.reverse);
		assertEquals("Station Utrecht Centraal", text(planner, R.id.from));
		assertEquals("Station Amsterdam Centraal", text(planner, R.id.to));
		assertEquals("Station Breukelen", text(planner, R.id.via));

		pickDate(planner, 1);
		tap(planner, R.id.departureHour);
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hour 8 and minute 5 reach the URL as Tijd=0805: four digits with leading zeros.
		t.updateTime(8, 5);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After this toggle the request carries Vraagtype=A, where the untoggled request in the
		// date test carries V.
		tap(planner, R.id.departure_arrival);
		tap(planner, R.id.bus);

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		String url = plan(planner);
		assertTrue(url, url.contains("&Fromlon=5.10999&FromLat=52.08943&Tolon=4.90030&ToLat=52.37910&Vialon=5.00160&ViaLat=52.17070&"));
		// Datum is the chosen day written as two-digit day, two-digit month and four-digit year
		// with no separators, built here from tomorrow's Calendar just as pickDate computes it.
		assertTrue(url, url.endsWith(String.format("&Datum=%1$td%1$tm%1$tY&Tijd=0805&Vraagtype=A&Geen=2", day)));
	}

	@Test
	public void planSaysWhatIsMissingOrWrong() {
		Activity planner = open(Planner9292.class);
		tap(planner, R.id.plan);
		// Plan with nothing filled in only raises a toast. Each later step cures the previous
		// complaint, so the next check is reached.
		toast("Please fill in all fields");
		search(planner, R.id.fromLayout, "station Utrecht Centraal");
		search(planner, R.id.toLayout, "station Utrecht Centraal");
		tap(planner, R.id.plan);
		toast("From and to are the same location");
		search(planner, R.id.toLayout, "station Groningen"); // no stops of the back end near it
		tap(planner, R.id.plan);
		toast("No route found");
		// Same request as before, now with no active network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(planner, R.id.plan);
		toast("No internet connection");
	}

	@Test
	public void dateFromTodayUpTo14DaysAheadAndNotAllModesLeftOut() {
		Activity planner = open(Planner9292.class);
		String today = text(planner, R.id.departureDay);
		// Yesterday and 15 days ahead are each refused with a toast, and the shown day stays
		// today; 14 days ahead is the furthest accepted.
		pickDate(planner, -1);
		toast("You cannot plan in the past");
		pickDate(planner, 15);
		toast("You can plan up to 14 days ahead");
		assertEquals(today, text(planner, R.id.departureDay));
		pickDate(planner, 14);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 14);
		// The screen shows the day as day-month-year, separated by hyphens.
		assertEquals(String.format("%1$td-%1$tm-%1$tY", day), text(planner, R.id.departureDay));

		// The last of these taps would leave out every mode, so it is refused and the train stays
		// selected.
		for (int mode : new int[] { R.id.bus, R.id.tram, R.id.metro, R.id.ferry, R.id.train })
			tap(planner, mode);
		toast("You cannot leave out all modes of transport");
		search(planner, R.id.fromLayout, "station Utrecht Centraal");
		search(planner, R.id.toLayout, "station Amsterdam Centraal");
		String url = plan(planner);
		assertTrue(url, url.contains(String.format("&Datum=%1$td%1$tm%1$tY&", day)) && url.contains("&Vraagtype=V&"));
		assertTrue(url, url.endsWith("&Geen=2435")); // the train stays in
	}

	@Test
	public void chosenDateStaysWhenThePlannerComesBack() {
		Activity planner = open(Planner9292.class);
		pickDate(planner, 1);
		String day = text(planner, R.id.departureDay);
		search(planner, R.id.fromLayout, "station Utrecht Centraal");
		// Calling onStart again replays the planner's return to the front, which must not reset
		// the picked day to today.
		new Instrumentation().callActivityOnStart(planner); // in view again after Search, as on the phone
		assertEquals(day, text(planner, R.id.departureDay));
	}

	@Test
	public void saveRoute() {
		Activity planner = open(Planner9292.class);
		search(planner, R.id.fromLayout, "station Utrecht Centraal");
		search(planner, R.id.toLayout, "station Amsterdam Centraal");
		tap(planner, R.id.viaButton);
		search(planner, R.id.viaLayout, "station Breukelen");
		// Saves from, to and via together, so Routes then lists all three places.
		tap(planner, R.id.save);
		menu(planner, 1);
		Activity routes = next(planner);
		assertTrue(routes instanceof Routes);
		assertNotNull(withText(routes, "Station Utrecht Centraal"));
		assertNotNull(withText(routes, "Station Amsterdam Centraal"));
		assertNotNull(withText(routes, "Station Breukelen"));
		// Saving the same route again is refused with a toast instead of storing a duplicate.
		tap(planner, R.id.save);
		toast("This route is already saved");
		ListView list = routes.findViewById(R.id.routesList);
		// Clicking the first saved route opens a planner filled with it, and plan then reads the
		// URL from that planner.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The expected via coordinates are exactly the ones given here, without trailing zeros,
		// unlike the five-decimal station values in planJourney's URL.
		PhoneGeocoder.address("Breukelen", "Breukelen", "Breukelen", "NL", 52.1707, 5.0016);
		String url = plan(next(routes)); // the saved route keeps its via
		assertTrue(url, url.contains("&Vialon=5.0016&ViaLat=52.1707&"));
	}

	@Test
	public void saveRouteFromAStopAndFromTheCurrentLocation() throws Exception {
		Activity planner = open(new Intent(app, Planner9292.class).putExtra("fromThis", "fromThis").putExtra("fromThisPlace", "Utrecht, Neude"));
		search(planner, R.id.toLayout, "station Amsterdam Centraal");
		tap(planner, R.id.save); // from a stop, as an advice and the departures offer it
		fix(52.0934, 5.1194);
		PhoneGeocoder.address("Neude 11", "Neude", "Utrecht", "NL", 52.0934, 5.1194);
		planner = open(Planner9292.class); // from the current location
		search(planner, R.id.toLayout, "station Amsterdam Centraal");
		tap(planner, R.id.save);
		// Both saves land in the advices list in order: first the stop's name as passed in, then
		// the current location resolved through the geocoder, together with the fix's coordinates.
		List<Advice> saved = (List<Advice>) Preferences.getObject(app, Globals.ADVICES_KEY);
		assertEquals("Utrecht, Neude", saved.get(0).getFromPlace());
		assertEquals("Utrecht Neude 11 52.0934 5.1194", saved.get(1).getFromPlace() + " " + saved.get(1).getFromlat() + " " + saved.get(1).getFromlon());
	}

	@Test
	public void searchLocation() {
		Activity planner = open(Planner9292.class);
		Activity search = tapFor(planner, R.id.fromLayout);
		// Searching with an empty field raises the fill-in toast and keeps Search open, so the
		// same screen is reused below.
		tap(search, R.id.search);
		toast("Please fill in all fields");
		PhoneGeocoder.address("Grote Markt 1", "Grote Markt", "Brussel", "BE", 50.8467, 4.3525);
		((EditText) search.findViewById(R.id.locations)).setText("Grote Markt 1 Brussel");
		tap(search, R.id.search);
		toast("Location not found"); // Dutch addresses only
		PhoneGeocoder.address("Neude 11", "Neude", "Utrecht", "NL", 52.0934, 5.1194);
		((EditText) search.findViewById(R.id.locations)).setText("Neude 11 Utrecht");
		tap(search, R.id.search);
		done(search);
		// The picked address is shown as street and number, a comma, then the city.
		assertEquals("Neude 11, Utrecht", text(planner, R.id.from));

		fix(52.37, 4.89);
		search = tapFor(planner, R.id.toLayout);
		// The current-location button uses the last fix instead of a typed place.
		tap(search, R.id.currentLocation);
		done(search);
		assertEquals("Current location", text(planner, R.id.to));
		String url = plan(planner);
		// The origin's coordinates are those of the geocoded Neude address; the destination's come
		// straight from the fix at 52.37, 4.89.
		assertTrue(url, url.contains("&Fromlon=5.1194&FromLat=52.0934&Tolon=4.89&Tolat=52.37&"));

		search(planner, R.id.toLayout, "station Amsterdam Centraal");
		search = tapFor(planner, R.id.fromLayout);
		((View) withText(search, "Neude 11, Utrecht").getParent()).performClick(); // a recent pick
		done(search);
		assertEquals("Neude 11, Utrecht", text(planner, R.id.from));
	}

	@Test
	public void failedSearchesSaySoAndCloseTheWaitDialog() {
		Activity search = tapFor(open(Planner9292.class), R.id.fromLayout);
		EditText text = search.findViewById(R.id.locations);
		text.setText("station Nergenshuizen"); // no such station
		tap(search, R.id.search);
		toast("Location not found");
		// The wait dialog must be closed after a failed search, not only after a successful one.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With the geocoder unreachable, the same kind of search must report no internet rather
		// than location not found.
		PhoneGeocoder.unreachable();
		text.setText("Neude 11 Utrecht");
		tap(search, R.id.search);
		toast("No internet connection");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		PhoneGeocoder.address("Neude 11", "Neude", "Utrecht", "NL", 52.0934, 5.1194); // the network is back
		tap(search, R.id.search);
		done(search);
	}

	/** Long-presses the row showing the text and chooses the option (0 delete, 1 rename), with a new name for rename. */
	static void edit(Activity search, String row, int option, String name) {
		((View) withText(search, row).getParent()).performLongClick();
		// The first dialog lists the options. Clicking one opens a second dialog, taken as the
		// latest, which holds the name field for rename or only confirms a delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (name != null)
			((EditText) d.findViewById(R.id.new_name)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the old row has gone and, for a rename, until the new name shows.
		waitFor(() -> withText(search, row) == null && (name == null || withText(search, name) != null));
	}

	@Test
	public void recentAndSavedLocationsCanBeRenamedAndDeleted() {
		ArrayList<Location> saved = new ArrayList<Location>();
		for (String name : new String[] { "Thuis", "School" }) {
			Location l = new Location();
			l.setLocation(name);
			l.setLat("52.0934");
			l.setLon("5.1194");
			saved.add(l);
		}
		// Two saved locations with shared coordinates are written straight to preferences; the
		// search below then adds Breukelen as a recent pick.
		Preferences.put(app, Globals.LOCATIONS_KEY, saved);
		Activity planner = open(Planner9292.class);
		search(planner, R.id.fromLayout, "station Breukelen");

		Activity search = tapFor(planner, R.id.toLayout);
		edit(search, "Breukelen", 1, "Werk"); // a recent pick
		edit(search, "Werk", 0, null);
		edit(search, "Thuis", 1, "Huis"); // a saved location
		edit(search, "Huis", 0, null);
		((View) withText(search, "School").getParent()).performClick();
		done(search);
		assertEquals("School", text(planner, R.id.to));
	}

	/** The station list the screen shows, once it has one. */
	static List<Trainstation> stations(Activity selector, Object before) {
		ListView list = selector.findViewById(R.id.listTrainstations);
		// A new adapter, different from before, is the sign of a reload. A reorder is therefore
		// detected only if the screen sets a fresh adapter.
		waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
		List<Trainstation> out = new ArrayList<Trainstation>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add((Trainstation) list.getAdapter().getItem(i));
		return out;
	}

	static double metres(Trainstation s, double lat, double lon) {
		float[] m = new float[1];
		// distanceBetween writes its result, in metres, into m[0].
		android.location.Location.distanceBetween(lat, lon, Double.parseDouble(s.getLat()), Double.parseDouble(s.getLon()), m);
		return m[0];
	}

	@Test
	public void trainStations() {
		Activity planner = open(Planner9292.class);
		// The nearby order below is measured from this fix at 52.1, 5.13.
		fix(52.1, 5.13);
		Activity search = tapFor(planner, R.id.toLayout);
		Activity selector = tapFor(search, R.id.trainstation);
		ListView list = selector.findViewById(R.id.listTrainstations);
		List<Trainstation> az = stations(selector, null);
		assertTrue(az.size() > 100);
		assertEquals("Abcoude", az.get(0).getName()); // A-Z, as the back end serves it
		Object before = list.getAdapter();
		tap(selector, R.id.nearbyOrder);
		List<Trainstation> near = stations(selector, before);
		String[] nearest = { "Utrecht Overvecht", "Utrecht Centraal", "Utrecht Vaartsche Rijn", "Utrecht Zuilen", "Utrecht Leidsche Rijn" };
		for (int i = 0; i < near.size(); i++) {
			if (i < nearest.length)
				assertEquals(nearest[i], near.get(i).getName());
			else // the app's sphere and distanceBetween's ellipsoid differ by some metres
				assertTrue(near.get(i).getName(), metres(near.get(i - 1), 52.1, 5.13) <= metres(near.get(i), 52.1, 5.13) + 50);
		}
		// Picking the top row returns through two screens, selector first and then Search, each
		// handing its result back in turn.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		done(selector);
		done(search);
		assertEquals("Station Utrecht Overvecht", text(planner, R.id.to));
	}

	@Test
	public void stationListIsCachedUntilTheBackEndsVersionChanges() {
		// Opening from the widget makes the app fetch the back end's station version, which the
		// cached version is then compared against.
		Activity planner = open(new Intent(app, LocationsScreen.class).putExtra("fromWidget", true));
		waitFor(() -> Preferences.get(app, "trainVersion_backend") != null); // the back end's version
		String version = Preferences.get(app, "trainVersion_backend");
		Trainstation cached = new Trainstation();
		cached.setName("Cached");
		// A one-station list marked with the current version must be served as it is, rather than
		// fetched again.
		Preferences.put(app, "trainStations", new ArrayList<Object>(Arrays.asList(cached)));
		Preferences.put(app, "trainVersion_cached", version);
		assertEquals("Cached", stations(tapFor(tapFor(planner, R.id.toLayout), R.id.trainstation), null).get(0).getName());
		// An older cached version makes the selector load the full list again and store the back
		// end's version as the cached one.
		Preferences.put(app, "trainVersion_cached", "older");
		assertTrue(stations(tapFor(tapFor(planner, R.id.toLayout), R.id.trainstation), null).size() > 100);
		assertEquals(version, Preferences.get(app, "trainVersion_cached"));
	}

	/** Taps the map at that point of the screen, as drawn. */
	static void touch(MapView v, int x, int y) {
		// Draws once into an offscreen bitmap, so the map and its overlays have been through
		// onDraw at the view's size before the touch.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, with no move between them, keep MapView from dragging.
		// The up therefore becomes a tap: fromPixels converts the point, and the overlays' onTap
		// methods are offered it, topmost first.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Taps the pin in the middle of the map: the place it asks to use. */
	static AlertDialog tapPin(MapView v) {
		// The centre pixel converts back to the map centre exactly, because fromPixels adds the
		// offset from half the width and height, which is zero here.
		touch(v, v.getWidth() / 2, v.getHeight() / 2);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void pickOnMap() {
		Activity planner = open(Planner9292.class);
		Activity search = tapFor(planner, R.id.toLayout);
		Activity map = tapFor(search, R.id.fromMap);
		MapView view = map.findViewById(R.id.mapview);
		PhoneGeocoder.address("Neude 11", "Neude", "Utrecht", "NL", 52.0934, 5.1194);
		((EditText) map.findViewById(R.id.location)).setText("Neude 11 Utrecht");
		tap(map, R.id.search);
		// 52093400 is 52.0934 in microdegrees, the latitude given for Neude 11, so the map has
		// centred on the found address.
		waitFor(() -> view.getMapCenter().getLatitudeE6() == 52093400); // the pin at the address
		AlertDialog use = tapPin(view);
		// The dialog text is the place padded with spaces and a newline; the negative button
		// declines it.
		assertEquals(" Neude 11, Utrecht \n ", shadowOf(use).getMessage().toString());
		use.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		tap(map, R.id.drop_pin);
		use = tapPin(view);
		assertEquals(" Dropped pin \n ", shadowOf(use).getMessage().toString());
		use.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// 40, 60 lies left of and above the centre, so fromPixels yields a lower longitude and a
		// higher latitude; the assertion checks the map centre moved that way.
		touch(view, 40, 60); // the pin moves there
		GeoPoint p = view.getMapCenter();
		assertTrue(p.getLatitudeE6() > 52093400 && p.getLongitudeE6() < 5119400);
		// The new centre's address is given to the geocoder before use, with microdegrees divided
		// back to degrees.
		PhoneGeocoder.address("Oudegracht 1", "Oudegracht", "Utrecht", "NL", p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6);
		use = tapPin(view);
		assertEquals(" Dropped pin \n ", shadowOf(use).getMessage().toString());
		// The positive button uses the dropped pin, whose address Search then finds as Oudegracht
		// 1, Utrecht.
		use.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		done(map); // Search looks up the address of the pin
		done(search);
		assertEquals("Oudegracht 1, Utrecht", text(planner, R.id.to));
	}
}
