/*
 * Receives every widget request, whether a click on an arrow or on refresh, or a start from
 * onUpdate, and turns it into a redraw. handleIntent logs the action and lets handleAction move
 * the stored stop-area or page index for that widget id in Preferences. It then records the id and
 * calls sendUpdate, so the redraw sees the new indices. The redraw runs on a new
 * Planner9292AppWidget instance for that single id.
 */
package com.Beltemex.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.StopArea;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class Planner9292AppWidgetService extends Service {
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Up to five widget ids, kept in first-seen order; only slot 0 is read, as the target when the
	 * intent is null.
	 */
	private int[] widgetIDs = new int[6];
	private int counter = 0;
	public class LocalBinder extends Binder {
		Planner9292AppWidgetService getService() {
			return Planner9292AppWidgetService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent foo) { return mBinder; }

	@Override
	public void onStart(Intent intent, int startId) {
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		handleIntent(intent);
		FlurryAgent.onEndSession(this);		
	}
	private void handleIntent(Intent intent) {

		Bundle extras = null;
		
		// A null intent makes getExtras throw; the first recorded widget is then reloaded, or id 0
		// if none has been recorded yet.
		try {
			extras = intent.getExtras();
		} catch (NullPointerException exc) {
			sendUpdate(widgetIDs[0], true);
			return;
		}
		
		String action = extras.getString("action");
		
		FlurryAgent.onEvent("widget_" + action, null);
		
		handleAction(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID), action);
		boolean newID;
		if(counter <5){
			newID = true;
			for(int i = 0; i <= counter; i++){
				if(widgetIDs[i] == extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)){
					newID = false;
				}
			}
			if(newID){
				widgetIDs[counter] = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				counter++;
			}
		}
		// Only a refresh bypasses the cache; arrow presses redraw from cached data when allowed.
		boolean forceReload = action.equals("refresh");
		sendUpdate(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID), forceReload);
	}
	
	private void handleAction(int appWidgetId, String action) {
    	int clus = 0;
    	int page = 0;
    	int numClusters = 0;
    	int dClus = 0;
    	int dPage = 0;
    	
    	if (action.equals("left")) {
    		dClus = -1;
    	} else if (action.equals("right")) {
    		dClus = 1;
    	} else if (action.equals("up")) {
    		dPage = -1;
    	} else if (action.equals("down")) {
    		dPage = 1;
    	}
    	
		try {
			if (dClus != 0) {
				ArrayList<StopArea> clusters = Preferences.getStopAreas(this);
				if (clusters != null) {
					// Same filter as in Planner9292AppWidget.update, so the count matches the
					// indices it uses.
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
		    	

					numClusters = clusters.size();
				}
		    	
				String c = Preferences.get(this, "appWidgetCluster" + appWidgetId, "0");
				if (c != null) {
					clus = Integer.parseInt(c);
				}
			}
			if (dPage != 0) {
				String p = Preferences.get(this, "appWidgetPage" + appWidgetId, "0");	
				if (p != null) {
					page = Integer.parseInt(p);
				}
			}
		} catch (Exception e) {
			;
		}
	
		// Wraps around: with 3 stop areas, left from 0 gives 2 and right from 2 gives 0. Changing
		// the stop area resets the page to 0.
		if (dClus != 0 && numClusters > 0) {
			clus += dClus;
			if (clus < 0) {
				clus = numClusters - 1;
			} else if (clus >= numClusters) {
				clus = clus % numClusters;
			}
			Preferences.put(this,"appWidgetCluster" + appWidgetId, "" + clus);
			page = 0;
			Preferences.put(this,"appWidgetPage" + appWidgetId, "" + page);
		}
		if (dPage != 0) {
			// Only the lower bound is enforced here; showClusterData clamps a page that runs past
			// the end.
			page += dPage;
			if (page < 0) {
				page = 0;
			}
			Preferences.put(this,"appWidgetPage" + appWidgetId, "" + page);
		}
	}

	private void sendUpdate(int appWidgetId, boolean forceReload) {
		int[] ids = new int[] { appWidgetId } ;
		AppWidgetManager wm = AppWidgetManager.getInstance(this);

		Planner9292AppWidget appWidget = new Planner9292AppWidget();
		appWidget.update(this, wm, ids, forceReload);
	}



}
