/*
 * Shows a map of pickup locations fetched from a URL chosen by the "ov" intent extra. onCreate
 * picks the URL, zoom and type code, sets up the map and calls showPoints; the search button calls
 * it again after geocoding the typed text into lat and lon. showPoints takes its center from
 * lat/lon, or from Globals.geoPoint when those are blank, and shows progress dialog 1. A
 * background thread fills the URL's placeholders and parses the placemarks. A runnable posted
 * through the handler turns them into GeoPoints in the shared points list and installs an
 * OVMapOverlay that draws them and handles taps.
 */
package com.Beltemex.meer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMapActivity;
import com.Beltemex.R;
import com.Beltemex.model.OVPlacemark;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.LocationUtils;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class OVMap extends BaseMapActivity{

    
    private RelativeLayout grupMenu;
    /**
     * Written by the fetch thread and read in the runnable it posts to the UI thread; stays null
     * until a parse succeeds, and keeps its previous value when a later parse throws.
     */
    ArrayList <OVPlacemark> locations;
    ImageButton changeMapType , changeLocation ;
    private MapController mc;
    private final Point PIN_HOTSPOT = new Point(0,0);
    private Bitmap PIN_START = null;// bitmap image of start of route
    private Bitmap PIN_END = null;// bitmap image of end of route
    
    private GeoPoint p;
    private GeoPoint pp;
    Double currentLat , currentLong;
    
    double latCurrent , longCurrent;

    /**
     * Not cleared in showPoints, so each call appends the newly parsed points to those from
     * earlier calls.
     */
    List<GeoPoint> points = new ArrayList<GeoPoint>();

    static int i=0;
    ImageView header1 = null;
    ImageButton closemap = null;
    int ovType = 0; // 0 : fiets, 1: chip, 2: taxiid
    public static final String TAG = "9292ov";
    public GoogleAnalyticsTracker mAnalyticsTracker;
   
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * fetch thread run there and may touch views.
     */
    Handler handler = new Handler();
    /**
     * Selects which OVMapOverlay constructor is used: true means no explicit position, so no green
     * dot is drawn.
     */
    boolean fromHere = false;
    /**
     * Decimal-degree strings; blank means no explicit position, and showPoints falls back to
     * Globals.geoPoint.
     */
    String lat = "";
    String lon = "";
    
    TextView search = null;
    EditText location = null;
    
    Geocoder gc = null;
    
    /**
     * Template URL containing the placeholders "latlat" and "lonlon", which showPoints replaces
     * with the center in degrees.
     */
    String markerDataUrl = "";
    
    int zoomLevel = 15;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PIN_START = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        // geocoder object
        gc = new Geocoder(this);
         
        // Paired with stopInformingObject in onStop.
        LocationUtils.startInformingObject(this, this);
        
        // Ensures showPoints always has a fallback center; the values are microdegrees (E6), as
        // GeoPoint expects.
        if(Globals.geoPoint == null){
        	Globals.geoPoint = new GeoPoint(52090759 , 5124042);
        }
        
        // Start the tracker with a 60 second dispatch interval
        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();     
        mAnalyticsTracker.start(Globals.UA, 60 , this);  
        mAnalyticsTracker.trackPageView("/OvMap");     

        // Must run before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.plan_from_map);

        search = (TextView) findViewById(R.id.search);
        location = (EditText) findViewById(R.id.location);
        mapView = (MapView) findViewById(R.id.mapview);
        mc = mapView.getController();

        addCurrentLocationOverlay();
        
        TextView drop_pin  = (TextView) findViewById(R.id.drop_pin);
        drop_pin.setVisibility(View.GONE);

        search.setText(trans("Search.search"));
        FlurryAgent.onStartSession(this, Globals.FLURRY_ID);

        String type = getIntent().getStringExtra("ov");

        // A null or "fiets" extra gives type 0, "chip" gives 1, and "taxiid" gives 2; any other
        // value leaves ovType at 0 and markerDataUrl empty.
        if (type!=null && !type.equals("fiets")){
            if (type.equals("chip"))
            {
                ovType = 1;
                markerDataUrl = Globals.OV_CHIP_URL;
                FlurryAgent.onEvent("ov-chip_location", null);
            }
            else if (type.equals("taxiid"))
            {
                ovType = 2;
                this.zoomLevel  =  15;
                markerDataUrl = Globals.TAXI_ID_URL;
                FlurryAgent.onEvent("taxiid_location", null);
            }
        }else{
            ovType = 0;
            markerDataUrl = Globals.OV_FIETS_URL;
            FlurryAgent.onEvent("ov-fiets_locatie", null);
        }

        // fromHere set here is overwritten by showPoints, which recomputes it from whether both
        // lat and lon are non-blank.
        if (getIntent().getStringExtra("lat")!=null) {
            lat = getIntent().getStringExtra("lat");
            fromHere = true;
        }

        if (getIntent().getStringExtra("lon")!=null) {
            lon = getIntent().getStringExtra("lon");
        }

        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {                    

                try{

                    // Asks for up to 10 matches but uses only the first; a geocoder I/O failure
                    // lands in the catch and shows the internet message.
                    List<Address> foundAdresses = gc.getFromLocationName(location.getText().toString(), 10);//Search addresses
                    if(foundAdresses.size() > 0){ 
                        lat = foundAdresses.get(0).getLatitude() + "";
                        lon = foundAdresses.get(0).getLongitude() + "";
                        showPoints();
                     }
                    else{
                        Toast.makeText(OVMap.this, "Sorry location not found . ", Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e) {
                    Toast.makeText(OVMap.this, trans("Globals.INTERNET"), Toast.LENGTH_LONG).show();
                }

              
            }
        });



        showPoints();

       
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
        // Restarts the analytics sessions ended in onStop, since onCreate is not called again
        // after a restart.
        mAnalyticsTracker.start(Globals.UA, 60, this);
    }

    @Override
    public void onStop()
    {
        FlurryAgent.onEndSession(this);
        mAnalyticsTracker.stop();
    	LocationUtils.stopInformingObject(this);
        super.onStop();    	
    }
    
    void showPoints(){
    	
    	final GeoPoint pp;
        // Both strings must be non-blank for an explicit center; for example lat "52.1" and lon
        // "5.12" give GeoPoint(52100000, 5120000), and the int cast truncates toward zero.
        if(!lat.trim().equals("") && !lon.trim().equals("")){
        	pp = new GeoPoint((int)(Double.parseDouble(lat)*1E6) , (int)(Double.parseDouble(lon.trim()) * 1E6));
        	fromHere = false;
        }else{
        	pp = new GeoPoint(Globals.geoPoint.getLatitudeE6(),Globals.geoPoint.getLongitudeE6());
            fromHere = true;
        }

        // Dialog 1 is built by onCreateDialog and dismissed by the posted runnable below.
        showDialog(1);

        
        // new thread to fetch the marker data
        Thread fetchThread = new Thread(){
            public void run() {
                // Converts microdegrees back to degrees for the URL; for example 52100000 becomes
                // "52.1" in place of "latlat".
                String filledMarkerDataUrl = markerDataUrl.replace("latlat", Double.parseDouble(pp.getLatitudeE6()+"")/1000000+"").replace("lonlon" , Double.parseDouble(pp.getLongitudeE6()+"")/1000000+"");
                Log.d("url placements 2 " , "$ " + filledMarkerDataUrl);
                
                try {
                	// On failure only a toast is posted; the runnable below still runs, dismisses
                	// the dialog, and skips drawing if locations is null.
                	locations = Utils.parseOVPlacements(filledMarkerDataUrl);
                } catch (Exception e) {
                    handler.post(new Runnable(){
                        public void run() {
                            Toast.makeText(OVMap.this , trans("Globals.INTERNET") , Toast.LENGTH_LONG).show();
                        }
                    });
                }
    			// Performing on UIThread

                handler.post(new Runnable(){

    				@Override
    				public void run() {
    					// Runs before the null check, so the progress dialog closes even when the
    					// fetch failed.
    					dismissDialog(1);

                        if(locations != null){
                            for(OVPlacemark loc : locations){
                            	 GeoPoint p = new GeoPoint((int)(Double.parseDouble(loc.getLat().trim())*1E6) , (int)(Double.parseDouble(loc.getLon().trim())*1E6));
                                 points.add(p);
                             }

                            mc.setCenter(pp);
                            mc.setZoom(zoomLevel);
                            mapView.getController();
                            // When fromHere is true the overlay gets no lat/lon, so no green dot
                            // is drawn for the fallback center.
                            if(fromHere){
                                setResultOverlay(new OVMapOverlay(points, locations, OVMap.this, ovType+""));
                            }
                            else{
                                setResultOverlay(new OVMapOverlay(points, locations, OVMap.this, ovType+"", lat , lon));
                            }

                            mapView.invalidate();
                            LinearLayout zoomLayout = (LinearLayout)findViewById(R.id.layout_zoom);
                            View zoomView = mapView.getZoomControls();
       
                            // Clears the layout first, so repeated searches do not stack duplicate
                            // zoom controls.
                            zoomLayout.removeAllViews();
                            zoomLayout.addView(zoomView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            mapView.displayZoomControls(true);
                        }

    				}
                });
    		}
    	};

        fetchThread.start();
    }
    

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        // Only id 1 produces a dialog; any other id returns null.
        switch(id) {
        case 1:
            dialog = new ProgressDialog(this);
            dialog.setMessage(trans("OVMap.getting_info"));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setTitle(trans("Globals.PLEASE_WAIT"));
            break;
        }
        return dialog;
    }
    
   

    
    /**
     * Posts the GPS toast through the handler, so it can be called off the UI thread when no
     * current fix is available.
     */
    private void locationManagerActions(){
        
    	GeoPoint gp = LocationUtils.getCurrentLocationNow();
    	
    	if(gp == null)
    	{
    		handler.post(new Runnable(){
	            @Override
	            public void run() {
	                Toast.makeText(OVMap.this, trans("Globals.GPS"), Toast.LENGTH_LONG).show();
	            }
			});
    	}
    	
    	else{
    		Double.valueOf(gp.getLatitudeE6() / 1E6d);
        	Double.valueOf(gp.getLongitudeE6() / 1E6d);
        }
    }
    
    
}
