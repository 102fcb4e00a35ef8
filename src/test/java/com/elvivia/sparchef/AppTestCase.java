/*
 * Base class for Robolectric UI tests. Each test gets a freshly set-up Application activity on top
 * of one shared static ApiServer. The helpers press keys, touch views and open menus, and each of
 * them idles the main looper afterwards so the app can react before the next step. waitFor polls
 * conditions that depend on the app's network threads. row lays a ListView out tall enough that
 * any position has a child view.
 */
package com.elvivia.sparchef;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.sparchef.view.RecipePage;
import com.elvivia.sparchef.view.SearchEditText;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

import apistub.ApiServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as the launcher does, past its splash, and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
  /** The recipe API stand-in, started once for all tests. */
  protected static ApiServer api;

  /**
   * Replaced, not reused, when a test rebuilds the activity; stopApp tears down whatever
   * controller is current.
   */
  protected ActivityController<Application> controller;
  protected Application app;

  /** Starts the API stand-in unless it runs already; StartApp uses it too. */
  static ApiServer startApi() throws Exception {
    // The field is static, so one server serves every test in the JVM; it is rebuilt only after
    // withApiDown has cleared it.
    if (api == null) {
      api = new ApiServer(new File("stubs/api/data.xml"), new File("target/uploads"));
      api.start();
    }
    return api;
  }

  /** Runs the steps with the API stand-in stopped, then starts a new one. */
  protected void withApiDown(Runnable steps) throws Exception {
    api.stop();
    // Clearing the field is what makes startApi in the finally block build and start a fresh
    // server instead of returning the stopped one.
    api = null;
    try {
      steps.run();
    } finally {
      startApi();
    }
  }

  @Before
  public void startApp() throws Exception {
    startApi();
    // The phone has an accelerometer, which the plate spinner listens to.
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    // Registered before the activity is built, so the app finds the sensor when it sets itself up.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // setup() runs create, start and resume in order; the activity is then live, but delayed
    // messages wait on the looper.
    controller = Robolectric.buildActivity(Application.class).setup();
    app = controller.get();
    // Advances the app's clock by 3 s so the splash's delayed steps run before a test starts.
    idle(3000);
  }

  @After
  public void stopApp() {
    // Teardown runs only when Application.mainapp is non-null. The calls must come in the
    // lifecycle order pause, stop, destroy.
    if (Application.mainapp != null)
      controller.pause().stop().destroy();
  }

  /** Lets the main looper run for the given time of the app's clock. */
  protected void idle(long ms) {
    // Moves the main looper's clock forward and runs every message that falls due within that
    // span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Runs the main looper until the condition holds; the app's network threads work meanwhile. */
  protected void waitFor(String what, BooleanSupplier condition) {
    // The 15 s limit is wall-clock time, separate from the looper clock; each pass also advances
    // the app's clock by 100 ms.
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      idle(100);
      if (condition.getAsBoolean())
        return;
      try {
        // Gives the app's background threads real time to make progress between looper passes.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        break;
      }
    }
    fail("timed out waiting for " + what);
  }

  protected PageStack pageStack() {
    // Reads the non-public pageStack field by reflection.
    return ReflectionHelpers.getField(app, "pageStack");
  }

  protected StackedPage page() {
    return pageStack().getCurrentPage();
  }

  protected void key(int keyCode) {
    // A full key press is a DOWN followed by an UP; handlers may act on either one.
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    idle(500);
  }

  /** Draws the screen, as the device does before a finger can reach it. */
  protected void draw() {
    View screen = app.getWindow().getDecorView();
    // Draw runs layout-dependent drawing on a bitmap the size of the decor view; the pixels are
    // thrown away.
    screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  /** A finger down and up at (x, y) of the view. */
  protected void touch(View view, float x, float y) {
    draw();
    long now = SystemClock.uptimeMillis();
    // Both events share downTime now, and the UP comes 50 ms later. The coordinates are relative
    // to the view that receives the events.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    idle(1000);
  }

  /** Opens the options menu and presses one of its entries. */
  protected void menu(int entryId) {
    key(KeyEvent.KEYCODE_MENU);
    // The entries are reachable only once MENU has shown the options, so the key press has to come
    // first.
    click(app.getWindow().getDecorView().findViewById(entryId));
  }

  /** Searches for the text and opens the first result, as a user does. */
  protected RecipePage openRecipe(String text) {
    menu(R.id.search);
    SearchEditText field = page().getView().findViewById(R.id.edit_search);
    field.setText(text);
    // Fires the keyboard's search action directly, as pressing Search on the soft keyboard would.
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    ListView list = page().getView().findViewById(R.id.list);
    // Results come over the network on another thread, so the test polls for them.
    waitFor("results", () -> list.getAdapter().getCount() > 0);
    click(row(list, 0).findViewById(R.id.item_top));
    RecipePage recipe = (RecipePage) page();
    waitFor("the recipe", () -> recipe.getView().findViewById(R.id.name_dish) != null);
    return recipe;
  }

  /** The names of the recipes a list shows, in its order. */
  protected static List<String> names(ListView list) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      names.add(((Recipe) list.getAdapter().getItem(i)).getName());
    return names;
  }

  /** The row view at the position, with the list laid out tall enough to hold every row. */
  protected static View row(ListView list, int position) {
    // An exact 320×4000 size makes the ListView build a child for every row, not only the first
    // few that fit on a screen.
    list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 320, 4000);
    // Children are indexed from the first visible row; with the tall layout that is 0, so position
    // 1 is child 1.
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  protected void click(View view) {
    // performClick calls the click listener directly, without a touch sequence.
    view.performClick();
    idle(500);
  }
}
