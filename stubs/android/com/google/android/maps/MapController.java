// Stand-in for the Google Maps v1 add-on's MapController: moves and zooms its MapView.
// animateTo jumps straight to the point (no animation). Not the real library.
package com.google.android.maps;

public final class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenterPoint(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenterPoint(point);
	}

	/** Returns the zoom level actually set (clamped to 1..21). */
	public int setZoom(int zoomLevel) {
		return mapView.setZoomLevel(zoomLevel);
	}

	public boolean zoomIn() {
		int old = mapView.zoom;
		return mapView.setZoomLevel(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mapView.zoom;
		return mapView.setZoomLevel(old - 1) != old;
	}
}
