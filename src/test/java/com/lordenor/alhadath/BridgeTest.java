/*
 * Exercises the native bridge that MainActivity's page talks to, under Robolectric shadows.
 * Features reports every WebView feature as supported, Provider captures the message listener and
 * document-start script that get registered, and Page records every evaluateJavascript call; these
 * statics outlive a single test, so start clears them before launching a fresh activity. post
 * wraps an action and its data in the JSON message shape, then delivers it through the captured
 * listener with a chosen origin and main-frame flag. The tests then read started intents, shared
 * preferences, toasts and the scripts evaluated in the page.
 */
package com.lordenor.alhadath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Plays the WebView provider that Robolectric lacks, then posts messages as the page would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.Provider.class, BridgeTest.Features.class, BridgeTest.Page.class, ShadowFirebaseMessaging.class},
    instrumentedPackages = {"androidx.webkit", "com.google.firebase.messaging"})
public class BridgeTest {
  // Makes every WebViewFeature check pass, so that code gated on a feature proceeds under
  // Robolectric.
  @Implements(WebViewFeature.class)
  public static class Features {
    @Implementation protected static boolean isFeatureSupported(String feature) { return true; }
  }

  // Replaces the two static registration calls, keeping the listener and the script in statics for
  // the tests; addDocumentStartJavaScript hands back null instead of a handler.
  @Implements(WebViewCompat.class)
  public static class Provider {
    static WebViewCompat.WebMessageListener listener;
    static String script;
    @Implementation protected static void addWebMessageListener(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener added) { listener = added; }
    @Implementation protected static ScriptHandler addDocumentStartJavaScript(WebView view, String added, Set<String> origins) { script = added; return null; }
  }

  /** Keeps every script evaluated in the page, in order. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final List<String> evaluated = new ArrayList<>();
    /**
     * Records the script before the superclass handles it, so the list order follows the call
     * order.
     */
    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      evaluated.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  private MainActivity activity;
  private WebView web;

  @Before public void start() {
    // Resets the shared statics before launch, so that any effect of the launch lands in empty
    // lists.
    ShadowFirebaseMessaging.subscribed.clear();
    ShadowFirebaseMessaging.succeed = true;
    Page.evaluated.clear();
    activity = LaunchTest.launch();
    web = LaunchTest.web(activity);
  }

  @After public void clearFirebase() { FirebaseApp.clearInstancesForTest(); }

  private void post(String origin, boolean mainFrame, String action, Object data) throws Exception {
    // A null data becomes JSONObject.NULL, so the message still has a data key, with the value
    // JSON null.
    String message = new JSONObject().put("action", action).put("data", data == null ? JSONObject.NULL : data).toString();
    // The last argument is the reply proxy, which these messages do not need.
    Provider.listener.onPostMessage(web, new WebMessageCompat(message), Uri.parse(origin), mainFrame, null);
  }

  // By default the message comes from the site's own origin in the main frame.
  private void post(String action, Object data) throws Exception { post("https://portal.example", true, action, data); }

  // Throws if no script has been evaluated yet.
  private String lastScript() { return Page.evaluated.get(Page.evaluated.size() - 1); }

  @Test public void scriptSetsTheStateThatItsFunctionsRead() {
    String script = Provider.script;
    // The script starts the page with asked false and status disabled, and defines each of the
    // four window objects that the page calls.
    assertTrue(script.contains("window.__lordenorNativeState={asked:false,status:\"disabled\"}"));
    assertFalse(script.contains("__harasta"));
    for (String name : new String[] {"LordenorNativeShare", "LordenorNativeImages", "LordenorNotifications", "LordenorAppInfo"})
      assertTrue(name, script.contains("window." + name + "="));
  }

