/*
 * Shows the about screen. Its labels come from trans, and the version comes from
 * Globals.APPLICATON_VERSION. Three tappable entries hand off to other apps: the company text and
 * the design row open web pages with ACTION_VIEW, and the support text opens an email chooser
 * addressed to Globals.FEEDBACK_email. Analytics sessions run from onCreate to onStop, and a
 * "more_info" event is logged each time the screen is created.
 */
package com.Beltemex.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.utils.Globals;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class SettingsInfo extends BaseMenuActivity
{
	TextView company = null;
	TextView support = null;
	
	Button back = null;
	
	TextView titleText = null;
	TextView editorText = null;
	TextView versionText = null;
	TextView version = null;
	TextView companyText = null;
	TextView designText = null;
	TextView techinicalText = null;
	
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
        setContentView(R.layout.info_screen); 
        
        //google analytics
        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
    	mAnalyticsTracker.start(Globals.UA, 60, this);
    	// Each creation counts as one page view under /InfoScreen.
    	mAnalyticsTracker.trackPageView("/InfoScreen");
    	
    	//flurry
        FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
        
        //text
        titleText = (TextView)findViewById(R.id.title);
        titleText.setText(trans("Info.title"));
        editorText = (TextView)findViewById(R.id.editorText);
        editorText.setText(trans("Info.editor"));
        versionText = (TextView)findViewById(R.id.versionText);
        versionText.setText(trans("Info.version"));
        version = (TextView)findViewById(R.id.version);
        // The version is shown as stored, not translated.
        version.setText(Globals.APPLICATON_VERSION);
        companyText = (TextView)findViewById(R.id.companyText);
        companyText.setText(trans("Info.company"));
        designText = (TextView)findViewById(R.id.designText);
        designText.setText(trans("Info.design"));
        techinicalText = (TextView)findViewById(R.id.technicalText);
        techinicalText.setText(trans("Info.technical"));
        
        //other
        company = (TextView)findViewById(R.id.company);
        support = (TextView)findViewById(R.id.support);
        company.setClickable(true);
        support.setClickable(true);
        
        //buttons
        back = (Button)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{			
				// Back only finishes the screen and returns no result.
				finish();
			}			
		});  
        
        //listeners
        company.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
		        // Opens Globals.TMC_URL in an app that handles ACTION_VIEW for that URI.
		        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(Globals.TMC_URL)));				
			}
        });
        
        (findViewById(R.id.designLayout)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
		        // The whole design row is the click target. It is looked up by id without being
		        // kept in a field, and it opens a fixed web address.
		        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://designstudio.example")));
			}
        });
        
        
        support.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				
				// EXTRA_EMAIL takes an array of recipients, so a one-element array is used.
				String[] rec = {Globals.FEEDBACK_email};
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, rec);
				
				// The message/rfc822 type limits the choice to apps that handle email.
				sendIntent.setType("message/rfc822");
				// The chooser is shown every time, titled "Email:", so the user picks the mail
				// app.
				startActivity(Intent.createChooser(sendIntent, "Email:"));
	        	
				//flurry
        		FlurryAgent.onEvent("info_support", null);
			}
        });
        
        //flurry
	    FlurryAgent.onEvent("more_info", null);
    }
    
    public void onStop()
    {
    	super.onStop();
      	FlurryAgent.onEndSession(this);
    	// Ends the sessions opened in onCreate.
    	mAnalyticsTracker.stop();
    }

}
