// Stand-in for the Google Maps v1 add-on's MapView: not the real library; no map tiles.
// It keeps a centre and a zoom level, paints a plain background, draws its overlays with a
// simple Web-Mercator projection (256 * 2^zoom pixels around the world), can be dragged to
// pan, and passes touches and taps on to the overlays, topmost first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double MAX_LAT = 85.05112878;

	private GeoPoint center = new GeoPoint(52090759, 5124042); // Utrecht
	int zoom = 15;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private ZoomControls zoomControls;
	private boolean builtInZoomControls;

	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	/** The live list of overlays; changes show after the next invalidate(). */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/**
	 * Only stored; unlike Maps v1, enabling this shows no zoom controls on touch.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	/** A real ZoomControls wired to zoom this map (the same one each call), for the app to place. */
	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.zoomIn();
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.zoomOut();
				}
			});
			updateZoomButtons();
		}
		return zoomControls;
	}

	public void displayZoomControls(boolean takeFocus) {
		if (zoomControls != null) {
			zoomControls.show();
			if (takeFocus) {
				zoomControls.requestFocus();
			}
		}
	}

	void setCenterPoint(GeoPoint point) {
		if (point != null) {
			center = point;
			invalidate();
		}
	}

	int setZoomLevel(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		updateZoomButtons();
		invalidate();
		return zoom;
	}

	private void updateZoomButtons() {
		if (zoomControls != null) {
			zoomControls.setIsZoomInEnabled(zoom < MAX_ZOOM);
			zoomControls.setIsZoomOutEnabled(zoom > MIN_ZOOM);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEDEAE2);
		// a copy, so overlays may change the list while being drawn
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// topmost overlay first; a copy, as overlays often replace overlays from these callbacks
		List<Overlay> topFirst = new ArrayList<Overlay>(overlays);
		for (int i = topFirst.size() - 1; i >= 0; i--) {
			if (topFirst.get(i).onTouchEvent(e, this)) {
				invalidate();
				return true;
			}
		}

		float x = e.getX();
		float y = e.getY();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					int cx = getWidth() / 2, cy = getHeight() / 2;
					setCenterPoint(projection.fromPixels(Math.round(cx + lastX - x), Math.round(cy + lastY - y)));
					lastX = x;
					lastY = y;
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					GeoPoint p = projection.fromPixels((int) x, (int) y);
					for (int i = topFirst.size() - 1; i >= 0; i--) {
						if (topFirst.get(i).onTap(p, this)) {
							invalidate();
							break;
						}
					}
				}
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				return true;
			default:
				return true;
		}
	}

	// Web-Mercator "world pixels" at the current zoom, measured from (lon -180, lat 85.05).
	private double worldSize() {
		return 256.0 * Math.pow(2, zoom);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1e6 + 180.0) / 360.0 * worldSize();
	}

	private double worldY(GeoPoint p) {
		double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, p.getLatitudeE6() / 1e6));
		double s = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
	}

	private class MercatorProjection implements Projection {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(worldX(in) - worldX(center) + getWidth() / 2);
			out.y = (int) Math.round(worldY(in) - worldY(center) + getHeight() / 2);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			double wx = worldX(center) + x - getWidth() / 2;
			double wy = worldY(center) + y - getHeight() / 2;
			double lon = wx / size * 360.0 - 180.0;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
			lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
		}
	}
}
