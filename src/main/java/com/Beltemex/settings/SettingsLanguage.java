/*
 * Language screen built on SettingsRadio. It fills the base class fields with the two language
 * options before calling super.onCreate, which reads them to build the view. After that it applies
 * the stored language to the app's resources. On each check it also sets Globals.LANGUAGE and
 * switches the locale before the base class saves the choice.
 */
package com.Beltemex.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;

import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;

import java.util.Locale;

public class SettingsLanguage extends SettingsRadio implements CompoundButton.OnCheckedChangeListener
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	setting = "language";
    	message = trans("Language.selected");
    	title = trans("Settings.language");
    	defaultValue = Globals.LANGUAGE_DEFAULT;
    	option1Key = Globals.LANGUAGE_DUTCH;
    	option1Title = "Nederlands";
    	option2Key = Globals.LANGUAGE_ENGLISH;
    	option2Title = "English";
    	flurry1 = "settings_language_nl";
    	flurry2 = "settings_language_en";
    	mAnalyticsTrackerTitle = "/LanguageSelector";
    	
        // This must follow the field assignments, because the base onCreate reads them.
        super.onCreate(savedInstanceState);
        
        //apply the stored language
        String currentValue = Preferences.get(this, setting, defaultValue);
        if( currentValue.equals(option1Key) )
        {
        	//change language
        	setLocale(new Locale("NL", "Dutch"));
        }
        else if( currentValue.equals(option2Key) )
        {
        	//change language
        	setLocale(Locale.ENGLISH);
        }
        
        
        // Only logs the device's available locales; nothing else uses them.
        Locale[] locs = Locale.getAvailableLocales();
        for(int i = 0 ; i< locs.length; i ++)
        {
        	Log.v("9292ov", "Locale available: " + locs[i]);
        }
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if(isChecked)
		{
			String value = "";
			Locale l = null;
			if(buttonView == option1radio)
			{
				value = option1Key;
				l = new Locale("NL", "nl");
			}
			else if( buttonView == option2radio)
			{
				value = option2Key;
				l = Locale.ENGLISH;
			}
			else
			{
				return;
			}
			
			//change idiom in Globals
			Globals.LANGUAGE = value;
			
			//change language
	    	setLocale(l);
		}
		
		// The message is translated again after setLocale, just before super shows it, so it is
		// fetched with the new locale in place.
		message = trans("Language.selected");
		
		//call super
		super.onCheckedChanged(buttonView, isChecked);
	}
	
	private void setLocale(Locale locale)
	{
		// Copies the current configuration so that only the locale changes; passing null metrics
		// leaves the display metrics as they are.
		Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}
}
