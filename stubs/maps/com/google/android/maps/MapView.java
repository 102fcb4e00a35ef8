// Stand-in for the Maps v1 add-on (com.google.android.maps): a view that draws no tiles, only its
// overlays, and hands a tap to its overlays as a GeoPoint. It projects simply: at zoom z the whole
// 360 degrees span 256 * 2^z px, with the centre point in the middle of the view.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
  private final List<Overlay> overlays = new ArrayList<Overlay>();
  private final MapController controller = new MapController(this);
  GeoPoint center = new GeoPoint(0, 0);
  int zoom = 1;

  /**
   * The API key is ignored; the add-on needs it to load map tiles.
   */
  public MapView(Context context, String apiKey) {
    super(context);
    setWillNotDraw(false);
  }

  /**
   * Empty, so no zoom controls appear, unlike the add-on.
   */
  public void setBuiltInZoomControls(boolean on) {
  }

  /**
   * Empty, so no satellite imagery is shown, unlike the add-on.
   */
  public void setSatellite(boolean on) {
  }

  public List<Overlay> getOverlays() {
    return overlays;
  }

  public MapController getController() {
    return controller;
  }

  private double pixelsPerMicrodegree() {
    return 256.0 * Math.pow(2, zoom) / 360e6;
  }

  Point toPixels(GeoPoint p) {
    double scale = pixelsPerMicrodegree();
    return new Point(
        (int) Math.round(getWidth() / 2.0 + (p.getLongitudeE6() - center.getLongitudeE6()) * scale),
        (int) Math.round(getHeight() / 2.0 - (p.getLatitudeE6() - center.getLatitudeE6()) * scale));
  }

  GeoPoint fromPixels(float x, float y) {
    double scale = pixelsPerMicrodegree();
    return new GeoPoint(
        (int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / scale),
        (int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / scale));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
  }

  @Override
  protected void onDraw(Canvas canvas) {
    for (Overlay overlay : overlays)
      overlay.draw(canvas, this, false);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only a lift is handled, so dragging or pinching never moves or zooms the map, as it would in
    // the add-on.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      GeoPoint p = fromPixels(event.getX(), event.getY());
      // The top layer is asked first.
      for (int i = overlays.size() - 1; i >= 0; i--)
        if (overlays.get(i).onTap(p, this))
          break;
    }
    return true;
  }
}
