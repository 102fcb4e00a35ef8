/*
 * Exercises the favourites and shopping lists end to end. Recipes are added through the recipe
 * page's share dialog, and then the list page is opened from the menu. Both lists come out sorted
 * by name. The tests check opening a row, expanding and folding a row, and deleting in edit mode
 * with the mark kept while a row view is reused. They also check that the deletion persists and
 * that BACK leaves edit mode before it leaves the page.
 */
package com.elvivia.sparchef.view;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.object.Recipe;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FavoritesAndShoppingTest extends AppTestCase {

  /** Opens each recipe and adds it through its share dialog, then goes back to the root. */
  private void addThroughShareDialog(int entry, String... searches) {
    // Each search goes through the root, so the recipe is opened through the search page every
    // time.
    for (String search : searches) {
      openRecipe(search);
      click(page().getView().findViewById(R.id.share));
      click(ShadowDialog.getLatestDialog().findViewById(entry));
      // The stack is deeper than one page here (root, search, recipe), so BACK is pressed until
      // the root is on top.
      while (!pageStack().isRootPage())
        key(KeyEvent.KEYCODE_BACK);
    }
  }

  private ListView list() {
    return page().getView().findViewById(R.id.list);
  }

  /** Checks the rows in edit mode, deletes them and expects the rest. */
  private void editAndDelete(int position, List<String> rest) {
    View delete = page().getView().findViewById(R.id.delete);
    click(page().getView().findViewById(R.id.edit));
    View row = row(list(), position);
    View check = row.findViewById(R.id.check_delete);
    // The check box is shown only in edit mode, and Delete stays disabled until something is
    // checked.
    assertEquals(View.VISIBLE, check.getVisibility());
    assertFalse(delete.isEnabled());
    click(check);
    assertTrue(delete.isEnabled());
    // Scrolling hands the checked row's view to the other, unchecked recipe; the mark stays.
    list().getAdapter().getView(1 - position, row, list());
    assertTrue(((Recipe) list().getAdapter().getItem(position)).isMarkedForDelete());
    assertTrue(delete.isEnabled());
    click(delete);
    // The remaining names must come back sorted, with the checked recipe gone.
    assertEquals(rest, names(list()));
    // Deleting also leaves edit mode, so the check box is hidden again.
    assertEquals(View.GONE, row(list(), 0).findViewById(R.id.check_delete).getVisibility());
  }

  private void backClosesEditModeBeforeThePage() {
    View editLayout = page().getView().findViewById(R.id.layout_delete);
    click(page().getView().findViewById(R.id.edit));
    assertEquals(View.VISIBLE, editLayout.getVisibility());
    key(KeyEvent.KEYCODE_BACK);
    assertEquals(View.GONE, editLayout.getVisibility());
    // Only the second BACK leaves the page, because the first one only closed edit mode.
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(pageStack().isRootPage());
  }

  @Test
  public void favouritesListSortOpenAndDelete() {
    // The bukta recipe is added twice, yet it appears once below, so a duplicate is not added. The
    // list is also sorted by name, not by the order in which recipes were added.
    addThroughShareDialog(R.id.dialog_favorites, "bukta", "csiga", "bukta");
    menu(R.id.favorites);
    assertTrue(page() instanceof FavoritesPage);
    assertEquals(List.of("Kakaós csiga", "Lekváros bukta"), names(list()));
    // Thumbnails load in the background, and an intrinsic width of 80 marks the downloaded image
    // in place of the placeholder.
    waitFor("the thumbnails", () -> ((ImageView) row(list(), 1).findViewById(R.id.img_dish)).getDrawable()
        .getIntrinsicWidth() == 80);

    // A tap on row 1 opens that recipe on a new page.
    list().performItemClick(row(list(), 1), 1, list().getAdapter().getItemId(1));
    idle(500);
    assertTrue(page() instanceof RecipePage);
    waitFor("the recipe", () -> page().getView().findViewById(R.id.name_dish) != null);
    assertEquals("Lekváros bukta", ((TextView) page().getView().findViewById(R.id.name_dish)).getText().toString());
    key(KeyEvent.KEYCODE_BACK);

    editAndDelete(0, List.of("Lekváros bukta"));
    key(KeyEvent.KEYCODE_BACK);
    // Reopening the page reloads the list, so the deletion must have been stored.
    menu(R.id.favorites);
    assertEquals(List.of("Lekváros bukta"), names(list()));
    backClosesEditModeBeforeThePage();
  }

  @Test
  public void shoppingListExpandsFoldsAndDeletes() {
    addThroughShareDialog(R.id.dialog_shopping_list, "rakott", "gulyás");
    menu(R.id.shopping_list);
    assertTrue(page() instanceof ShoppingPage);
    // Sorted by name, the same as favourites.
    assertEquals(List.of("Gulyásleves", "Rakott krumpli"), names(list()));

    View row = row(list(), 1);
    // A tap expands the row, which puts the ingredient amounts under it.
    list().performItemClick(row, 1, list().getAdapter().getItemId(1));
    ViewGroup amounts = row.findViewById(R.id.list_shopping);
    assertEquals("\ufffd\t1 kg burgonya", ((TextView) amounts.getChildAt(0)).getText().toString());
    assertEquals("\ufffd\t200 g kolbász", ((TextView) amounts.getChildAt(2)).getText().toString());
    // A second tap on the same row folds it, and the amounts view is removed.
    list().performItemClick(row, 1, list().getAdapter().getItemId(1));
    assertNull(row.findViewById(R.id.list_shopping));

    list().performItemClick(row(list(), 0), 0, list().getAdapter().getItemId(0));
    assertTrue(((Recipe) list().getAdapter().getItem(0)).isShowingAmounts());
    // Entering edit mode folds any expanded row.
    click(page().getView().findViewById(R.id.edit));
    assertFalse(((Recipe) list().getAdapter().getItem(0)).isShowingAmounts());
    assertNull(row(list(), 0).findViewById(R.id.list_shopping));
    // This leaves edit mode again, because editAndDelete expects to enter it with its own click.
    click(page().getView().findViewById(R.id.edit));

    editAndDelete(1, List.of("Gulyásleves"));
    key(KeyEvent.KEYCODE_BACK);
    menu(R.id.shopping_list);
    assertEquals(List.of("Gulyásleves"), names(list()));
    backClosesEditModeBeforeThePage();
  }
}
