/*
 * Robolectric tests of the journey screens against the local server: the options summary with its
 * earlier and later pages, the advice with its legs, steps, walk maps and stop actions, the costs,
 * sharing by calendar, mail and tweet, saving routes, midnight roll-over, and the answer parsers
 * and date naming in Utils. Each test plans a journey through JourneyTest's helpers, opens the
 * chosen option and follows the activities it starts. The tweet test that changes
 * TWITTER_OAUTH_URL puts it back in a finally block.
 */
package com.Beltemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.Beltemex.meer.OVMap;
import com.Beltemex.model.Advice;
import com.Beltemex.model.Solution;
import com.Beltemex.planner.Planner9292;
import com.Beltemex.planner.Routes;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.HttpConnectionUtils;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.StopArea;
import com.Beltemex.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AdviceTest extends JourneyTest {

	/**
	 * Plans a departure at 12:00 one day ahead; the five options run from 12:24 to 14:04. Later
	 * asks for options after the last one, starting at 14:24; Earlier, pressed after Later, pages
	 * back to 12:24 through 13:54.
	 */
	@Test
	public void summaryShowsOptionsAndFetchesEarlierAndLaterOnes() {
		// Arguments: from, to, days ahead, hour, minute, and whether the time is an arrive-by
		// time, as the arrive-by test passes true.
		Activity summary = plan(KANALENEILAND, AMSTERDAM_ZUID, 1, 12, 0, false);
		assertArrayEquals(new String[] { "12:24", "12:54", "13:24", "13:54", "14:04" }, options(summary, R.id.departure));
		assertEquals("13:03", options(summary, R.id.arrival)[0]);
		assertEquals("1 transfer", options(summary, R.id.interchanges)[0]);

		assertEquals("14:24", page(summary, R.id.laterButton)[0]);
		String[] earlier = page(summary, R.id.earlierButton);
		assertArrayEquals(new String[] { "12:24", "12:54", "13:24", "13:54" }, earlier);

		// Choosing option 0 opens its advice, whose boarding row shows time, stop and platform B.
		Activity advice = choose(summary.findViewById(R.id.summaryList), 0, summary);
		assertNotNull(withText(advice, "12:28  Utrecht Kanaleneiland Zuid (B) "));
	}

	/**
	 * Shared setup: the advice of the first option from Kanaleneiland to Amsterdam Zuid at 12:00
	 * one day ahead.
	 */
	Activity advice() {
		Activity summary = plan(KANALENEILAND, AMSTERDAM_ZUID, 1, 12, 0, false);
		return choose(summary.findViewById(R.id.summaryList), 0, summary);
	}

	@Test
	public void adviceShowsLegsStepsWalkMapAndStopActions() {
		Activity advice = advice();
		assertNotNull(withText(advice, "Walk 4 minutes"));
		assertNotNull(withText(advice, "Tram 20 - Utrecht Centraal Centrumzijde"));
		assertNotNull(withText(advice, "Trein - Intercity Schiphol Airport"));
		assertNotNull(withText(advice, "13:03  Amsterdam Zuid (19) "));
		// Intermediate stops stay hidden until showSteps is tapped; a second tap hides them again.
		assertNull(withText(advice, "12:31  Utrecht 24 Oktoberplein"));
		tap(advice, R.id.showSteps);
		assertNotNull(withText(advice, "12:31  Utrecht 24 Oktoberplein"));
		assertNotNull(withText(advice, "12:59  Amsterdam Bijlmer ArenA"));
		tap(advice, R.id.showSteps);
		assertNull(withText(advice, "12:59  Amsterdam Bijlmer ArenA"));

		((View) withText(advice, "Walk 4 minutes").getParent()).performClick();
		// A walk row opens GeoMap with lat/lon at its start and lat2/lon2 at its end, each as text
		// with five decimals.
		Activity map = next(advice);
		assertTrue(map instanceof GeoMap);
		assertEquals("52.06800 5.09700 52.06660 5.09930", map.getIntent().getStringExtra("lat") + " " + map.getIntent().getStringExtra("lon")
				+ " " + map.getIntent().getStringExtra("lat2") + " " + map.getIntent().getStringExtra("lon2"));

		// The stop's action dialog: item 0 opens departures for the stop area, 1 and 2 open
		// screens naming the stop, 3 opens the bike map at the stop's coordinates, and 4 saves the
		// stop area.
		String stop = "12:28  Utrecht Kanaleneiland Zuid (B) ";
		Activity departures = open(stopAction(advice, stop, 0));
		assertEquals("UKZD", ((StopArea) departures.getIntent().getSerializableExtra("cluster")).getCode());
		assertNotNull(withText(open(stopAction(advice, stop, 1)), "Utrecht Kanaleneiland Zuid"));
		assertNotNull(withText(open(stopAction(advice, stop, 2)), "Utrecht Kanaleneiland Zuid"));
		Intent fiets = stopAction(advice, stop, 3);
		assertEquals("fiets 52.06660 5.09930", fiets.getStringExtra("ov") + " " + fiets.getStringExtra("lat") + " " + fiets.getStringExtra("lon"));
		assertTrue(open(fiets) instanceof OVMap);
		((View) withText(advice, stop).getParent()).performClick();
		// The toast and the stored list are polled with waitFor, since they appear after the click
		// returns.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		waitFor(() -> "Location saved".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> stored(Globals.STOPAREAS_KEY) != null);
		assertEquals("UKZD", ((ArrayList<StopArea>) stored(Globals.STOPAREAS_KEY)).get(0).getCode());
	}

	/**
	 * A change-of-stops walk: the map runs from the tram's alighting stop to the train's boarding
	 * stop.
	 */
	@Test
	public void aChangeOfStopsWalkMapEndsAtTheNextStop() {
		Activity advice = advice();
		((View) withText(advice, "Walk 3 minutes").getParent()).performClick();
		Intent map = shadowOf(advice).getNextStartedActivity(); // from Centrumzijde to the train station
		assertEquals("52.08880 5.11200 52.08943 5.10999", map.getStringExtra("lat") + " " + map.getStringExtra("lon")
				+ " " + map.getStringExtra("lat2") + " " + map.getStringExtra("lon2"));
	}

	/**
	 * Kanaleneiland to Breukelen has two priced parts. The tram part has no return prices, so its
	 * Return and Return with reduction fields stay empty, giving the double spaces in the expected
	 * text.
	 */
	@Test
	public void costsShowTheFaresOfEachPart() {
		Activity summary = plan(KANALENEILAND, BREUKELEN, 1, 12, 0, false);
		Activity advice = choose(summary.findViewById(R.id.summaryList), 0, summary);
		tap(advice, R.id.costs);
		Activity costs = next(advice);
		ViewGroup parts = costs.findViewById(R.id.layout);
		assertEquals(2, parts.getChildCount());
		assertEquals("Kanaleneiland Zuid Utrecht Centraal Station Centrumzijde Utrecht Single € 1,74 Return  Single with reduction € 1,15 Return with reduction ", fares(parts.getChildAt(0)));
		assertEquals("Centraal Utrecht treinstation Breukelen Single € 5,20 Return € 10,40 Single with reduction € 3,12 Return with reduction € 6,24", fares(parts.getChildAt(1)));
	}

	/**
	 * Share offers three targets: a calendar event with title and begin and end times, a mail
	 * chooser with the advice as text, and a tweet sent through the sharing service's authorize
	 * page.
	 */
	@Test
	public void shareAddsAnEventMailsTheAdviceAndTweetsThroughTheSharingService() throws Exception {
		Activity advice = advice();
		String day = day(1);
		tap(advice, R.id.share);
		Activity share = next(advice);
		tap(share, R.id.calendarLayout);
		Intent event = shadowOf(share).getNextStartedActivity();
		assertEquals("Journey: Kanaleneiland , Amsterdam Zuid", event.getStringExtra("title"));
		// Begin and end are epoch milliseconds, formatted back in the default time zone for
		// comparison.
		assertEquals(date(1) + " 12:24 - 13:03", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(event.getLongExtra("beginTime", 0))
				+ new SimpleDateFormat(" - HH:mm").format(event.getLongExtra("endTime", 0)));

		tap(share, R.id.emailLayout);
		// The mail intent is wrapped in a chooser, so the text sits in the chooser's EXTRA_INTENT.
		Intent mail = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Travel advice from Kanaleneiland to Amsterdam Zuid on " + day + " at 12:24\n\n"
				+ "Walk\n4 minutes\n\n"
				+ "Tram 20\nV: Utrecht Kanaleneiland Zuid, platform B (12:28)\nA: Utrecht Centraal Station Centrumzijde, platform B (12:35)\n"
				+ "Walk\n3 minutes\n\n"
				+ "Trein\nV: Utrecht Centraal, platform 19 (12:39)\nA: Amsterdam Zuid, platform 19 (13:03)\n\n\n"
				+ "Planned with 9292ov Pro", mail.getStringExtra(Intent.EXTRA_TEXT));

		tap(share, R.id.twitterLayout);
		withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tweet").performClick();
		idle();
		// The dialog's WebView loads the authorize URL with a token; fetching that URL must show
		// the tweet text built from the advice.
		WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Globals.TWITTER_OAUTH_URL + "twitter/authorize?token="));
		assertTrue(HttpConnectionUtils.readFromUrl(url).contains("On " + day + " at 13:03 I travel to Amsterdam Zuid with 9292ov Pro"));
	}

	/**
	 * With the OAuth URL pointed at a port where nothing listens, pressing Tweet ends with a toast
	 * and the share screen finishing.
	 */
	@Test
	public void aTweetThatCannotReachTheSharingServiceSaysSoAndCloses() {
		Activity advice = advice();
		tap(advice, R.id.share);
		Activity share = next(advice);
		tap(share, R.id.twitterLayout);
		// Globals is static, so the real URL is put back in finally even when waiting fails,
		// leaving other tests unaffected.
		String service = Globals.TWITTER_OAUTH_URL;
		Globals.TWITTER_OAUTH_URL = "http://localhost:1/oauth/"; // nothing answers there
		try {
			withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tweet").performClick();
			waitFor(share::isFinishing);
		} finally {
			Globals.TWITTER_OAUTH_URL = service;
		}
		assertEquals("Could not send tweet", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Depth-first search for the first WebView under v in child order; null when there is none.
	 */
	static WebView find(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i)) != null)
				return find(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/**
	 * Two options of the same route are saved: the second save lands on Routes, which shows one
	 * row with 2 journeys, since Advice equality looks only at the places.
	 */
	@Test
	public void saveAddsTheAdviceToItsRoute() {
		Activity summary = plan(KANALENEILAND, AMSTERDAM_ZUID, 1, 12, 0, false);
		ViewGroup options = summary.findViewById(R.id.summaryList);
		assertNotNull(withText(save(choose(options, 0, summary)), "1 journey"));
		Activity routes = save(choose(options, 1, summary));
		assertTrue(routes instanceof Routes);
		assertNotNull(withText(routes, "Amsterdam Zuid"));
		assertNotNull(withText(routes, "2 journeys"));
		assertEquals(1, ((ListView) routes.findViewById(R.id.routesList)).getCount());
	}

	/**
	 * A stored route list that cannot be deserialized must survive later saves unchanged, from
	 * both the summary's save and the planner's own Save.
	 */
	@Test
	public void saveKeepsSavedRoutesItCannotRead() throws Exception {
		Activity summary = plan(KANALENEILAND, AMSTERDAM_ZUID, 1, 12, 0, false);
		ViewGroup options = summary.findViewById(R.id.summaryList);
		save(choose(options, 0, summary));
		ByteArrayOutputStream out = new ByteArrayOutputStream(); // the routes as another version of Advice stored them
		try (ObjectOutputStream o = new ObjectOutputStream(out)) {
			o.writeObject(stored(Globals.ADVICES_KEY));
		}
		byte[] older = out.toByteArray();
		// Decoding as ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset. In
		// the class descriptor the 8-byte serialVersionUID follows the class name, so this flips
		// the low bit of its high byte: 1 becomes 0x0100000000000001.
		older[new String(older, "ISO-8859-1").indexOf(Advice.class.getName()) + Advice.class.getName().length()] ^= 1; // its serialVersionUID
		// Preferences keeps its database in a private static field; reflection reaches it to
		// overwrite the stored blob directly.
		Field f = Preferences.class.getDeclaredField("db");
		f.setAccessible(true);
		SQLiteDatabase db = (SQLiteDatabase) f.get(null);
		db.execSQL("UPDATE kv_prefs SET value=? WHERE key=?", new Object[] { older, Globals.ADVICES_KEY });

		save(choose(options, 1, summary));
		Activity planner = open(Planner9292.class); // and the planner's own Save
		pick(planner, R.id.fromLayout, "from", KANALENEILAND);
		pick(planner, R.id.toLayout, "to", BREUKELEN);
		tap(planner, R.id.save);
		// The stored bytes must be exactly the altered ones: neither save replaced the unreadable
		// list.
		Cursor c = db.rawQuery("SELECT value FROM kv_prefs WHERE key=?", new String[] { Globals.ADVICES_KEY });
		c.moveToFirst();
		assertArrayEquals(older, c.getBlob(0));
		c.close();
	}

	/**
	 * Departing at 23:15, the fifth option leaves at 23:59 and Later moves into the next day. The
	 * advice, and the route saved from it, carry day(2), not the planning day. Arriving by 00:00
	 * at the end of the planning day, Earlier goes back across midnight and its fifth option, at
	 * 23:39, is dated day(1).
	 */
	@Test
	public void laterAndEarlierRollOverMidnightIntoTheOptionsDay() {
		Activity summary = plan(CENTRAAL_BUS, KANALENEILAND_ZUID, 1, 23, 15, false);
		assertEquals("23:59", options(summary, R.id.departure)[4]);
		assertEquals("00:09", page(summary, R.id.laterButton)[0]); // 23:59 + 1 is 00:00 of the next day
		Activity advice = choose(summary.findViewById(R.id.summaryList), 0, summary);
		assertEquals(day(2) + " at 00:09", text(advice, R.id.date));
		Activity routes = save(advice); // the back end's advice for that day is saved
		ListView list = routes.findViewById(R.id.routesList);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNotNull(withText(next(routes), date(2)));

		summary = plan(CENTRAAL_BUS, KANALENEILAND_ZUID, 1, 23, 40, false);
		assertEquals("00:00", options(summary, R.id.arrival)[0]);
		String[] earlier = page(summary, R.id.earlierButton); // arriving by 00:00 - 1, the day before
		assertEquals("23:39", earlier[4]);
		assertEquals(day(1) + " at 23:39", text(choose(summary.findViewById(R.id.summaryList), 4, summary), R.id.date));
	}

	/**
	 * Planning to arrive by 13:00, the options end with an 11:54 departure; Later then continues
	 * with departures after it, from 12:24, rather than with arrivals after 13:00.
	 */
	@Test
	public void laterAfterAnArriveBySearchDepartsAfterTheLastOption() {
		Activity summary = plan(KANALENEILAND, AMSTERDAM_ZUID, 1, 13, 0, true);
		String[] before = options(summary, R.id.departure);
		assertEquals("11:54", before[before.length - 1]);
		assertEquals("12:24", page(summary, R.id.laterButton)[0]);
	}

	/**
	 * From and to at the same coordinates get an answer with no options; both parsers must return
	 * empty lists rather than fail.
	 */
	@Test
	public void parsersReadAnswersWithoutOptionsFaresOrModes() throws Exception {
		String nowhere = "FromLat=52.0680&Fromlon=5.0970&ToLat=52.0680&Tolon=5.0970"; // no route between a place and itself
		assertTrue(Utils.parseOVS(answer("ovsummary.asp?" + nowhere)).getOvs().isEmpty());
		assertTrue(Utils.parseRoute(answer("ovtravel.asp?" + nowhere)).getSolutions().isEmpty());

		// A hand-built answer with empty modes and fares and a walk-only stop still parses into
		// one Solution.
		Solution walk = Utils.parseRoute(HttpConnectionUtils.stringToInputStream("<ovtravel><advise><fromplace>Utrecht</fromplace><solution>"
				+ "<departuretime>12:00</departuretime><modes/><route><stop><type>departure</type><walktime>7</walktime></stop></route><fares/>"
				+ "</solution></advise></ovtravel>")).getSolution();
		assertEquals("12:00", walk.getDeparturetime());
		assertTrue(walk.getModes().isEmpty());
		assertTrue(walk.getFares().isEmpty());
		assertEquals("7", walk.getRoutes().get(0).getStops().get(0).getWalktime());
	}

	/**
	 * Reads the whole answer as a string, then wraps it as a stream for the parsers.
	 */
	static java.io.InputStream answer(String request) throws Exception {
		return HttpConnectionUtils.stringToInputStream(HttpConnectionUtils.readFromUrl(Globals.BASE_URL + request));
	}

	/**
	 * The first number is the weekday, with 1 for Sunday and 7 for Saturday, and the M token is
	 * the month number; text already in words passes unchanged. The language in Globals picks
	 * English names or lowercase Dutch ones.
	 */
	@Test
	public void numbersForWeekdayAndMonthBecomeTheirNames() {
		Globals.LANGUAGE = Globals.LANGUAGE_ENGLISH;
		assertEquals("Sunday 5 May", Utils.fixDateLocaleWithWeekdayFirstAndMonthLast("1 5 M05"));
		assertEquals("Friday 11 December", Utils.fixDateLocaleWithWeekdayFirstAndMonthLast("Friday 11 December"));
		Globals.LANGUAGE = Globals.LANGUAGE_DUTCH;
		assertEquals("zaterdag 12 december", Utils.fixDateLocaleWithWeekdayFirstAndMonthLast("7 12 M12"));
	}
}
