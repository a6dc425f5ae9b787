/*
 * Draws a single marker for the route planner and turns short single-finger taps into either a
 * marker click or a map click on the owning PlanFromMap. ACTION_DOWN records where the finger went
 * down. On ACTION_UP the overlay rejects multi-touch, presses over 250 ms and drags, then compares
 * the touch with the marker corner stored by the last draw. A tap near the marker reports the
 * stored point and name; any other tap is turned back into a GeoPoint and reported as a map click.
 */
package com.Beltemex.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.Beltemex.R;
import com.Beltemex.planner.PlanFromMap;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.lang.reflect.Method;

public class PlanFromMapOverlay extends Overlay {
	GeoPoint geoPoint = null;
	PlanFromMap activity = null;
	String locationName = "";

	private static Method GetPointCountMethod;
	private Bitmap marker = null;
	Paint pathPaint = null;
	
	float down_x = 0, down_y = 0;
	
	float xx = 0;
	float yy = 0;

	int marker_size = 0;

	private static boolean mTapable = true;
	
	Projection p;

	// getPointerCount is looked up by reflection, it is missing on older platforms
	static {
		try {
			// If the lookup fails the field stays null, and getPointCount then treats every event
			// as single-touch.
			GetPointCountMethod = MotionEvent.class.getMethod("getPointerCount");
		} 
		catch (NoSuchMethodException impossible) {}
	}

	public PlanFromMapOverlay(GeoPoint pinPoint, PlanFromMap activity, String name) {
		this.geoPoint = pinPoint;
		this.activity = activity;
		this.locationName = name;
		// use the default paint instance
		pathPaint = new Paint();
		pathPaint.setAntiAlias(true);
		marker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.green_dot);
		
		// marker_size is half the bitmap width and sets both the drag threshold and the hit box
		// below.
		marker_size = marker.getWidth() / 2;
	}

	@Override
	public void draw(Canvas canvas, MapView mapv, boolean shadow) {
		super.draw(canvas, mapv, shadow);
		p = mapv.getProjection();
		Point locatiaPeEcran = p.toPixels(geoPoint, null);
		xx = locatiaPeEcran.x - marker.getWidth() / 2;
		yy = locatiaPeEcran.y - marker.getHeight();
		
		canvas.drawBitmap(marker, xx, yy, pathPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		boolean r = false;
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (getPointCount(event) > 1) {
				r = false;
			}
			else if (event.getEventTime() - event.getDownTime() > 250) {
				r = false;
			}
			else {
				float delta_x = down_x - event.getX();
				float delta_y = down_y - event.getY();
				
				// This is the squared distance, compared with four times marker_size rather than
				// its square: with marker_size 10, moving more than about 6.3 pixels (squared 40)
				// counts as a drag.
				float delta_total = (delta_x*delta_x + delta_y*delta_y);
				
				if (delta_total > marker_size*4) {
					r = false;
				}
				else {				
					// The touch is shifted up and left by marker_size, then must lie within
					// 2*marker_size of the marker's top-left corner on each axis; with marker_size
					// 10, a tap at (100,100) becomes (90,90) and hits for corner values strictly
					// between 70 and 110.
					int touch_x = (int)event.getX() - marker_size;
					int touch_y = (int)event.getY() - marker_size;
	
	
					if (xx>touch_x-(marker_size*2) && xx<touch_x+(marker_size*2) &&
						yy>touch_y-(marker_size*2) && yy<touch_y+(marker_size*2)) 
					{
						activity.onMarkerClick(this.geoPoint, this.locationName);
						r = true;
					}
					else {
						
						// Any other short, still tap becomes a map click at the touched pixel, and
						// returning true consumes the event.
						GeoPoint point  = mapView.getProjection().fromPixels( (int)event.getX(), (int)event.getY());
						activity.onMapClick(point);
						r = true;
					}
				}
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			down_x = event.getX();
			down_y = event.getY();
			r = false;
		}

		return r;
	}

	private int getPointCount(MotionEvent event) {
		int result = 1;
		try {
			// Any reflection failure falls back to 1, so the tap is still processed.
			if (GetPointCountMethod != null) result = ((Integer)GetPointCountMethod.invoke(event)).intValue();
		} catch (Exception e) {}
		return result;
	}
	
}
