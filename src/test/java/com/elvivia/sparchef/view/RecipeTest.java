/*
 * Opens single recipes and checks the recipe page end to end: its texts and ratings, the images
 * that arrive later, the intents it starts, the huge-image dialog, the locally stored rating and a
 * disk cache that survives an app restart. Views are looked up by id on the page's root view.
 * Every value fetched over the network is awaited with waitFor before it is read, because it is
 * loaded asynchronously.
 */
package com.elvivia.sparchef.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.Storage;
import com.elvivia.sparchef.apicom.CacheKey;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RecipeTest extends AppTestCase {

  /**
   * Fails with an exception if the view is not an ImageView, or if it holds no BitmapDrawable yet,
   * as while an image is still loading.
   */
  private static Bitmap bitmapOf(View image) {
    return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
  }

  private static String text(View page, int id) {
    return ((TextView) page.findViewById(id)).getText().toString();
  }

  @Test
  public void aTappedResultShowsTheWholeRecipe() {
    View page = openRecipe("gulyás").getView();
    assertEquals("Gulyásleves", text(page, R.id.name_dish));
    // Each ingredient sits on its own line after the same marker character and a tab, with a blank
    // line between ingredients, and the amounts keep their decimal comma.
    assertEquals("\ufffd\t1 kg marhalábszár\n\n\ufffd\t2 db vöröshagyma\n\n\ufffd\t0,5 kg burgonya",
        text(page, R.id.txt_ingredients));
    assertTrue(text(page, R.id.txt_preparation).startsWith("A hagymát"));
    assertEquals(4.5f, ((RatingBar) page.findViewById(R.id.rating)).getRating(), 0.01f);
    assertEquals(2.5f, ((RatingBar) page.findViewById(R.id.hard)).getRating(), 0.01f);
    // The name is INVISIBLE rather than GONE, so a recipe without a blogger still keeps the name's
    // space in the layout while the blogger section stays shown.
    assertEquals(View.INVISIBLE, page.findViewById(R.id.name_blogger).getVisibility());
    assertEquals(View.VISIBLE, page.findViewById(R.id.div_blogger).getVisibility());
    // The visible magnifier is taken as the sign that the dish image has arrived. The ad has no
    // such marker, so its drawable is polled directly.
    waitFor("the dish and ad images", () -> page.findViewById(R.id.img_magnifier).getVisibility() == View.VISIBLE
        && ((ImageView) page.findViewById(R.id.img_ad)).getDrawable() != null);
    // 240 and 320 are the widths the test API server gives the mid-size dish image and the ad
    // image, and the bitmaps keep those widths.
    assertEquals(240, bitmapOf(page.findViewById(R.id.img_dish)).getWidth());
    assertEquals(320, bitmapOf(page.findViewById(R.id.img_ad)).getWidth());

    click(page.findViewById(R.id.txt_videolink));
    // getNextStartedActivity hands out each started intent once, so the two link checks read their
    // own intents in turn.
    assertEquals("http://api.example/video/gulyas", shadowOf(app).getNextStartedActivity().getDataString());
    click(page.findViewById(R.id.img_ad));
    assertEquals("http://api.example/akcio/marha", shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test
  public void aBloggersRecipeNamesTheBlogger() {
    View page = openRecipe("csirkemell").getView();
    assertEquals("Konyhatündér", text(page, R.id.name_blogger));
    assertEquals(View.VISIBLE, page.findViewById(R.id.name_blogger).getVisibility());
    // This recipe has neither an ad nor a video link, so both views are removed from the layout.
    assertEquals(View.GONE, page.findViewById(R.id.img_ad).getVisibility());
    assertEquals(View.GONE, page.findViewById(R.id.txt_videolink).getVisibility());
  }

  @Test
  public void aSecondVisitComesFromTheDiskCache() throws Exception {
    // The first open must reach the server exactly once, and the second open, after a restart,
    // must not reach it at all.
    int before = api.hits("/mobil_app/recipe/4");
    openRecipe("lencse");
    assertEquals(before + 1, api.hits("/mobil_app/recipe/4"));
    // A new start of the app has only the disk to remember the recipe by.
    controller.pause().stop().destroy();
    startApp();
    // The dispatcher's cache is read by reflection and can still be null just after the restart,
    // so the test polls for it.
    Object dispatcher = ReflectionHelpers.getField(app, "dispatcher");
    waitFor("the cache", () -> ReflectionHelpers.getField(dispatcher, "cache") != null);
    // The order of use came back from the disk too.
    Object recent = ReflectionHelpers.getField(ReflectionHelpers.getField(dispatcher, "cache"), "recentList");
    // contains relies on CacheKey's equals matching a freshly built key with the same three
    // numbers.
    assertTrue(((List<?>) ReflectionHelpers.getField(recent, "list")).contains(new CacheKey(4, 14, 0)));
    assertEquals("Lencsefőzelék", text(openRecipe("lencse").getView(), R.id.name_dish));
    // An unchanged count proves that the second open was served from the disk cache.
    assertEquals(before + 1, api.hits("/mobil_app/recipe/4"));
  }

  @Test
  public void tappingTheDishShowsItHuge() {
    View page = openRecipe("halászlé").getView();
    waitFor("the dish", () -> page.findViewById(R.id.img_magnifier).getVisibility() == View.VISIBLE);
    click(page.findViewById(R.id.img_dish));
    waitFor("the huge image", () -> ShadowDialog.getLatestDialog().findViewById(R.id.img_huge) != null);
    Dialog huge = ShadowDialog.getLatestDialog();
    assertTrue(huge.isShowing());
    // On a default-sized screen the huge dialog shows the same 240-pixel-wide bitmap as the page.
    assertEquals(240, bitmapOf(huge.findViewById(R.id.img_huge)).getWidth());
    click(huge.findViewById(R.id.btn_close));
    assertFalse(huge.isShowing());
  }

  @Test
  @Config(qualifiers = "w854dp-h480dp")
  public void aDishAsWideAsAskedIsShownHugeAsItCame() {
    View page = openRecipe("gulyás").getView();
    waitFor("the dish", () -> page.findViewById(R.id.img_magnifier).getVisibility() == View.VISIBLE);
    click(page.findViewById(R.id.img_dish));
    waitFor("the huge image", () -> ShadowDialog.getLatestDialog().findViewById(R.id.img_huge) != null);
    Bitmap huge = bitmapOf(ShadowDialog.getLatestDialog().findViewById(R.id.img_huge));
    assertFalse(huge.isRecycled());
    assertEquals(640, huge.getWidth());
  }

  @Test
  public void theLocalRatingIsStoredAndTold() {
    View page = openRecipe("omlett").getView();
    // Sending before any local rating has been set is refused with a toast.
    click(page.findViewById(R.id.rating_arrow));
    assertEquals(app.getString(R.string.error_not_rated), ShadowToast.getTextOfLatestToast());

    RatingBar local = page.findViewById(R.id.rating_local);
    local.requestFocus();
    // One D-pad right press on the focused bar must reach Storage at once, as 1f under key 8, with
    // no further action.
    local.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    assertEquals(1f, ((HashMap<?, ?>) Storage.getData(Storage.TYPE_LOCAL_RATINGS)).get(8));
    click(page.findViewById(R.id.rating_arrow));
    assertEquals(app.getString(R.string.txt_rating_succesful), ShadowToast.getTextOfLatestToast());

    // Back returns to the result list, and reopening the first row must show the stored rating
    // again.
    key(KeyEvent.KEYCODE_BACK);
    ListView list = page().getView().findViewById(R.id.list);
    click(row(list, 0).findViewById(R.id.item_top));
    waitFor("the recipe again", () -> page().getView().findViewById(R.id.rating_local) != null);
    assertEquals(1f, ((RatingBar) page().getView().findViewById(R.id.rating_local)).getRating(), 0.01f);
  }

  @Test
  public void sharingSendsTheNameAndLinkThroughAChooser() {
    View page = openRecipe("bukta").getView();
    click(page.findViewById(R.id.share));
    Dialog share = ShadowDialog.getLatestDialog();
    click(share.findViewById(R.id.dialog_share));
    assertFalse(share.isShowing());
    // The share option closes its dialog and starts a chooser that wraps an ACTION_SEND intent,
    // with the dish name as subject and its web link as text.
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Lekváros bukta", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("http://api.example/recept/12", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void theWineMenuListsTheRecipesWines() throws Exception {
    openRecipe("rakott");
    menu(R.id.wine);
    assertTrue(page() instanceof WinePage);
    ListView list = page().getView().findViewById(R.id.list);
    waitFor("the wines", () -> list.getAdapter().getCount() > 0);
    assertEquals("Egri Bikavér", text(row(list, 0), R.id.name_wine));
    assertEquals("Etyeki Chardonnay", text(row(list, 1), R.id.name_wine));
    assertEquals(2, list.getAdapter().getCount());
    // A height of 100 is the full height of the wine thumbnail the test API server serves, so the
    // poll waits for the downloaded bitmap.
    waitFor("the thumbnail", () -> bitmapOf(row(list, 1).findViewById(R.id.img_wine)).getHeight() == 100);
    click(row(list, 1).findViewById(R.id.img_wine));
    waitFor("the huge wine", () -> ShadowDialog.getLatestDialog().findViewById(R.id.img_huge) != null);
    Bitmap huge = bitmapOf(ShadowDialog.getLatestDialog().findViewById(R.id.img_huge));
    // The huge wine is scaled to three quarters of the screen height, truncated, so an
    // 800-pixel-high screen gives 600.
    assertEquals((int) (app.getResources().getDisplayMetrics().heightPixels * 0.75f), huge.getHeight());
    click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_close));
    // Without the server the other wine's spinner ends with its last try.
    withApiDown(() -> {
      click(row(list, 0).findViewById(R.id.img_wine));
      // The latest dialog is the progress spinner, and the test passes only if it closes by itself
      // after the failed tries.
      waitFor("the spinner to end", () -> !ShadowDialog.getLatestDialog().isShowing());
    });
  }
}
