/*
 * Drives the main screen's three spinning plates in two ways: by touches that pick an icon on each
 * plate, and by accelerometer events sent through Robolectric's SensorManager shadow. It then
 * checks the recipes button. Touching all three plates and pressing it opens a result page whose
 * header repeats the three choices. A shake alone enables the button, while a device lying still
 * leaves it disabled.
 */
package com.elvivia.sparchef.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;

public class PlateSearchTest extends AppTestCase {

  @Test
  public void thePlatesChoiceListsTheRecipesOfItsTags() {
    View spinner = app.findViewById(R.id.spinner_view);
    // The topmost icons of the three plates: 30 perc, Reggeli, Sütemény.
    for (float y : new float[] {0.1f, 0.5f, 0.85f})
      touch(spinner, spinner.getWidth() / 2f, spinner.getHeight() * y);
    click(app.findViewById(R.id.btn_receptek));

    assertTrue(page() instanceof SearchResultPage);
    View results = page().getView();
    ListView list = results.findViewById(R.id.list);
    // The hits arrive asynchronously, and reading the adapter before it fills would see zero rows.
    waitFor("results", () -> list.getAdapter().getCount() > 0);
    assertEquals(List.of("Kakaós csiga", "Lekváros bukta"), names(list));
    assertEquals("2", ((TextView) results.findViewById(R.id.num_hits)).getText().toString());
    assertEquals("30 perc", ((TextView) results.findViewById(R.id.txt_hard_any)).getText().toString());
    assertEquals(R.drawable.icon_dish_breakfast, resourceOf(results.findViewById(R.id.img_type)));
    assertEquals(R.drawable.icon_hit_cake, resourceOf(results.findViewById(R.id.img_ingredient)));
  }

  /** The accelerometer reports the values, then the plates have their time to turn. */
  private void accelerate(float... values) {
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values).build());
    idle(10000);
  }

  @Test
  public void aShakeSpinsThePlatesToARandomChoice() {
    // The vector's length is sqrt(20.3² + 14.8² + 9.6²), about 26.9 m/s², far above gravity alone.
    accelerate(20.3f, 14.8f, 9.6f);
    assertTrue(app.findViewById(R.id.btn_receptek).isEnabled());
  }

  @Test
  public void aDeviceAtRestSpinsNothing() {
    // Here the length is about 9.81 m/s², which is gravity alone, so the button keeps the disabled
    // state it starts in.
    accelerate(0.2f, 0.1f, 9.81f);
    assertFalse(app.findViewById(R.id.btn_receptek).isEnabled());
  }

  private static int resourceOf(ImageView image) {
    // Robolectric's drawable shadow records the resource id a drawable was created from, so an
    // icon can be compared with an R.drawable constant.
    return shadowOf(image.getDrawable()).getCreatedFromResId();
  }
}
