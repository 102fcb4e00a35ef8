// Stand-in for the Maps v1 add-on (com.google.android.maps): the user's position, taken from the
// fixes that Android's LocationManager reports while it is enabled. It has no compass.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

/**
 * Nothing is drawn, since draw is not overridden; the add-on marks the user's position on the map.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
  private final LocationManager locationManager;
  private final ArrayList<Runnable> firstFixRunnables = new ArrayList<Runnable>();
  private GeoPoint myLocation;

  public MyLocationOverlay(Context context, MapView mapView) {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public boolean enableMyLocation() {
    for (String provider : locationManager.getProviders(true))
      locationManager.requestLocationUpdates(provider, 0, 0, this);
    // True even when no provider is enabled; the add-on returns false when it could enable no
    // location source.
    return true;
  }

  public void disableMyLocation() {
    locationManager.removeUpdates(this);
  }

  public boolean enableCompass() {
    return false;
  }

  public void disableCompass() {
  }

  /** Runs the runnable now when a fix exists (and returns true), otherwise at the first fix. */
  public boolean runOnFirstFix(Runnable runnable) {
    if (myLocation != null) {
      runnable.run();
      return true;
    }
    firstFixRunnables.add(runnable);
    return false;
  }

  public GeoPoint getMyLocation() {
    return myLocation;
  }

  @Override
  public void onLocationChanged(Location location) {
    myLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
    ArrayList<Runnable> waiting = new ArrayList<Runnable>(firstFixRunnables);
    firstFixRunnables.clear();
    for (Runnable runnable : waiting)
      runnable.run();
  }
}
