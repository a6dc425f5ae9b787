package com.Beltemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Beltemex.model.Advice;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.LocationUtils;
import com.Beltemex.utils.Preferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import ov9292.server.StandInServer;

/** Base of the app's tests: the server stand-in, a fresh app state, and the user's gestures. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void freshApp() throws Exception {
		// The server is started before any screen opens, because every test's screens fetch from
		// it.
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		// the app keeps its state in statics, which outlive a test in Robolectric's class loader
		Globals.geoPoint = null;
		Globals.LANGUAGE = null;
		Globals.savedRoutes = new ArrayList<Advice>();
		setStatic(Preferences.class, "db", null);
		setStatic(LocationUtils.class, "lm", null);
		LocationUtils.currentBestLocation = null;
		// A fresh list drops the location listeners that screens from earlier tests registered.
		setStatic(LocationUtils.class, "observers", new ArrayList<LocationListener>());
	}

	/**
	 * This reaches private statics too, but only fields declared in this very class, not in a
	 * superclass.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Opens the activity of the intent as the phone does. */
	protected static Activity open(Intent intent) {
		return Launcher.open(intent);
	}

	protected Activity open(Class<? extends Activity> c) {
		return open(new Intent(app, c));
	}

	/** The screen the given one has started. */
	protected static Activity next(Activity from) {
		// Each call takes one started intent, so a screen's starts are taken in the order they
		// were made.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
		return open(intent);
	}

	/** Taps the options menu item with that id (in More too). */
	protected static void menu(Activity a, int id) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		// Submenus such as More are searched only when the top level lacks the id.
		for (int i = 0; item == null && i < menu.size(); i++)
			if (menu.getItem(i).hasSubMenu())
				item = menu.getItem(i).getSubMenu().findItem(id);
		((RoboMenuItem) item).click();
	}

	protected static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads and the main looper run until ok holds (20 s at most). */
	protected static void waitFor(BooleanSupplier ok) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs what the app's threads posted to the main looper. The condition
			// gets one more check after 20 s before the wait fails.
			idle();
			if (ok.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The visible view showing exactly this text, or null. */
	protected static TextView withText(Activity a, String text) {
		return withText(a.getWindow().getDecorView(), text);
	}

	static TextView withText(View v, String text) {
		// An invisible view hides its whole subtree. The text must match exactly, and the first
		// match depth-first wins.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
