/*
 * Checks pages whose content comes from the API or from string resources. The help page loads the
 * URL that the API answers with. The store page opens the sale PDF from an API-given address and
 * opens two links that come from resources.
 */
package com.elvivia.sparchef.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.R;

import org.junit.Test;

public class HelpAndStoreTest extends AppTestCase {

  @Test
  public void theHelpPageLoadsTheUrlTheApiNames() {
    menu(R.id.help);
    assertTrue(page() instanceof HelpPage);
    WebView web = page().getView().findViewById(R.id.web_help);
    // The URL comes back from the API asynchronously, so the test polls until the WebView has
    // loaded something.
    waitFor("the help page", () -> shadowOf(web).getLastLoadedUrl() != null);
    assertEquals("http://api.example/sugo.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void theStorePageOpensTheSalePdfTheContestAndTheCommunity() {
    menu(R.id.spar);
    assertTrue(page() instanceof SparPage);
    click(page().getView().findViewById(R.id.pdf));
    // A one-slot array lets the lambda store the intent it found, because a captured local
    // variable must be effectively final.
    Intent[] pdf = new Intent[1];
    waitFor("the sale PDF", () -> (pdf[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertEquals(Intent.ACTION_VIEW, pdf[0].getAction());
    assertEquals("http://api.example/akcios_ujsag.pdf", pdf[0].getDataString());
    click(page().getView().findViewById(R.id.contest));
    // These two links come from resources with no network step, so the intent is already there
    // after the click.
    assertEquals(app.getString(R.string.url_sparchef_page), shadowOf(app).getNextStartedActivity().getDataString());
    click(page().getView().findViewById(R.id.join));
    assertEquals(app.getString(R.string.url_facebook_page), shadowOf(app).getNextStartedActivity().getDataString());
  }
}
