/*
 * Tests the WebViewClient and WebChromeClient that MainActivity installs on its WebView, by
 * calling their callbacks directly on a freshly launched activity. The areas covered are serving
 * the bundled or cached shell and assets through shouldInterceptRequest, sending off-site links
 * and downloads to other apps, the file chooser and its callback, full-screen custom views with
 * back handling, and load errors. request builds a minimal WebResourceRequest and params a
 * FileChooserParams with a fixed mode and accept types. cache writes latest-web.html into the
 * files directory with a chosen data-build value, which decides whether the cached or the bundled
 * shell is served.
 */
package com.lordenor.alhadath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  private MainActivity activity;
  private WebView web;
  private WebViewClient client;

  @Before public void start() {
    activity = LaunchTest.launch();
    web = LaunchTest.web(activity);
    client = shadowOf(web).getWebViewClient();
  }

  @After public void clearFirebase() { FirebaseApp.clearInstancesForTest(); }

  /**
   * Reports a GET made with a user gesture and no headers, so only the URL and the main-frame flag
   * vary between calls.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private WebResourceResponse get(String url, boolean mainFrame) {
    // Returns null when the client leaves the request to the network.
    return client.shouldInterceptRequest(web, request(url, mainFrame));
  }

  private static String body(WebResourceResponse response) throws IOException {
    // Reads the whole stream, which consumes it, so call this once per response.
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  private void cache(String build) throws IOException {
    try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "latest-web.html"))) {
      out.write(("<html data-build=\"" + build + "\">cached</html>").getBytes(StandardCharsets.UTF_8));
    }
  }

  @Test public void homeServesTheBundledShellWithLocalHeaders() throws IOException {
    // Both the root and /index.html get the bundled shell, with build V265, no-store caching and a
    // frame-ancestors 'none' policy.
    for (String url : new String[] {"https://portal.example/", "https://portal.example/index.html"}) {
      WebResourceResponse response = get(url, true);
      assertEquals(200, response.getStatusCode());
      assertEquals("text/html", response.getMimeType());
      assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
      assertTrue(response.getResponseHeaders().get("Content-Security-Policy").contains("frame-ancestors 'none'"));
      assertTrue(body(response).contains("data-build=\"V265\""));
    }
  }

  @Test public void cachedShellFromV265IsPreferredAndEndsBundledFiles() throws IOException {
    // A cached build V200 is ignored, so the bundled V265 shell is served and bundled assets are
    // still intercepted.
    cache("V200");
    assertTrue(body(get("https://portal.example/", true)).contains("V265"));
    assertNotNull(get("https://portal.example/styles/app.css", false));

    // With cached build V270, the cached file is served verbatim and bundled assets are no longer
    // intercepted.
    cache("V270");
    assertEquals("<html data-build=\"V270\">cached</html>", body(get("https://portal.example/", true)));
    assertNull(get("https://portal.example/styles/app.css", false));
  }

  @Test public void bundledFilesComeFromAssetsForListedPathsOnly() throws IOException {
    // A listed asset is served from assets with a MIME type taken from its extension, and the body
    // is the file's text.
    WebResourceResponse css = get("https://portal.example/styles/app.css", false);
    assertEquals("text/css", css.getMimeType());
    assertTrue(body(css).contains("#6B1F2A"));
    // Null is returned for a path containing .., for another host, for a path outside the listed
    // directories, and for a listed directory's file that is absent from assets.
    assertNull(get("https://portal.example/styles/../index.html", false));
    assertNull(get("https://other.example/styles/app.css", false));
    assertNull(get("https://portal.example/posts/news/1", false));
    assertNull(get("https://portal.example/styles/missing.css", false));
  }

  @Test public void linksOffTheSiteOpenInAnotherAppForListedSchemes() {
    ShadowActivity shadow = shadowOf(activity);
    // Off-site http and https links, and mailto, tel, whatsapp and tg links, are consumed and
    // opened with ACTION_VIEW on the same URL.
    for (String url : new String[] {"https://other.example/a", "http://other.example/", "mailto:a@b.example", "tel:123", "whatsapp://send?text=x", "tg://resolve"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
      Intent opened = shadow.getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(url, opened.getDataString());
    }
    // javascript:, intent: and relative URLs are consumed but open nothing.
    for (String url : new String[] {"javascript:alert(1)", "intent://x#Intent;end", "relative/page"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
      assertNull(shadow.getNextStartedActivity());
    }
    // Main-frame navigation on the site itself, and subframe navigation anywhere, stay in the
    // WebView.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://portal.example/posts/news/1", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/frame", false)));

    // A download opens its URL in another app.
    shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.example/file.pdf", "ua", "", "application/pdf", 10);
    assertEquals("https://cdn.example/file.pdf", shadow.getNextStartedActivity().getDataString());

    // With checkActivities on, starting an activity that no app resolves throws, so the no-app
    // toast path runs.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(web, request("tg://resolve", true));
    assertEquals("لا يوجد تطبيق لفتح الرابط", ShadowToast.getTextOfLatestToast());
  }

  private static WebChromeClient.FileChooserParams params(int mode, String... types) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test public void fileChooserAnswersWithOneSeveralOrNoUris() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");

    // Single mode starts ACTION_OPEN_DOCUMENT with request code 153 and the page's accept types,
    // and answers with the one URI returned.
    assertTrue(chrome.onShowFileChooser(web, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(153, started.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    assertArrayEquals(new String[] {"image/*"}, started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(a));
    assertArrayEquals(new Uri[] {a}, answers.get(0));

    // Multiple mode sets EXTRA_ALLOW_MULTIPLE and answers with every ClipData item, in order.
    chrome.onShowFileChooser(web, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ""));
    started = shadowOf(activity).getNextStartedActivityForResult();
    assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent several = new Intent();
    several.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(a)));
    several.getClipData().addItem(new ClipData.Item(b));
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, several);
    assertArrayEquals(new Uri[] {a, b}, answers.get(1));

    chrome.onShowFileChooser(web, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN));
    started = shadowOf(activity).getNextStartedActivityForResult();
    // A cancelled pick answers null.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertNull(answers.get(2));

    // A second chooser answers the first with null; onDestroy answers the open one.
    chrome.onShowFileChooser(web, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN));
    chrome.onShowFileChooser(web, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN));
    assertNull(answers.get(3));
    activity.onDestroy();
    // There are five answers: the fourth is the null given to the displaced chooser, and the fifth
    // is the null that onDestroy gives the open one.
    assertEquals(5, answers.size());
    assertNull(answers.get(4));
  }

  @Test public void fileChooserWithoutPickerAnswersNullAndToasts() {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    List<Uri[]> answers = new ArrayList<>();
    // With no picker to resolve, the callback is answered null at once, exactly one time, and a
    // toast is shown.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params(WebChromeClient.FileChooserParams.MODE_OPEN));
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    assertEquals("تعذر فتح منتقي الملفات", ShadowToast.getTextOfLatestToast());
  }

  @Test public void backClosesFullScreenThenWalksHistoryThenLeaves() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    View video = new View(activity), second = new View(activity);
    boolean[] hidden = new boolean[2];
    // A custom view hides the WebView and is added as the top child of the frame.
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(View.GONE, web.getVisibility());
    assertSame(video, LaunchTest.frame(activity).getChildAt(LaunchTest.frame(activity).getChildCount() - 1));
    // A second custom view while one is showing is refused: its hide callback runs at once and it
    // is never attached.
    chrome.onShowCustomView(second, () -> hidden[1] = true);
    assertTrue(hidden[1]);
    assertNull(second.getParent());

    // Back first leaves full screen, running the first view's callback, detaching it and showing
    // the WebView again.
    activity.onBackPressed();
    assertTrue(hidden[0]);
    assertNull(video.getParent());
    assertEquals(View.VISIBLE, web.getVisibility());

    // Back then steps through history while the WebView can go back, and finishes the activity
    // once it cannot.
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void loadErrorsHideTheSplashAndToastForThePageOnly() {
    boolean[] cancelled = {false};
    // An SSL error is cancelled rather than allowed to proceed, and the splash is removed once the
    // looper runs.
    client.onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
    ShadowLooper.idleMainLooper();
    assertTrue(cancelled[0]);
    assertEquals(1, LaunchTest.frame(activity).getChildCount());

    // An error on a subresource stays silent, and only a main-frame error shows a toast.
    client.onReceivedError(web, request("https://portal.example/styles/x.css", false), null);
    assertNull(ShadowToast.getLatestToast());
    client.onReceivedError(web, request("https://portal.example/", true), null);
    assertEquals("تعذر فتح الصفحة. أعد المحاولة.", ShadowToast.getTextOfLatestToast());
  }
}
