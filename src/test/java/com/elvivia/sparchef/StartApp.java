/*
 * Launches the app the way AppTestCase does, against the same shared ApiServer, but without any
 * assertions. It idles past the splash, renders the decor view into a bitmap, saves that bitmap as
 * a PNG, and prints the class of the page on top of the stack.
 */
package com.elvivia.sparchef;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.elvivia.widget.PageStack;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric: starts the recipe API stand-in, launches Application,
 * waits past the splash, writes a picture of the screen to target/StartApp.png and prints the page
 * on top. Run it with mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void run() throws Exception {
    // Shares the static server with AppTestCase, so it starts the server only when none is
    // running.
    AppTestCase.startApi();
    Application app = Robolectric.buildActivity(Application.class).setup().get();
    // The same 3 s that AppTestCase idles, enough for the splash's delayed steps to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

    View screen = app.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new android.graphics.Canvas(picture));
    FileOutputStream out = new FileOutputStream("target/StartApp.png");
    // PNG is lossless, so the quality argument of 100 has no effect.
    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();

    // pageStack is a non-public field of Application, so it is read by reflection.
    PageStack pageStack = ReflectionHelpers.getField(app, "pageStack");
    System.out.println("Page on top: " + pageStack.getCurrentPage().getClass().getSimpleName()
        + "; screen written to target/StartApp.png");
  }
}
