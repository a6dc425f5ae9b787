/*
 * Drives the departure screens end to end on Robolectric: each test opens the app from its launch
 * intent, picks the first menu item, feeds GPS fixes to the location service, and fills in Search
 * or taps the map, then reads the rows back by their text. The later tests write caches into
 * Preferences first. These are the stops Nearby found last, a saved stop's departures and their
 * fetch times. The tests then check what the screens reuse, fetch anew, colour or keep when the
 * back end fails. Seeding must come before departuresScreen, since the screen reads these keys
 * when it loads.
 */
package com.Beltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Beltemex.departures.ClustersNearClusters;
import com.Beltemex.departures.DeparturesForClusterScreen;
import com.Beltemex.departures.DeparturesScreen;
import com.Beltemex.planner.Planner9292;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.StopArea;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Departures near you, saved locations, the map of stops, a stop's departures and their details. */
public class DeparturesTest extends AppTest {

	/**
	 * Used by several tests as the place where Nearby finds Station Utrecht Centraal and its two
	 * Centrumzijde stops.
	 */
	static final double UT_LAT = 52.0894, UT_LON = 5.1100; // at Utrecht Centraal
	/**
	 * A second place, near the Neude stop, used for adding the current location and for the map
	 * centre.
	 */
	static final double NEUDE_LAT = 52.0934, NEUDE_LON = 5.1194;

	/**
	 * Time of the last simulated fix in milliseconds; it is 0 at the start of each test, because
	 * JUnit makes a new instance per test method.
	 */
	long fixTime;

	/** The phone's GPS reports a fix, newer than the one before. */
	void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		// The time is raised by at least one millisecond over the last fix, so two fixes in the
		// same millisecond still count as newer: with fixTime 1000 and the clock at 1000 the new
		// fix gets 1001.
		l.setTime(fixTime = Math.max(System.currentTimeMillis(), fixTime + 1));
		// The shadow hands the location to the listeners registered with the LocationManager, and
		// idle then runs the callbacks they posted to the main looper.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/** Menu > Locations from the screen the app starts with. */
	Activity departuresScreen() {
		// Menu item 0 of the start screen is taken to be Locations; next() fails if tapping it
		// starts no screen.
		Activity start = open(app.getPackageManager().getLaunchIntentForPackage("com.Beltemex"));
		menu(start, 0);
		Activity deps = next(start);
		assertTrue(deps instanceof DeparturesScreen);
		return deps;
	}

	/** The tappable row holding this text. */
	static View row(Activity a, String text) {
		View v = withText(a, text);
		// Climbs from the text view to the nearest ancestor with a click or long-click handler. A
		// row's own text views are not clickable, but the row is. The text must be visible, since
		// withText returns null otherwise.
		while (!v.hasOnClickListeners() && !v.isLongClickable())
			v = (View) v.getParent();
		return v;
	}

