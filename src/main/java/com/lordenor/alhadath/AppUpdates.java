/*
 * Checks a remote JSON manifest for a newer build on a background thread, validates it, then
 * decides on the UI thread whether to show a WebView dialog offering the download. check runs the
 * fetch and the checks, show builds the dialog, and destroy stops both for good. The instance
 * keeps its state between calls: busy stops overlapping checks, a non-null dialog blocks new
 * checks until it is dismissed, and checked throttles silent checks. verifiedDownloadUrl is set
 * before show runs and is read later by the page's download bridge call.
 */
package com.lordenor.alhadath;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdates {
    private final Activity activity;
    private final int build;
    private final String home;
    private Dialog dialog;
    private WebView content;
    private String verifiedDownloadUrl;
    /**
     * Volatile because the worker thread clears busy while the UI thread reads both flags.
     */
    private volatile boolean busy = false;
    private volatile boolean dead = false;
    /**
     * Set only after a manifest passes every check, so a failed fetch leaves it unchanged and the
     * next silent check retries at once.
     */
    private long checked = 0;

    public AppUpdates(Activity activity, int build, String home) {
        this.activity = activity;
        this.build = build;
        this.home = home;
    }

    /**
     * force marks a user-requested check: it skips the 60 s throttle and the snooze, and reports
     * results by toast. Silent checks stay quiet on every outcome.
     */
    public void check(boolean force) {
        if (dead || busy || dialog != null) return;
        // E.g. a silent check 30000 ms after the last good one returns here without fetching.
        if (!force && System.currentTimeMillis() - checked < 60000) return;
        busy = true;
        new Thread(() -> {
            try {
                // The timestamp parameter keeps caches from answering. Redirects are not followed,
                // so a 3xx reply fails the 200 check below.
                HttpURLConnection connection = (HttpURLConnection) new URL(home + "android-app-version.json?native=" + build + "&t=" + System.currentTimeMillis()).openConnection();
                connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setUseCaches(false); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Cache-Control", "no-cache");
                String body;
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                    try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[2048]; int count;
                        while ((count = input.read(chunk)) != -1) {
                            // The body is capped at 16000 bytes, and a larger reply is treated
                            // like any other failed check.
                            if (output.size() + count > 16000) throw new IOException();
                            output.write(chunk, 0, count);
                        }
                        body = output.toString("UTF-8");
                    }
                } finally { connection.disconnect(); }
                JSONObject json = new JSONObject(body);
                int latest = json.getInt("versionCode");
                int minimum = json.optInt("minimumVersionCode", 0);
                // Rejects manifests whose numbers don't fit together, e.g. minimumVersionCode 300
                // with versionCode 265.
                if (latest <= 0 || latest > 10000000 || minimum < 0 || minimum > latest) throw new IOException();
                activity.runOnUiThread(() -> {
                    // The activity may have closed or been destroyed while the fetch ran.
                    if (dead || activity.isFinishing()) return;
                    checked = System.currentTimeMillis();
                    if (!UpdatePolicy.newer(build, latest, minimum)) {
                        if (force) Toast.makeText(activity, "نسختك محدثة · 2.65", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String downloadUrl = json.optString("downloadUrl", "");
                    // Accepts only the exact path derived from latest, e.g. 265 gives
                    // "/downloads/lordenor-alhadath-app-2.65.apk". Absolute URLs and any other path
                    // are refused.
                    if (!downloadUrl.equals("/downloads/lordenor-alhadath-app-" + versionName(latest) + ".apk")) {
                        if (force) Toast.makeText(activity, "بيانات التحديث غير مكتملة؛ حاول لاحقاً", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Drops the leading slash, because home is joined directly to paths, as in the
                    // manifest URL above.
                    verifiedDownloadUrl = home + downloadUrl.substring(1);
                    // Required only while this build is below the manifest's minimumVersionCode.
                    boolean required = UpdatePolicy.required(build, minimum);
                    // "later_<code>" holds the time until which that version is snoozed.
                    SharedPreferences prefs = activity.getSharedPreferences("lordenor_updates", Context.MODE_PRIVATE);
                    // A snooze time of 0, the default, is always in the past, so a version that
                    // was never snoozed is shown.
                    if (force || required || prefs.getLong("later_" + latest, 0) < System.currentTimeMillis()) show(latest, required);
                });
            } catch (Exception e) {
                // Any failure, including bad JSON or a missing versionCode, ends up here. The busy
                // flag is cleared in finally on every path.
                if (force) activity.runOnUiThread(() -> { if (!dead) Toast.makeText(activity, "تعذر فحص التحديث؛ تحقق من الإنترنت وحاول مجدداً", Toast.LENGTH_LONG).show(); });
            } finally { busy = false; }
        }, "Lordenor version check").start();
    }

    /**
     * Two digits after the point: 265 gives "2.65", 1203 gives "12.03" and 7 gives "0.07".
     */
    private static String versionName(int version) { return String.format(Locale.ROOT, "%d.%02d", version / 100, version % 100); }

    /**
     * Converts dp to pixels. At density 2.0, dp(28) is 56.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Builds the dialog from the bundled HTML template. Any exception dismisses what was built and
     * resets dialog, even when the dismiss listener was not attached yet.
     */
    private void show(int latest, boolean required) {
        // Guards against a second dialog when two checks finish close together.
        if (dialog != null || dead) return;
        try {
            String html;
            try (InputStream input = activity.getAssets().open("update-dialog.html"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096]; int count;
                while ((count = input.read(chunk)) != -1) output.write(chunk, 0, count);
                html = output.toString("UTF-8");
            }
            // {{REQUIRED}} becomes a literal true or false for the page's script to read.
            html = html.replace("{{VERSION}}", versionName(latest)).replace("{{REQUIRED}}", required ? "true" : "false");
            dialog = new Dialog(activity);
            // A required update can't be closed with Back, and taps outside never close the
            // dialog.
            dialog.setCancelable(!required); dialog.setCanceledOnTouchOutside(false);
            content = new WebView(activity); content.setBackgroundColor(Color.TRANSPARENT); content.getSettings().setJavaScriptEnabled(true); content.getSettings().setAllowFileAccess(false); content.getSettings().setAllowContentAccess(false);
            // Returning true blocks all navigation, so the page can act only through the
            // LordenorUpdate bridge.
            content.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; } });
            content.addJavascriptInterface(new Object() {
                // Bridge calls arrive off the UI thread, hence the hop. The dialog stays open, and
                // ?v= carries the version code. If no app can open the URL, a toast is shown
                // instead.
                @JavascriptInterface public void download() { activity.runOnUiThread(() -> { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(verifiedDownloadUrl + "?v=" + latest))); } catch (Exception ignored) { Toast.makeText(activity, "تعذر فتح رابط التحديث", Toast.LENGTH_LONG).show(); } }); }
                // Ignored for required updates. Otherwise it snoozes this version for 21600000 ms
                // (6 hours) under later_<code>, then dismisses.
                @JavascriptInterface public void later() { if (required) return; activity.runOnUiThread(() -> { activity.getSharedPreferences("lordenor_updates", Context.MODE_PRIVATE).edit().putLong("later_" + latest, System.currentTimeMillis() + 21600000).apply(); if (dialog != null) dialog.dismiss(); }); }
            }, "LordenorUpdate");
            dialog.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Destroys the WebView and clears dialog, which lets check run again.
            dialog.setOnDismissListener(dismissed -> { if (content != null) { content.destroy(); content = null; } dialog = null; });
            Window window = dialog.getWindow();
            if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.66f); }
            // Layout is set after show. E.g. 720 px wide at density 2 gives min(720 − 56, 1040) =
            // 664 px.
            dialog.show();
            if (window != null) {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                window.setLayout(Math.min(metrics.widthPixels - dp(28), dp(520)), Math.min(metrics.heightPixels - dp(110), dp(510)));
                window.getDecorView().setPadding(0, 0, 0, 0);
                window.setNavigationBarColor(Color.rgb(107, 31, 42));
            }
            content.loadDataWithBaseURL("https://app-updates.example/", html, "text/html", "UTF-8", null);
        } catch (Exception e) { if (dialog != null) dialog.dismiss(); dialog = null; }
    }

    /**
     * dead is never reset, so after this the instance ignores every check, and pending UI
     * callbacks return early.
     */
    public void destroy() { dead = true; if (dialog != null) dialog.dismiss(); }
}
