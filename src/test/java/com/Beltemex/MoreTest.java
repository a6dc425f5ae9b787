/*
 * Drives the options menu of the two base screens and the screens it opens: disruptions, the
 * OV-chip map, the route map, the call page, feedback, and settings with its language switch.
 * Screens are reached through the app's menu and intents, and results are read from what
 * Robolectric records: started intents, toasts, alert dialogs and the last page a WebView loaded.
 * Map pins are found by drawing the MapView onto a canvas that records each bitmap drawn, then
 * compared with pixel points projected from E6 coordinates. Globals.geoPoint and Globals.LANGUAGE
 * are set directly by the tests.
 */
package com.Beltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.Beltemex.meer.OVMap;
import com.Beltemex.planner.Planner9292;
import com.Beltemex.utils.Globals;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The options menu and what it opens. */
public class MoreTest extends AppTest {

	@Test
	public void optionsMenuOfBothBaseScreensOpensEveryScreen() {
		// Both screens must offer the same menu, so the same checks run on each one.
		for (Activity a : new Activity[] {open(Planner9292.class), open(OVMap.class)}) {
			RoboMenu m = new RoboMenu(a);
			// RoboMenu collects the items the screen adds, submenus included.
			a.onCreateOptionsMenu(m);
			List<String> titles = new ArrayList<String>();
			// Submenu titles are added right after their parent item, flattening the menu in
			// display order, so More is followed by its own entries.
			for (int i = 0; i < m.size(); i++) {
				titles.add(m.getItem(i).getTitle().toString());
				for (int j = 0; m.getItem(i).hasSubMenu() && j < m.getItem(i).getSubMenu().size(); j++)
					titles.add(m.getItem(i).getSubMenu().getItem(j).getTitle().toString());
			}
			assertEquals("[Locations, Planner, Disruptions, Settings, More, OV-chip, OV-fiets, TaxiID, Call 9292, Feedback, Close]", titles.toString());
			// Ids are not positions, since the More entries use 10 to 14. Each id pairs with the
			// screen at the same index, and the ov extra is appended so the three OV map kinds can
			// be told apart.
			int[] ids = {0, 1, 2, 3, 10, 11, 12, 13, 14};
			String[] screens = {".departures.DeparturesScreen", ".planner.Routes", ".delays.DelaysSummary", ".settings.Settings",
					".meer.OVMap chip", ".meer.OVMap fiets", ".meer.OVMap taxiid", ".meer.Bell", ".meer.Feedback"};
			for (int i = 0; i < ids.length; i++) {
				menu(a, ids[i]);
				Intent started = shadowOf(a).getNextStartedActivity();
				String ov = started.getStringExtra("ov");
				assertEquals(screens[i], started.getComponent().getShortClassName() + (ov == null ? "" : " " + ov));
			}
			// Id 99 is Close: it starts the home screen and finishes the activity.
			menu(a, 99);
			assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void disruptionsListTheFeedAndOneOpensAsAPage() {
		Activity planner = open(Planner9292.class);
		menu(planner, 2);
		Activity delays = next(planner);
		LinearLayout list = delays.findViewById(R.id.linear);
		waitFor(() -> list.getChildCount() > 0);
		// Four rows are expected from the feed.
		assertEquals(4, list.getChildCount());
		((View) withText(delays, "Amsterdam: tram 4 rijdt niet tussen Centraal Station en Dam").getParent()).performClick();
		Activity detail = next(delays);
		assertNotNull(withText(detail, "Disruption"));
		assertNotNull(withText(detail, "Amsterdam: tram 4 rijdt niet tussen Centraal Station en Dam"));
		// The detail shows the entry's text as HTML loaded into a WebView, and page reads that
		// data back.
		assertTrue(page(detail).startsWith("<p>Door werkzaamheden op het Damrak rijdt tram 4 niet tussen <i>Centraal Station</i>"));
	}

	@Test
	@Config(shadows = PhoneGeocoder.class)
	public void ovMapShowsPointsMovesToASearchedAddressAndOpensAPin() {
		// The PhoneGeocoder shadow makes the address search answer from a list the test sets.
		Activity planner = open(Planner9292.class);
		menu(planner, 10);
		Activity map = next(planner);
		MapView view = map.findViewById(R.id.mapview);
		waitFor(() -> pins(view).size() == 4); // no fix: around Utrecht, its three OV-chip points and the location
		assertTrue(pins(view).contains(at(view, 52089300, 5110700))); // NS Servicepunt Utrecht Centraal

		// From here on the geocoder finds only this address, so the search should move the map
		// there.
		PhoneGeocoder.address("Stationsplein", "Stationsplein", "Amsterdam", "NL", 52.3788, 4.9005);
		((EditText) map.findViewById(R.id.location)).setText("Stationsplein, Amsterdam");
		tap(map, R.id.search);
		// The centre in E6 microdegrees: 52.3788 times 1,000,000 gives 52378800.
		waitFor(() -> view.getMapCenter().getLatitudeE6() == 52378800);
		// Waits until a pin is drawn at the searched point.
		waitFor(() -> pins(view).contains(at(view, 52378800, 4900500)));

		// A down and an up at the same pixel, 100 ms apart, count as a tap on that pin.
		Point pin = at(view, 52378800, 4900500);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x, pin.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pin.x, pin.y, 0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(" NS Servicepunt Amsterdam Centraal \n ", shadowOf(ask).getMessage().toString());
		// Confirming opens the point's detail page.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Activity detail = next(map);
		assertNotNull(withText(detail, "OV-chip"));
		assertTrue(page(detail).startsWith("<p><b>OV-chipkaart:</b> kopen, opladen en reisproducten.</p><p>Open ma-zo 06:00-23:00</p>"));
	}

	@Test
	public void geoMapShowsStartEndAndTheCurrentLocation() {
		// Set before opening, so the map draws this current location as its first pin.
		Globals.geoPoint = new GeoPoint(52090700, 5121400);
		// a walk of an advice: from the first point to the second
		Activity map = open(new Intent(app, GeoMap.class).putExtra("lat", "52.0894").putExtra("lon", "5.1100")
				.putExtra("lat2", "52.0916").putExtra("lon2", "5.1223"));
		MapView view = map.findViewById(R.id.mapview1);
		// The drawing order is current location, then start, then end; 52.0894 in E6 is 52089400.
		assertEquals(Arrays.asList(at(view, 52090700, 5121400), at(view, 52089400, 5110000), at(view, 52091600, 5122300)), pins(view));
		// a stop of the departures: one point
		map = open(new Intent(app, GeoMap.class).putExtra("lat", "52.0894").putExtra("lon", "5.1100").putExtra("current", "current"));
		view = map.findViewById(R.id.mapview1);
		// With the current extra, only the one stop is drawn after the location.
		assertEquals(Arrays.asList(at(view, 52090700, 5121400), at(view, 52089400, 5110000)), pins(view));
	}

	@Test
	public void call9292ShowsItsPageAndDials() {
		Activity planner = open(Planner9292.class);
		menu(planner, 13);
		Activity bell = next(planner);
		// The page follows the language, so English loads the _en asset.
		assertEquals("file:///android_asset/cal_en.html", shadowOf(webView(bell)).getLastLoadedUrl());
		assertNotNull(withText(bell, "Call 0900-9292"));
		// Tapping the call row starts a dial intent carrying the number; it does not place the
		// call itself.
		tap(bell, R.id.callLayout);
		Intent dial = shadowOf(bell).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0900-9292", dial.getDataString());
	}

	@Test
	public void feedbackShowsItsPageMailsSupportAndOpensTheDisclaimer() {
		Activity planner = open(Planner9292.class);
		menu(planner, 14);
		Activity feedback = next(planner);
		assertTrue(page(feedback).contains("We would like to hear from you."));
		tap(feedback, R.id.giveLayout);
		// The mail intent is wrapped in a chooser, so it is taken from EXTRA_INTENT.
		Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("[support@beltemex.nl]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		tap(feedback, R.id.disclaimerLayout);
		Activity disclaimer = next(feedback);
		assertTrue(page(disclaimer).contains("no rights can be derived from it"));
	}

	@Test
	public void settingsShowInfoAndSwitchAndKeepTheLanguage() {
		// Built with a controller so that this first screen can be paused and resumed later, as
		// when the user comes back to it.
		ActivityController<Planner9292> home = Robolectric.buildActivity(Planner9292.class).setup();
		menu(home.get(), 3);
		Activity settings = next(home.get());
		tap(settings, R.id.infoLayout);
		Activity info = next(settings);
		assertEquals("1.0", ((android.widget.TextView) info.findViewById(R.id.version)).getText().toString());
		tap(info, R.id.company);
		// The company row opens the URL held in Globals.
		assertEquals(Globals.TMC_URL, shadowOf(info).getNextStartedActivity().getDataString());
		tap(info, R.id.designLayout);
		assertEquals(Intent.ACTION_VIEW, shadowOf(info).getNextStartedActivity().getAction());
		tap(info, R.id.support);
		Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("[support@beltemex.nl]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		tap(settings, R.id.languageLayout);
		Activity language = next(settings);
		// Option 1 switches to Dutch, and the confirming toast is already in Dutch.
		tap(language, R.id.option1Check);
		assertEquals("Taal gewijzigd", ShadowToast.getTextOfLatestToast());
		home.pause().resume(); // back on the first screen: it opens again in Dutch
		// On resume the first screen starts the planner again, now with Dutch labels.
		assertNotNull(withText(next(home.get()), "Plannen"));
		// A screen that was already open switches too: the language screen's menu opens settings
		// with the Dutch title.
		menu(language, 3);
		assertNotNull(withText(next(language), "Instellingen"));

		Globals.LANGUAGE = null; // the app starts again
		// With the global cleared, Dutch can only come from the stored choice, so the choice
		// outlives the restart.
		Activity start = open(app.getPackageManager().getLaunchIntentForPackage("com.Beltemex"));
		assertNotNull(withText(start, "Plannen"));
		menu(start, 13);
		// The call page follows the stored language and loads the _nl asset.
		assertEquals("file:///android_asset/cal_nl.html", shadowOf(webView(next(start))).getLastLoadedUrl());
	}

	/** The bottom centre of each picture the map draws (its pins), in drawing order. */
	static List<Point> pins(MapView view) {
		final List<Point> pins = new ArrayList<Point>();
		// Only this drawBitmap signature is recorded; other draw calls still go to the bitmap but
		// leave no point.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
				// Integer halving: a 21 by 40 image drawn at left 100 and top 50 gives (110, 90),
				// the point where a pin meets the map.
				pins.add(new Point(Math.round(left + b.getWidth() / 2), Math.round(top + b.getHeight())));
			}
		});
		return pins;
	}

	static Point at(MapView view, int latE6, int lonE6) {
		// Uses the map's current projection, so the pixel point changes whenever the map moves or
		// zooms.
		return view.getProjection().toPixels(new GeoPoint(latE6, lonE6), null);
	}

	static String page(Activity a) {
		// Reads the data of the last loadDataWithBaseURL call, not a loaded URL.
		return shadowOf(webView(a)).getLastLoadDataWithBaseURL().data;
	}

	static WebView webView(Activity a) {
		// A breadth-first walk from the decor view: children are appended to the list the loop is
		// reading, so the WebView nearest the root is returned.
		List<View> views = new ArrayList<View>(Arrays.asList(a.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof WebView)
				return (WebView) views.get(i);
			if (views.get(i) instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++)
					views.add(((ViewGroup) views.get(i)).getChildAt(j));
		}
		// The window holds no WebView.
		return null;
	}
}
