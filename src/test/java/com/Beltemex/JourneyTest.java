package com.Beltemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Beltemex.model.Location;
import com.Beltemex.planner.PlannerTest;
import com.Beltemex.planner.Routes;
import com.Beltemex.utils.Preferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Journeys planned the way a user plans them, from the planner the launcher opens. */
public abstract class JourneyTest extends AppTest {

	/**
	 * Each place is name, latitude and longitude as strings, in the order pick reads them as
	 * place[0], place[1] and place[2].
	 */
	static final String[] KANALENEILAND = { "Kanaleneiland", "52.0680", "5.0970" },
			AMSTERDAM_ZUID = { "Amsterdam Zuid", "52.33890", "4.87300" },
			CENTRAAL_BUS = { "Utrecht Centraal bus", "52.09060", "5.11160" },
			KANALENEILAND_ZUID = { "Kanaleneiland Zuid", "52.06660", "5.09930" },
			BREUKELEN = { "Breukelen", "52.17070", "5.00160" };

	/** The summary for a journey on today plus days at hour:minute, departing or arriving then. */
	protected Activity plan(String[] from, String[] to, int days, int hour, int minute, boolean arrive) {
		// The journey starts on whatever screen the launch intent opens, as it would for a user.
		Activity planner = open(app.getPackageManager().getLaunchIntentForPackage("com.Beltemex"));
		pick(planner, R.id.fromLayout, "from", from);
		pick(planner, R.id.toLayout, "to", to);
		PlannerTest.pickDate(planner, days);
		tap(planner, R.id.departureHour);
		// Tapping the hour field opens a TimePickerDialog, and the latest dialog is taken to be
		// that one.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		// updateTime only moves the picker; the positive button is what hands the time to the
		// planner.
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One tap switches from departing to arriving, so a second tap would switch back.
		if (arrive)
			tap(planner, R.id.departure_arrival);
		tap(planner, R.id.plan);
		// The summary is started after the plan is fetched, so this waits for the start before
		// next() takes it.
		waitFor(() -> shadowOf(planner).peekNextStartedActivity() != null);
		return next(planner);
	}

	/** Hands the planner a place the way Search does: to the request the planner started. */
	static void pick(Activity planner, int field, String key, String[] place) {
		tap(planner, field);
		Location l = new Location();
		l.setLocation(place[0]);
		l.setLat(place[1]);
		l.setLon(place[2]);
		// The place goes back as the result of the request the field tap started, under the key
		// the planner reads ("from" or "to"), with result code 0.
		shadowOf(planner).receiveResult(shadowOf(planner).getNextStartedActivity(), 0, new Intent().putExtra(key, l));
		// The planner handles the result before the next field is tapped.
		idle();
	}

	/** The texts of one column (R.id.departure, arrival, interchanges) of the summary's options. */
	static String[] options(Activity summary, int id) {
		ViewGroup list = summary.findViewById(R.id.summaryList);
		String[] texts = new String[list.getChildCount()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = ((TextView) list.getChildAt(i).findViewById(id)).getText().toString().trim();
		return texts;
	}

	/** Taps Earlier or Later and waits for other options. */
	static String[] page(Activity summary, int button) {
		// Only the first departure is compared, so the wait ends only once the first option
		// differs after Earlier or Later.
		String first = options(summary, R.id.departure)[0];
		tap(summary, button);
		waitFor(() -> !options(summary, R.id.departure)[0].equals(first));
		return options(summary, R.id.departure);
	}

	/** Taps an option, or a saved advice, and waits for the legs of the screen it opens. */
	static Activity choose(ViewGroup list, int row, Activity from) {
		list.getChildAt(row).performClick();
		Activity advice = next(from);
		ViewGroup legs = advice.findViewById(R.id.routeStepsLayout);
		// The advice fills its legs later, so this waits for at least one leg before callers read
		// the screen.
		waitFor(() -> legs.getChildCount() > 0);
		return advice;
	}

	/** Taps a stop on an advice and picks an item of the menu it offers; returns the screen started. */
	static Intent stopAction(Activity advice, String stop, int item) {
		((View) withText(advice, stop).getParent()).performClick();
		// item is the position in the stop's menu, counted from 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		waitFor(() -> shadowOf(advice).peekNextStartedActivity() != null);
		return shadowOf(advice).getNextStartedActivity();
	}

	/** What the app keeps under the key. */
	static Object stored(String key) {
		try {
			return Preferences.getObject(RuntimeEnvironment.getApplication(), key);
		} catch (Exception e) {
			// A failed read turns into a test failure carrying the cause, so callers need not
			// declare checked exceptions.
			throw new AssertionError(e);
		}
	}

	/** Taps Save on an advice: the saved routes open. */
	static Activity save(Activity advice) {
		tap(advice, R.id.save);
		waitFor(() -> shadowOf(advice).peekNextStartedActivity() != null);
		Activity routes = next(advice);
		// The saved routes store the advices again in the background, and the next step must see
		// them stored.
		settle();
		return routes;
	}

	/** Today plus days as the advice writes it, and as saved advices write it. */
	static String day(int days) {
		return date(days, "EEEE d MMMM");
	}

	static String date(int days) {
		return date(days, "dd-MM-yyyy");
	}

	static String date(int days, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// Locale.ENGLISH keeps day and month names in English whatever the device's locale.
		// Calendar.add rolls over month and year ends. "dd-MM-yyyy" always gives a two-digit day
		// and month.
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(c.getTime());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String fares(View part) {
		String s = "";
		for (int id : new int[] { R.id.from, R.id.to, R.id.oneWayText, R.id.oneWay, R.id.returnText, R.id.return_, R.id.oneWayReductionText, R.id.oneWayReduction,
				R.id.returnReductionText, R.id.returnReduction })
			s += (s.isEmpty() ? "" : " ") + ((TextView) part.findViewById(id)).getText();
		return s;
	}

	/** Waits for the saved routes' screens to have stored the advices again. */
	static void settle() {
		// This matches threads whose class is nested in Routes (its name starts with the Routes
		// class name plus "$") and waits until none of them are alive.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(Routes.class.getName() + "$")));
	}
}
