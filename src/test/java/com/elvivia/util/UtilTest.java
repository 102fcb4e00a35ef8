/*
 * Checks the util helpers inside the app's test case: date parsing in RFC 822 and XSD formats, a
 * pool whose reserve waits for an add, the disk cache's byte budget and its recovery from a cut
 * list file, network change notices, the bug sender's activity and the bitmap recycle queue. The
 * time-zone check restores the JVM default in a finally block, since later tests share that
 * default.
 */
package com.elvivia.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.apicom.CacheKey;
import com.elvivia.util.container.SimplePool;
import com.elvivia.util.parser.DateParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class UtilTest extends AppTestCase {

  @Test
  public void datesParseInTheirFormats() throws Exception {
    assertEquals(1797330600000L,
        DateParser.parseRFC822("Tue, 15 Dec 2026 10:30:00 GMT", DateParser.getRFC822DateFormats()).getTime());
    // The colon of the offset is dropped, so "+01:00" is read as "+0100".
    assertEquals(1797327000000L,
        DateParser.parseXSDDateTime("2026-12-15T10:30:00+01:00", DateParser.getXSDDateFormats()).getTime());
    // A date in neither XSD format fails with ParseException instead of returning a value.
    assertThrows(ParseException.class,
        () -> DateParser.parseXSDDateTime("15/12/2026", DateParser.getXSDDateFormats()));
    // A trailing Z is UTC, whatever zone the phone is in.
    TimeZone zone = TimeZone.getDefault();
    // Budapest is never at UTC, so a parse that ignored the Z would give a different instant.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Budapest"));
    try {
      assertEquals(1797330600000L,
          DateParser.parseXSDDateTime("2026-12-15T10:30:00Z", DateParser.getXSDDateFormats()).getTime());
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void aParserAddedToTheEmptyPoolReachesTheOneWaitingForIt() throws Exception {
    SimplePool<String> pool = new SimplePool<>(1);
    String[] reserved = new String[1];
    // reserve runs on its own thread because it waits while the pool is empty. The 200 ms sleep
    // lets it start waiting before add, and the 2 s bound on join keeps a missed wake-up from
    // hanging the test.
    Thread waiting = new Thread(() -> reserved[0] = pool.reserve());
    waiting.start();
    Thread.sleep(200);
    pool.add("parser");
    waiting.join(2000);
    pool.shutdown();
    assertEquals("parser", reserved[0]);
  }

  @Test
  public void theDiskCacheEvictsOnlyWhatItsBudgetNeeds() throws Exception {
    long later = System.currentTimeMillis() + 3600000;
    Cache cache = new Cache();
    // Persistent values outgrowing the budget stay, and so do the keys put again smaller.
    CacheKey kept1 = new CacheKey(901, 99, 0), kept2 = new CacheKey(902, 99, 0);
    cache.put(kept1, new byte[600_000], Cache.PERSISTENT);
    cache.put(kept2, new byte[600_000], Cache.PERSISTENT);
    // These puts replace the two 600000-byte persistent values with 10-byte ones, one with an
    // expiry and one NONPERSISTENT.
    cache.put(kept1, new byte[10], later);
    cache.put(kept2, new byte[10], Cache.NONPERSISTENT);
    CacheKey shrunk = new CacheKey(903, 99, 0), old = new CacheKey(904, 99, 0), newest = new CacheKey(905, 99, 0);
    cache.put(shrunk, new byte[900_000], later);
    cache.put(shrunk, new byte[100_000], later);
    for (int i = 0; i < 3; i++)
      cache.put(new CacheKey(910 + i, 99, 0), new byte[10], later);
    cache.put(old, new byte[300_000], later);
    // Past the 1 MiB budget the oldest values go, as far as needed.
    cache.put(newest, new byte[900_000], later);
    cache.save();

    // A second Cache built after save must read back what was saved.
    Cache restarted = new Cache();
    assertEquals(10, ((byte[]) restarted.get(kept1, 0, later)).length);
    assertEquals(100_000, ((byte[]) restarted.get(shrunk, 0, later)).length);
    assertNull(restarted.get(old, 0, later));
    assertEquals(900_000, ((byte[]) restarted.get(newest, 0, later)).length);

    // A list file cut short, as by a kill while saving, leaves an empty list.
    File list = new File((String) ReflectionHelpers.getStaticField(Cache.class, "LISTDIR"), "1.list");
    new FileOutputStream(list).close();
    assertNotNull(new Cache());
  }

  @Test
  public void networkListenersHearOnlyChanges() {
    List<Integer> heard = new ArrayList<>();
    app.getNetwork().addOnChangeListener(heard::add);
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    // The loop sends no active network, then Wi-Fi twice. The second Wi-Fi broadcast changes
    // nothing, so only two notices may be heard.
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
    // resolveActivity finds the intent only if the manifest declares the activity.
    assertNotNull(app.getPackageManager().resolveActivity(started, 0));
  }

  @Test
  public void theRecycleQueueRecyclesWhatItHolds() {
    // The queue takes two bitmaps, and cleanup must recycle even the single bitmap of a queue that
    // is not yet full.
    Memory.BitmapRecycleQueue queue = new Memory.BitmapRecycleQueue(2);
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    queue.addBitmap(bitmap);
    queue.cleanup();
    assertTrue(bitmap.isRecycled());
  }
}
