// Stand-in for the Maps v1 add-on (com.google.android.maps): one marker of an ItemizedOverlay.
package com.google.android.maps;

public class OverlayItem {
  private final GeoPoint point;

  public OverlayItem(GeoPoint point, String title, String snippet) {
    // Title and snippet are dropped; the add-on keeps them.
    this.point = point;
  }

  public GeoPoint getPoint() {
    return point;
  }
}
