/*
 * Shows a marker for each stop area on the map and, on a short tap near one, asks whether to open
 * its departures screen. draw parses each stop's latitude and longitude text into microdegree
 * GeoPoints and projects them to pixels. It writes those pixels back into the StopArea objects, so
 * the hit test in onTouchEvent uses the most recent draw. Confirming the dialog starts
 * DeparturesForClusterScreen with the chosen stop as the "cluster" extra. Other touches, except
 * releases held over 250 ms, are forwarded to the activity's onTouchMapEvent.
 */
package com.Beltemex.overlays;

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

import com.Beltemex.BaseMapActivity;
import com.Beltemex.R;
import com.Beltemex.departures.DeparturesForClusterScreen;
import com.Beltemex.utils.StopArea;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class MyClusterOverlay extends Overlay {
	GeoPoint point;
	Paint pathPaint = null;
	ArrayList<StopArea> places = new ArrayList<StopArea>();
	Context context = null;
	BaseMapActivity activity;
	private Bitmap marker = null;

	private float offset_x = 0.0f, offset_y = 0.0f;

	public MyClusterOverlay(ArrayList<StopArea> places, BaseMapActivity activity) {
		pathPaint = new Paint();
		pathPaint.setAntiAlias(true);
		this.activity = activity;
		this.places = places;

		marker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.haltepaal9292);
		offset_x = marker.getWidth()/2;
		offset_y = marker.getHeight();

	}

	@Override
	public void draw(Canvas canvas, MapView mapv, boolean shadow) {
		super.draw(canvas, mapv, shadow);
		Projection p = mapv.getProjection();

		canvas.save();
		// Shifting the canvas by the offsets makes drawBitmap at the projected pixel land with the
		// bitmap's bottom-centre there; save and restore limit the shift to this loop.
		canvas.translate(-offset_x, -offset_y);

		for (int i =0;i<places.size();i++){			
			// Coordinates are stored as text; trim drops surrounding whitespace, and a value that
			// is not a number makes parseDouble throw during drawing.
			GeoPoint gp = new GeoPoint ((int) (Double.parseDouble(places.get(i).getLat().trim()) * 1e6), (int) (Double.parseDouble(places.get(i).getLon().trim()) * 1e6));

			Point locatiaPeEcran = p.toPixels(gp, null);
			float x = locatiaPeEcran.x;
			float y = locatiaPeEcran.y;

			// The stored pixel is the projected point itself, not the shifted bitmap corner, so
			// the tap test centres on the geographic position.
			places.get(i).setXx((int) x);
			places.get(i).setYy((int) y);

			canvas.drawBitmap(marker, x, y, pathPaint);

		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (event.getAction() == MotionEvent.ACTION_UP) {			
			if (event.getEventTime() - event.getDownTime() > 250)
				return false;

			// The analytics event is sent for every short tap, whether or not a stop is hit.
			FlurryAgent.onEvent("map_stationpin", null);

			float touch_x = event.getX();
			float touch_y = event.getY();

			// The first stop in list order within 35 pixels on both axes wins, even if a later one
			// is closer.
			for (final StopArea place : places) {
				if (place.getXx()>touch_x-35 && place.getXx()<touch_x+35 &&
					place.getYy()>touch_y-35 && place.getYy()<touch_y+35)
				{					
					makeWantDetailsDialog(place);
					return true;
				}
			}
			
			activity.onTouchMapEvent(event);
			return false;
		}

		activity.onTouchMapEvent(event);
		return false;
	}

	private void makeWantDetailsDialog(final StopArea place) {
		// The message pads the stop name with spaces and a newline; OK opens the departures screen
		// and Cancel only closes the dialog.
		new AlertDialog.Builder(this.activity)
		.setTitle(Utils.trans("Globals.want_details", context))
		.setIcon(this.activity.getResources().getDrawable(R.drawable.icon2))
		.setMessage(" " + place.getName() + " \n ")
		.setPositiveButton(Utils.trans("Globals.OK", context),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				Intent cluster = new Intent(activity, DeparturesForClusterScreen.class);
				// The StopArea is passed whole as an extra, so it must be a type putExtra accepts,
				// such as Serializable.
				cluster.putExtra("cluster", place);

				activity.startActivity(cluster);
			}
		}).setNegativeButton(Utils.trans("Globals.CANCEL", context), null).create()
		.show();
	}

}
