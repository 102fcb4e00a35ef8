// Stand-in for the Maps v1 add-on (com.google.android.maps): moves and zooms its MapView, at once
// rather than animated.
package com.google.android.maps;

public class MapController {
  private final MapView mapView;

  MapController(MapView mapView) {
    this.mapView = mapView;
  }

  public void animateTo(GeoPoint point) {
    mapView.center = point;
    mapView.invalidate();
  }

  public int setZoom(int zoomLevel) {
    // Any level is taken as given; the add-on clamps it to its valid range.
    mapView.zoom = zoomLevel;
    mapView.invalidate();
    return zoomLevel;
  }
}
