/*
 * Shows the travel options of one route advice passed in through the launching Intent, under a
 * header with the from, to and via places and a localized date. onCreate reads the extras, fills
 * the header and calls updateSummary, which inflates one row per option; tapping a row opens
 * AdviceScreen for that option. The earlier and later buttons start a background thread that
 * rewrites the time and date parameters of the request URL, fetches and parses a new option list,
 * and posts the redraw back through a Handler. These threads share generalAdvice, url,
 * departureTime and four SummaryCursor fields with the UI thread; the cursors mark the first and
 * last option of the current and previous page.
 */
package com.Beltemex.planner;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.model.Advice;
import com.Beltemex.model.GeneralAdvice;
import com.Beltemex.model.Location;
import com.Beltemex.model.Ov;
import com.Beltemex.model.SummaryAdapter;
import com.Beltemex.model.SummaryCursor;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.HttpConnectionUtils;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the list of travel advices and lets the user page to earlier or later ones.
 */
public class Summary extends BaseMenuActivity implements View.OnClickListener{
	/**
	 * Header widgets, filled in onCreate and filled again in onResume when a label has been left
	 * empty.
	 */
	Button	back=null;
	TextView	from=null;
	TextView	to=null;
	TextView	date=null;
	TextView	via=null;
	
	/**
	 * Options currently listed; a paging thread replaces it only when a fetch returns at least one
	 * option, so an empty result keeps the page already shown.
	 */
	GeneralAdvice  generalAdvice=null;
	/**
	 * Search parameters (from, to and via place and the ddMMyyyy date) that feed the header and
	 * are passed on unchanged to AdviceScreen.
	 */
	Advice currentAdvise=null;
	
	LinearLayout summaryList=null;
	SummaryAdapter adapter=null;
	
	/**
	 * Request URL; each paging click reloads it from the Intent extra, so the appended request
	 * type and the rewritten time do not pile up across clicks.
	 */
	String url="";
	
	public GoogleAnalyticsTracker mAnalyticsTracker;	// Google Analytics
	
	TextView earlierButton = null;
	TextView laterButton = null;
	
	/**
	 * Created on the UI thread with the activity, so runnables posted to it from the paging
	 * threads can touch views.
	 */
	Handler handler = new Handler();
	
	LinearLayout layout=null;
	
	// waiting dialogs:
	int CALCULATING = 20;
	
	LinearLayout viaLayout=null;
	LinearLayout list_linear=null;
	TextView fromText=null;
	TextView toText=null;
	TextView viaText=null;
	TextView title=null;
	ScrollView scroll=null;
	
	Location locationFrom=null;
	Location locationTo=null;
	Location locationVia=null;
	
	/**
	 * Passed through from the Intent to AdviceScreen unchanged; stays empty when the extra is
	 * absent.
	 */
	String geen="";
	//Summary Cursor
	SummaryCursor firstCursor=null;
	/**
	 * Cursors on the first and last option of the page on screen; created on the first paging
	 * click and replaced after each fetch that yields a page.
	 */
	SummaryCursor lastCursor=null;
	
	/**
	 * Cursors of the page before the last fetch; comparing them with the current ones decides
	 * whether the next request starts from an edge option's time or from a time shifted by the
	 * average gap.
	 */
	SummaryCursor previousFirstCursor=null;
	SummaryCursor previousLastCursor=null;
	
	/**
	 * Set on every paging click from the first and last departure times, and cleared when the page
	 * is empty.
	 */
	String earlyTime = "";
	String lateTime = "";
	String departureTime = "";
	
	/**
	 * Average gap in minutes between the listed departures, never below
	 * SummaryCursor.MIN_TIME_OFFSET; copied into the static SummaryCursor.TIME_OFFSET before an
	 * adjusted time is read.
	 */
	int averageTimeBetweenOVs = 0;
	
