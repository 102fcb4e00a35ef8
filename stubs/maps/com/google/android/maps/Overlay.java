// Stand-in for the Maps v1 add-on (com.google.android.maps): a layer of a MapView that can draw
// itself and take taps.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
  }

  /** Returns true when the tap was handled, so the layers below do not get it. */
  public boolean onTap(GeoPoint p, MapView mapView) {
    return false;
  }
}
