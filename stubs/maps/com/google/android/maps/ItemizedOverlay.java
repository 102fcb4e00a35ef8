// Stand-in for the Maps v1 add-on (com.google.android.maps): a layer of markers, each drawn with
// the default marker at its point; a tap inside a marker's bounds goes to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
  private final Drawable defaultMarker;
  private final ArrayList<Item> items = new ArrayList<Item>();

  public ItemizedOverlay(Drawable defaultMarker) {
    this.defaultMarker = defaultMarker;
  }

  /** Sets the bounds so that the point lies at the middle of the marker's bottom edge. */
  protected static Drawable boundCenterBottom(Drawable marker) {
    int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
    marker.setBounds(-w / 2, -h, w - w / 2, 0);
    return marker;
  }

  protected abstract Item createItem(int i);

  public abstract int size();

  /** Takes the items from createItem, once size() is right. */
  protected final void populate() {
    items.clear();
    for (int i = 0; i < size(); i++)
      items.add(createItem(i));
  }

  protected boolean onTap(int index) {
    return false;
  }

  @Override
  public boolean onTap(GeoPoint p, MapView mapView) {
    Point tap = mapView.toPixels(p);
    // Every item is hit-tested against the default marker's bounds; the add-on uses each item's
    // own marker when it has one.
    Rect bounds = defaultMarker.getBounds();
    for (int i = 0; i < items.size(); i++) {
      Point marker = mapView.toPixels(items.get(i).getPoint());
      if (bounds.contains(tap.x - marker.x, tap.y - marker.y))
        return onTap(i);
    }
    return false;
  }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    // The shadow flag is ignored, so the marker is drawn on every call; the add-on draws a shadow
    // on the shadow pass.
    for (Item item : items) {
      Point marker = mapView.toPixels(item.getPoint());
      canvas.save();
      canvas.translate(marker.x, marker.y);
      defaultMarker.draw(canvas);
      canvas.restore();
    }
  }
}
