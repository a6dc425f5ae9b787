/*
 * Draws one bitmap marker at a geographic point on the map and reports short taps near it to the
 * owning activity. The constructor decodes the marker and derives offsets so the bitmap's
 * bottom-centre sits on the point. Each draw projects the point to screen pixels and stores the
 * bitmap's top-left corner in marker_x and marker_y. onTouchEvent compares the touch against that
 * stored corner, so hits follow the most recent draw.
 */
package com.Beltemex.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.Beltemex.BaseMapActivity;
import com.Beltemex.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Helper class to display the current location on the map.
 */
public class CurrentLocationOverlay extends Overlay {
	GeoPoint point;
	BaseMapActivity activity;
	Paint pathPaint;
	private Bitmap marker = null;

	float marker_x = 0.0f, marker_y = 0.0f, offset_x = 0.0f, offset_y = 0.0f;

	public CurrentLocationOverlay(GeoPoint point, BaseMapActivity activity) {
		this.point = point;
		this.activity = activity;
		// use the default paint instance
		pathPaint = new Paint();
		pathPaint.setAntiAlias(true);

		marker = BitmapFactory.decodeResource(activity.getResources(),R.drawable.yellow_dot);
		// Anchor the bitmap by its bottom-centre: for a 21x30 marker, integer division gives
		// offset_x 10 and offset_y 30.
		offset_x = marker.getWidth()/2;
		offset_y = marker.getHeight();
	}

	public void setPoint(GeoPoint p) {
		this.point = p;
	}

	public void setPoint(double lat, double lon) {
		// GeoPoint takes integer microdegrees, so latitude 52.37 becomes 52370000; the cast
		// truncates toward zero.
		this.point = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapv, boolean shadow) {
		super.draw(canvas, mapv, shadow);

		// With no point set nothing is drawn, and marker_x and marker_y keep their previous
		// values.
		if (point != null) {
			Point locatiaPeEcran = mapv.getProjection().toPixels(point, null);
			marker_x = (float) locatiaPeEcran.x - offset_x;
			marker_y = (float) locatiaPeEcran.y - offset_y;

			canvas.drawBitmap(marker, marker_x, marker_y, pathPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Only a release within 250 ms of the press counts as a tap; longer presses return
			// false so other handlers still get the event.
			if (event.getEventTime() - event.getDownTime() > 250)
				return false;

			// Distance is measured from the bitmap's top-left corner, not from the point itself,
			// and each axis must be under 35 pixels.
			float delta_x = marker_x - event.getX();
			float delta_y = marker_y - event.getY();
			if (delta_x<0) delta_x = -delta_x;
			if (delta_y<0) delta_y = -delta_y;

			if (delta_x<35 && delta_y<35) {
				activity.onCurrentLocationClick();
				return true;
			}
		}

		return false;
	}
}
