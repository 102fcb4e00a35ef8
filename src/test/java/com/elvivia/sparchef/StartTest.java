/*
 * Covers the start of the app. The splash closes after setup's idle and leaves the plate spinner
 * as the only page. The splash's link starts a VIEW intent and finishes the activity. MENU toggles
 * the root group. Tapping a plate icon enables the recipes button, and tapping it again disables
 * it.
 */
package com.elvivia.sparchef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.elvivia.sparchef.view.platespinner.PlateSpinnerPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestCase {

  @Test
  public void splashGivesWayToThePlateSpinner() {
    // setup and the 3 s idle in AppTestCase have already run, so the splash must be gone by now.
    Dialog splash = ReflectionHelpers.getField(app, "splashDialog");
    assertFalse(splash.isShowing());
    assertTrue(page() instanceof PlateSpinnerPage);
    assertTrue(pageStack().isRootPage());
    assertSame(page().getView(), pageStack().getSwitcher().getCurrentView());
  }

  @Test
  public void theSplashLinkOpensTheStoreListingAndLeaves() {
    // Rebuilds the activity without idling, so the splash dialog is still showing when the test
    // looks at it.
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(Application.class).setup();
    app = controller.get();
    // The newest dialog is the splash of the rebuilt activity.
    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    splash.findViewById(R.id.img_redirect).performClick();
    Intent store = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=hu.mobilab.android.spar", store.getDataString());
    // The link both starts the intent and finishes the activity.
    assertTrue(app.isFinishing());
  }

  @Test
  public void menuKeyTogglesTheRootMenu() {
    // The options are found from the root view because they live in the window's decor, outside
    // the activity's content.
    View menu = app.findViewById(R.id.menu1).getRootView().findViewById(R.id.menu);
    View options = (View) menu.getParent();
    assertEquals(View.GONE, options.getVisibility());
    key(KeyEvent.KEYCODE_MENU);
    assertEquals(View.VISIBLE, options.getVisibility());
    assertEquals(View.VISIBLE, options.findViewById(R.id.menu1).getVisibility());
    assertEquals(View.GONE, options.findViewById(R.id.menu2).getVisibility());
    assertEquals(View.GONE, options.findViewById(R.id.menu3).getVisibility());
    key(KeyEvent.KEYCODE_MENU);
    assertEquals(View.GONE, options.getVisibility());
  }

  @Test
  public void choosingAPlateEnablesTheRecipesButton() {
    View spinner = app.findViewById(R.id.spinner_view);
    View recipes = app.findViewById(R.id.btn_receptek);
    assertFalse(recipes.isEnabled());
    // A tap near the top middle is on the first plate, at its topmost icon.
    touch(spinner, spinner.getWidth() / 2f, 40);
    assertTrue(recipes.isEnabled());
    // Tapping the chosen icon again clears the only choice.
    touch(spinner, spinner.getWidth() / 2f, 40);
    // Only one icon was chosen, so clearing it leaves no choice and the button goes back to
    // disabled.
    assertFalse(recipes.isEnabled());
  }
}
