/*
 * Tests the saved routes: saving advices from a planned journey, listing routes, dropping advices
 * whose date has passed, deleting, replanning, and the screens of one saved advice. Tests plan
 * through JourneyTest, save options, and then read or rewrite what the app stored under
 * Globals.ADVICES_KEY to set up dates. route opens a row only after settle has seen the saved
 * routes' worker threads end, and confirm presses the positive button of the latest alert. The
 * last test checks Advice equality on its own, without any screen.
 */
package com.Beltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.Beltemex.meer.OVMap;
import com.Beltemex.model.Advice;
import com.Beltemex.model.Location;
import com.Beltemex.model.Solution;
import com.Beltemex.planner.AdviceSavedDetails;
import com.Beltemex.planner.Planner9292;
import com.Beltemex.planner.RouteDetails;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.StopArea;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class RoutesTest extends JourneyTest {

	/** Saves options of a journey planned for today plus days at noon; returns the saved routes the last save opens. */
	Activity save(int days, int... rows) {
		// Departs at 12:00 from Kanaleneiland to Amsterdam Zuid; each row is an option of the
		// summary.
		Activity summary = plan(KANALENEILAND, AMSTERDAM_ZUID, days, 12, 0, false);
		Activity routes = null;
		// Each save opens the saved routes again, and only the last screen is kept; with no rows,
		// null is returned.
		for (int row : rows)
			routes = save(choose(summary.findViewById(R.id.summaryList), row, summary));
		return routes;
	}

	static Activity route(Activity routes, int row) {
		// Waits first so that the list shows what the last save stored.
		settle();
		ListView list = routes.findViewById(R.id.routesList);
		// Reaches the list's item listener the way a tap would; row serves as both position and
		// id.
		list.performItemClick(list.getChildAt(row), row, row);
		return next(routes);
	}

	static void confirm() {
		// Runs the main looper after the click so that the dialog's work finishes before the test
		// goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static ArrayList<Advice> routes() {
		// Casts the stored object to the advice list, so anything else stored there fails with
		// ClassCastException.
		return (ArrayList<Advice>) stored(Globals.ADVICES_KEY);
	}

	@Test
	public void routesShowTheirAdvicesDropPastOnesAndAreDeleted() {
		// Saves two options of tomorrow's journey under one route.
		save(1, 0, 1);
		Activity planner = open(app.getPackageManager().getLaunchIntentForPackage("com.Beltemex"));
		pick(planner, R.id.fromLayout, "from", CENTRAAL_BUS); // a route saved on the planner: no advice yet
		pick(planner, R.id.toLayout, "to", KANALENEILAND_ZUID);
		// Saving from the planner stores a second route that holds no advice.
		tap(planner, R.id.save);
		ArrayList<Advice> saved = routes(); // days later: the first advice is of yesterday, the second of today
		// The dates are rewritten in storage so that yesterday's advice is due to be dropped when
		// the routes open.
		saved.get(0).getSolutions().get(0).setDeparturedate(date(-1));
		saved.get(0).getSolutions().get(1).setDeparturedate(date(0));
		Preferences.put(app, Globals.ADVICES_KEY, saved);

		menu(planner, 1);
		Activity routes = next(planner);
		// The counts shown already leave out yesterday's advice, while the stored list catches up
		// in the background.
		assertNotNull(withText(routes, "1 journey"));
		assertNotNull(withText(routes, "0 journeys"));
		waitFor(() -> routes().get(0).getSolutions().size() == 1);
		// A route with advices opens its details, and one without opens the planner filled in for
		// replanning.
		assertTrue(route(routes, 0) instanceof RouteDetails);
		Activity replan = route(routes, 1);
		assertTrue(replan instanceof Planner9292);
		assertNotNull(withText(replan, "Kanaleneiland Zuid"));

		ListView list = routes.findViewById(R.id.routesList);
		// A long press asks for confirmation before it deletes.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		confirm();
		assertEquals(1, list.getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		confirm();
		// Deleting the last route empties storage and returns to the planner.
		assertTrue(routes().isEmpty());
		assertTrue(next(routes) instanceof Planner9292);
	}

	@Test
	public void routeDetailsListAdvicesKeepADeletionAndReplan() {
		// Details of the route that holds both of tomorrow's options.
		Activity details = route(save(1, 0, 1), 0);
		assertNotNull(withText(details, date(1)));
		assertNotNull(withText(details, "12:24 - 13:03"));
		assertNotNull(withText(details, "1 transfer"));
		assertNotNull(withText(details, "tram, trein"));
		((ViewGroup) details.findViewById(R.id.layout)).getChildAt(0).performLongClick();
		confirm();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(withText(details, "12:24 - 13:03"));

		// Leaving and reopening reads storage again, so this shows the deletion was kept.
		tap(details, R.id.back);
		Activity routes = next(details);
		assertNotNull(withText(routes, "1 journey"));
		details = route(routes, 0);
		assertNull(withText(details, "12:24 - 13:03"));
		assertNotNull(withText(details, "12:54 - 13:33"));

		tap(details, R.id.plus);
		Activity planner = next(details);
		assertNotNull(withText(planner, "Kanaleneiland"));
		assertNotNull(withText(planner, "Amsterdam Zuid"));
		Location from = (Location) planner.getIntent().getSerializableExtra("locationFrom");
		// The coordinates come back with five decimals: 52.0680 is now 52.06800.
		assertEquals("52.06800 5.09700", from.getLat() + " " + from.getLon());
		// The remaining advice opens in the saved-advice screen.
		assertTrue(choose(details.findViewById(R.id.layout), 0, details) instanceof AdviceSavedDetails);
	}

	@Test
	public void savedAdviceShowsLegsStepsCostsShareReplanAndStopActions() {
		save(1, 0);
		Activity details = route(save(2, 0), 0); // the route's second advice is of the day after
		// Row 1 is the advice of today plus two days.
		Activity advice = choose(details.findViewById(R.id.layout), 1, details);
		assertEquals(day(2) + " at 12:24", text(advice, R.id.date));
		assertNotNull(withText(advice, "Tram 20 - Utrecht Centraal Centrumzijde"));
		assertNotNull(withText(advice, "13:03  Amsterdam Zuid (19) "));
		// showSteps toggles the stops along a leg: the first tap shows them and the second hides
		// them.
		tap(advice, R.id.showSteps);
		assertNotNull(withText(advice, "12:31  Utrecht 24 Oktoberplein"));
		tap(advice, R.id.showSteps);
		assertNull(withText(advice, "12:31  Utrecht 24 Oktoberplein"));

		tap(advice, R.id.costs);
		Activity costs = next(advice);
		// From, to and the four fares with their labels, in the order fares reads them, for child
		// 1 of the layout.
		assertEquals("Centraal Utrecht Zuid Amsterdam Single € 10,00 Return € 20,00 Single with reduction € 6,00 Return with reduction € 12,00",
				fares(((ViewGroup) costs.findViewById(R.id.layout)).getChildAt(1)));
		tap(advice, R.id.share);
		Activity share = next(advice);
		tap(share, R.id.emailLayout);
		// The mail is wrapped in a chooser, so it is taken from EXTRA_INTENT.
		Intent mail = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Travel advice from Kanaleneiland to Amsterdam Zuid on " + day(2)
				+ " at 12:24\n\nWalk\n4 minutes\n\nTram 20\nV: Utrecht Kanaleneiland Zuid, platform B (12:28)\n"));
		tap(advice, R.id.replan);
		assertNotNull(withText(next(advice), "Amsterdam Zuid"));

		// The two spaces after the time and the trailing space are part of the row's text.
		String stop = "12:28  Utrecht Kanaleneiland Zuid (B) ";
		// The stop menu's items run 0 to 3: item 0 passes the stop area, items 1 and 2 open
		// screens naming the stop, and item 3 opens the OV map.
		assertEquals("UKZD", ((StopArea) stopAction(advice, stop, 0).getSerializableExtra("cluster")).getCode());
		assertNotNull(withText(open(stopAction(advice, stop, 1)), "Utrecht Kanaleneiland Zuid"));
		assertNotNull(withText(open(stopAction(advice, stop, 2)), "Utrecht Kanaleneiland Zuid"));
		assertEquals(OVMap.class.getName(), stopAction(advice, stop, 3).getComponent().getClassName());
	}

	@Test
	public void aRouteIsItsPlacesWhateverTheirCaseOrSpaces() {
		// Case and outer spaces are ignored, and solutions play no part in equality or in the
		// hash.
		Advice route = route("Kanaleneiland", "Amsterdam Zuid", ""), same = route(" kanaleneiland", "AMSTERDAM ZUID ", "");
		same.getSolutions().add(new Solution());
		assertEquals(route, same);
		assertEquals(route.hashCode(), same.hashCode());
		// The via place counts, and so does the direction.
		assertNotEquals(route, route("Kanaleneiland", "Amsterdam Zuid", "Utrecht"));
		assertNotEquals(route, route("Amsterdam Zuid", "Kanaleneiland", ""));
	}

	static Advice route(String from, String to, String via) {
		Advice a = new Advice();
		a.setFromPlace(from);
		a.setToPlace(to);
		a.setViaplace(via);
		return a;
	}
}
