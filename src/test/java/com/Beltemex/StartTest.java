/*
 * Drives app launches end to end. A launch with default settings lands on the planner screen.
 * Choosing the first startup option in Settings stores STARTUP_LIST, and the next launch then
 * opens the departures screen. An intent to LocationsScreen flagged fromWidget also lands on the
 * planner and stores the back end's train version.
 */
package com.Beltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.Beltemex.departures.DeparturesScreen;
import com.Beltemex.planner.Planner9292;
import com.Beltemex.settings.Settings;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;

import org.junit.Test;

public class StartTest extends AppTest {

	Activity launch() {
		// Uses the same launcher intent the home screen would, so the stored startup preference
		// decides which screen opens.
		return open(app.getPackageManager().getLaunchIntentForPackage("com.Beltemex"));
	}

	@Test
	public void launcherOpensTheStartupScreenChosenInSettings() {
		Activity planner = launch();
		assertTrue(planner instanceof Planner9292);
		assertNotNull(withText(planner, "Plan"));

		menu(planner, 3);
		Activity settings = next(planner);
		assertTrue(settings instanceof Settings);
		tap(settings, R.id.startupLayout);
		Activity startup = next(settings);
		tap(startup, R.id.option1Check);
		assertEquals(Globals.STARTUP_LIST, Preferences.get(app, "startup"));

		assertTrue(launch() instanceof DeparturesScreen);
	}

	@Test
	public void widgetLogoRefreshesTheConfigurationAndOpensTheStartScreen() {
		Activity start = open(new Intent(app, LocationsScreen.class).putExtra("fromWidget", true));
		assertTrue(start instanceof Planner9292);
		// The version is stored asynchronously, so the test waits for the key before checking its
		// length.
		waitFor(() -> Preferences.get(app, "trainVersion_backend") != null);
		assertTrue(Preferences.get(app, "trainVersion_backend").length() > 0);
	}
}
