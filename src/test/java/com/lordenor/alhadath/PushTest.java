/*
 * Tests how LordenorMessagingService turns FCM messages into notifications, and how a post reaches
 * MainActivity, either through intent extras or through https post links that PostLinkActivity
 * forwards. allow sets the two conditions for posting, the enabled preference and the notification
 * permission. message builds a RemoteMessage from a bundle, and adding a title also adds
 * notification title and body keys. The Firebase shadow records the topic subscriptions that
 * onNewToken makes.
 */
package com.lordenor.alhadath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseMessaging.class, instrumentedPackages = "com.google.firebase.messaging")
public class PushTest {
  private LordenorMessagingService service;
  private NotificationManager manager;

  @Before public void start() {
    ShadowFirebaseMessaging.subscribed.clear();
    service = Robolectric.buildService(LordenorMessagingService.class).create().get();
    manager = service.getSystemService(NotificationManager.class);
  }

  @After public void clearFirebase() { FirebaseApp.clearInstancesForTest(); }

  private void allow(boolean enabled, boolean permitted) {
    // apply updates the in-memory preferences at once, so the service sees the new value right
    // away.
    service.getSharedPreferences("lordenor_push", 0).edit().putBoolean("enabled", enabled).apply();
    if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  private static RemoteMessage message(String type, String id, String title, String body) {
    Bundle bundle = new Bundle();
    if (type != null) bundle.putString("type", type);
    if (id != null) bundle.putString("id", id);
    // Passing a title adds notification keys, so the message carries a title and body beside its
    // type and id data.
    if (title != null) { bundle.putString("gcm.n.e", "1"); bundle.putString("gcm.n.title", title); bundle.putString("gcm.n.body", body); }
    return new RemoteMessage(bundle);
  }

  @Test public void dataMessagePostsOneNotificationThatOpensThePost() {
    allow(true, true);
    service.onMessageReceived(message("news", "42", null, null));
    // The notification is posted under the tag lordenor-news-42 and the id "news:42".hashCode(),
    // so a second message for the same post replaces it instead of adding another.
    Notification posted = shadowOf(manager).getNotification("lordenor-news-42", "news:42".hashCode());
    assertEquals(PushManager.CHANNEL, posted.getChannelId());
    assertEquals(R.drawable.ic_stat_lordenor, posted.getSmallIcon().getResId());
    // Without a notification part, the title and text fall back to fixed strings.
    assertEquals("حرستا الحدث", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("محتوى جديد على المنصة", posted.extras.getString(Notification.EXTRA_TEXT));
    Intent open = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("news", open.getStringExtra("type"));
    assertEquals("42", open.getStringExtra("id"));

    // The same type and id, now with a title and body, replaces the first notification: the count
    // stays at 1 and the new text is shown.
    service.onMessageReceived(message("news", "42", "عاجل", "تفاصيل"));
    assertEquals(1, shadowOf(manager).getAllNotifications().size());
    posted = shadowOf(manager).getNotification("lordenor-news-42", "news:42".hashCode());
    assertEquals("عاجل", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("تفاصيل", posted.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test public void invalidOrUnwantedMessagesPostNothing() {
    allow(true, true);
    // Nothing is posted for an unknown type, an id containing a space, a missing id, a disabled
    // preference, or a denied permission.
    service.onMessageReceived(message("sports", "42", null, null));
    service.onMessageReceived(message("news", "4 2", null, null));
    service.onMessageReceived(message("news", null, null, null));
    allow(false, true);
    service.onMessageReceived(message("news", "42", null, null));
    allow(true, false);
    service.onMessageReceived(message("news", "42", null, null));
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
  }

  @Test public void newTokenResubscribesOnlyWhenEnabledAndPermitted() {
    allow(true, false);
    // onNewToken subscribes only when both conditions hold, and the state reads ready after the
    // looper runs the task's completion.
    service.onNewToken("a");
    allow(false, true);
    service.onNewToken("b");
    assertTrue(ShadowFirebaseMessaging.subscribed.isEmpty());
    allow(true, true);
    service.onNewToken("c");
    ShadowLooper.idleMainLooper();
    assertEquals(List.of(PushManager.TOPIC), ShadowFirebaseMessaging.subscribed);
    assertEquals("ready", PushManager.state(service));
  }

  @Test public void postExtrasOpenThePostOnCreateAndOnNewIntent() {
    // Launch extras make the first load the post's path under the site's home.
    MainActivity activity = LaunchTest.launch("type", "events", "id", "7");
    assertEquals("https://portal.example/posts/events/7", shadowOf(LaunchTest.web(activity)).getLastLoadedUrl());

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.newIntent(new Intent().putExtra("type", "videos").putExtra("id", "a_b-9"));
    assertEquals("https://portal.example/posts/videos/a_b-9", shadowOf(LaunchTest.web(controller.get())).getLastLoadedUrl());
    // An id with path characters and an unknown type are both ignored, so the last loaded URL
    // stays as it was.
    controller.newIntent(new Intent().putExtra("type", "videos").putExtra("id", "../x"));
    controller.newIntent(new Intent().putExtra("type", "ads").putExtra("id", "1"));
    assertEquals("https://portal.example/posts/videos/a_b-9", shadowOf(LaunchTest.web(controller.get())).getLastLoadedUrl());
  }

  private static Intent link(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE); }

  @Test public void postLinksForwardValidPostsAndAlwaysFinish() {
    String url = "https://news-portal.example/posts/news/42";
    // The intent filter resolves these browsable links to PostLinkActivity.
    assertEquals(PostLinkActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link(url), 0).activityInfo.name);
    // A trailing slug after the id is accepted, and the forward carries the type and id as extras
    // with the OPEN_LORDENOR_POST action.
    for (String valid : new String[] {url, url + "/slug"}) {
      Activity activity = Robolectric.buildActivity(PostLinkActivity.class, link(valid)).create().get();
      Intent forwarded = shadowOf(activity).getNextStartedActivity();
      assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
      assertEquals("OPEN_LORDENOR_POST", forwarded.getAction());
      assertEquals("news", forwarded.getStringExtra("type"));
      assertEquals("42", forwarded.getStringExtra("id"));
      assertTrue(activity.isFinishing());
    }
    // Rejected cases: http instead of https, another host, a port, user info, a path outside
    // /posts/, an unknown type, an id that decodes to contain a space, a missing id, and more than
    // one segment after the id.
    for (String invalid : new String[] {"http://news-portal.example/posts/news/42", "https://other.example/posts/news/42",
        "https://news-portal.example:8443/posts/news/42", "https://user@news-portal.example/posts/news/42",
        "https://news-portal.example/pages/news/42", "https://news-portal.example/posts/ads/42",
        "https://news-portal.example/posts/news/4%202", "https://news-portal.example/posts/news", "https://news-portal.example/posts/news/42/a/b"}) {
      Activity activity = Robolectric.buildActivity(PostLinkActivity.class, link(invalid)).create().get();
      assertNull(invalid, shadowOf(activity).getNextStartedActivity());
      // The activity finishes in every case, whether or not it forwards.
      assertTrue(activity.isFinishing());
    }
  }
}
