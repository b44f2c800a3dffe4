/*
 * Static helpers for the push opt-in, kept in the lordenor_push preferences as asked, enabled and
 * status. enable stores consent, then either requests POST_NOTIFICATIONS or subscribes to the
 * topic. subscribe records "ready" or "retry" once the subscription task finishes, and disable
 * records "disabled" and unsubscribes. state merges the stored values with the live permission
 * into one status string.
 */
package com.lordenor.alhadath;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public final class PushManager {
    public static final String CHANNEL = "lordenor_posts_v1";
    public static final String TOPIC = "lordenor_public_v1";
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("lordenor_push", Context.MODE_PRIVATE); }
    /**
     * Before Android 13 there is no runtime permission, so this is always true.
     */
    public static boolean permitted(Context context) { return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED; }
    public static boolean enabled(Context context) { return prefs(context).getBoolean("enabled", false); }
    /**
     * Safe to call repeatedly: Firebase is set up only once, and re-creating an existing channel
     * does not reset what the user has changed.
     */
    public static void init(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "أخبار حرستا الحدث", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("المواد الجديدة المنشورة على المنصة"); channel.enableVibration(true); manager.createNotificationChannel(channel);
    }
    public static void subscribe(Context context) {
        if (!enabled(context) || !permitted(context)) return;
        init(context); FirebaseMessaging messaging = FirebaseMessaging.getInstance(); messaging.setAutoInitEnabled(true);
        // The status is written later, when the task completes, not when this method returns.
        messaging.subscribeToTopic(TOPIC).addOnCompleteListener(task -> prefs(context).edit().putString("status", task.isSuccessful() ? "ready" : "retry").apply());
    }
    public static boolean asked(Context context) { return prefs(context).getBoolean("asked", false); }
    /**
     * Records that the prompt was answered without turning push on.
     */
    public static void defer(Context context) { prefs(context).edit().putBoolean("asked", true).apply(); }
    public static void enable(Activity activity) {
        init(activity); prefs(activity).edit().putBoolean("asked", true).putBoolean("enabled", true).remove("status").apply();
        // 166 is the permission request code. enabled is already stored as true and an earlier
        // "disabled" status is cleared, and subscribe is not called here while permission is missing.
        if (!permitted(activity)) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 166);
        else subscribe(activity);
    }
    public static void disable(Context context) {
        prefs(context).edit().putBoolean("asked", true).putBoolean("enabled", false).putString("status", "disabled").apply();
        // Firebase errors are swallowed. The preferences are written first, so state still reports
        // "disabled".
        try { FirebaseMessaging messaging = FirebaseMessaging.getInstance(); messaging.unsubscribeFromTopic(TOPIC); messaging.setAutoInitEnabled(false); } catch (Exception ignored) {}
    }
    /**
     * Gives "disabled" when push is off or permission is missing. Otherwise it gives the stored
     * status, or "connecting" until a subscription result arrives.
     */
    public static String state(Context context) { return !enabled(context) || !permitted(context) ? "disabled" : prefs(context).getString("status", "connecting"); }
    private PushManager() {}
}
