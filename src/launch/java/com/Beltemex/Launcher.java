package com.Beltemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ov9292.server.StandInServer;

/**
 * The start: does the phone launcher's part under Robolectric, the app's host.
 * Starts the activity the manifest names MAIN/LAUNCHER, follows the activities it
 * hands on to while they finish, and prints the texts the screen shows.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		StandInServer.start();
		// getLaunchIntentForPackage gives null when no activity is MAIN/LAUNCHER; open then
		// returns null and the next line throws.
		Activity screen = open(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.Beltemex"));
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		print(screen.getWindow().getDecorView());
	}

	/** Brings up the activity of the intent, following the ones it starts while it finishes. */
	public static Activity open(Intent intent) {
		Activity activity = null;
		while (intent != null) {
			try {
				// This needs an explicit component: an implicit intent has none and throws
				// NullPointerException here.
				Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(c, intent).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Runs work posted to the main thread, such as a finish() or startActivity() from a
			// handler, before isFinishing() is read.
			shadowOf(Looper.getMainLooper()).idle();
			// A finishing activity that started nothing ends the loop and is returned as it is.
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
		return activity;
	}

	static void print(View v) {
		// A hidden or gone view hides its whole subtree, so its children are not visited.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