	static boolean bold(TextView t) {
		// Bold can come from the typeface's style bits or from the paint's fake-bold flag, so both
		// are checked.
		return (t.getTypeface().getStyle() & Typeface.BOLD) != 0 || t.getPaint().isFakeBoldText();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int color(View row, int id) {
		return ((TextView) row.findViewById(id)).getCurrentTextColor();
	}

	static int icon(View row) {
		// Robolectric's drawable shadow keeps the resource id the drawable was loaded from, which
		// is compared with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
	}

	/** Fixes at lat,lon until Nearby shows this stop. */
	void nearby(Activity deps, double lat, double lon, String stop) {
		// A fresh fix on each pass of waitFor, so a location listener the screen registers after
		// the first fix still gets one.
		waitFor(() -> {
			fix(lat, lon);
			return withText(deps, stop) != null;
		});
	}

	/** Departure times (HH:mm) in time order, across midnight too. */
	static void assertInOrder(String... times) {
		for (int i = 1; i < times.length; i++) {
			// Turns "HH:mm" into a number, so "10:05" becomes 1005.
			int a = Integer.parseInt(times[i - 1].trim().replace(":", "")), b = Integer.parseInt(times[i].trim().replace(":", ""));
			// A later time that is smaller by more than 1200 (twelve hours) is taken as past
			// midnight: 2350 then 0010 passes (2350 − 10 = 2340), while 1030 then 1010 fails
			// (difference 20).
			assertTrue(times[i - 1] + " before " + times[i], a <= b || a - b > 1200);
		}
	}

	/** Search has finished: its result goes back to the screen that opened it, which comes to the front again. */
	static void back(Activity search, Activity to) {
		// Delivers the finished search screen's result code and intent to the opener as an
		// activity result, as the system would on return.
		shadowOf(to).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		// The opener is then resumed by hand, so its onResume code runs as it does when it comes
		// back to the front.
		new Instrumentation().callActivityOnResume(to);
		idle();
	}

	/** + on the departures screen, then "station NAME" in Search. */
	static void addStation(Activity deps, String name) {
		tap(deps, R.id.add);
		Activity search = next(deps);
		((EditText) search.findViewById(R.id.locations)).setText("station " + name);
		// Taken before the tap, so the wait below ends only once the app has stored the saved
		// stops again.
		long saved = Preferences.savedClustersTS;
		tap(search, R.id.search);
		// Both must hold: the search screen closing alone does not mean the new stop has been
		// written.
		waitFor(() -> search.isFinishing() && Preferences.savedClustersTS != saved);
		back(search, deps);
	}

	/** + on the departures screen, then Current location in Search, where the phone's geocoder finds this street. */
	static Activity addCurrentLocation(Activity deps, String street) throws Exception {
		tap(deps, R.id.add);
		Activity search = next(deps);
		assertEquals("Add location", ((TextView) search.findViewById(R.id.title)).getText().toString());
		// Search keeps its Geocoder in a private field "gc"; reflection reaches it so its shadow
		// can be given the address to return.
		Field gc = search.getClass().getDeclaredField("gc");
		gc.setAccessible(true);
		Address address = new Address(Locale.getDefault());
		address.setThoroughfare(street);
		// After this, the geocoder's reverse lookup returns one address whose thoroughfare is the
		// given street.
		shadowOf((Geocoder) gc.get(search)).setFromLocation(Arrays.asList(address));
		tap(search, R.id.currentLocation);
		return search;
	}

	@Test
	public void nearbyListsTheNearestStopsWithTheirNextDeparturesAndRefreshReloads() {
		Activity deps = departuresScreen();
		waitFor(() -> withText(deps, "Determining your location...") != null);
		nearby(deps, UT_LAT, UT_LON, "Station Utrecht Centraal");
		ViewGroup list = deps.findViewById(R.id.content);
		// Child 0 of the content list is the Nearby header; the stop rows follow from child 1.
		assertEquals("Nearby", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		int[] icons = { R.drawable.train2, R.drawable.tram2, R.drawable.bus2 };
		for (int i = 0; i < 3; i++) {
			View stop = list.getChildAt(1 + i);
			// The first stop is the station and the next two share one name; the expected icons
			// tell them apart: train, then tram, then bus.
			assertEquals(i == 0 ? "Station Utrecht Centraal" : "Utrecht, Centraal Station Centrumzijde", text(stop, R.id.name));
			assertInOrder(text(stop, R.id.hour1), text(stop, R.id.hour2), text(stop, R.id.hour3));
			assertEquals(icons[i], icon(stop));
		}

		// The fix changes before refresh, so the reload has to use the new place and drop the
		// Utrecht rows.
		fix(52.3791, 4.9003); // the traveller is at Amsterdam Centraal now
		tap(deps, R.id.refresh);
		waitFor(() -> withText(deps, "Station Amsterdam Centraal") != null);
		assertNull(withText(deps, "Station Utrecht Centraal"));
	}

	@Test
	public void gpsOffShowsARowThatOpensTheLocationSettings() {
		// Done before the screen opens, so the screen finds the GPS provider off from its first
		// check.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity deps = departuresScreen();
		waitFor(() -> withText(deps, "GPS is off. Tap to turn it on.") != null);
		row(deps, "GPS is off. Tap to turn it on.").performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(deps).getNextStartedActivity().getAction());
	}

	@Test
	public void myLocationsShowTheSavedStopsAndALongPressDeletesOneForGood() {
		Activity deps = departuresScreen();
		addStation(deps, "Breukelen");
		addStation(deps, "Amsterdam Amstel");
		waitFor(() -> withText(deps, "Station Breukelen") != null && withText(deps, "Station Amsterdam Amstel") != null);
		View breukelen = row(deps, "Station Breukelen");
		assertInOrder(text(breukelen, R.id.hour1), text(breukelen, R.id.hour2));

		breukelen.performLongClick();
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this location?", shadowOf(delete).getTitle().toString());
		// The positive button confirms the delete; idle lets the list redraw without the row.
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(withText(deps, "Station Breukelen"));

		// A new departures screen reads the saved stops again, which shows the delete was stored
		// and not only removed from the view.
		menu(deps, 0);
		Activity again = next(deps);
		waitFor(() -> withText(again, "Station Amsterdam Amstel") != null);
		assertNull(withText(again, "Station Breukelen"));
	}

	@Test
	public void anAddedPlaceIsSavedOnceAndListsTheStopsAroundIt() throws Exception {
		Activity deps = departuresScreen();
		fix(NEUDE_LAT, NEUDE_LON);
		long saved = Preferences.savedClustersTS;
		Activity search = addCurrentLocation(deps, "Neude");
		// The fix near Neude was given before the tap, so Current location has a position for the
		// geocoder to look up.
		waitFor(() -> search.isFinishing() && Preferences.savedClustersTS != saved);
		back(search, deps);
		waitFor(() -> withText(deps, "Neude") != null);
		// An added place is not a stop itself, and its row asks the user to choose one.
		assertEquals("Choose a stop", text(row(deps, "Neude"), R.id.place2));

		Activity twice = addCurrentLocation(deps, "Neude");
		// Adding the same street again saves nothing, so only the toast is awaited and not a new
		// savedClustersTS.
		waitFor(() -> "This location is already saved".equals(ShadowToast.getTextOfLatestToast()));
		back(twice, deps);
		waitFor(() -> withText(deps, "Neude") != null);
		row(deps, "Neude").performClick();
		Activity around = next(deps);
		// Tapping the place opens the list of stops around it, not a single stop's departures.
		assertTrue(around instanceof ClustersNearClusters);
		waitFor(() -> withText(around, "Utrecht, Neude") != null);
		assertTrue(text(row(around, "Utrecht, Neude"), R.id.hour1).length() > 0);
		assertTrue(withText(around, "Utrecht, Janskerkhof") != null);
	}

	@Test
	public void currentLocationWithoutAnAddressClosesSearch() {
		Activity deps = departuresScreen();
		fix(NEUDE_LAT, NEUDE_LON);
		tap(deps, R.id.add);
		Activity search = next(deps);
		// No address was given to this geocoder, so the lookup finds none.
		tap(search, R.id.currentLocation); // the phone's geocoder finds no address here
		waitFor(search::isFinishing);
	}

	/** Taps the map where the stop at lat,lon is drawn; the dialog it opens, or null. */
	static AlertDialog tapStop(MapView map, double lat, double lon) {
		// Remembered so that an older dialog that is still showing is not taken for one this tap
		// opened.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Draws the map once into an off-screen bitmap of its own size before the tap; this needs
		// the map laid out with a size above zero.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		// GeoPoint takes microdegrees, so 52.0925 becomes 52092500 before the projection gives the
		// pixel on screen.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)), null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// A down and an up at the same pixel, 50 ms apart, make up a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != before && d.isShowing() ? d : null;
	}

	@Test
	public void theMapShowsTheStopsAroundItsCentreAndTheSavedStops() {
		Activity deps = departuresScreen();
		addStation(deps, "Breukelen");
		fix(NEUDE_LAT, NEUDE_LON);
		tap(deps, R.id.map);
		MapView map = deps.findViewById(R.id.mapview1);
		// A view made in a test has no size until it is laid out; 480 by 640 gives the projection
		// and the bitmap real dimensions.
		map.layout(0, 0, 480, 640);

		AlertDialog[] vredenburg = new AlertDialog[1];
		// Retried until a dialog appears, as the stops around the centre arrive from the server
		// after the screen opens; a one-element array lets the lambda pass the dialog out.
		waitFor(() -> (vredenburg[0] = tapStop(map, 52.0925, 5.1137)) != null);
		assertEquals("Show departures?", shadowOf(vredenburg[0]).getTitle().toString());
		assertEquals(" Utrecht, Vredenburg \n ", shadowOf(vredenburg[0]).getMessage().toString());
		vredenburg[0].getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// At the closer zoom the Breukelen stop, about 12 km away, lies outside the 480 by 640
		// view.
		map.getController().setZoom(10); // the saved stop is 12 km away
		AlertDialog breukelen = tapStop(map, 52.1707, 5.0016);
		assertEquals(" Breukelen \n ", shadowOf(breukelen).getMessage().toString());
		breukelen.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ListView list = next(deps).findViewById(R.id.departuresList);
		waitFor(() -> list.getAdapter() != null);
		// Row 0 of a departures list is the banner, so row 1 is the first departure.
		assertTrue(Arrays.asList("Rhenen", "Amsterdam Centraal").contains(text(list.getAdapter().getView(1, null, null), R.id.name)));
	}

	/** Nearby, at Utrecht Centraal, tap the station: its departures. */
	ListView stationDepartures() {
		Activity deps = departuresScreen();
		nearby(deps, UT_LAT, UT_LON, "Station Utrecht Centraal");
		row(deps, "Station Utrecht Centraal").performClick();
		Activity stop = next(deps);
		assertTrue(stop instanceof DeparturesForClusterScreen);
		ListView list = stop.findViewById(R.id.departuresList);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void aStopShowsAllItsDeparturesUnderABannerThatOpensItsLink() {
		ListView list = stationDepartures();
		Activity stop = (Activity) list.getContext();
		// The banner is row 0; the n − 1 rows after it are departures and must be in time order.
		assertTrue(list.getAdapter().getView(0, null, null).findViewById(R.id.imageBanner) != null);
		int n = list.getAdapter().getCount();
		assertTrue(n > 8);
		String[] times = new String[n - 1];
		for (int i = 1; i < n; i++)
			times[i - 1] = text(list.getAdapter().getView(i, null, null), R.id.hour);
		assertInOrder(times);

		// Tapping the banner opens its link in a viewer, which must go to the server's ads/click
		// address.
		list.performItemClick(null, 0, 0);
		Intent link = shadowOf(stop).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString().startsWith(Globals.SERVER_URL + "ads/click"));

		Object shown = list.getAdapter();
		tap(stop, R.id.refresh);
		// A new adapter instance marks the end of the reload started by refresh.
		waitFor(() -> list.getAdapter() != shown);

		View second = list.getAdapter().getView(2, null, null);
		// Row 2 is tapped after the refresh; the details screen must show the same time and
		// destination as that row.
		list.performItemClick(null, 2, 2);
		View details = next(stop).getWindow().getDecorView();
		assertEquals(text(second, R.id.hour), text(details, R.id.tijd));
		assertEquals(text(second, R.id.name), text(details, R.id.to));
	}

	@Test
	public void departureDetailsShowTheRunAndOfferPlanningAndTheMap() {
		ListView list = stationDepartures();
		Activity stop = (Activity) list.getContext();
		// Looks for the first Schiphol Airport run, starting after the banner at row 0.
		int i = 1;
		while (!text(list.getAdapter().getView(i, null, null), R.id.name).equals("Schiphol Airport"))
			i++;
		View run = list.getAdapter().getView(i, null, null);
		list.performItemClick(null, i, i);
		Activity details = next(stop);
		View screen = details.getWindow().getDecorView();
		assertEquals("intercity", text(screen, R.id.title));
		assertEquals("Utrecht Centraal", text(screen, R.id.from));
		assertEquals("Schiphol Airport", text(screen, R.id.to));
		assertEquals("via Amsterdam Bijlmer ArenA", text(screen, R.id.via));
		assertEquals(text(run, R.id.hour), text(screen, R.id.tijd));
		assertEquals(text(run, R.id.text), text(screen, R.id.status));
		assertEquals("19", text(screen, R.id.spoor));
		assertEquals("Niet tussen Amsterdam Zuid en Schiphol Airport na 00:30", text(screen, R.id.merking));

		Activity[] opened = new Activity[3];
		// The More dialog is opened again for each of its first three items; each item starts a
		// new screen.
		for (int item = 0; item < 3; item++) {
			tap(details, R.id.more);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			idle();
			opened[item] = next(details);
		}
		// Items 0 and 1 open the planner with the stop as origin, then as destination; item 2
		// opens a map centred on it.
		assertTrue(opened[0] instanceof Planner9292);
		assertEquals("Utrecht Centraal", ((TextView) opened[0].findViewById(R.id.from)).getText().toString());
		assertEquals("Utrecht Centraal", ((TextView) opened[1].findViewById(R.id.to)).getText().toString());
		GeoPoint centre = ((MapView) opened[2].findViewById(R.id.mapview1)).getMapCenter();
		// The tolerance of 1e-5 degrees allows for the microdegree rounding of the map centre.
		assertEquals(52.08943, centre.getLatitudeE6() / 1e6, 1e-5);
		assertEquals(5.10999, centre.getLongitudeE6() / 1e6, 1e-5);
	}

	// ---------------------------------------------------------------- the rules under the departures

	/** What Nearby found last time, as the app keeps it: these stops, at that place, so many seconds ago. */
	void nearbyFoundBefore(double lat, double lon, int secondsAgo, String... codes) {
		ArrayList<StopArea> stops = new ArrayList<StopArea>();
		for (String code : codes)
			stops.add(new StopArea(code));
		Preferences.put(app, "lastLocResults_sa", stops);
		Preferences.put(app, "lastLoc_sa", lat + "," + lon);
		// The time is stored as a string of milliseconds; 1000L keeps the product in long
		// arithmetic.
		Preferences.put(app, "lastLocTS_sa", "" + (System.currentTimeMillis() - secondsAgo * 1000L));
	}

	/** At this fix, menu > Locations: the name of the first stop under Nearby. */
	String nearestAt(Activity start, double lat, double lon) {
		fix(lat, lon);
		menu(start, 0);
		Activity deps = next(start);
		ViewGroup list = deps.findViewById(R.id.content);
		waitFor(() -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.name) != null);
		return text(list.getChildAt(1), R.id.name);
	}

