/*
 * Draws a type-specific pin for each placemark on a MapView, plus a green dot at an optional
 * searched position. It opens a confirmation dialog when a short tap lands near a pin. initMarkers
 * picks the pin bitmap from the type code and sets the offsets. draw projects every placemark to
 * pixels each frame and stores the pin's top-left corner on the placemark through setXx/setYy, and
 * onTouchEvent tests taps against those stored values, so hits reflect the last draw. Confirming
 * opens OVDetail with the placemark and a title that matches its type.
 */
package com.Beltemex.meer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.Beltemex.R;
import com.Beltemex.model.OVPlacemark;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to show a list of locations to take the Openbaar Vervoer from a map view
 */
public class OVMapOverlay extends Overlay {
	private final Point PIN_HOTSPOT = new Point(5, 29);
    private Bitmap PIN_END = null;
    private Bitmap PIN_GREEN = null;
    List<GeoPoint> pinPointList = new ArrayList<GeoPoint>();
    Paint pathPaint = null;
    ArrayList <OVPlacemark> places = new ArrayList <OVPlacemark>();
    Context context = null;
    /**
     * Holds "0", "1" or "2", the string form of OVMap's int type code.
     */
    String ovType = "";
    /**
     * Left empty by the four-argument constructor, which makes draw skip the green dot.
     */
    String lat = "";
    String lon = "";
    MapActivity activity;

    public OVMapOverlay(List<GeoPoint> points, ArrayList <OVPlacemark> pla, MapActivity mapActivity, String ovtype)
    {
        pinPointList = points;
        activity = mapActivity;
        context = mapActivity;
        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        places = pla;
        ovType = ovtype;
        initMarkers();
    }

    public OVMapOverlay(List<GeoPoint> points, ArrayList <OVPlacemark> pla, MapActivity mapActivity, String ovtype, String lt, String ln)
    {
        pinPointList = points;
        activity = mapActivity;
        context = mapActivity;
        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        places = pla;
        ovType = ovtype;
        lat = lt;
        lon = ln;
        initMarkers();
    }

    private void initMarkers(){
    	// Unknown type codes fall back to the green dot as the pin image.
    	int useBitmap = R.drawable.green_dot;
    	
    	if(ovType.equals("0")){
    		useBitmap = R.drawable.pin_fiets;
    	}
    	else if(ovType.equals("1")){
    		useBitmap = R.drawable.pin_chip;
    	}
        else if(ovType.equals("2")){
            useBitmap = R.drawable.pin_taxiid;
        }

        
        PIN_END = BitmapFactory.decodeResource(activity.getResources(), useBitmap);
        // Offsets place the pin's bottom-center on the location; for example a 40x60 bitmap gives
        // offsets 20 and 60.
        offset_x = PIN_END.getWidth() / 2;
        offset_y = PIN_END.getHeight();

        PIN_GREEN = BitmapFactory.decodeResource(activity.getResources(), R.drawable.green_dot);
    }

    Projection p;
    
    float offset_x;
    float offset_y;
    
    GeoPoint point;
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        super.draw(canvas, mapView, shadow);
        // canvas is pixels and geopoint is in degrees so we will convert degree point to pixel and draw pin to canvas so that pixels appear properly

        // Converts lat/lng-Point to OUR coordinates on the screen.
        p = mapView.getProjection();

        // Coordinates are reparsed from the placemark strings on every frame, since the projection
        // changes with panning and zoom.
        for(int i=0 ; i < places.size(); i++){ // loop over list of PIN points and draw pins on map

            GeoPoint point = new GeoPoint((int)(Double.parseDouble(places.get(i).getLat().trim())*1E6), (int)(Double.parseDouble(places.get(i).getLon().trim()) * 1E6));
            Point p1 = p.toPixels(point, null);
            float xx = p1.x - offset_x; 
            float yy = p1.y - offset_y; 

            // Stores the bitmap's top-left corner rather than the geographic pixel; onTouchEvent
            // compares taps against this corner.
            places.get(i).setXx((int)xx);
            places.get(i).setYy((int)yy);
            
            canvas.drawBitmap(PIN_END , xx , yy, pathPaint);
        }
        
        // Only lat is tested for blankness, so whenever lat is set, lon must also parse as a
        // number.
        if(!lat.trim().equals("")){
            GeoPoint point = new GeoPoint((int)(Double.parseDouble(lat)*1E6), (int)(Double.parseDouble(lon.trim()) * 1E6));
            Point p1 = p.toPixels(point, null);
            float xx = p1.x - PIN_GREEN.getWidth() / 2;
            float yy = p1.y - PIN_GREEN.getHeight();

		    canvas.drawBitmap(PIN_GREEN, xx, yy, pathPaint);
		}
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapv)
    {
    	
        if (e.getAction() == MotionEvent.ACTION_UP  ) {

            // Presses longer than 250 ms return false, leaving the event to the map for dragging.
            if(e.getEventTime() - e.getDownTime() > 250){
                return false;
            }

            // Logged for every short tap, whether or not it hits a pin and whatever the type.
            FlurryAgent.onEvent("ov-chip_loc_detail", null);
            float x = e.getX();
            float y = e.getY();

            for(final OVPlacemark place : places){
                // check if the touch is near the pin's stored position then open alert dialog
                if(place.getXx() > x - 35 && place.getXx() < x + 35 && place.getYy() > y - 35 && place.getYy() < y + 35){
                    makeWantDetailsDialog(place);
                    return true;
                }
            }
        }
        return false;
    }
    
    
    /**
     * Initiate an AlertDialog to ask if the user would like to open the details of the place
     * @param place
     */
    private void makeWantDetailsDialog(final OVPlacemark place)
    {
        new AlertDialog.Builder(activity)
        .setTitle(Utils.trans("OVMap.open",context))
        .setIcon(activity.getResources().getDrawable(R.drawable.icon2))
        .setMessage(" " + place .getName() + " \n ")
        .setPositiveButton(Utils.trans("Globals.OK",context), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent ov = new Intent(activity, OVDetail.class);
				// Passing the placemark as an extra requires OVPlacemark to be Serializable or
				// Parcelable.
				ov.putExtra("ov", place);
                
				// Stays empty for an unknown type code.
				String title = "";
				if(ovType.equals("0")){
					title = Utils.trans("Ov.fiets_title",context);
				}
				else if(ovType.equals("1")){
					title = Utils.trans("Ov.chip_title",context);
				}
                else if(ovType.equals("2")){
                    title = Utils.trans("Ov.taxiid_title",context);
                    
                }
				ov.putExtra("title", title);
				activity.startActivity(ov);
            }
        })
        .setNegativeButton(Utils.trans("Globals.CANCEL",context), null)
        .create()
        .show();
    }
}
