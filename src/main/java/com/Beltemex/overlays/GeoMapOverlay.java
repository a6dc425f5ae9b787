/*
 * Draws a list of geographic points as pins on the map, anchored by each bitmap's bottom-centre.
 * The first entry gets the start bitmap and every later entry the end bitmap. draw reprojects all
 * points through the map's current projection on every call, so the pins follow panning and
 * zooming. The list is kept by reference, so changes the caller makes to it show on the next draw.
 */
package com.Beltemex.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.Beltemex.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to display a route on the map.
 */
public class GeoMapOverlay extends Overlay {
	GeoPoint point;
	Projection p;

	private Bitmap PIN_END = null;
	private Bitmap PIN_START = null;
	List<GeoPoint> pinPointList = new ArrayList<GeoPoint>();
	Paint pathPaint = null;
	MapActivity activity;
	Context context = null;
	String ovType = "";

	public GeoMapOverlay(List<GeoPoint> pinPointList, MapActivity activity) {
		this.pinPointList = pinPointList;
		this.activity = activity;
		// use the default paint instance
		pathPaint = new Paint();
		pathPaint.setAntiAlias(true);
		pathPaint.setStrokeWidth(4);
	}

	@Override
	public void draw(Canvas canvas, MapView mapv, boolean shadow) {

		super.draw(canvas, mapv, shadow);

		p = mapv.getProjection();
		// Both bitmaps are decoded again from resources on every draw call, replacing the previous
		// ones.
		PIN_END = BitmapFactory.decodeResource(activity.getResources(), R.drawable.red_dot);
		PIN_START = BitmapFactory.decodeResource(activity.getResources(), R.drawable.green_dot);

		pathPaint.setStyle(android.graphics.Paint.Style.STROKE);
		// Offsets are computed per bitmap, so start and end pins of different sizes are each
		// anchored at their own bottom-centre.
		float offset_x = PIN_START.getWidth()/2;
		float offset_y = PIN_START.getHeight();
		float offset_x_end = PIN_END.getWidth()/2;
		float offset_y_end = PIN_END.getHeight();
		// An empty list draws nothing; a single point shows only the start pin.
		for (int i =0;i<pinPointList.size();i++){
			GeoPoint gp = pinPointList.get(i);

			Point locatiaPeEcran = p.toPixels(gp, null);
			int x = locatiaPeEcran.x;
			int y = locatiaPeEcran.y;

			if (i == 0){
				canvas.drawBitmap(PIN_START, x - offset_x, y - offset_y, pathPaint);
			}
			else{
				canvas.drawBitmap(PIN_END, x - offset_x_end, y - offset_y_end, pathPaint);
			}
		}
	}

}