	@Test
	public void nearbyReusesTheStopsFoundLastOnlyWhenRecentCloseAndEnough() {
		// Degrees of longitude per metre here: 111111 metres per degree of latitude, times 0.615
		// (about the cosine of 52°), so 150 m is 150/68333 ≈ 0.0022 degrees.
		double m = 1 / (111111 * 0.615); // a metre west
		Activity start = open(app.getPackageManager().getLaunchIntentForPackage("com.Beltemex"));
		// Each case differs from the first in one thing. The first reuses the three stored stops
		// 250 s old and 150 m away, so Amsterdam shows at Utrecht. The others do not reuse them:
		// 250 m away, 350 s old, or only two stops found before.
		nearbyFoundBefore(UT_LAT, UT_LON, 250, "ASD", "ASA", "ASDZ");
		assertEquals("Station Amsterdam Centraal", nearestAt(start, UT_LAT, UT_LON - 150 * m));
		nearbyFoundBefore(UT_LAT, UT_LON, 250, "ASD", "ASA", "ASDZ");
		assertEquals("Station Utrecht Centraal", nearestAt(start, UT_LAT, UT_LON - 250 * m));
		nearbyFoundBefore(UT_LAT, UT_LON, 350, "ASD", "ASA", "ASDZ");
		assertEquals("Station Utrecht Centraal", nearestAt(start, UT_LAT, UT_LON));
		nearbyFoundBefore(UT_LAT, UT_LON, 10, "ASD", "ASA");
		assertEquals("Station Utrecht Centraal", nearestAt(start, UT_LAT, UT_LON));
	}

