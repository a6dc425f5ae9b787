/*
 * Startup choice screen built on SettingsRadio. Before super.onCreate, which reads these fields to
 * build and restore the radios, it sets the "startup" preference key and the list and planner
 * options with their translated titles.
 */
package com.Beltemex.settings;

import android.os.Bundle;

import com.Beltemex.utils.Globals;

public class SettingsStartup extends SettingsRadio
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	setting = "startup";
    	message = trans("Startup.selected");
    	title = trans("Settings.startup");
    	defaultValue = Globals.STARTUP_DEFAULT;
    	option1Key = Globals.STARTUP_LIST;
    	option1Title = trans("Menu.locations");
    	option2Key = Globals.STARTUP_PLAN;
    	option2Title = trans("Menu.planner");
    	flurry1 = "settings_startup_list";
    	flurry2 = "settings_startup_plan";
    	mAnalyticsTrackerTitle = "/StartupSelector";
        super.onCreate(savedInstanceState);
    }
}
