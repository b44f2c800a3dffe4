/*
 * Drives AppUpdates against a local HTTP server that answers the version JSON path with whatever
 * status and body the test last set, and counts each request. Each test goes through check, which
 * sets the body, calls AppUpdates.check and then finishChecks, so that dialogs and toasts posted
 * from the background check exist before the assertions run. The update dialog is inspected
 * through the HTML its WebView loaded and through the methods of its JavaScript interface, which
 * are invoked by reflection. The last test calls UpdatePolicy directly.
 */
package com.lordenor.alhadath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 10 against a local stand-in of the site's android-app-version.json. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
  private HttpServer server;
  /**
   * Counts the requests the server has answered, which shows whether a background check reached
   * the network or skipped it.
   */
  private final AtomicInteger fetches = new AtomicInteger();
  /**
   * Marked volatile because the server's handler thread reads status and body while the test
   * thread writes them.
   */
  private volatile int status = 200;
  private volatile String body = "";
  private String home;
  private MainActivity activity;
  private AppUpdates updates;

  @Before public void start() throws Exception {
    // Port 0 lets the system pick a free loopback port, and a backlog of 0 takes the system
    // default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/android-app-version.json", exchange -> {
      fetches.incrementAndGet();
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // The declared length is the UTF-8 byte count rather than the character count, so bodies
      // with multibyte characters are framed correctly.
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    // home ends with a slash, and the expected download URL is home followed by the manifest's
    // path without its leading slash.
    home = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    activity = LaunchTest.launch();
    // 265 is the installed version code, so every manifest below with versionCode 270 describes a
    // newer build.
    updates = new AppUpdates(activity, 265, home);
  }

  @After public void stop() {
    updates.destroy();
    server.stop(0);
    // Clears the FirebaseApp instances so that the next test's activity launch starts from none.
    FirebaseApp.clearInstancesForTest();
  }

  /** Waits for running checks, then runs what they posted to the UI thread. */
  static void finishChecks() throws InterruptedException {
    // Thread.getAllStackTraces holds only live threads, so a check that has already ended is
    // skipped, and each running one is joined for up to 20 seconds.
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().equals("Lordenor version check")) thread.join(20000);
    // Idling runs after the joins, so whatever the threads posted to the main looper is delivered
    // before the caller asserts.
    ShadowLooper.idleMainLooper();
  }

  private void check(boolean force, String json) throws InterruptedException {
    body = json;
    updates.check(force);
    finishChecks();
  }

  /**
   * Spells the code as major.minor in the APK name: for 270, 270 / 100 gives 2 and 270 % 100 gives
   * 70, which produces app-2.70.apk; %02d turns a remainder of 5 into 05.
   */
  private static String manifest(int latest, int minimum) {
    return "{\"versionCode\":" + latest + ",\"minimumVersionCode\":" + minimum
      + ",\"downloadUrl\":\"/downloads/lordenor-alhadath-app-" + latest / 100 + "." + String.format("%02d", latest % 100) + ".apk\"}";
  }

  private static WebView content(Dialog dialog) {
    return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Looks up the object registered as the page's LordenorUpdate interface and invokes its named
   * no-argument public method, as the page's script would; setAccessible lets the call go through
   * even when the bridge class itself is not public.
   */
  private static Object call(Dialog dialog, String method) throws Exception {
    Object bridge = shadowOf(content(dialog)).getJavascriptInterface("LordenorUpdate");
    Method named = bridge.getClass().getMethod(method);
    named.setAccessible(true);
    return named.invoke(bridge);
  }

  private static String page(Dialog dialog) {
    return shadowOf(content(dialog)).getLastLoadDataWithBaseURL().data;
  }

  @Test public void newerBuildOpensTheDialogThatDownloads() throws Exception {
    check(false, manifest(270, 0));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertTrue(page(dialog).contains("الإصدار 2.70"));
    assertTrue(page(dialog).contains("LordenorUpdate.download()"));
    call(dialog, "download");
    // The download opens as an ACTION_VIEW intent whose URL is the manifest path resolved against
    // home, with ?v= and the versionCode appended.
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(home + "downloads/lordenor-alhadath-app-2.70.apk?v=270", opened.getDataString());
  }

  @Test public void requiredUpdateCannotBePutOff() throws Exception {
    // A minimum of 268 is above the installed 265, so the update is required: the dialog cannot be
    // cancelled and the page script receives true.
    check(true, manifest(270, 268));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertFalse(shadowOf(dialog).isCancelable());
    assertTrue(page(dialog).contains("if (true)"));
    // On a required update, later leaves the dialog showing and stores no snooze time.
    call(dialog, "later");
    ShadowLooper.idleMainLooper();
    assertTrue(dialog.isShowing());
    assertEquals(0, activity.getSharedPreferences("lordenor_updates", 0).getLong("later_270", 0));
  }

  @Test public void laterSnoozesABackgroundCheckButNotAForcedOne() throws Exception {
    // A minimum of 265 equals the installed code, so this update is optional and the dialog can be
    // cancelled.
    check(true, manifest(270, 265));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(shadowOf(dialog).isCancelable());
    assertTrue(page(dialog).contains("if (false)"));
    call(dialog, "later");
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    // The snooze is stored under later_ followed by the versionCode, as a time later than now.
    assertTrue(activity.getSharedPreferences("lordenor_updates", 0).getLong("later_270", 0) > System.currentTimeMillis());

    // The next start's background check finds the snooze.
    updates = new AppUpdates(activity, 265, home);
    // The fresh instance still fetches, bringing fetches to 2, but it shows no new dialog because
    // of the stored snooze; the forced check that follows ignores the snooze and opens a new one.
    check(false, manifest(270, 265));
    assertEquals(2, fetches.get());
    assertSame(dialog, ShadowDialog.getLatestDialog());
    check(true, manifest(270, 265));
    assertNotSame(dialog, ShadowDialog.getLatestDialog());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test public void forcedChecksToastWhatTheyFound() throws Exception {
    check(true, manifest(265, 0));
    assertEquals("نسختك محدثة · 2.65", ShadowToast.getTextOfLatestToast());
    // A manifest that lacks minimumVersionCode and whose downloadUrl points at another host gets
    // the incomplete-data toast rather than the failure toast.
    check(true, "{\"versionCode\":270,\"downloadUrl\":\"https://evil.example/x.apk\"}");
    assertEquals("بيانات التحديث غير مكتملة؛ حاول لاحقاً", ShadowToast.getTextOfLatestToast());
    String failed = "تعذر فحص التحديث؛ تحقق من الإنترنت وحاول مجدداً";
    // Each of these counts as a failed check: text that is not JSON, a missing versionCode, a
    // minimum above the latest, and a valid manifest followed by 16000 spaces, where the length
    // alone causes the failure.
    for (String bad : new String[] {"not json", "{\"downloadUrl\":\"/downloads/lordenor-alhadath-app-2.70.apk\"}", "{\"versionCode\":270,\"minimumVersionCode\":271}", manifest(270, 0) + " ".repeat(16000)}) {
      ShadowToast.reset();
      check(true, bad);
      // The offending body serves as the assertion message, so a failure names the input that got
      // through.
      assertEquals(bad, failed, ShadowToast.getTextOfLatestToast());
    }
    // A 404 fails even though its body is a valid manifest, and no dialog is opened.
    status = 404;
    ShadowToast.reset();
    check(true, manifest(270, 0));
    assertEquals(failed, ShadowToast.getTextOfLatestToast());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test public void backgroundChecksStayQuietAndWaitAMinuteAfterAGoodOne() throws Exception {
    status = 500;
    // Failed background checks, one with a 500 status and one with a body that is not JSON, both
    // reach the server but show no toast and no dialog.
    check(false, manifest(270, 0));
    check(false, "not json");
    assertEquals(2, fetches.get());
    assertNull(ShadowToast.getLatestToast());
    assertNull(ShadowDialog.getLatestDialog());

    status = 200;
    // After a good check that finds no update, the next background check is skipped: fetches only
    // reaches 3, so the newer 270 manifest is never read.
    check(false, manifest(265, 0));
    check(false, manifest(270, 0));
    assertEquals(3, fetches.get());
    assertNull(ShadowToast.getLatestToast());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test public void policyBoundsNewerAndRequired() {
    // From these cases, newer holds only when the second argument exceeds the first, the first is
    // not 0, and the third lies between 0 and the second inclusive.
    assertTrue(UpdatePolicy.newer(265, 270, 0));
    assertTrue(UpdatePolicy.newer(265, 270, 270));
    assertFalse(UpdatePolicy.newer(0, 270, 0));
    assertFalse(UpdatePolicy.newer(265, 265, 0));
    assertFalse(UpdatePolicy.newer(265, 270, -1));
    assertFalse(UpdatePolicy.newer(265, 270, 271));
    // required holds when the second argument exceeds the first: 266 over 265 is true, and 265
    // over 265 is false.
    assertTrue(UpdatePolicy.required(265, 266));
    assertFalse(UpdatePolicy.required(265, 265));
  }
}