	static Departure dep(String time, String status) {
		Departure d = new Departure();
		d.setVertrek(time);
		// The destination repeats the time, so each row can be matched to the departure it came
		// from.
		d.setNaar("To " + time);
		d.setStatus(status);
		d.setHoe("Bus");
		d.setLijn("8");
		d.setGeplandSpoor("A");
		d.setSpoor("A");
		return d;
	}

	/**
	 * Collects every stop saved by this test; each call writes the whole list again, so earlier
	 * stops stay saved.
	 */
	final ArrayList<StopArea> saved = new ArrayList<StopArea>();

	/** A saved stop whose departures were fetched so many seconds ago. */
	void savedWithDepartures(String code, String name, int secondsAgo, Departure... deps) {
		StopArea stop = new StopArea(code);
		stop.setName(name);
		saved.add(stop);
		Preferences.put(app, Globals.STOPAREAS_KEY, saved);
		// Departures are cached per stop code, beside a fetch time under a matching key.
		Preferences.put(app, "SAdepcache_" + code, new ArrayList<Departure>(Arrays.asList(deps)));
		Preferences.put(app, "SAdepcacheTS_" + code, "" + (System.currentTimeMillis() - secondsAgo * 1000L));
	}

	@Test
	public void aSavedStopsRowShowsItsRecentDeparturesByHowManyThereAre() {
		savedWithDepartures("UT", "None", 0);
		savedWithDepartures("BKL", "One", 0, dep("10:01", "+0 min"));
		savedWithDepartures("ASA", "Two", 0, dep("10:01", "on time"), dep("10:02", "+2 min"));
		// Four departures are cached, but the row has only three places; the fourth must not show.
		savedWithDepartures("ASD", "Three", 0, dep("10:01", "+0 min"), dep("10:02", "+2 min"), dep("10:03", "vervalt"), dep("10:04", "on time"));
		// Cached 61 seconds ago: the test expects this stop to be fetched anew, so its row carries
		// the server's name and not "Old".
		savedWithDepartures("ASDZ", "Old", 61, dep("10:01", "on time"));
		Activity deps = departuresScreen();
		waitFor(() -> withText(deps, "Station Amsterdam Zuid") != null); // fetched anew: the server's name
		assertNull(withText(deps, "Old"));

		View none = row(deps, "None"), one = row(deps, "One"), two = row(deps, "Two"), three = row(deps, "Three");
		assertEquals("No departures", text(none, R.id.place2));
		assertEquals("", text(none, R.id.hour1));
		// Shown times keep a trailing space, and empty places stay empty strings.
		assertEquals(Arrays.asList("10:01 ", "", ""), Arrays.asList(text(one, R.id.hour1), text(one, R.id.hour2), text(one, R.id.hour3)));
		assertEquals(Arrays.asList("10:01 ", "10:02 ", ""), Arrays.asList(text(two, R.id.hour1), text(two, R.id.hour2), text(two, R.id.hour3)));
		assertEquals(Arrays.asList("To 10:01", "To 10:02", "To 10:03"), Arrays.asList(text(three, R.id.place1), text(three, R.id.place2), text(three, R.id.place3)));
		// The expected colours for "+0 min", "+2 min" and the third status come from the app's
		// status rules.
		assertEquals(Arrays.asList(Color.BLACK, Color.RED, Color.RED), Arrays.asList(color(three, R.id.hour1), color(three, R.id.hour2), color(three, R.id.hour3)));
		assertEquals(R.drawable.bus2, icon(three));

		// The test expects refresh to fetch every stop anew, even where the cache is seconds old,
		// so "None" gives way to the server's name.
		tap(deps, R.id.refresh); // fetched anew, however recent
		waitFor(() -> withText(deps, "Station Utrecht Centraal") != null);
		assertNull(withText(deps, "None"));
	}

