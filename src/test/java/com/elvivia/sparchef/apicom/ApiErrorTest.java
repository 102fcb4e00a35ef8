/*
 * Checks how the API client reacts to failures. In one case every connection is dropped; the test
 * counts the attempts, with its own socket in place of the stopped ApiServer. It also covers a
 * server that cannot be reached, an unknown recipe that must not be asked for again, and the
 * parsing of a tag list. Each error case has to end in the connection-error dialog.
 */
package com.elvivia.sparchef.apicom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.object.RecipeTag;
import com.elvivia.sparchef.apicom.object.RecipeTags;
import com.elvivia.sparchef.view.HelpPage;
import com.elvivia.sparchef.view.RecipePage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ApiErrorTest extends AppTestCase {

  /**
   * The dialog appears only after all network attempts are done, so the test polls for it. The
   * title must be the connection-error string.
   */
  private AlertDialog errorDialog() {
    waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(app.getString(R.string.error_connection), shadowOf(dialog).getTitle().toString());
    return dialog;
  }

  @Test
  public void aServerThatDropsEveryConnectionIsTriedThreeTimesThenTold() throws Exception {
    withApiDown(() -> {
      AtomicInteger connections = new AtomicInteger();
      Thread server = null;
      try (ServerSocket dropping = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
        server = new Thread(() -> {
          try {
            // Each connection is accepted, counted and closed at once. The loop ends only when
            // accept throws, which happens when the try block above closes the socket.
            while (true)
              try (Socket s = dropping.accept()) {
                connections.incrementAndGet();
              }
          } catch (Exception closed) {
          }
        });
        server.start();
        menu(R.id.help);
        errorDialog();
        // HttpClient itself sends a dropped GET four times; the page asks three times.
        assertEquals(12, connections.get());
      } catch (java.io.IOException e) {
        // Runnable cannot throw checked exceptions, so the IOException is wrapped.
        throw new AssertionError(e);
      } finally {
        // A socket closed while another thread accepts on it lets port 80 go only when that thread ends.
        try {
          if (server != null)
            server.join();
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    });
  }

  @Test
  public void anUnreachableServerEndsInTheDialog() throws Exception {
    withApiDown(() -> {
      // The help page asks the API for its URL, so with nothing listening that request fails.
      menu(R.id.help);
      errorDialog();
      // The error does not pop the page that asked.
      assertTrue(page() instanceof HelpPage);
    });
  }

  @Test
  public void anUnknownRecipeIsToldWithoutRetrying() {
    // The hit counter belongs to the shared server, so the test compares with the count taken
    // before it runs.
    int before = api.hits("/mobil_app/recipe/99");
    pageStack().push(new RecipePage(pageStack(), 99));
    errorDialog();
    // Exactly one more hit means the not-found answer was not retried.
    assertEquals(before + 1, api.hits("/mobil_app/recipe/99"));
  }

  @Test
  public void getTagsAnswersTheTagsOfTheAskedType() {
    List<Object> answers = new ArrayList<>();
    // The caller lambda receives the parsed answer on whatever thread the command uses; the test
    // only collects it and polls.
    new Command.Builder().setCaller((o, cmd, userData) -> answers.add(o)).build().getTags(2);
    waitFor("the tags", () -> !answers.isEmpty());
    List<String> names = new ArrayList<>();
    for (RecipeTag tag : ((RecipeTags) answers.get(0)).getTags()) {
      assertEquals(2, tag.getTagType());
      names.add(tag.getId() + " " + tag.getName());
    }
    // Every tag must be of type 2; the list is compared in the order the answer gives it.
    assertEquals(List.of("22 Reggeli", "23 Előétel", "24 Leves", "25 Főétel", "26 Saláta", "27 Desszert",
        "28 Főzelék"), names);
  }
}
