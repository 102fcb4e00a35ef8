/*
 * Exercises the search page and its result list. The searches are started by the filter button,
 * the keyboard action and a touch zone inside the field, and the tests also cover sorting, rows
 * that ListView recycles and a search without hits. openSearch only sets the text without
 * searching, so each test chooses how the search starts. results waits until the list has rows
 * before anything is read from it.
 */
package com.elvivia.sparchef.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends AppTestCase {

  private SearchEditText openSearch(String text) {
    menu(R.id.search);
    assertTrue(page() instanceof SearchPage);
    SearchEditText field = page().getView().findViewById(R.id.edit_search);
    field.setText(text);
    return field;
  }

  private ListView results() {
    assertTrue(page() instanceof SearchResultPage);
    ListView list = page().getView().findViewById(R.id.list);
    // A search with no hits never fills the list, so this wait would time out; that case is
    // checked without results().
    waitFor("results", () -> list.getAdapter().getCount() > 0);
    return list;
  }

  @Test
  public void textAndFiltersSearchThroughTheButton() {
    // Upper-case text must still find names written in lower case.
    openSearch("SALÁTA");
    View search = page().getView();
    View button = search.findViewById(R.id.btn_filtering);
    // Text alone leaves the filter button disabled, and it is enabled once filters are chosen.
    assertFalse(button.isEnabled());
    click(search.findViewById(R.id.btn_glutenfree));
    click(search.findViewById(R.id.btn_lowcarb));
    assertTrue(button.isEnabled());
    // A chosen filter swaps its icon for the active drawable, which is checked by the resource id
    // Robolectric records.
    assertEquals(R.drawable.icon_filter_lowcarb,
        shadowOf(((ImageView) search.findViewById(R.id.filter_lowcarb)).getDrawable()).getCreatedFromResId());
    click(button);
    assertEquals(List.of("Paradicsomsaláta"), names(results()));
  }

  @Test
  public void aFilterTappedTwiceIsOffAgain() {
    openSearch("");
    View search = page().getView();
    click(search.findViewById(R.id.btn_blogger));
    click(search.findViewById(R.id.btn_blogger));
    // The second tap turns the filter off, which leaves no filter chosen, disables the button
    // again and restores the inactive icon.
    assertFalse(search.findViewById(R.id.btn_filtering).isEnabled());
    assertEquals(R.drawable.icon_filter_blogger_inactive,
        shadowOf(((ImageView) search.findViewById(R.id.filter_blogger)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void theBloggerFilterKeepsRecipesWithAnOwner() {
    openSearch("");
    View search = page().getView();
    click(search.findViewById(R.id.btn_blogger));
    click(search.findViewById(R.id.btn_vega));
    click(search.findViewById(R.id.btn_filtering));
    // Only recipes that meet both the blogger and the vega filter remain.
    assertEquals(List.of("Lencsefőzelék", "Csokoládés palacsinta", "Kakaós csiga"), names(results()));
  }

  @Test
  public void theKeyboardSearchActionSearches() {
    openSearch("csirke").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    idle(500);
    assertEquals(List.of("Rántott csirkemell"), names(results()));
  }

  @Test
  public void theFieldsZonesSearchAndClear() {
    SearchEditText field = openSearch("saláta");
    // This is 33 dp in pixels, rounded to the nearest: density 1 gives 33, and density 1.5 gives
    // (int)(49.5 + 0.5) = 50.
    int zone = (int) (33 * app.getResources().getDisplayMetrics().density + 0.5f);
    // A touch just left of the rightmost zone clears the field, while a touch inside that zone, as
    // below, starts the search.
    touch(field, field.getWidth() - zone - 5, 5);
    assertEquals("", field.getText().toString());
    field.setText("saláta");
    idle(600);
    touch(field, field.getWidth() - 5, 5);
    // Both recipes whose names contain the text come back.
    assertEquals(List.of("Gyümölcssaláta", "Paradicsomsaláta"), names(results()));
  }

  @Test
  public void resultsCarryBannersAndSortBackAndForth() {
    openSearch("").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    idle(500);
    ListView list = results();
    List<String> original = names(list);
    // An empty text with no filters returns all 12 recipes.
    assertEquals(12, original.size());
    // The banner shows on the fourth row, at index 3, and not on the third.
    assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.img_banner).getVisibility());
    assertEquals(View.GONE, row(list, 2).findViewById(R.id.img_banner).getVisibility());

    View page = page().getView();
    click(page.findViewById(R.id.btn_alphabetical));
    assertEquals(List.of("Csokoládés palacsinta", "Gulyásleves", "Gyümölcssaláta", "Halászlé", "Kakaós csiga",
        "Lekváros bukta", "Lencsefőzelék", "Paradicsomsaláta", "Rakott krumpli", "Rántott csirkemell",
        "Sajtos omlett", "Túrós csusza"), names(list));
    click(page.findViewById(R.id.btn_rating));
    // The sort buttons exclude one another, so choosing rating unchecks alphabetical.
    assertFalse(((CheckBox) page.findViewById(R.id.btn_alphabetical)).isChecked());
    assertEquals(List.of("Halászlé", "Rakott krumpli", "Gulyásleves", "Kakaós csiga", "Csokoládés palacsinta",
        "Lekváros bukta", "Rántott csirkemell", "Gyümölcssaláta", "Paradicsomsaláta", "Túrós csusza", "Sajtos omlett",
        "Lencsefőzelék"), names(list));
    click(page.findViewById(R.id.btn_hard));
    // The hard sort puts Halászlé last and a saláta first. A second tap on it brings back the
    // unsorted server order instead of a reversed one.
    assertEquals("Halászlé", names(list).get(11));
    assertTrue(names(list).get(0).endsWith("saláta"));
    click(page.findViewById(R.id.btn_hard));
    assertEquals(original, names(list));
  }

  @Test
  public void aRecycledRowKeepsTheThumbnailOfTheRecipeItShows() {
    openSearch("").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    idle(500);
    ListView list = results();
    SearchAdapter adapter = (SearchAdapter) list.getAdapter();
    ImageView first = list.getChildAt(0).findViewById(R.id.img_dish);
    waitFor("the first thumbnail", () -> first.getDrawable().getIntrinsicWidth() == 80);
    int last = adapter.getCount() - 1;
    // The last position must be off screen, so the row built for it below is a fresh view and not
    // one the list is showing.
    assertTrue(list.getLastVisiblePosition() < last);
    // The last row's view asks for its thumbnail and is scrolled back to the first recipe before it comes.
    View row = adapter.getView(last, null, list);
    adapter.getView(0, row, list);
    // The late thumbnail lands in the adapter's dishImages map, read by reflection. Once it is
    // there, the reused row must still show the first recipe's bitmap, the very same object.
    waitFor("the last thumbnail", () -> ((Map<?, ?>) ReflectionHelpers.getField(adapter, "dishImages"))
        .containsKey(adapter.getItem(last).getId()));
    assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(),
        ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_dish)).getDrawable()).getBitmap());
  }

  @Test
  public void noHitsShowsTheDialogAndGoesBackToTheSearch() {
    openSearch("pizza").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    // A search with no hits returns to the search page instead of a result page and shows the
    // zero-result message in an alert.
    waitFor("the no-hits dialog", () -> page() instanceof SearchPage);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Nincs a keresésnek megfelelő recept.", shadowOf(dialog).getMessage().toString());
  }
}
