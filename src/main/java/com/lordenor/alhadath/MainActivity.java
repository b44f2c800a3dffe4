/*
 * Shows the site in a full-screen WebView and decides, on each home-page load, which HTML shell to
 * serve: the bundled asset, a cached copy, or a fresh network copy. own() gates every privileged
 * path, including navigation, request interception, the JavaScript bridge and long-press image
 * saving, so that each acts only for https pages on the home host. Pages call native code through
 * a web message listener that saves JPEG data, shares links and drives PushManager and AppUpdates.
 * Results come back through onActivityResult, keyed by request codes 158 and 153. Once shell()
 * picks a non-bundled copy, it clears bundled, and APK assets stop being served.
 */
package com.lordenor.alhadath;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String HOME     = "https://portal.example/";
  private WebView    web;
  private FrameLayout frame;
  private ImageView  splash;
  /**
   * Launch time in milliseconds, set in onCreate and used by hideSplash to compute its delay.
   */
  private long       start;
  /**
   * The page's custom full-screen view and its callback are set together in onShowCustomView and
   * cleared together by closeFullScreen.
   */
  private View       fullScreen;
  private WebChromeClient.CustomViewCallback fullCallback;
  /**
   * WebView's pending file-chooser callback. It must receive exactly one value, null or URIs,
   * before it is dropped.
   */
  private ValueCallback<Uri[]> fileCallback;

  private static final int BUILD = 228;
  private boolean secureBridgeAvailable = false;
  /**
   * Decoded JPEG bytes kept between the saveImage command and the request-158 result that writes
   * them.
   */
  private byte[] pendingImage;
  private AppUpdates appUpdates;
  /**
   * Starts true so that APK assets are served. shell() sets it false once a cached or network copy
   * is chosen, and nothing sets it back. It is volatile because request interception reads it off
   * the main thread.
   */
  private volatile boolean bundled = true;

  // تطابق صارم: نفس البروتوكول، النطاق، المنفذ، وبدون بيانات دخول في العنوان.
  private boolean own(Uri uri) {
    return "https".equals(uri.getScheme()) &&
           "portal.example".equalsIgnoreCase(uri.getHost()) &&
           (uri.getPort() == -1 || uri.getPort() == 443) &&
           uri.getUserInfo() == null;
  }

  private void external(Uri uri) {
    // A null scheme, such as a relative or malformed URL, and any scheme outside this list, such
    // as intent: or javascript:, are dropped without feedback.
    String protocol = uri.getScheme();
    if (protocol == null || (
        !protocol.equals("https") && !protocol.equals("http") &&
        !protocol.equals("mailto") && !protocol.equals("tel") &&
        !protocol.equals("whatsapp") && !protocol.equals("tg"))) return;
    try {
      // If no app handles the URI, startActivity throws, and the catch shows a toast instead.
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (Exception e) {
      Toast.makeText(
        this,
        "لا يوجد تطبيق لفتح الرابط",
        Toast.LENGTH_SHORT
      ).show();
    }
  }

  /**
   * Closes the given stream in every case. An empty stream yields a zero-length array.
   */
  private byte[] read(InputStream input) throws IOException {
    try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = stream.read(buffer)) != -1) {
        // The cap is checked before each write, so a body of exactly 8,000,000 bytes passes and
        // one more byte throws.
        if (output.size() + count > 8_000_000) throw new IOException("too large");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  private int version(String html) {
    // Matches dataset.build= or data-build= followed by a quoted V and digits. For example,
    // data-build="V270" gives 270.
    Matcher matcher = Pattern
      .compile("(?:dataset\\.build=|data-build=)['\"]V(\\d+)['\"]")
      .matcher(html);
    // Markup with no marker gives 0, so it never reaches the 265 threshold in shell(). Too many
    // digits make parseInt throw, and the callers' catch blocks absorb that.
    return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
  }

  /**
   * Lives in the app's private files directory and is overwritten whenever a network copy is
   * accepted.
   */
  private File cached() { return new File(getFilesDir(), "latest-web.html"); }

  private byte[] shell() throws IOException {
    // This read sits outside any try. A missing asset therefore throws to shouldInterceptRequest,
    // which then lets the request go to the network.
    byte[] baseline = read(getAssets().open("public/index.html"));
    byte[] selected = baseline;
    try {
      File file = cached();
      if (file.isFile()) {
        byte[] candidate = read(new FileInputStream(file));
        // A cached copy counts only if it is marked V265 or later. Older caches stay on disk but
        // are ignored.
        if (version(new String(candidate, StandardCharsets.UTF_8)) >= 265) {
          selected = candidate;
          bundled = false;
        }
      }
    } catch (Exception ignored) {}

    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(
        HOME + "index.html?android=265&t=" + System.currentTimeMillis()
      ).openConnection();
      // These short timeouts bound how long the main-frame load waits when the network is slow.
      connection.setConnectTimeout(1_200);
      connection.setReadTimeout(1_800);
      connection.setUseCaches(false);
      // Redirects are not followed, so a 3xx response is treated like any other non-200 and the
      // current selection is kept.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Cache-Control", "no-cache");
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        byte[] candidate = read(connection.getInputStream());
        int candidateVersion = version(new String(candidate, StandardCharsets.UTF_8));
        int selectedVersion = version(new String(selected, StandardCharsets.UTF_8));
        // Ties go to the network copy. With a cached V270, a network V268 is ignored, while a
        // network V270 replaces the cache and is rewritten to disk.
        if (candidateVersion >= 265 && candidateVersion >= selectedVersion) {
          selected = candidate;
          bundled = false;
          // If this write throws, the catch swallows it, and the network copy stays selected for
          // this load.
          try (FileOutputStream output = new FileOutputStream(cached())) { output.write(selected); }
        }
      }
    } catch (Exception ignored) {
      // بدون إنترنت تُحفظ النسخة المخبأة من الإطلاق الأخير، أو النسخة المثبتة مع التطبيق.
    } finally {
      if (connection != null) connection.disconnect();
    }
    // With no network, the result is the cache if it qualified, otherwise the bundled asset.
    return selected;
  }

  private String bridgeState() {
    // Builds a JavaScript object literal with unquoted keys, such as {asked:true,status:"x"}. Only
    // status is passed through JSONObject.quote, so its quotes and backslashes are escaped, while
    // asked goes in by its string form.
    return "{asked:" + PushManager.asked(this) + ",status:" +
      JSONObject.quote(PushManager.state(this)) + "}";
  }

  private void refreshBridgeState() {
    // A null URL becomes "", which own() rejects, so state is pushed only into home-host pages.
    if (web == null || !own(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) return;
    web.evaluateJavascript(
      "window.__lordenorNativeState=" + bridgeState(),
      null
    );
  }

  private void installSecureBridge() {
    // Both features are required. Without either, no listener or script is installed and the page
    // sees none of the Lordenor* objects.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
        !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    // The listener and the document-start script share this origin set.
    Set<String> allowedOrigins = Collections.singleton("https://portal.example");
    WebViewCompat.addWebMessageListener(web, "LordenorSecure", allowedOrigins,
      (view, message, sourceUri, isMainFrame, reply) -> {
        // Checks both the sender and the view's current URL, because a message can arrive after
        // the view has navigated elsewhere.
        if (!isMainFrame || !own(sourceUri)) return;
        String currentUrl = view.getUrl();
        if (currentUrl == null || !own(Uri.parse(currentUrl))) return;
        String raw = message.getData();
        // The extra 100 characters over the data-URL cap leave room for the JSON envelope around
        // it.
        if (raw == null || raw.length() > 22_000_100) return;
        try {
          JSONObject envelope = new JSONObject(raw);
          String command = envelope.optString("action");
          if (command.equals("saveImage")) {
            String dataUrl = envelope.optString("data");
            // هذا السقف يمنع استنزاف الذاكرة.
            if (!dataUrl.startsWith("data:image/jpeg;base64,") || dataUrl.length() > 22_000_000) return;
            // Decodes everything after the first comma. Invalid Base64 throws, and the catch
            // clears pendingImage.
            pendingImage = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_TITLE, "lordenor-photo.jpg");
            // Request code 158 matches the save branch in onActivityResult.
            startActivityForResult(intent, 158);
          } else if (command.equals("share")) {
            JSONObject data = envelope.optJSONObject("data");
            if (data == null) return;
            String url = data.optString("url");
            String title = data.optString("title");
            String text = data.optString("text");
            // optString returns "" for a missing key, and "" has no scheme. A share without an own
            // URL is therefore dropped.
            if (url.length() > 2_048 || title.length() > 500 ||
                text.length() > 10_000 || !own(Uri.parse(url))) return;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + text + "\n" + url);
            startActivity(Intent.createChooser(intent, "مشاركة المنشور"));
          } else if (command.equals("requestPermission")) {
            // Hands control back to the page's own notifications UI. No permission is requested
            // natively at this point.
            web.evaluateJavascript("window.LordenorAppUI&&LordenorAppUI.openNotifications()", null);
          } else if (command.equals("enable")) {
            PushManager.enable(this);
          } else if (command.equals("disable")) {
            PushManager.disable(this);
          } else if (command.equals("later")) {
            PushManager.defer(this);
          } else if (command.equals("checkForUpdate")) {
            if (appUpdates != null) appUpdates.check(true);
          }
          // Runs after every parsed command, including unknown actions, so the page's state
          // snapshot stays current.
          refreshBridgeState();
        } catch (Exception ignored) {
          pendingImage = null;
        }
      });
    // يُحقن الجسر في الإطار العلوي فقط من صفحات الموقع.
    String bridge = "(()=>{if(window!==window.top)return;window.__lordenorNativeState=" + bridgeState() + ";" +
      "const send=(action,data)=>LordenorSecure.postMessage(JSON.stringify({action,data}));" +
      "window.LordenorNativeShare={share:payload=>send('share',payload)};" +
      "window.LordenorNativeImages={saveImage:data=>send('saveImage',data)};" +
      "window.LordenorNotifications={requestPermission:()=>send('requestPermission'),enable:()=>{window.__lordenorNativeState.asked=true;send('enable')},disable:()=>send('disable'),later:()=>{window.__lordenorNativeState.asked=true;send('later')},shouldAsk:()=>!window.__lordenorNativeState.asked,status:()=>window.__lordenorNativeState.status};" +
      "window.LordenorAppInfo={handlesUpdates:()=>true,checkForUpdate:()=>send('checkForUpdate')};" +
      "})();";
    // Runs before page scripts in every matching top-level document, so the Lordenor* objects exist
    // from the start.
    WebViewCompat.addDocumentStartJavaScript(web, bridge, allowedOrigins);
    secureBridgeAvailable = true;
  }

  /**
   * Every local response reports 200 with no-store. The CSP limits scripts, connections and frames
   * to the site and the listed hosts, and frame-ancestors 'none' forbids embedding.
   */
  private WebResourceResponse localResponse(String mime, InputStream body) {
    Map<String, String> headers = new HashMap<>();
    headers.put("X-Content-Type-Options", "nosniff");
    headers.put("Cache-Control", "no-store");
    headers.put("Referrer-Policy", "strict-origin-when-cross-origin");
    headers.put("Content-Security-Policy",
      "default-src 'self'; script-src 'self' https://www.gstatic.com " +
      "https://www.google.com https://www.recaptcha.net; " +
      "style-src 'self' 'unsafe-inline' https://fonts.googleapis.com; " +
      "font-src 'self' https://fonts.gstatic.com data:; " +
      "img-src 'self' https: data: blob:; media-src 'self' https: blob:; " +
      "connect-src 'self' blob: https://www.google.com https://www.recaptcha.net " +
      "https://*.workers.dev https://*.googleapis.com " +
        "https://api.ipify.org; " +
      "frame-src https://www.google.com https://www.recaptcha.net " +
      "https://www.youtube.com https://www.youtube-nocookie.com " +
      "https://www.facebook.com https://*.firebaseapp.com; " +
      "worker-src 'self'; object-src 'none'; base-uri 'self'; " +
      "form-action 'self'; frame-ancestors 'none'");
    return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, body);
  }

  /**
   * Explicit types for these three extensions take priority over the name-based guess. Unknown
   * names fall back to application/octet-stream.
   */
  private String mime(String path) {
    if (path.endsWith(".js")) return "application/javascript";
    if (path.endsWith(".css")) return "text/css";
    if (path.endsWith(".webmanifest")) return "application/manifest+json";
    String guessed = URLConnection.guessContentTypeFromName(path);
    return guessed == null ? "application/octet-stream" : guessed;
  }

  private void hideSplash() {
    if (splash == null) return;
    // Remaining splash time is clamped at zero, never negative.
    final long delay = Math.max(0L, 0L - (System.currentTimeMillis() - start));
    web.postDelayed(() -> {
      if (splash == null) return;
      final ImageView closing = splash;
      // Clearing splash before fading makes later calls from commit, finish or error return early,
      // so the view is removed once.
      splash = null;
      closing.animate().alpha(0f).setDuration(0).withEndAction(
        () -> frame.removeView(closing)
      ).start();
    }, delay);
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    start = System.currentTimeMillis();
    frame = new FrameLayout(this);
    // The same dark red fills the frame, window bars, WebView and splash, so any padding or gap
    // matches.
    frame.setBackgroundColor(Color.rgb(107, 31, 42));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
    }
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.rgb(107, 31, 42));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setNavigationBarContrastEnforced(false);
    }
    setContentView(frame);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // الحفاظ على الصورة العريضة تحت مناطق النظام وإضافة مسافوها للخلفية بدل انضغاطها.
      frame.setOnApplyWindowInsetsListener((view, insets) -> {
        // Pads the frame by the bars and cutout, then returns those insets zeroed so the WebView
        // does not apply them a second time.
        int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
        Insets padding = insets.getInsets(mask);
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        return new WindowInsets.Builder(insets)
          .setInsets(mask, Insets.NONE)
          .setInsetsIgnoringVisibility(mask, Insets.NONE)
          .setDisplayCutout(null)
          .build();
      });
      // Asks for insets again so the listener runs for the current window.
      frame.requestApplyInsets();
    }
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(107, 31, 42));
    web.setFitsSystemWindows(false);
    // The splash is added after the WebView so it covers it until hidden.
    frame.addView(web, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    splash = new ImageView(this);
    splash.setBackgroundColor(Color.rgb(107, 31, 42));
    splash.setImageResource(R.mipmap.ic_launcher);
    splash.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    splash.setPadding(100, 100, 100, 100);
    frame.addView(splash, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // يعطّل تصحيح محتوى WebView عن بُعد.
    WebView.setWebContentsDebuggingEnabled(false);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setSupportMultipleWindows(false);
    // Together with no-store on local responses, every load goes back to its source.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setMediaPlaybackRequiresUserGesture(true);
    // The build number in this suffix matches the 265 used by shell() and AppUpdates.
    settings.setUserAgentString(settings.getUserAgentString() +
      " LordenorAndroid/2.65 LordenorBuild/265");
    CookieManager.getInstance().setAcceptCookie(true);
    // Cookies from other sites embedded in frames are refused.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    installSecureBridge();

    // Acts only on long-pressed images on own pages whose source is a blob: URL.
    web.setOnLongClickListener(ignored -> {
      WebView.HitTestResult result = web.getHitTestResult();
      if (result == null || !own(Uri.parse(web.getUrl()))) return false;
      int type = result.getType();
      if (type != WebView.HitTestResult.IMAGE_TYPE &&
          type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) return false;
      String source = result.getExtra();
      if (source == null || !source.startsWith("blob:")) return false;
      PopupMenu menu = new PopupMenu(this, web);
      menu.getMenu().add("حفظ الصورة").setOnMenuItemClickListener(item -> {
        String quoted = JSONObject.quote(source);
        // A blob URL is readable only inside the page, so the page fetches it, reads it as a data
        // URL and sends it to saveImage. A PNG blob yields data:image/png and is dropped there.
        web.evaluateJavascript(
          "fetch(" + quoted + ").then(r=>r.blob()).then(b=>{const r=new FileReader();" +
          "r.onload=()=>LordenorNativeImages.saveImage(r.result);" +
          "r.readAsDataURL(b)})", null
        );
        return true;
      });
      menu.show();
      return true;
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(
        WebView view, ValueCallback<Uri[]> callback,
        FileChooserParams params
      ) {
        // Completes any earlier chooser with null, so WebView never keeps an unanswered callback.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] accepted = params.getAcceptTypes();
        if (accepted != null && accepted.length > 0 && !accepted[0].isEmpty()) {
          intent.putExtra(Intent.EXTRA_MIME_TYPES, accepted);
        }
        intent.putExtra(
          Intent.EXTRA_ALLOW_MULTIPLE,
          params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE
        );
        // Request code 153 matches the file branch in onActivityResult.
        try { startActivityForResult(intent, 153); }
        catch (Exception e) {
          fileCallback.onReceiveValue(null); fileCallback = null;
          Toast.makeText(
            MainActivity.this,
            "تعذر فتح منتقي الملفات",
            Toast.LENGTH_LONG
          ).show();
        }
        // Returning true tells WebView this code owns the callback.
        return true;
      }

      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second full-screen request while one is shown is refused at once.
        if (fullScreen != null) { callback.onCustomViewHidden(); return; }
        fullScreen = view; fullCallback = callback;
        web.setVisibility(View.GONE);
        frame.addView(view, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      }

      @Override
      public void onHideCustomView() { closeFullScreen(); }
    });

    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // الروابط خارج الموقع تُفتح في تطبيق خارجي.
        if (request.isForMainFrame() && !own(request.getUrl())) {
          external(request.getUrl());
          return true;
        }
        return false;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(
        WebView view, WebResourceRequest request
      ) {
        Uri url = request.getUrl();
        // Returning null lets WebView fetch the request from the network.
        if (!own(url)) return null;
        String path = url.getPath();
        try {
          // هذا التصفح يعمل فقط داخل WebView المحمي بـ own(url)،
          // ويعيد الصفحة الرئيسية إلى الغلاف المثبت دون نشر تطبيق جديد.
          if (request.isForMainFrame() &&
              (path.equals("/") || path.equals("/index.html"))) {
            // Home-page navigations always get the shell chosen by shell(), wrapped in the local
            // security headers.
            return localResponse("text/html", new ByteArrayInputStream(shell()));
          }
          // فقط مسارات الموقع الثابتة تُقرأ من APK.
          boolean fixedAsset = path != null && !path.contains("..") && (
            path.startsWith("/app/") ||
            path.startsWith("/styles/") ||
            path.startsWith("/assets/") ||
            path.startsWith("/icons/") ||
            path.matches("/firebase-bridge(?:-[A-Za-z0-9-]+)?\\.js") ||
            path.matches("/h[0-9]+\\.(js|css)") ||
            path.equals("/h157.js") || path.equals("/h157.css") ||
            path.equals("/h158.js") || path.equals("/h158.css") ||
            path.equals("/h159.js") || path.equals("/h159.css") ||
            path.equals("/manifest.webmanifest")
          );
          // تُقرأ الأصول المدمجة فقط ما دام الغلاف المثبت مستخدماً.
          if (fixedAsset && bundled) {
            return localResponse(
              mime(path),
              getAssets().open("public" + path)
            );
          }
        } catch (Exception ignored) { }
        return null;
      }

      // يُزال الستار عند أول إظهار فعلي لمحتوى الصفحة.
      @Override public void onPageCommitVisible(WebView view, String url) { hideSplash(); }
      @Override public void onPageFinished(WebView view, String url) {
        hideSplash();
        // Triggers a non-forced update check after every finished page.
        if (appUpdates != null) appUpdates.check(false);
      }
      @Override public void onReceivedSslError(
        WebView view, SslErrorHandler handler, SslError error
      ) {
        // Certificate errors always cancel the load.
        handler.cancel();
        // يجب إزالة الستارة هنا أيضاً، وإلا بقيت ظاهرة بعد إلغاء التحميل.
        hideSplash();
      }
      @Override public void onReceivedError(
        WebView view, WebResourceRequest request, WebResourceError error
      ) {
        // Subresource errors are ignored, and only a failed page load shows a message.
        if (request.isForMainFrame()) {
          hideSplash();
          Toast.makeText(
            MainActivity.this,
            "تعذر فتح الصفحة. أعد المحاولة.",
            Toast.LENGTH_LONG
          ).show();
        }
      }
    });
    appUpdates = new AppUpdates(this, 265, HOME);
    // Downloads go through external(), so they are limited to its scheme list.
    web.setDownloadListener(
      (url, userAgent, contentDisposition, mimeType, contentLength) -> external(Uri.parse(url)));
    web.loadUrl(HOME);
    PushManager.init(this);
    PushManager.subscribe(this);
    // Opens the launch intent's post, if any, replacing the home load.
    openNotification(getIntent());
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 158) {
      // The bytes are written only when the user picked a destination.
      if (result == RESULT_OK && data != null && data.getData() != null && pendingImage != null) {
        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
          output.write(pendingImage);
          Toast.makeText(this, "تم حفظ الصورة", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          Toast.makeText(this, "تعذر الحفظ", Toast.LENGTH_SHORT).show();
        }
      }
      // Cleared whether the save succeeded, failed or was cancelled.
      pendingImage = null;
      return;
    }
    if (request != 153 || fileCallback == null) return;
    Uri[] files = null;
    if (result == RESULT_OK && data != null) {
      // Multiple picks arrive as clip data, a single pick as data. A cancel leaves files null,
      // which reports no selection.
      if (data.getClipData() != null) {
        files = new Uri[data.getClipData().getItemCount()];
        for (int i = 0; i < files.length; i++)
          files[i] = data.getClipData().getItemAt(i).getUri();
      } else if (data.getData() != null) {
        files = new Uri[] {data.getData()};
      }
    }
    fileCallback.onReceiveValue(files);
    fileCallback = null;
  }

  private void closeFullScreen() {
    // Idempotent. The view is removed before its callback is told it was hidden.
    if (fullScreen == null) return;
    frame.removeView(fullScreen);
    fullScreen = null;
    web.setVisibility(View.VISIBLE);
    if (fullCallback != null) {
      fullCallback.onCustomViewHidden();
      fullCallback = null;
    }
  }

  private void openNotification(Intent intent) {
    if (intent == null) return;
    String type  = intent.getStringExtra("type");
    String id    = intent.getStringExtra("id");
    // The post URL is built only when LordenorMessagingService.valid accepts both values.
    if (LordenorMessagingService.valid(type, id)) {
      web.loadUrl(HOME + "posts/" + type + "/" + id);
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this latest intent.
    setIntent(intent); openNotification(intent);
  }

  @Override protected void onResume() {
    super.onResume();
    PushManager.subscribe(this);
    if (appUpdates != null) appUpdates.check(false);
    // Permission or subscription state may have changed while paused, so it is pushed again on
    // resume.
    refreshBridgeState();
  }

  @Override public void onRequestPermissionsResult(
    int request, String[] names, int[] grants
  ) {
    super.onRequestPermissionsResult(request, names, grants);
    if (request == 166) {
      PushManager.subscribe(this);
      refreshBridgeState();
    }
  }

  @Override public void onBackPressed() {
    // Back closes full screen first, then walks WebView history, then leaves the activity.
    if (fullScreen != null) closeFullScreen();
    else if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override public void onDestroy() {
    // Answers any open chooser before the WebView is destroyed.
    if (fileCallback != null) {
      fileCallback.onReceiveValue(null);
      fileCallback = null;
    }
    closeFullScreen();
    if (appUpdates != null) appUpdates.destroy();
    // The WebView is destroyed last among the owned resources, before the superclass teardown.
    web.destroy();
    super.onDestroy();
  }
}