	/**
	 * The layout must be set before any findViewById, and the extras must be read before the
	 * header is filled, since the location types choose the label prefixes. The Intent is expected
	 * to carry "advise" and "generalAdvise", as both are dereferenced here.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.summary);
		
		addFromToVia();
		
		// init Flurry
	    FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		
		// Each extra is copied only when present, so missing ones leave the field at its empty
		// string or null.
		if(getIntent().getStringExtra("geen")!=null) geen=getIntent().getStringExtra("geen");
		if(getIntent().getSerializableExtra("locationTo")!=null) locationTo=(Location)getIntent().getSerializableExtra("locationTo");
		if(getIntent().getSerializableExtra("locationFrom")!=null) locationFrom=(Location)getIntent().getSerializableExtra("locationFrom");
		if(getIntent().getSerializableExtra("locationVia")!=null) locationVia=(Location)getIntent().getSerializableExtra("locationVia");
		
		// init Google Analytics
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
        // Starts the tracker with a 60-second dispatch period; onStop stops it again.
        mAnalyticsTracker.start(Globals.UA, 60, this);
        mAnalyticsTracker.trackPageView("/AdvisesSummaryScreen");

		
		title=(TextView)	findViewById(R.id.title);
		title.setText(trans("Summary.title"));
		
		back=(Button)	findViewById(R.id.back);
	    
		from=(TextView)	findViewById(R.id.from);
		
		to=(TextView)	findViewById(R.id.to);
		
		date=(TextView)	findViewById(R.id.date);
		
		via=(TextView)	findViewById(R.id.via);
		
		viaLayout=(LinearLayout)	findViewById(R.id.viaLayout);
		
		scroll=(ScrollView)findViewById(R.id.scroll);
		
		summaryList=(LinearLayout)	findViewById(R.id.summaryList);
		
		layout=(LinearLayout)	findViewById(R.id.layout);
		
		earlierButton = (TextView)	findViewById(R.id.earlierButton);
		laterButton = (TextView)	findViewById(R.id.laterButton);
		
		earlierButton.setOnClickListener(this);
		laterButton.setOnClickListener(this);
		
		//get the advise
		if(getIntent().getSerializableExtra("generalAdvise")!=null) generalAdvice=(GeneralAdvice)getIntent().getSerializableExtra("generalAdvise");
		if(getIntent().getSerializableExtra("advise")!=null) currentAdvise=(Advice)getIntent().getSerializableExtra("advise");
			
		if(getIntent().getStringExtra("url")!=null)
			url=getIntent().getStringExtra("url");
		
		fromText=(TextView)findViewById(R.id.fromText);
		toText=(TextView)findViewById(R.id.toText);
		viaText=(TextView)findViewById(R.id.viaText);
		
		fromText.setText(trans("AdviceScreen.fromText"));
		toText.setText(trans("AdviceScreen.toText"));
		viaText.setText(trans("AdviceScreen.viaText"));
		
		//set route from summary
		from.setText(currentAdvise.getFromPlace());
		
		// Label rule shared by from, to and via: a train station gets the translated station
		// prefix before the place text, any other location type with empty place text shows the
		// current-location label, and with no location extra the place text stays as it is.
		if(locationFrom!=null){
			if(locationFrom.getType().equals(Globals.TYPE_TRAINSTATION)){
				from.setText(trans("Search.trainstation")+" "+from.getText().toString());
			}else{
				if(from.getText().equals("")){
					from.setText(trans("Planner.current_location"));
				}
			}
		}
		
		to.setText(currentAdvise.getToPlace());
		
		if(locationTo!=null){
			if(locationTo.getType().equals(Globals.TYPE_TRAINSTATION)){
				to.setText(trans("Search.trainstation")+" "+to.getText().toString());
			}else{
				if(to.getText().equals("")){
					to.setText(trans("Planner.current_location"));
				}
			}
		}
		
		// The via row is made visible only when the advice has a via place.
		if(currentAdvise.getViaplace().length()!=0){
			viaLayout.setVisibility(View.VISIBLE);
			setVia(currentAdvise.getViaplace());
			if(locationVia!=null){
				if(locationVia.getType().equals(Globals.TYPE_TRAINSTATION)){
					via.setText(trans("Search.trainstation")+" "+via.getText().toString());
				}else{
					if(via.getText().equals("")){
						via.setText(trans("Planner.current_location"));
					}
				}
			}
		}
		
		Log.v("9292ov", "Summary kreeg data; From: '"+from.getText()+"'. ', via: '"+via.getText()+"'. ', to: '"+to.getText()+"'. ");
		
		// Locale for weekday and month names: English when the app language is English, otherwise
		// a locale built from the codes nl and NL.
		Locale l = null;
		
		if(Globals.LANGUAGE.equals(Globals.LANGUAGE_ENGLISH))
		{
			l = Locale.ENGLISH;
		} else {
			l = new Locale( "NL", "nl");
			
		}
		
		// The advice date is parsed as ddMMyyyy and reformatted as full weekday, day number and
		// month name before Utils adjusts the word order; a parse failure is only printed and
		// leaves the date view as the layout set it.
		SimpleDateFormat sdf= new SimpleDateFormat("ddMMyyyy");
		SimpleDateFormat sdfTo=new SimpleDateFormat("EEEE d MMMMM",l);
		try
		{
			Date datee= sdf.parse(currentAdvise.getDate());
			String newDate=sdfTo.format(datee);
			String date2Text = Utils.fixDateLocaleWithWeekdayFirstAndMonthLast(newDate);
			date.setText(date2Text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		updateSummary(generalAdvice);
		
		back.setOnClickListener(this);	    
		
		earlierButton.setText(trans("Summary.earlier"));
		laterButton.setText(trans("Summary.later"));
		
		
		// Waits 300 ms off the UI thread, then posts the scroll back to the view, so scrollTo runs
		// on the UI thread after the rows have been added.
		new Thread(){
	    	public void run(){
	    		try{
	    			Thread.sleep(300);
	    		}catch (Exception e) {	    							
				}
				scroll.post(
			    		new Runnable() {
			    			public void run() {
			    				
			    					scroll.scrollTo(0,0);
			    			}
			    		});
				
	    	}
	    }.start();	
		
	}
	
	/**
	 * Refills only the labels that are empty, using the same prefix rules as onCreate; labels that
	 * already have text keep it, so no prefix is added twice.
	 */
	protected void onResume(){
		super.onResume();
		if(from.getText().equals("")){
			from.setText(currentAdvise.getFromPlace());
			if(locationFrom!=null){
				if(locationFrom.getType().equals(Globals.TYPE_TRAINSTATION)){
					from.setText(trans("Search.trainstation")+" "+from.getText().toString());
				}else{
					if(from.getText().equals("")){
						from.setText(trans("Planner.current_location"));
					}
				}
			}
		}
		if(to.getText().equals("")){
			to.setText(currentAdvise.getToPlace());
			if(locationTo!=null){
				if(locationTo.getType().equals(Globals.TYPE_TRAINSTATION)){
					to.setText(trans("Search.trainstation")+" "+to.getText().toString());
				}else{
					if(to.getText().equals("")){
						to.setText(trans("Planner.current_location"));
					}
				}
			}
		}
		// Here the via text is set directly from the advice rather than through setVia.
		if(currentAdvise.getViaplace().length()!=0){
			if(via.getText().equals("")){
				viaLayout.setVisibility(View.VISIBLE);
				via.setText(currentAdvise.getViaplace());
				if(locationVia!=null){
					if(locationVia.getType().equals(Globals.TYPE_TRAINSTATION)){
						via.setText(trans("Search.trainstation")+" "+via.getText().toString());
					}else{
						if(via.getText().equals("")){
							via.setText(trans("Planner.current_location"));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the whole list: removes every row, then inflates one summary_row per option. It
	 * touches views, so the paging threads reach it only through handler.post.
	 */
	public void updateSummary(GeneralAdvice generalAdvice) {
		summaryList.removeAllViews();

		Log.v("9292ov", "how many OV ? $ "+generalAdvice.getOvs().size());
		
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for(int i=0;i<generalAdvice.getOvs().size();i++){
			View row = inflater.inflate(R.layout.summary_row, null);
			final Ov ov = generalAdvice.getOvs().get(i);
			// A null entry still adds its inflated row, but with no text, background or click
			// listener.
			if(ov!=null){
				// Background by position: top for the first row, bottom for the last, middle
				// otherwise; a single option gets the top style because index 0 is tested first.
				if(i==0){
					row.setBackgroundResource(R.drawable.table_row_top);
				}else if (i==generalAdvice.getOvs().size()-1){
					row.setBackgroundResource(R.drawable.table_row_bottom);
				}else{
					row.setBackgroundResource(R.drawable.table_row_middle);
				}
				final TextView departure = (TextView)row.findViewById(R.id.departure);
				TextView arrival = (TextView)row.findViewById(R.id.arrival);
				TextView minutes = (TextView)row.findViewById(R.id.minutes);
				TextView interchanges = (TextView)row.findViewById(R.id.interchanges);
				
				TextView depText = (TextView)row.findViewById(R.id.depText);
				TextView arText = (TextView)row.findViewById(R.id.arText);
				
				depText.setText(trans("Summary.departureD"));
				arText.setText(trans("Summary.arrivalA"));
				
				// Times look like a day part, a space, then HH:mm:ss; taking the text after the
				// first space and dropping the last three characters turns "<day> 14:05:00" into
				// "14:05".
				departure.setText(ov.getDeparturetime().substring(ov.getDeparturetime().indexOf(" ") + 1,ov.getDeparturetime().length()-3));
				arrival.setText(ov.getArrivaltime().substring(ov.getArrivaltime().indexOf(" ") + 1,ov.getArrivaltime().length()-3));
				minutes.setText("");
				// "0" shows the direct-connection label, "1" the singular form with the count, and
				// any other value the plural form.
				if(ov.getInterchanges().equals("0")){
					interchanges.setText(trans("Summary.direct_connection"));
				}else if(ov.getInterchanges().equals("1")){
					interchanges.setText(ov.getInterchanges()+" "+trans("Summary.interchange"));
				}else{
					interchanges.setText(ov.getInterchanges()+" "+trans("Summary.interchanges"));
				}
				
				// click on an ov -> go to the details screen of this particular drive
				row.setOnClickListener(new View.OnClickListener() {					
					// Each listener captures its own final ov, so a row always opens the option it
					// was built from.
					public void onClick(View v) {
						Intent intent = new Intent(Summary.this, AdviceScreen.class);
						intent.putExtra("locationFrom", locationFrom);
						intent.putExtra("locationTo", locationTo);
						intent.putExtra("locationVia", locationVia);
						intent.putExtra("advise", currentAdvise);
						intent.putExtra("ov", ov);
						intent.putExtra("geen", geen);
						startActivity(intent);
					}
				});
				
			}
			summaryList.addView(row);
		}
		//show error if no ovs
		if(generalAdvice.getOvs().isEmpty()){
			Toast.makeText(this, trans("Globals.ERROR_NO_ROUTE"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Back closes the screen; any other click is treated as paging. The edge times, cursors and
	 * average gap are computed here on the UI thread before the worker thread starts.
	 */
	@Override
	public void onClick(View v) {
		if(v==back){
			finish();
		}else{
			
			if(!generalAdvice.getOvs().isEmpty()){
				earlyTime = generalAdvice.getOvs().get(0).getDeparturetime();
				lateTime = generalAdvice.getOvs().get(generalAdvice.getOvs().size()-1).getDeparturetime();
				
				// Created only when null, so after the first page the cursors come from the last
				// fetch.
				if(firstCursor == null){firstCursor = new SummaryCursor(generalAdvice.getOvs().get(0), generalAdvice.getOvs().size());}
				if(lastCursor == null){lastCursor = new SummaryCursor(generalAdvice.getOvs().get(generalAdvice.getOvs().size()-1), generalAdvice.getOvs().size());}
				
				// Only the time after the space is used, so cal1 holds the last departure and cal2
				// the first.
				Calendar cal1 = SummaryCursor.toCalendar(generalAdvice.getOvs().get(generalAdvice.getOvs().size()-1).getDeparturetime().split(" ")[1]);
				Calendar cal2 = SummaryCursor.toCalendar(generalAdvice.getOvs().get(0).getDeparturetime().split(" ")[1]);
				
				int minutes = (int) (SummaryCursor.secondsBetweenCalendars(cal1, cal2)/60);
				
				Log.v("9292ov", "minutes "+minutes);
				// Example: five options departing from 10:00 to 10:40 give 40 minutes over 4 gaps,
				// so 10; 41 minutes would round up to 11. With one option the divisor is zero and
				// the double division yields NaN or infinity instead of throwing.
				averageTimeBetweenOVs = (int) Math.ceil(minutes / (double) (generalAdvice.getOvs().size() - 1));
				Log.v("9292ov", "averageTimeBetweenOVs "+averageTimeBetweenOVs);
			
				if(averageTimeBetweenOVs < SummaryCursor.MIN_TIME_OFFSET){averageTimeBetweenOVs = SummaryCursor.MIN_TIME_OFFSET;}
			} else {
				earlyTime = "";
				lateTime = "";
				// An empty page with no cursor from an earlier page leaves no time to page from,
				// so the click ends before the dialog is shown.
				if(firstCursor == null){ // no option to page from
					Toast.makeText(this, trans("Globals.ERROR_NO_ROUTE"), Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			GeneralAdvice newAdvices = generalAdvice;
			// Reloads the original request so the suffix and time below are applied to a fresh
			// URL.
			url = getIntent().getStringExtra("url");
			
			// Shown before the worker thread starts; the thread dismisses it at its end, after a
			// caught fetch error as well.
			showDialog(CALCULATING);
			if(v==earlierButton){
				new Thread(){
					public void run(){
						// The earlier and later requests mirror each other: earlier sends type E
						// with Vraagtype=A and starts from an arrival time, later sends type L
						// with Vraagtype=V and starts from a departure time.
						url+="&requesttype=E";
						url = url.replace("&Vraagtype=V", "&Vraagtype=A");
						// After an empty page both cursors step their offset back one, so repeated
						// clicks keep moving further into the past.
						if(generalAdvice.getOvs().isEmpty()){
							firstCursor.decreaseOffsetCount();
							lastCursor.decreaseOffsetCount();
						}
						
						// The shifted time is used when the previous first cursor equals the
						// current one or carries a positive offset; otherwise the first option's
						// arrival time is used. TIME_OFFSET is static, so this value is shared by
						// every SummaryCursor.
						if(previousFirstCursor != null)
						{
							if(previousFirstCursor.equals(firstCursor) || previousFirstCursor.getOffsetCount() > 0){
								SummaryCursor.TIME_OFFSET = averageTimeBetweenOVs;
								departureTime = firstCursor.getAdjustedTimeBack();	
							} else {
								departureTime = firstCursor.getOv().getArrivaltime();
							}
						} else {
							departureTime = firstCursor.getOv().getArrivaltime();
						}
						
						Log.v("9292ov", "Earlier btn: firstCursor offsetCount: "+lastCursor.getOffsetCount());
						Log.v("9292ov", "Earlier btn: departureTime: "+departureTime);
						
						// A "day time" string keeps only its time; seconds and colons are then
						// dropped, so "14:05:00" becomes 1405.
						String[] split = departureTime.split(" ");
						if(split.length>1) departureTime = departureTime.split(" ")[1];
						departureTime = departureTime.substring(0, departureTime.lastIndexOf(":")).replace(":", "");
						Integer departureInteger = Integer.parseInt(departureTime);
						
						// Takes one minute off in HHmm form: 100 becomes 99, and a last pair of 99
						// is turned into 59, giving 59 (00:59); 0 becomes -1 and wraps to 2359.
						departureInteger--;
						if(departureInteger % 100 == 99) { // 1800 -> 1759
							departureInteger = departureInteger - 99 + 59;
						}
						if(departureInteger == -1) { // 0 -> 2359
							departureInteger = 2359;
						}
						if(departureInteger == 0) {
							// request wants four digits for an hour, so 0:31 is also '0031'
							// (next hour: 0100)
							departureTime = "0000";
						} else {
							// also convert to string for regex replacing below
							departureTime = departureInteger.toString();
						}
						
						// request wants four digits for an hour, so 1:30 is also '0130'
						while(departureTime.length()<4)
							departureTime = "0"+departureTime;
						
						// Only the first Tijd digit run is replaced; Datum changes only when the
						// base time carried a day, and moves back one day when the time wrapped to
						// 2359.
						url = url.replaceFirst("Tijd=[0123456789]+", "Tijd="+departureTime);
						if(split.length>1) url = url.replaceFirst("Datum=[0123456789]+", "Datum="+datum(split[0], departureInteger == 2359 ? -1 : 0));
						
						try{    	
							Log.v("9292ov", "Earlier btn: "+url);
							String res=HttpConnectionUtils.readFromUrl(url);			
							InputStream ovs=HttpConnectionUtils.stringToInputStream(res);
							GeneralAdvice newAdvices=Utils.parseOVS(ovs);
							
							// An empty result keeps the previous page and tells the user there are
							// no earlier options; the list is still redrawn from generalAdvice.
							if(newAdvices.getOvs().size()==0){	
								handler.post(new Runnable(){
									public void run(){
										Toast.makeText(Summary.this, trans("Summary.no_more_earlier_advices"), Toast.LENGTH_LONG).show();
									}
								});			
							}else{
								generalAdvice=newAdvices;
							}
							
							handler.post(new Runnable(){ 
								public void run(){
									updateSummary(generalAdvice);
								}
							});
							
							// Built from generalAdvice, which is still the old page when the fetch
							// came back empty; if that list is empty, get(0) throws and the catch
							// below shows the connection toast.
							SummaryCursor newFirstCursor = new SummaryCursor(generalAdvice.getOvs().get(0), generalAdvice.getOvs().size());
							SummaryCursor newLastCursor = new SummaryCursor(generalAdvice.getOvs().get(generalAdvice.getOvs().size()-1), generalAdvice.getOvs().size());
							
							// The page just left becomes the previous one, so the next click can
							// tell whether paging has stalled.
							previousFirstCursor = firstCursor;
							previousLastCursor = lastCursor;
							
							firstCursor = newFirstCursor;
							lastCursor = newLastCursor;
						}catch(Exception e){
							e.printStackTrace();
							handler.post(new Runnable(){
								public void run() {
									Toast.makeText(Summary.this, trans("Globals.INTERNET"), Toast.LENGTH_LONG).show();
								}
							});
						}
						if(generalAdvice.getOvs().isEmpty()){
							handler.post(new Runnable(){
								public void run() {
									Toast.makeText(Summary.this, trans("Globals.ERROR_NO_ROUTE"), Toast.LENGTH_LONG).show();
								}
							});
						}
						dismissDialog(CALCULATING);
					}
				}.start();
			}else if(v==laterButton){
				new Thread(){
					public void run(){
						url+="&requesttype=L";
						url = url.replace("&Vraagtype=A", "&Vraagtype=V");
						// After an empty page both cursors step their offset forward one, so
						// repeated clicks keep moving later.
						if(generalAdvice.getOvs().isEmpty()){
							firstCursor.increaseOffsetCount();
							lastCursor.increaseOffsetCount();
						}
						
						// Mirrors the earlier branch, but starts from the last option's departure
						// time or from the time shifted forward by the average gap.
						if(previousLastCursor != null)
						{
							if(previousLastCursor.equals(lastCursor) || previousLastCursor.getOffsetCount() > 0){
								SummaryCursor.TIME_OFFSET = averageTimeBetweenOVs;
								departureTime = lastCursor.getAdjustedTime();	
							} else {
								departureTime = lastCursor.getOv().getDeparturetime();
							}
						} else {
							departureTime = lastCursor.getOv().getDeparturetime();
						}
						
						Log.v("9292ov", "Later btn: lastCursor offsetCount: "+lastCursor.getOffsetCount());
						Log.v("9292ov", "Later btn: departureTime: "+departureTime);
						
						String[] split = departureTime.split(" ");
						if(split.length>1) departureTime = split[1];
						departureTime = departureTime.substring(0, departureTime.lastIndexOf(":")).replace(":", "");
						Integer departureInteger = Integer.parseInt(departureTime);
						
						// Adds one minute in HHmm form: 959 becomes 960, whose last pair 60 rolls
						// over to 1000; 2359 goes through 2360 to 2400 and wraps to 0.
						departureInteger++;
						if(departureInteger % 100 == 60) { // 1859 -> 1900
							departureInteger = departureInteger - 60 + 100;
						}
						if(departureInteger == 2400) { // 2359 -> 0
							departureInteger = 0;
						}
						if(departureInteger == 0) {
							// request wants four digits for an hour, so 0:31 is also '0031'
							// (next hour: 0100)
							departureTime = "0000";
						} else {
							// also convert to string for regex replacing below
							departureTime = departureInteger.toString();
						}
						
						// request wants four digits for an hour, so 1:30 is also '0130'
						while(departureTime.length()<4)
							departureTime = "0"+departureTime;
						
						url = url.replaceFirst("Tijd=[0123456789]+", "Tijd="+departureTime);
						// The date moves forward one day only when the time wrapped to midnight.
						if(split.length>1) url = url.replaceFirst("Datum=[0123456789]+", "Datum="+datum(split[0], departureInteger == 0 ? 1 : 0));
						
						try{    	
							Log.v("9292ov", "Later btn: "+url);
							String res=HttpConnectionUtils.readFromUrl(url);			
							InputStream ovs=HttpConnectionUtils.stringToInputStream(res);
							GeneralAdvice newAdvices=Utils.parseOVS(ovs);
							
							// As in the earlier branch, an empty result keeps the old page and
							// only shows the no-more-later toast.
							if(newAdvices.getOvs().size()==0){				
								handler.post(new Runnable(){
									public void run(){
										Toast.makeText(Summary.this, trans("Summary.no_more_later_advices"), Toast.LENGTH_LONG).show();
									}
								});
							}else{
								generalAdvice=newAdvices;
							}
							handler.post(new Runnable(){ 
								public void run(){
									updateSummary(generalAdvice);
								}
							});
							// Same cursor handover as the earlier branch; an empty generalAdvice
							// makes get(0) throw into the catch below.
							SummaryCursor newFirstCursor = new SummaryCursor(generalAdvice.getOvs().get(0), generalAdvice.getOvs().size());
							SummaryCursor newLastCursor = new SummaryCursor(generalAdvice.getOvs().get(generalAdvice.getOvs().size()-1), generalAdvice.getOvs().size());
							
							previousFirstCursor = firstCursor;
							previousLastCursor = lastCursor;
							
							firstCursor = newFirstCursor;
							lastCursor = newLastCursor;
						}catch(Exception e){
							e.printStackTrace();
							handler.post(new Runnable(){
								public void run() {
									Toast.makeText(Summary.this, trans("Globals.INTERNET"), Toast.LENGTH_LONG).show();
								}
							});
						}
						if(generalAdvice.getOvs().isEmpty()){
							handler.post(new Runnable(){
								public void run() {
									Toast.makeText(Summary.this, trans("Globals.ERROR_NO_ROUTE"), Toast.LENGTH_LONG).show();
								}
							});
						}
						dismissDialog(CALCULATING);
					}
				}.start();
			}
		}
		
	}
	
	/**
	 * The Datum (ddMMyyyy) of an option's day (dd-MM-yyyy), moved by days when the time rolled over midnight
	 */
	static String datum(String day, int days) {
		// Expects the day as dd-MM-yyyy; Calendar months count from zero, hence the minus one.
		String[] d = day.split("-");
		Calendar cal = Calendar.getInstance();
		// Calendar is lenient by default, so an out-of-range day rolls over: day 31 of January
		// plus one becomes the first of February, and day one minus one becomes the last day of
		// the month before.
		cal.set(Integer.parseInt(d[2]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[0]) + days);
		return new SimpleDateFormat("ddMMyyyy").format(cal.getTime());
	}
	
	/**
	 * Dialog to be triggered on a long task like calculating routes
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Built only for the CALCULATING id; any other id gets null.
		ProgressDialog waiting = null;		
	    if (id == CALCULATING) {
	    	waiting = new ProgressDialog(this);
	    	waiting.setMessage(trans("Summary.calculating"));
	    	waiting.setIndeterminate(true);
	    	// Cancelable, so the user can close the dialog, though the paging thread keeps running
	    	// and still calls dismissDialog when it ends.
	    	waiting.setCancelable(true);	
	    	waiting.setTitle(trans("Globals.PLEASE_WAIT"));
	    	return waiting;
	    } else {
	    	return null;
	    }
	}
	
	/**
	 * Ends the Flurry session and the analytics tracker started in onCreate.
	 */
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		mAnalyticsTracker.stop();
	}
	

}
