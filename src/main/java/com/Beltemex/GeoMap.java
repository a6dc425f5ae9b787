/*
 * Shows one or two coordinates from the launching intent as points on a map. onCreate reads the
 * "lat"/"lon" and optional "lat2"/"lon2" string extras and turns each pair into a GeoPoint. It
 * centres and zooms the map on the first point and hands the whole list to a GeoMapOverlay. When
 * the shared Globals.geoPoint is null it first asks LocationUtils for a fix, and shows a toast if
 * none is available. The map's zoom controls are moved into a separate layout, and onCreateDialog
 * supplies the progress dialog for id 1.
 */
package com.Beltemex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Beltemex.model.OVPlacemark;
import com.Beltemex.overlays.GeoMapOverlay;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.LocationUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class GeoMap extends BaseMapActivity {

	private RelativeLayout grupMenu;
	private MapController mc;
	private GeoPoint p;
	private GeoPoint pp;

	Double currentLat, currentLong;

	
	static int i = 0;

	ImageButton changeLocation, changeMapType;
	double latCurrent, longCurrent; 
	
	List<GeoPoint> points = new ArrayList<GeoPoint>();

	ArrayList<OVPlacemark> locations;

	ImageView header1 = null;
	ImageButton closemap = null;

	int ovType = 0;
	Handler handler = new Handler();
	boolean currentLocation = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_map);

		String lat="";
		String lon="";
		String lat2= "";
		String lon2="";;
		
		if (getIntent().getStringExtra("lat") != null){
			lat = getIntent().getStringExtra("lat");
		}  
		if (getIntent().getStringExtra("lon") != null) {
			lon = getIntent().getStringExtra("lon");
		}
		if (getIntent().getStringExtra("lat2") != null) {
			lat2 = getIntent().getStringExtra("lat2");
		}
		if (getIntent().getStringExtra("lon2") != null) {
			lon2 = getIntent().getStringExtra("lon2");
		}
		if (getIntent().getStringExtra("current") != null) {
			currentLocation = true;
		}
		
		
		// GeoPoint stores integer microdegrees, so each coordinate is scaled by 1E6 and truncated;
		// for example "52.370216" becomes 52370216.
		points.add(new GeoPoint((int) (Double.parseDouble(lat) * 1E6),
				(int) (Double.parseDouble(lon) * 1E6)));
		// The second point is added only when a "lon2" extra is present. The list therefore holds
		// one or two points, and index 0 is the first pair.
		if (getIntent().getStringExtra("lon2") != null)
		points.add(new GeoPoint((int) (Double.parseDouble(lat2) * 1E6),
				(int) (Double.parseDouble(lon2) * 1E6)));

		
		
		if (Globals.geoPoint == null)
			locationManagerActions();

		mapView = (MapView) findViewById(R.id.mapview1);
		
		addCurrentLocationOverlay();
		

		mc = mapView.getController();
		

		// The map is centred on the first point only, so at zoom 15 a second point may fall
		// outside the visible area.
		mc.animateTo(points.get(0));
		mc.setZoom(15);

		setResultOverlay(new GeoMapOverlay(points, GeoMap.this));
		 
        mapView.invalidate();
		
		
        //zoom controls
        LinearLayout zoomLayout = (LinearLayout)findViewById(R.id.layout_zoom);
        View zoomView = mapView.getZoomControls();

        // The layout is cleared before the map's zoom controls are added, so it holds only that
        // one view.
        zoomLayout.removeAllViews();
        zoomLayout.addView(zoomView, 
                           new LinearLayout.LayoutParams(
                               LinearLayout.LayoutParams.WRAP_CONTENT, 
                               LinearLayout.LayoutParams.WRAP_CONTENT));
        mapView.displayZoomControls(true);
		
		
	}
	

	/**
	 * Only id 1 yields a dialog: an indeterminate, cancelable progress dialog with translated
	 * title and message. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    if (id==1){
	     dialog = new ProgressDialog(this);
	     ((ProgressDialog)dialog).setMessage(trans("GeoMap.get_info"));
	     ((ProgressDialog)dialog).setIndeterminate(true);
	     ((ProgressDialog)dialog).setCancelable(true);
	     ((ProgressDialog)dialog).setTitle(trans("Globals.PLEASE_WAIT"));
	    }
	    return dialog;
	}	

	/**
	 * Asks LocationUtils once for a fix. When none comes back, the toast is posted through the
	 * handler, which was created with the activity, so it runs from the main thread's queue.
	 */
	private void locationManagerActions() {

		GeoPoint gp = LocationUtils.getCurrentLocationNow();
		if (gp == null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(GeoMap.this, trans("Globals.GPS"), Toast.LENGTH_LONG)
							.show();

				}

			});
		} else {
			// Dividing the microdegree values by 1e6 gives degrees again; 52370216 becomes
			// 52.370216.
			Double latitude = gp.getLatitudeE6() / 1e6;
			Double longitude = gp.getLongitudeE6() / 1e6;
		}
	}

}