	@Test
	public void aDeparturesStatusSetsItsColoursAndTypeFace() {
		String[] statuses = { "on time", "+0 min", "-1 min", "+3 min", "vervalt", "cancelled", "gepasseerd" };
		Departure[] runs = new Departure[statuses.length];
		for (int i = 0; i < runs.length; i++)
			runs[i] = dep("10:0" + i, statuses[i]);
		// Runs 2 and 5 get platform B while the planned platform stays A.
		runs[2].setSpoor("B"); // another platform than planned
		runs[5].setSpoor("B");
		savedWithDepartures("UT", "Here", 0, runs);
		Activity deps = departuresScreen();
		waitFor(() -> withText(deps, "Here") != null);
		row(deps, "Here").performClick();
		ListView list = next(deps).findViewById(R.id.departuresList);
		waitFor(() -> list.getAdapter() != null);
		int k = Color.BLACK, r = Color.RED, g = Color.rgb(127, 127, 127);
		// One row per status, holding the expected colours of the status text, the line name and
		// the platform text, in that order.
		int[][] colours = { { k, k, k }, { k, k, k }, { k, k, r }, { r, k, k }, { r, k, k }, { r, g, g }, { g, g, g } }; // status, line, platform
		for (int i = 0; i < runs.length; i++) {
			// i + 1 skips the banner in row 0.
			View run = list.getAdapter().getView(i + 1, null, null);
			assertEquals(statuses[i], text(run, R.id.text));
			int[] shown = { color(run, R.id.text), color(run, R.id.name), color(run, R.id.rtext) };
			assertEquals(statuses[i], Arrays.toString(colours[i]), Arrays.toString(shown));
			// Only the statuses from "+3 min" on (index 3 and up) are expected in bold.
			assertEquals(statuses[i], i > 2, bold((TextView) run.findViewById(R.id.text)));
		}
	}

