/*
 * Draws the home-screen widget that shows departures for one saved stop area at a time, four rows
 * per page. onUpdate does no drawing: it only asks Planner9292AppWidgetService to refresh each
 * widget. The service then builds a fresh instance and calls update. update picks the stop area
 * and page stored in Preferences under keys ending in the widget id, and fills a RemoteViews from
 * cached departures or from a background fetch shown with a spinning refresh icon. Every clickable
 * control is a PendingIntent back to the service carrying the widget id and an action string.
 */
package com.Beltemex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.Beltemex.Departure;
import com.Beltemex.LocationsScreen;
import com.Beltemex.R;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.StopArea;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class Planner9292AppWidget extends AppWidgetProvider 
{
	/**
	 * Marks views built for no particular widget: addNavigationLogic then attaches no arrow
	 * intents and hides the up and down arrows.
	 */
	private static final int APPWIDGETID_INVALID = -1;
	
	public static final String ERROR_VOEG_LOCATIES_TOE = "Voeg eigen locaties toe in 9292ovPro onder vertrektijden.";
	public static final String ERROR_GEEN_INTERNET = "U heeft geen netwerkverbinding voor ophalen van data. Controleer uw instellingen.";
	public static final String ERROR_GEEN_VERVOER = "De komende 2 uur vertrekt er vanaf deze halte geen openbaar vervoer.";
	public static final String ERROR_TECHNISCHE_STORING = "Door een technische storing kan er geen data worden opgehaald.";
	public static final String ERROR_INLEZEN_VERTREKTIJDEN = "Probleem bij inlezen vertrektijden.";
	
    /**
     * Set by onUpdate and update; every view and intent builder below reads it, so they only work
     * on an instance that has run one of those first.
     */
    private Context mContext = null;
    /**
     * Must not exceed four, the length of the per-row id arrays, since showClusterData indexes
     * them by row.
     */
    public final int PAGESIZE = 4;
    
    /**
     * Each of these holds the view ids of the four departure rows, indexed by row position 0 to 3.
     */
    private final int[] cell;
    private final int[] hour;
    private final int[] text;
    private final int[] name;
    private final int[] address;
    private final int[] rtext;
    /**
     * Ten frames of the refresh icon; only one is made visible at a time to animate the spinner,
     * and frame 0 is the one that gets the refresh click intent.
     */
    private final int[] refresh;
    
    public Planner9292AppWidget() {
    	cell = new int[] {R.id.appwidget_1_cell, R.id.appwidget_2_cell, R.id.appwidget_3_cell, R.id.appwidget_4_cell};
        hour = new int[] {R.id.appwidget_1_hour, R.id.appwidget_2_hour, R.id.appwidget_3_hour, R.id.appwidget_4_hour};
        text = new int[] {R.id.appwidget_1_text, R.id.appwidget_2_text, R.id.appwidget_3_text, R.id.appwidget_4_text};
        name = new int[] {R.id.appwidget_1_name, R.id.appwidget_2_name, R.id.appwidget_3_name, R.id.appwidget_4_name};
        address = new int[] {R.id.appwidget_1_address, R.id.appwidget_2_address, R.id.appwidget_3_address, R.id.appwidget_4_address};
        rtext = new int[] { R.id.appwidget_1_rtext, R.id.appwidget_2_rtext, R.id.appwidget_3_rtext, R.id.appwidget_4_rtext };
        refresh = new int[] { R.id.appwidget_refresh_0,R.id.appwidget_refresh_1,R.id.appwidget_refresh_2,R.id.appwidget_refresh_3,R.id.appwidget_refresh_4,R.id.appwidget_refresh_5,R.id.appwidget_refresh_6,R.id.appwidget_refresh_7,R.id.appwidget_refresh_8,R.id.appwidget_refresh_9};
    }
       
    @Override
    public void onDisabled(Context c){
    	// Stops the background service when the provider is disabled, which happens after the last
    	// widget instance is removed.
    	c.stopService(new Intent(c, Planner9292AppWidgetService.class));
		FlurryAgent.onStartSession(c, Globals.FLURRY_ID);
		FlurryAgent.onEvent("widget_disabled", null);
		FlurryAgent.onEndSession(c);	
    	
    	super.onDisabled(c);
    	
    }
    @Override
    public void onEnabled(Context ctx) {
		FlurryAgent.onStartSession(ctx, Globals.FLURRY_ID);
		FlurryAgent.onEvent("widget_enabled", null);
		FlurryAgent.onEndSession(ctx);	    	
	}

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	// Each widget id gets a refresh request to the service, which runs handleAction and then
    	// update with forceReload true.
    	this.mContext = context;
    
   		final int N = appWidgetIds.length;
   		
   		
   		for (int i=0; i<N; i++) {
   			int appWidgetId = appWidgetIds[i];
            // The per-widget data URI keeps the start intents distinct by widget id, following the
            // same scheme as pendingIntentWithOptions.
            Uri data = Uri.fromParts("ov9292", "widget", "unique_refresh_" + appWidgetId);
            Intent intent = new Intent(this.mContext, Planner9292AppWidgetService.class)
        		.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        		.putExtra("action", "refresh")
        		.setData(data);
            this.mContext.startService(intent);
   		}
   	}

    
    
    /**
     * Redraws the given widgets; with forceReload true it skips the cache and fetches again.
     * Cluster and page come from Preferences, so handleAction must have saved any navigation
     * change before this runs.
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean forceReload) {
      	this.mContext = context;
    
    	final int N = appWidgetIds.length;
    	
    	ArrayList<StopArea> clusters = null;
    	
    	try {
    		clusters = Preferences.getStopAreas(context);
    	} catch (Exception e) {
    		Log.v("9292", "error reading clusters from preferences: " + e.getLocalizedMessage());
    	}
    	
    	if (clusters != null) {
    		// Walks backwards so that removals do not shift entries still to be visited. Null
    		// entries, train stations and stop areas whose mode is not "anymode" are kept; every
    		// other entry is removed. The service repeats this filter so that its cluster count
    		// matches these indices.
    		for (int i = clusters.size() - 1; i >= 0; i--) {
    			StopArea c = clusters.get(i);
    			if (c == null ||
    					c.getType().equals(Globals.TYPE_TRAINSTATION) ||
    					!c.getMode().equals("anymode"))
    				continue;
    				try {
    					clusters.remove(c);
    				} catch (Exception e) {
    				}
    		}
    	}
    	
    	ComponentName componentName = new ComponentName(context.getPackageName(), Planner9292AppWidget.class.getName());
    	
    	// With nothing left to show, every instance of this provider gets the add-locations
    	// message, built with the invalid id so that no arrows get intents.
    	if (clusters == null || clusters.isEmpty()) {
    		RemoteViews views = viewsWithLinesHiddenAndText("", 
    				Planner9292AppWidget.ERROR_VOEG_LOCATIES_TOE, 
    				APPWIDGETID_INVALID, false);
    		appWidgetManager.updateAppWidget(componentName, views);
    		return;
    	}
    	
    	
    	// Left and right arrows appear only when there are at least two stop areas to switch
    	// between.
    	final boolean leftRightNav = clusters.size() > 1;


    	for (int i=0; i<N; i++) {
   			int appWidgetId = appWidgetIds[i];
   			
   			// A forced reload without a network shows the error at once instead of falling back to
   			// the cache.
   			if (forceReload && !Utils.hasInternet(context) ) {
   				RemoteViews views = viewsWithLinesHiddenAndText("", Planner9292AppWidget.ERROR_GEEN_INTERNET, appWidgetId, leftRightNav);
   				appWidgetManager.updateAppWidget(appWidgetId, views);
   				continue;
   			}
   			
   			int clus = 0;
   			int page = 0;
   			// A missing or unparsable preference leaves the default 0; if the page fails to parse,
   			// the cluster is never read and stays 0.
   			try {
   				// get the preferences
   				String p = Preferences.get(context, "appWidgetPage" + appWidgetId, "0");
	
   				if (p != null) {
   					page = Integer.parseInt(p);
   				}
   				String c = Preferences.get(context, "appWidgetCluster" + appWidgetId, "0");
   				if (c != null) {
   					clus = Integer.parseInt(c);
   				}
   			} catch (Exception e) {
   				;
   			}           

   			
   			
   			// A stored index can outlive a shrunk stop-area list; for example, index 3 with two
   			// stop areas falls back to 0.
   			if (clus >= clusters.size()) {
   				clus = 0;
   			}
        	
  			final StopArea c = clusters.get(clus);
  			final String waitMessage = "Inlezen " + c.getName() + "...";

  			
  			final int usePage = page;
  			
  			boolean hasCached = c.hasCachedDepartures(mContext.getApplicationContext());
  			// The cache is used only for a normal update, when it exists and the stop area allows
  			// it; the view is then built on this thread with no spinner.
  			boolean willUseCached = !forceReload && hasCached && c.canUseCachedDepartures();
  			if (willUseCached) {
 				RemoteViews finalState = viewsForCluster(c, appWidgetId, page, false, leftRightNav);
  				if (finalState == null) {
  					finalState = viewsWithLinesHiddenAndText(c.getName(), ERROR_TECHNISCHE_STORING, appWidgetId, leftRightNav);
  				}
  				appWidgetManager.updateAppWidget(appWidgetId, finalState);
  				continue;
  			}

  			if (!Utils.hasInternet(context)) {
  				RemoteViews finalState = viewsWithLinesHiddenAndText(c.getName(), ERROR_GEEN_INTERNET, appWidgetId, leftRightNav);
  				appWidgetManager.updateAppWidget(appWidgetId, finalState);
  				continue;
  			}
  			
  			// Twenty-second limit for the spinner loop below.
  			final long endTime = System.currentTimeMillis() + 20000; 
  			
  	        // progress bar 
        	Thread spinThread = new Thread(){        		
        		@Override
        		public void run() {
        			int step = 1;
        			while (System.currentTimeMillis() < endTime) {
        				// Built with the invalid id and no left/right navigation, so all four
        				// arrows are hidden while loading.
        				RemoteViews spinningViews = viewsWithLinesHiddenAndText(waitMessage, null, step , APPWIDGETID_INVALID, false);
        				appWidgetManager.updateAppWidget(appWidgetId, spinningViews);
        				try {
        					sleep(100);
        				} catch(Exception e) { 
        					break;
        				}
        				step = (step + 1) % 10;
        			}
        			if (System.currentTimeMillis() >= endTime) {
  	  					Log.v("9292ov", "timed out while updating widget, " + System.currentTimeMillis());
        				RemoteViews finalState = viewsWithLinesHiddenAndText(c.getName(), ERROR_TECHNISCHE_STORING, appWidgetId, leftRightNav);
        				appWidgetManager.updateAppWidget(appWidgetId, finalState);
        			}
        		}
        	};
       
        	// Fetch: builds the final view, then interrupts the spinner, which ends its sleep. The
        	// 100 ms pause lets a frame the spinner was already posting land before the final
        	// state, so that frame cannot overwrite it.
        	Thread fetchThread = new Thread() {
        		@Override
        		public void run() {
        			RemoteViews finalState = viewsForCluster(c, appWidgetId, usePage, forceReload, leftRightNav);
        			spinThread.interrupt();
    				try {
    					sleep(100);
    				} catch(Exception e) {}
        			// A null view means neither fresh nor cached departures were available;
        			// current connectivity decides which error is shown.
        			if (finalState == null) {
        				if (Utils.hasInternet(mContext)) {
      	  					Log.v("9292ov", "finalState == null && hasInternet, " + System.currentTimeMillis());
        					finalState = viewsWithLinesHiddenAndText(c.getName(), ERROR_TECHNISCHE_STORING, appWidgetId, leftRightNav);
        				} else {
        					finalState = viewsWithLinesHiddenAndText(c.getName(), ERROR_GEEN_INTERNET, appWidgetId, leftRightNav);
        				}
        			}
        			appWidgetManager.updateAppWidget(appWidgetId, finalState);
        		}
        	};
        	spinThread.start();
        	fetchThread.start();
   		}
   	}

    /**
     * Static message view, with refresh frame 0, the clickable button, showing.
     */
    private RemoteViews viewsWithLinesHiddenAndText(String txtkop, String txterror, int appWidgetId, boolean leftRightNav) {
    	return viewsWithLinesHiddenAndText(txtkop, txterror, 0, appWidgetId, leftRightNav);
    }
    
    /**
     * Hides all four rows and shows txtkop as the header; txterror, when not null, appears in the
     * error box. animationPhase picks the single refresh frame to show, from 0 to 9.
     */
    private RemoteViews viewsWithLinesHiddenAndText(String txtkop, String txterror, int animationPhase, int appWidgetId, boolean leftRightNav) {
    	RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.ov9292_appwidget);
        addAppLaunchButton(views);

        views.setViewVisibility(cell[0], View.INVISIBLE);
        views.setViewVisibility(cell[1], View.INVISIBLE);
        views.setViewVisibility(cell[2], View.INVISIBLE);
        views.setViewVisibility(cell[3], View.INVISIBLE);
        views.setViewVisibility(R.id.appwidget_error_box, View.GONE);
        // This also resets the old-data notice to hidden.
        addNavigationLogic(views, appWidgetId, leftRightNav);
        
        for (int i=0; i < 10; i++) {
        	views.setViewVisibility(refresh[i], i == animationPhase ? View.VISIBLE : View.GONE);
        }
        
	    if (txterror != null) {
	    	views.setViewVisibility(R.id.appwidget_error_box, View.VISIBLE);
	    	views.setTextViewText(R.id.appwidget_error_text, txterror);
	    }
	    views.setTextViewText(R.id.appwidget_halte, txtkop);
	    
	    return views;
    }
    
    /**
     * Returns null when both the live fetch and the cache give null, which lets callers choose the
     * error text. A live failure with a usable cache still shows data, flagged by the old-data
     * notice.
     */
    private RemoteViews viewsForCluster(StopArea c, int appWidgetId, int page, boolean reload, boolean leftRightNav) {
        boolean warn_old_data = false;

    	
        ArrayList<Departure> departures = c.getDepartures(mContext.getApplicationContext(), reload);
        if (departures == null) {
        	departures = c.getCachedDepartures();
        	if (departures == null) {
        		return null;
        	}
        	warn_old_data = true;
        }

        RemoteViews views;
        if (departures.isEmpty()) {
			String halte = c.getName();
			views = viewsWithLinesHiddenAndText(halte, Planner9292AppWidget.ERROR_GEEN_VERVOER, appWidgetId, leftRightNav);
	        return views;
        }
        

    	// Rows start hidden; showClusterData makes visible only those it fills.
    	views = new RemoteViews(mContext.getPackageName(), R.layout.ov9292_appwidget);
        
        views.setViewVisibility(cell[0], View.INVISIBLE);
        views.setViewVisibility(cell[1], View.INVISIBLE);
        views.setViewVisibility(cell[2], View.INVISIBLE);
        views.setViewVisibility(cell[3], View.INVISIBLE);
        views.setViewVisibility(R.id.appwidget_error_box, View.GONE);

        
	    showClusterData(c, departures, page, PAGESIZE, views, appWidgetId);
        addNavigationLogic(views, appWidgetId, leftRightNav);
	
	    // Must come after addNavigationLogic, which hides the notice unconditionally.
	    views.setViewVisibility(R.id.appwidget_notice, warn_old_data ? View.VISIBLE : View.GONE);
        
        for (int i=0; i < 10; i++) {
        	views.setViewVisibility(refresh[i], i == 0 ? View.VISIBLE : View.GONE);
        }
        
	    return views;
    }
    
    
    /**
     * Arrow intents are attached only for a real widget id; the refresh button always gets one,
     * even for the invalid id.
     */
    private void addNavigationLogic(RemoteViews views, int appWidgetId, boolean leftRightNav) {
		if (appWidgetId != APPWIDGETID_INVALID) {
    		views.setOnClickPendingIntent(R.id.appwidget_right, pendingIntentWithOptions(appWidgetId, "right"));
    		views.setOnClickPendingIntent(R.id.appwidget_left, pendingIntentWithOptions(appWidgetId, "left"));
    		views.setOnClickPendingIntent(R.id.appwidget_up, pendingIntentWithOptions(appWidgetId, "up"));
    		views.setOnClickPendingIntent(R.id.appwidget_down, pendingIntentWithOptions(appWidgetId, "down"));
    	}
        views.setOnClickPendingIntent(R.id.appwidget_refresh_0, pendingIntentWithOptions(appWidgetId, "refresh"));
    	
        views.setViewVisibility(R.id.appwidget_left, leftRightNav ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.appwidget_right, leftRightNav ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.appwidget_up, appWidgetId == APPWIDGETID_INVALID ? View.INVISIBLE : View.VISIBLE);
        views.setViewVisibility(R.id.appwidget_down, appWidgetId == APPWIDGETID_INVALID ? View.INVISIBLE : View.VISIBLE);

        views.setViewVisibility(R.id.appwidget_notice, View.GONE);

        addAppLaunchButton(views);
    }

    private void addAppLaunchButton(RemoteViews views) {
		// Request code 0 and an identical intent each time, so all widgets share one launch
		// PendingIntent.
		Intent launchIntent = new Intent(mContext, LocationsScreen.class).putExtra("fromWidget", true);
		PendingIntent launchPendingIntent = PendingIntent.getActivity(mContext, 
				0 /* no requestCode */, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    views.setOnClickPendingIntent(R.id.appwidget_logo, launchPendingIntent);
	}

	private PendingIntent pendingIntentWithOptions(int appWidgetId, String action) {
		//The only means Android provides for differentiating Pending Intents is by examining the contents of the Intent to see if they match. 
		//To ensure that our PendingIntents are unique for each action and appWidgetId we therefore vary the data with a unique URI
        Uri data = Uri.fromParts("ov9292", "widget", "unique_" + action + "_" + appWidgetId);
        Intent intent = new Intent(mContext, Planner9292AppWidgetService.class)
    		.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    		.putExtra("action", action)
    		.setData(data);
        
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent rather
        // than creating a new one.
        return PendingIntent.getService(mContext, 0,
    			intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
	}

    /**
     * Fills up to pageSize rows from the requested page. Example: 9 departures and pageSize 4 give
     * ceil(9/4) = 3 pages. A stored page of 5 is clamped to 2 and saved back, and the header reads
     * "Name (3/3)". Row 0 takes index 8, the loop stops at index 9, and one row is left visible.
     */
    private void showClusterData(StopArea cluster, ArrayList<Departure> departures, int page, int pageSize,
    		RemoteViews content, int appWidgetId) {
    	int numDepartures = departures.size();
    	int numPages = ( (int) Math.ceil((float) numDepartures / pageSize));
    	// An empty list would give 0 pages; forcing 1 keeps the page at 0 and the header at (1/1).
    	if (numPages == 0) {
    		numPages = 1;
    	}
    	if (page >= numPages) {
    		page = numPages - 1;
    		// Saving the clamped value means a following up press moves back from the last page
    		// rather than from the out-of-range value.
    		Preferences.put(mContext,"appWidgetPage" + appWidgetId, "" + page);
    	}
    	
    	content.setTextViewText(R.id.appwidget_halte, cluster.getName() + " (" + (page + 1) + "/" + numPages + ")");
    	
    	RemoteViews view = content;

    	for (int i=0; i < pageSize; i++) {
    		int idx = page * pageSize + i;

    		if (idx >= numDepartures) {
    			break;
    		}
    		
    		Departure departure = departures.get(idx);
    		departure.useDefaultTypeFace();
   			
   			view.setTextViewText(hour[i], departure.getVertrek());

   			view.setTextViewText(text[i], departure.getStatus().toLowerCase());
	   			
	   		view.setTextViewText(name[i], departure.getNaar());
	   		// Cleared here and set again below from getHoe and the line.
	   		view.setTextViewText(address[i], null);
	   		
	   		String spoor = departure.getSpoor();
	   		// An empty or missing platform falls back to the planned one.
	   		if (spoor == null || spoor.length() == 0) {
    			spoor = departure.getGeplandSpoor();
    		}
    		
    		view.setTextViewText(rtext[i], spoor);
    		
	   		String lijn = departure.getLijn().toLowerCase().trim();	   		
	   		// Rows whose line contains "trein" or "metro" show only getHoe in lowercase; other
	   		// rows get getHoe followed by a space and the lowercased line.
	   		if (lijn.contains("trein") || lijn.contains("metro")) {
	   			view.setTextViewText(address[i], departure.getHoe().toLowerCase());
	   		} else {
	   			view.setTextViewText(address[i], departure.getHoe().toLowerCase() + " " + lijn);
	   		}
	   		
	   		int color2 = departure.getColor2ForDepartures();
	   		
       		view.setTextColor(text[i], departure.getColor1ForDepartures());
       		view.setTextColor(address[i], color2);
    		view.setTextColor(name[i], color2);
    		view.setTextColor(hour[i], color2);
    		view.setTextColor(rtext[i], departure.getColorForSpoor());
    		
    		String status = departure.getStatus().trim().toLowerCase();
    		// A signed status other than "+0" or "-0" is rewritten in trimmed lowercase form;
    		// others keep the lowercase text set above.
    		if (status.startsWith("+") && !status.startsWith("+0")) {
       			view.setTextViewText(text[i], status);
    		} else if (status.startsWith("-") && !status.startsWith("-0")) {
       			view.setTextViewText(text[i], status);
    		}
    		// Only rows that received data become visible.
    		view.setViewVisibility(cell[i], View.VISIBLE);
    	}
    }
    

    
    
}
