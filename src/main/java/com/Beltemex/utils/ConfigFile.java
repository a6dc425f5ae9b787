package com.Beltemex.utils;

import android.content.Context;

public class ConfigFile {

	// refreshes the back end's train station list version, off the UI thread
	public void refreshConfig(final Context ctx) {
		(new Thread() {
			public void run() {
				// Each call starts its own thread, and the caller does not wait for it.
				Utils.getTrainstationVersion(ctx);
			}
		}).start();
	}

}