	@Test
	public void aDepartureWhoseTrackDidNotChangeIsNotShownAsChanged() {
		Departure run = dep("10:00", "on time");
		// An empty current track is compared with the planned track "A" set by dep().
		run.setSpoor(""); // no changed track
		assertEquals(Color.BLACK, run.getColor3ForDepartures());
		run.setSpoor("B");
		assertEquals(Color.RED, run.getColor3ForDepartures());
	}

	@Test
	public void aStopNearASavedPlaceShowsOnlyTheDeparturesOfItsOwnMode() {
		Departure tram = dep("10:01", "on time");
		tram.setHoe("Tram");
		// The cache holds a tram and a bus; the expected row at Neude shows the bus, at 10:02.
		Preferences.put(app, "SAdepcache_UNDE", new ArrayList<Departure>(Arrays.asList(tram, dep("10:02", "on time"))));
		Preferences.put(app, "SAdepcacheTS_UNDE", "" + System.currentTimeMillis());
		// A saved place has an empty code and its own coordinates, and no stop code of its own.
		StopArea place = new StopArea("");
		place.setName("Neude");
		place.setLat("" + NEUDE_LAT);
		place.setLon("" + NEUDE_LON);
		place.setTransportType("anymode");
		saved.add(place);
		Preferences.put(app, Globals.STOPAREAS_KEY, saved);
		Activity deps = departuresScreen();
		waitFor(() -> withText(deps, "Neude") != null);
		row(deps, "Neude").performClick();
		Activity around = next(deps);
		waitFor(() -> withText(around, "Utrecht, Neude") != null);
		assertEquals("To 10:02", text(row(around, "Utrecht, Neude"), R.id.place1)); // the bus stop's bus, not the tram
	}