  @Test public void shareOpensAChooserForOwnUrlsWithinTheCaps() throws Exception {
    post("share", new JSONObject().put("url", "https://portal.example/posts/news/42").put("title", "عنوان").put("text", "نص"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("عنوان", send.getStringExtra(Intent.EXTRA_SUBJECT));
    // The shared text joins the title, the text and the URL with newlines, and the subject is the
    // title alone.
    assertEquals("عنوان\nنص\nhttps://portal.example/posts/news/42", send.getStringExtra(Intent.EXTRA_TEXT));

    // These are refused without starting anything: a URL on another host, a 501-character title,
    // and no URL at all.
    post("share", new JSONObject().put("url", "https://other.example/x").put("title", "t"));
    post("share", new JSONObject().put("url", "https://portal.example/x").put("title", "t".repeat(501)));
    post("share", new JSONObject().put("title", "no url"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void saveImageWritesTheDecodedJpegToTheChosenDocument() throws Exception {
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    post("saveImage", "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(158, started.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
    assertEquals("image/jpeg", started.intent.getType());
    assertEquals("lordenor-photo.jpg", started.intent.getStringExtra(Intent.EXTRA_TITLE));

    Uri chosen = Uri.parse("content://docs/photo.jpg");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Registers the stream the shadow resolver returns for that URI, so the saved bytes can be
    // read back.
    shadowOf(activity.getContentResolver()).registerOutputStream(chosen, written);
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    // The bytes written equal the decoded base64 payload exactly.
    assertArrayEquals(jpeg, written.toByteArray());
    assertEquals("تم حفظ الصورة", ShadowToast.getTextOfLatestToast());

    // A cancel writes nothing, even when a later result arrives.
    post("saveImage", "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP));
    started = shadowOf(activity).getNextStartedActivityForResult();
    // After a cancel, a later OK result for the same request writes nothing, so the stream stays
    // at one image's length.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    assertEquals(jpeg.length, written.size());

    // Neither a PNG data URL nor invalid base64 starts a document picker.
    post("saveImage", "data:image/png;base64,iVBORw0KGgo=");
    post("saveImage", "data:image/jpeg;base64,@@not base64@@");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test public void longPressOnABlobImageOffersToSaveIt() {
    // A long press on an image whose source is a blob: URL is consumed, and a popup with a save
    // item is shown.
    shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "blob:https://portal.example/1"));
    assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    assertEquals("حفظ الصورة", menu.getMenu().getItem(0).getTitle().toString());
    menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
    // Choosing that item makes the page fetch the blob by its quoted URL and pass the result to
    // saveImage.
    assertTrue(lastScript().startsWith("fetch(" + JSONObject.quote("blob:https://portal.example/1") + ")"));
    assertTrue(lastScript().contains("LordenorNativeImages.saveImage(r.result)"));

    // An ordinary https image returns false, which leaves the long press to the WebView.
    shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://portal.example/a.jpg"));
    assertFalse(shadowOf(web).getOnLongClickListener().onLongClick(web));
  }

  private SharedPreferences push() { return activity.getSharedPreferences("lordenor_push", 0); }

  @Test public void notificationCommandsStoreTheChoiceAndPushTheState() throws Exception {
    // enable without the permission records asked and enabled, requests POST_NOTIFICATIONS with
    // code 166, subscribes to nothing yet, and pushes asked:true with status disabled.
    post("enable", null);
    assertTrue(push().getBoolean("asked", false));
    assertTrue(push().getBoolean("enabled", false));
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(166, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
    assertTrue(ShadowFirebaseMessaging.subscribed.isEmpty());
    assertEquals("window.__lordenorNativeState={asked:true,status:\"disabled\"}", lastScript());

    // Once the permission is granted and the result is reported, the topic subscription happens
    // after the looper runs the task's callbacks.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(166, asked.requestedPermissions, new int[] {0});
    ShadowLooper.idleMainLooper();
    assertEquals(List.of(PushManager.TOPIC), ShadowFirebaseMessaging.subscribed);
    // status re-sends the current state, which is now ready.
    post("status", null);
    assertEquals("window.__lordenorNativeState={asked:true,status:\"ready\"}", lastScript());

    // disable stores enabled as false and status as disabled, and then pushes the disabled state.
    post("disable", null);
    assertFalse(push().getBoolean("enabled", true));
    assertEquals("disabled", push().getString("status", null));
    assertEquals("window.__lordenorNativeState={asked:true,status:\"disabled\"}", lastScript());

    post("requestPermission", null);
    // requestPermission evaluates two scripts, and the second to last asks the page to open its
    // notifications UI.
    assertEquals("window.LordenorAppUI&&LordenorAppUI.openNotifications()", Page.evaluated.get(Page.evaluated.size() - 2));
  }

  @Test public void laterStoresAskedAndAFailedSubscriptionIsRetry() throws Exception {
    // later sets asked but leaves enabled unset.
    post("later", null);
    assertTrue(push().getBoolean("asked", false));
    assertFalse(push().getBoolean("enabled", false));

    // When the subscription task fails, enable with the permission granted leaves the push state
    // at retry.
    ShadowFirebaseMessaging.succeed = false;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    post("enable", null);
    ShadowLooper.idleMainLooper();
    assertEquals("retry", PushManager.state(activity));
  }

  @Test public void messagesFromElsewhereDoNothing() throws Exception {
    int before = Page.evaluated.size();
    // Messages from another origin, from a subframe, or sent after the WebView has loaded another
    // site's page change no preference and evaluate no script.
    post("https://other.example", true, "enable", null);
    post("https://portal.example", false, "enable", null);
    web.loadUrl("https://other.example/");
    post("enable", null);
    assertFalse(push().getBoolean("asked", false));
    assertEquals(before, Page.evaluated.size());
  }

  @Test public void checkForUpdateRunsAForcedCheck() throws Exception {
    post("checkForUpdate", null);
    // Joins the version-check thread that the bridge started, then drains the main looper so the
    // toast is shown.
    AppUpdatesTest.finishChecks();
    // The site has no host here, so the forced check ends in its failure toast.
    assertEquals("تعذر فحص التحديث؛ تحقق من الإنترنت وحاول مجدداً", ShadowToast.getTextOfLatestToast());
  }
}
