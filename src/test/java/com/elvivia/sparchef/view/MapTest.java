/*
 * Drives the map page. A GPS fix is simulated, and then the test reads which stores became markers
 * and taps the map at their pixel positions. It checks that store coordinates are fetched from the
 * API only once and kept across pages. It also checks that coordinates arriving while another page
 * covers the map are applied once the map shows again, and that a toast appears when the API is
 * down.
 */
package com.elvivia.sparchef.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MapTest extends AppTestCase {

  private void openMap() {
    menu(R.id.spar);
    click(page().getView().findViewById(R.id.nearest));
    assertTrue(page() instanceof MapPage);
  }

  /**
   * Fakes a GPS fix through the shadow LocationManager and gives the app 500 ms to handle it.
   */
  private void fix(double lat, double lon) {
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    // A current timestamp keeps the fix from looking old.
    location.setTime(System.currentTimeMillis());
    shadowOf(manager).simulateLocation(location);
    idle(500);
  }

  /** The stores the markers stand for, nearest first. */
  private List<String> markedStores(MapView map) {
    // Markers are ready once the map holds more than one overlay.
    waitFor("the markers", () -> map.getOverlays().size() > 1);
    List<String> names = new ArrayList<>();
    // Only ItemizedOverlay instances hold stores; their topCoord field lists them in the order the
    // app placed them.
    for (Overlay overlay : map.getOverlays())
      if (overlay instanceof ItemizedOverlay)
        for (Object store : (List<?>) ReflectionHelpers.getField(overlay, "topCoord"))
          names.add(ReflectionHelpers.callInstanceMethod(store, "getName"));
    return names;
  }

  /** A tap on the map just above the point, where the pin stands. */
  private void tapAt(MapView map, double lat, double lon) {
    // At zoom 13, 256·2¹³/360 ≈ 5825 px per degree. Offsets are taken from the view centre, which
    // is assumed to be at 47.4979, 19.0402, and the same scale is used for latitude. For example,
    // 47.5070, 19.0560 lands about 92 px right and 53 px up. The extra 10 px up hits the pin
    // instead of its base.
    double perDegree = 256 * Math.pow(2, 13) / 360;
    touch(map, (float) (map.getWidth() / 2.0 + (lon - 19.0402) * perDegree),
        (float) (map.getHeight() / 2.0 - (lat - 47.4979) * perDegree) - 10);
  }

  @Test
  public void theThreeStoresNearestTheFixBecomeMarkersAndTellTheirDetails() {
    openMap();
    fix(47.4979, 19.0402);
    MapView map = Application.map.mapView;
    assertEquals(List.of("SPAR Deák tér", "SPAR Nyugati", "SPAR Corvin"), markedStores(map));

    tapAt(map, 47.5070, 19.0560);
    View detail = page().getView().findViewById(R.id.detail);
    assertNotNull(detail);
    assertEquals("SPAR Nyugati", ((TextView) detail.findViewById(R.id.name)).getText().toString());
    assertEquals("Budapest, Teréz körút 55.", ((TextView) detail.findViewById(R.id.address)).getText().toString());
    assertEquals("Nyitva 6-22", ((TextView) detail.findViewById(R.id.comment)).getText().toString());
    // A tap far from every pin closes the detail.
    tapAt(map, 47.4400, 18.9000);
    assertNull(page().getView().findViewById(R.id.detail));
    tapAt(map, 47.4979, 19.0402);
    // The earlier detail view is reused and now shows the other store.
    assertEquals("SPAR Deák tér", ((TextView) detail.findViewById(R.id.name)).getText().toString());
    // Tapping the detail closes it.
    click(detail);
    assertNull(page().getView().findViewById(R.id.detail));
  }

  @Test
  public void anotherCityGetsItsOwnStoresAndTheCoordinatesAreFetchedOnce() {
    // Hits are counted on the shared server, so the test takes the count before it runs.
    int before = api.hits("/mobil_app/gps_coords");
    openMap();
    fix(46.2550, 20.1480);
    assertEquals(List.of("SPAR Szeged Dóm", "SPAR Szeged Mars tér", "SPAR Szeged Újszeged"),
        markedStores(Application.map.mapView));
    // Leaving the map must remove the GPS location requests.
    key(KeyEvent.KEYCODE_BACK);
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

    // Opening the map again must reuse the stored coordinates, so the endpoint's hit count grows
    // by only one over the whole test.
    click(page().getView().findViewById(R.id.nearest));
    assertEquals(3, markedStores(Application.map.mapView).size());
    assertEquals(before + 1, api.hits("/mobil_app/gps_coords"));
  }

  @Test
  public void coordinatesThatCameWhileCoveredAreMarkedOnceTheMapShowsAgain() {
    menu(R.id.spar);
    // There is no idle after this click, so the coordinates request is still in flight when SEARCH
    // covers the map.
    page().getView().findViewById(R.id.nearest).performClick();
    // Another page covers the map before its coordinates come.
    key(KeyEvent.KEYCODE_SEARCH);
    // The coordinates land in app.sparCoords while the map is covered; BACK then uncovers it.
    waitFor("the coordinates", () -> app.sparCoords != null);
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(page() instanceof MapPage);
    fix(47.4979, 19.0402);
    assertEquals(List.of("SPAR Deák tér", "SPAR Nyugati", "SPAR Corvin"), markedStores(Application.map.mapView));
  }

  @Test
  public void withoutTheApiTheMapTellsByAToast() throws Exception {
    withApiDown(() -> {
      openMap();
      // The failure is reported by a toast, not a dialog, so the test polls for the latest toast
      // text.
      waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
      assertEquals(app.getString(R.string.map_error_no_net), ShadowToast.getTextOfLatestToast());
    });
  }
}
