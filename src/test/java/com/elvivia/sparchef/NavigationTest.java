/*
 * Checks how the options menu and the page stack follow keys and menu entries. It covers which
 * menu group each page type shows, whether BACK closes the menu before it pops a page, that every
 * entry opens its page, and that BACK at the root finishes the activity. It also checks that the
 * volume keys change the music stream.
 */
package com.elvivia.sparchef;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import com.elvivia.sparchef.view.FavoritesPage;
import com.elvivia.sparchef.view.HelpPage;
import com.elvivia.sparchef.view.PhotoPage;
import com.elvivia.sparchef.view.SearchPage;
import com.elvivia.sparchef.view.ShoppingPage;
import com.elvivia.sparchef.view.SparPage;
import com.elvivia.sparchef.view.platespinner.PlateSpinnerPage;

import java.util.Map;

import org.junit.Test;

public class NavigationTest extends AppTestCase {

  private View options() {
    // The menu view's parent is the container whose visibility the MENU key toggles, and it holds
    // the three groups.
    return (View) app.getWindow().getDecorView().findViewById(R.id.menu).getParent();
  }

  /** MENU shows just the given group, and hides it again. */
  private void menuKeyShows(int group) {
    key(KeyEvent.KEYCODE_MENU);
    // For group menu3, for example, menu1 and menu2 must be GONE and menu3 VISIBLE.
    for (int id : new int[] {R.id.menu1, R.id.menu2, R.id.menu3})
      assertEquals(id == group ? View.VISIBLE : View.GONE, options().findViewById(id).getVisibility());
    key(KeyEvent.KEYCODE_MENU);
    assertEquals(View.GONE, options().getVisibility());
  }

  @Test
  public void theMenuFitsThePageType() {
    menuKeyShows(R.id.menu1);
    openRecipe("omlett");
    menuKeyShows(R.id.menu3);
    // BACK closes an open menu before it pops a page.
    key(KeyEvent.KEYCODE_MENU);
    key(KeyEvent.KEYCODE_BACK);
    assertEquals(View.GONE, options().getVisibility());
    // The menu was just closed by BACK, so menu() opens it again with MENU before pressing the
    // photo entry.
    menu(R.id.photo);
    assertTrue(page() instanceof PhotoPage);
    menuKeyShows(R.id.menu2);
  }

  @Test
  public void eachMenuEntryOpensItsPage() {
    // Map.of has no fixed iteration order; that does not matter, because BACK returns to the root
    // after each entry.
    Map<Integer, Class<?>> root = Map.of(R.id.favorites, FavoritesPage.class, R.id.shopping_list, ShoppingPage.class,
        R.id.search, SearchPage.class, R.id.spar, SparPage.class, R.id.help, HelpPage.class);
    for (Map.Entry<Integer, Class<?>> entry : root.entrySet()) {
      menu(entry.getKey());
      assertEquals(entry.getValue(), page().getClass());
      assertEquals(View.GONE, options().getVisibility());
      key(KeyEvent.KEYCODE_BACK);
    }
    // SEARCH pushes a second page, whose menu holds the entries suffixed with 2; each of them
    // pushes a third page and the back entry pops it.
    key(KeyEvent.KEYCODE_SEARCH);
    Map<Integer, Class<?>> other = Map.of(R.id.favorites2, FavoritesPage.class, R.id.shopping_list2,
        ShoppingPage.class, R.id.search2, SearchPage.class, R.id.spar2, SparPage.class, R.id.help2, HelpPage.class);
    for (Map.Entry<Integer, Class<?>> entry : other.entrySet()) {
      menu(entry.getKey());
      assertEquals(entry.getValue(), page().getClass());
      assertEquals(3, pageStack().size());
      menu(R.id.back);
    }
    assertEquals(2, pageStack().size());
  }

  @Test
  public void backPopsToTheRootAndNoFurther() {
    // A second SEARCH while the search page is on top pushes nothing, so the stack stays at two
    // pages.
    key(KeyEvent.KEYCODE_SEARCH);
    key(KeyEvent.KEYCODE_SEARCH);
    assertEquals(2, pageStack().size());
    menu(R.id.help2);
    // The first BACK pops the help page and the second pops the search page, which leaves the
    // root.
    key(KeyEvent.KEYCODE_BACK);
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(page() instanceof PlateSpinnerPage);
    // The switcher must actually show the root's view, not merely have it on the stack.
    assertSame(page().getView(), pageStack().getSwitcher().getCurrentView());
    assertFalse(app.isFinishing());
    // BACK on the root pops nothing and finishes the activity instead.
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(pageStack().isRootPage());
    assertTrue(app.isFinishing());
  }

  @Test
  public void theVolumeKeysMoveTheMusicStream() {
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // Starting from 5, one DOWN must give 4 and two UPs must then give 6, one step per press.
    int volume = 5;
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    key(KeyEvent.KEYCODE_VOLUME_UP);
    key(KeyEvent.KEYCODE_VOLUME_UP);
    assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }
}
