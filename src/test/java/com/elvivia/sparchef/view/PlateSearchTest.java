package com.elvivia.sparchef.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.object.Recipe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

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
    waitFor("results", () -> list.getAdapter().getCount() > 0);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      names.add(((Recipe) list.getAdapter().getItem(i)).getName());
    assertEquals(List.of("Kakaós csiga", "Lekváros bukta"), names);
    assertEquals("2", ((TextView) results.findViewById(R.id.num_hits)).getText().toString());
    assertEquals("30 perc", ((TextView) results.findViewById(R.id.txt_hard_any)).getText().toString());
    assertEquals(R.drawable.icon_dish_breakfast, resourceOf(results.findViewById(R.id.img_type)));
    assertEquals(R.drawable.icon_hit_cake, resourceOf(results.findViewById(R.id.img_ingredient)));
  }

  private static int resourceOf(ImageView image) {
    return shadowOf(image.getDrawable()).getCreatedFromResId();
  }
}