	/** The back end can't be reached (the ad server still can); up again after each test. */
	static void backendDown() {
		// Only the SOAP back end moves; Globals.SERVER_URL is left as it was, so banners still
		// load.
		Globals.OV9292_BACKEND_URL = "http://localhost:1/soap";
	}

	@After
	public void backendUp() {
		// Globals is static and outlives the test, so the URL is set back after every test,
		// whether or not it was changed.
		Globals.OV9292_BACKEND_URL = Globals.SERVER_URL + "soap";
	}

	@Test
	public void mySavedStopsStayListedWhenNearbyCannotBeLoaded() {
		savedWithDepartures("BKL", "Here", 0, dep("10:01", "on time"));
		Activity deps = departuresScreen();
		waitFor(() -> withText(deps, "Here") != null);
		backendDown();
		waitFor(() -> {
			// The fix is sent on each pass until the failure toast shows, so the lookup runs after
			// the back end went down.
			fix(UT_LAT, UT_LON); // the place is known now: Nearby is looked up anew, and fails
			return "No internet connection. Please try again later.".equals(ShadowToast.getTextOfLatestToast());
		});
		// The saved stop's row must still be there after Nearby failed to load.
		waitFor(() -> withText(deps, "Here") != null);
	}

	@Test
	public void aStopsDeparturesKeepOneBannerWhenRefreshFailsAndAFailedFirstLoadSaysSo() {
		ListView list = stationDepartures();
		Activity stop = (Activity) list.getContext();
		int n = list.getAdapter().getCount();
		backendDown();
		Object shown = list.getAdapter();
		tap(stop, R.id.refresh);
		waitFor(() -> list.getAdapter() != shown);
		// A failed refresh still replaces the adapter but keeps the same row count, so the banner
		// is not added a second time.
		assertEquals(n, list.getAdapter().getCount());

		// a stop whose departures were never loaded, as the map opens one
		Activity none = open(new Intent(app, DeparturesForClusterScreen.class).putExtra("cluster", new StopArea("BKL")));
		waitFor(() -> "Refresh failed".equals(ShadowToast.getTextOfLatestToast()));
		// No adapter is set when the very first load fails, so the list stays empty.
		assertNull(((ListView) none.findViewById(R.id.departuresList)).getAdapter());
	}
}
