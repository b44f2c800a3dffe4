/*
 * Handles Firebase Cloud Messaging callbacks. A new token re-runs the topic subscription, and a
 * data message with a valid type and id becomes a notification that opens MainActivity with those
 * values as extras. Messages are dropped while the user has not enabled push or the notification
 * permission is missing.
 */
package com.lordenor.alhadath;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class LordenorMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) { PushManager.subscribe(this); }
    @Override public void onMessageReceived(RemoteMessage message) {
        if (!PushManager.enabled(this) || !PushManager.permitted(this)) return;
        // Makes sure the channel exists before notify uses it.
        PushManager.init(this);
        String type = message.getData().get("type"), id = message.getData().get("id");
        if (!valid(type, id)) return;
        // Data-only messages have no notification part, so fixed text is used.
        String title = message.getNotification() != null ? message.getNotification().getTitle() : "حرستا الحدث";
        String text = message.getNotification() != null ? message.getNotification().getBody() : "محتوى جديد على المنصة";
        Intent open = new Intent(this, MainActivity.class).putExtra("type", type).putExtra("id", id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same post always gives the same code and tag, so a repeat message replaces its
        // earlier notification. FLAG_UPDATE_CURRENT refreshes the extras.
        int request = (type + ":" + id).hashCode();
        PendingIntent pending = PendingIntent.getActivity(this, request, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, PushManager.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_lordenor).setContentTitle(title).setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text)).setColor(Color.rgb(107,31,42))
            .setContentIntent(pending).setAutoCancel(true).build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify("lordenor-" + type + "-" + id, request, notification);
    }
    /**
     * type must be one of six fixed words. id must be 1 to 128 letters, digits, '-' or '_'.
     */
    public static boolean valid(String type, String id) {
        return type != null && type.matches("news|events|martyrs|heritage|videos|promoted") && id != null && id.matches("[-A-Za-z0-9_]{1,128}");
    }
}
