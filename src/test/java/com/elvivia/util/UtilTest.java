package com.elvivia.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.util.parser.DateParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UtilTest extends AppTestCase {

  @Test
  public void datesParseInTheirFormats() throws Exception {
    assertEquals(1797330600000L,
        DateParser.parseRFC822("Tue, 15 Dec 2026 10:30:00 GMT", DateParser.getRFC822DateFormats()).getTime());
    // The colon of the offset is dropped, so "+01:00" is read as "+0100".
    assertEquals(1797327000000L,
        DateParser.parseXSDDateTime("2026-12-15T10:30:00+01:00", DateParser.getXSDDateFormats()).getTime());
    assertThrows(ParseException.class,
        () -> DateParser.parseXSDDateTime("15/12/2026", DateParser.getXSDDateFormats()));
  }

  @Test
  public void networkListenersHearOnlyChanges() {
    List<Integer> heard = new ArrayList<>();
    app.getNetwork().addOnChangeListener(heard::add);
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    for (NetworkInfo info : new NetworkInfo[] {null, wifi, wifi}) {
      shadowOf(connectivity).setActiveNetworkInfo(info);
      app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      idle(100);
    }
    assertEquals(List.of(Network.TYPE_NONE, Network.TYPE_WIFI), heard);
  }

  @Test
  public void theBugSenderStartsItsDeclaredActivity() {
    assertEquals("SparChef v1.0r1", BugSender.getApplicationVersion(app));
    BugSender.startBugSender(app);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(BugSender.class.getName(), started.getComponent().getClassName());
    assertNotNull(app.getPackageManager().resolveActivity(started, 0));
  }

  @Test
  public void theRecycleQueueRecyclesWhatItHolds() {
    Memory.BitmapRecycleQueue queue = new Memory.BitmapRecycleQueue(2);
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    queue.addBitmap(bitmap);
    queue.cleanup();
    assertTrue(bitmap.isRecycled());
  }
}
