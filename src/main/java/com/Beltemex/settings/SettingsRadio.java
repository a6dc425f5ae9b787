/*
 * Two-choice setting screen whose content comes from fields that a subclass sets before calling
 * onCreate: the preference key, the option keys and titles, the default value, the toast message
 * and the analytics names. onCreate checks the radio that matches the stored value and only then
 * attaches the listeners. onCheckedChanged keeps the radios exclusive and saves the chosen key
 * with Preferences.put. Analytics sessions end in onStop and start again in onRestart.
 */
package com.Beltemex.settings;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/** Settings radio superclass (extended by SettingsLanguage and SettingsStartup) */
public class SettingsRadio extends BaseMenuActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	//buttons
	Button back = null;

	//radio buttons
	RadioButton option1radio = null;
	RadioButton option2radio = null;
	
	/** Google analytics */
	public GoogleAnalyticsTracker mAnalyticsTracker;		// Google Analytics tracker object
	
	/**
	 * The subclass must set this before onCreate, which passes it to trackPageView.
	 */
	String mAnalyticsTrackerTitle = null;
	
	//variables for setting class
	String setting;
	String message;
	String title;
	String defaultValue;
	String option1Key;
	String option1Title;
	String option2Key;
	String option2Title;
	String flurry1;
	String flurry2;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.option_selector);
        
        //google analytics
        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
    	mAnalyticsTracker.start(Globals.UA, 60, this);
    	mAnalyticsTracker.trackPageView(mAnalyticsTrackerTitle);
    	
    	//flurry
        FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
        
      	//textviews
      	TextView option1tv = (TextView)findViewById(R.id.option1Text);
      	TextView option2tv = (TextView)findViewById(R.id.option2Text);
      	
      	//set textviews
      	option1tv.setText(option1Title);
        option2tv.setText(option2Title);
        
        back = (Button)findViewById(R.id.back);
        back.setOnClickListener(this);
        
        //title           
      	TextView tv = (TextView)findViewById(R.id.title);
      	tv.setText(title);
        
        //get radio buttons
        option1radio = (RadioButton)findViewById(R.id.option1Check);
        option2radio = (RadioButton)findViewById(R.id.option2Check);
		
      	//check what setting, set the correct radio button
      	String currentValue = Preferences.get(this, setting, defaultValue);
      	// A stored value that matches neither key leaves both radios unchecked.
      	if( currentValue.equals(option1Key) )
      	{
      		//set radios
      		option1radio.setChecked(true);
      	}
      	else if( currentValue.equals(option2Key) )
      	{
      		//set radios
      		option2radio.setChecked(true);
      	}
      	
      	//set listeners
      	option1radio.setOnCheckedChangeListener(this);
      	option2radio.setOnCheckedChangeListener(this);
    }
	
	public void onClick(View v)
	{
		finish();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		//set correct button
		RadioButton otherbutton;
		if(buttonView == option1radio)
		{
			otherbutton = option2radio;
		}
		else
		{
			otherbutton = option1radio;			
		}
		
		//only set when it has to be set
		if( otherbutton.isChecked() != !isChecked )
		{
			// Mirrors the change onto the other radio, which calls this method again for that
			// radio. Example: checking option1 while option2 is checked sets option2 to false; in
			// that second call option1 is already checked, so nothing more changes, and since
			// isChecked is false nothing is saved.
			otherbutton.setChecked(!isChecked);
		}
			
		
		//get correct value
		if(isChecked)
		{
			// Only the newly checked button does the saving: its key is stored under setting, its
			// Flurry event is logged and message is shown.
			String value = "";
			String flurry = "";
			if(buttonView == option1radio)
			{
				value = option1Key;
				flurry = flurry1;
			}
			else if( buttonView == option2radio)
			{
				value = option2Key;
				flurry = flurry2;	
			}
			else
			{
				return;
			}
			
			//analytics
			FlurryAgent.onEvent(flurry, null);
			
			//save
			Preferences.put(this, setting, value);
			
			//show toast
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * onStop ended both sessions, so coming back to this screen starts them again.
	 */
	protected void onRestart()
    {
    	super.onRestart();
    	FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
    	mAnalyticsTracker.start(Globals.UA, 60, this);
    }
	
	public void onStop()
    {
    	super.onStop();
      	FlurryAgent.onEndSession(this);
    	mAnalyticsTracker.stop();
    }
}
