/*
 * Shows the settings menu, with its labels translated through trans. Each of the three rows logs a
 * named Flurry event and then opens its screen: info, startup or language. The back button only
 * finishes this screen. Google Analytics and Flurry sessions start in onCreate and end in onStop.
 */
package com.Beltemex.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.utils.Globals;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/** Settings screen */
public class Settings extends BaseMenuActivity
{
	LinearLayout infoLayout = null;
	LinearLayout startuplayout = null;
	LinearLayout languagelayout = null;
	Button back = null;
	
	TextView title = null;
	
	TextView infoText = null;
	TextView languageText = null;	
	TextView startupText = null;
	
	/** Google analytics */
	public GoogleAnalyticsTracker mAnalyticsTracker;		// Google Analytics tracker object
	
	/**
     * onCreate
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.settings); 
        
        //google analytics
        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
    	// The tracker sends its collected hits every 60 seconds, and each onCreate records one
    	// page view.
    	mAnalyticsTracker.start(Globals.UA, 60, this);
    	mAnalyticsTracker.trackPageView("/Settings");
    	
    	//flurry
        FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
        
        //text
        infoText = (TextView)findViewById(R.id.infoText);
        infoText.setText(trans("Settings.info"));
        languageText = (TextView)findViewById(R.id.languageText);
        languageText.setText(trans("Settings.language"));
        startupText = (TextView)findViewById(R.id.startupText);
        startupText.setText(trans("Settings.startup"));
        title = (TextView)findViewById(R.id.title);
        title.setText(trans("Settings.title"));
        
        //info layout
        infoLayout = (LinearLayout)findViewById(R.id.infoLayout);
        // The whole rows are the click targets, not just their text, so a tap anywhere on a row
        // opens its screen.
        startuplayout = (LinearLayout)findViewById(R.id.startupLayout);
        languagelayout = (LinearLayout)findViewById(R.id.languageLayout);
        
        //buttons
        back = (Button)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// No result is set, because this screen only navigates.
				finish();
			}			
		});  
        
        //put listeners on the layouts
        //info
        infoLayout.setOnClickListener(new View.OnClickListener()
        {
    		@Override
    		public void onClick(View v)
    		{
    			//flurry
        		FlurryAgent.onEvent("settings_info", null);
    			
    			//start next activity
	    		Intent i = new Intent(Settings.this, SettingsInfo.class);
	       		startActivity(i); 
    		}
        });
        
      //startup
        startuplayout.setOnClickListener(new View.OnClickListener()
        {
    		// Opens SettingsStartup, where the user chooses which screen the app starts on.
    		@Override
    		public void onClick(View v)
    		{    		
	   			//flurry
        		FlurryAgent.onEvent("settings_startup", null);
        		
        		//start next activity
	    		Intent i = new Intent(Settings.this, SettingsStartup.class);
	       		startActivity(i); 
    		}
        });
        
      //language
        languagelayout.setOnClickListener(new View.OnClickListener()
        {
    		// Opens SettingsLanguage, which also applies the chosen locale right away.
    		@Override
    		public void onClick(View v)
    		{
    			//flurry
        		FlurryAgent.onEvent("settings_language", null);
        		
        		//start next activity
	    		Intent i = new Intent(Settings.this, SettingsLanguage.class);
	       		startActivity(i); 
    		}
        });
    }
    
    /**
     * Ends the sessions started in onCreate. This also runs when a row's activity covers this
     * screen.
     */
    public void onStop()
    {
    	super.onStop();
      	FlurryAgent.onEndSession(this);
    	mAnalyticsTracker.stop();
    }

}
