package com.elvivia.sparchef.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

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
    waitFor("results", () -> list.getAdapter().getCount() > 0);
    return list;
  }

  @Test
  public void textAndFiltersSearchThroughTheButton() {
    openSearch("SALÁTA");
    View search = page().getView();
    View button = search.findViewById(R.id.btn_filtering);
    assertFalse(button.isEnabled());
    click(search.findViewById(R.id.btn_glutenfree));
    click(search.findViewById(R.id.btn_lowcarb));
    assertTrue(button.isEnabled());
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
    int zone = (int) (33 * app.getResources().getDisplayMetrics().density + 0.5f);
    touch(field, field.getWidth() - zone - 5, 5);
    assertEquals("", field.getText().toString());
    field.setText("saláta");
    idle(600);
    touch(field, field.getWidth() - 5, 5);
    assertEquals(List.of("Gyümölcssaláta", "Paradicsomsaláta"), names(results()));
  }

  @Test
  public void resultsCarryBannersAndSortBackAndForth() {
    openSearch("").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    idle(500);
    ListView list = results();
    List<String> original = names(list);
    assertEquals(12, original.size());
    assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.img_banner).getVisibility());
    assertEquals(View.GONE, row(list, 2).findViewById(R.id.img_banner).getVisibility());

    View page = page().getView();
    click(page.findViewById(R.id.btn_alphabetical));
    assertEquals(List.of("Csokoládés palacsinta", "Gulyásleves", "Gyümölcssaláta", "Halászlé", "Kakaós csiga",
        "Lekváros bukta", "Lencsefőzelék", "Paradicsomsaláta", "Rakott krumpli", "Rántott csirkemell",
        "Sajtos omlett", "Túrós csusza"), names(list));
    click(page.findViewById(R.id.btn_rating));
    assertFalse(((CheckBox) page.findViewById(R.id.btn_alphabetical)).isChecked());
    assertEquals("Halászlé", names(list).get(0));
    assertEquals("Lencsefőzelék", names(list).get(11));
    click(page.findViewById(R.id.btn_hard));
    assertEquals("Halászlé", names(list).get(11));
    assertTrue(names(list).get(0).endsWith("saláta"));
    click(page.findViewById(R.id.btn_hard));
    assertEquals(original, names(list));
  }

  @Test
  public void noHitsShowsTheDialogAndGoesBackToTheSearch() {
    openSearch("pizza").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    waitFor("the no-hits dialog", () -> page() instanceof SearchPage);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Nincs a keresésnek megfelelő recept.", shadowOf(dialog).getMessage().toString());
  }
}
