/*
 * Saves a chosen location on a background thread. It looks up nearby clusters through
 * Utils.getClusters and turns either the location itself or the first cluster into a StopArea.
 * That StopArea is appended to the stop-area list kept in Preferences under Globals.STOPAREAS_KEY,
 * unless an equal entry is already there. Messages to the user are posted to the main looper,
 * because a Toast has to be shown from the UI thread. Whatever happens with the clusters,
 * Utils.addLocation runs once at the end of run.
 */
package com.Beltemex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.Beltemex.model.Location;

import java.util.ArrayList;

class LocationSaver extends Thread{

    private final Location locationToSave;
    private final Context context;

    /**
     * Only stores the arguments; all the work happens in run once the caller starts the thread.
     */
    LocationSaver(Location locationToSave, Context context) {
        this.locationToSave = locationToSave;
        this.context = context;
    }

    public void run() {
        try {
            ArrayList<StopArea> clusters = Utils.getClusters( locationToSave.getLat(), locationToSave.getLon(), "2000", context , false);

            // An empty result only shows a message; the save below is skipped, but addLocation at
            // the end still runs.
            if(clusters.isEmpty()) {
                //Handle main thread-only stuff
                Handler handler =  new Handler(Looper.getMainLooper());
                handler.post( new Runnable(){
                    public void run(){
                        Toast.makeText(context, Utils.trans("Globals.no_clusters",context), Toast.LENGTH_LONG).show();
                    }
                });
            }
            if(clusters.size() > 0) {

                StopArea cl;
                // For "anymode" the entry is built from the location with an empty code, so the
                // duplicate check falls back to comparing names; any other mode takes the first
                // cluster returned.
                if( locationToSave.getMode().equals("anymode")) {
                    cl = new StopArea("");
                    cl.setName(locationToSave.getLocation());
                    cl.setTransportType("anymode");
                    cl.setLat(locationToSave.getLat());
                    cl.setLon(locationToSave.getLon());
                } else {
                    cl = clusters.get(0);
                }

                ArrayList<StopArea> cls = new ArrayList<StopArea>();

                // A failure to read the saved list is treated like having no list, so a new list
                // holding only this entry is written and replaces whatever was stored.
                try {
                    cls = Preferences.getStopAreas(context);
                } catch (Exception e) {
                    cls = null;
                }
                if(cls != null) {

                    boolean exists = false;
                    // Uses StopArea.equals(StopArea): a shared non-empty code counts as a match,
                    // and otherwise equal names do.
                    for(StopArea cc : cls) {
                        if(cc.equals(cl)) {
                            exists = true;
                            break;
                        }
                    }
                    if(!exists) {
                        cls.add(cl);
                        Preferences.put(context, Globals.STOPAREAS_KEY, cls);
                    } else {
                        //Handle main thread-only stuff
                        Handler handler =  new Handler(Looper.getMainLooper());
                        handler.post( new Runnable(){
                            public void run(){
                                Toast.makeText(context, Utils.trans("Globals.location_already_exists",context), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    cls = new ArrayList<StopArea>();
                    cls.add(cl);
                    Preferences.put(context, Globals.STOPAREAS_KEY, cls);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sits after the try block, so the location is added even when the cluster lookup or the
        // save threw.
        Utils.addLocation(locationToSave, context);
    }
}
