/*
 * Starts MainActivity from the package's launcher intent and provides the launch, frame and web
 * helpers that the other test classes reuse. The helpers assume that the content view holds a
 * FrameLayout whose child 0 is the WebView and whose child 1, while it is present, is the splash
 * ImageView. The test checks the loaded home URL and the splash icon, then shows that the splash
 * is removed once the page commits visible and that the notification channel exists.
 */
package com.lordenor.alhadath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /** Starts MainActivity as the launcher does, with extras added to the launcher intent. */
  static MainActivity launch(String... extras) {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // extras are read as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // on the last name.
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    // setup takes the activity through create, start and resume, so the WebView is built and
    // loading before this returns.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static FrameLayout frame(Activity activity) {
    // The content view's first child is the activity's own root frame, which holds the WebView and
    // the splash.
    return (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebView web(Activity activity) { return (WebView) frame(activity).getChildAt(0); }

  @After public void clearFirebase() { FirebaseApp.clearInstancesForTest(); }

  @Test public void launcherStartsTheShell() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    MainActivity activity = launch();
    WebView web = web(activity);
    assertEquals("https://portal.example/", shadowOf(web).getLastLoadedUrl());
    ImageView splash = (ImageView) frame(activity).getChildAt(1);
    assertEquals(R.mipmap.ic_launcher, shadowOf(splash.getDrawable()).getCreatedFromResId());

    // Reporting a visible commit and then draining the looper removes the splash, leaving only the
    // WebView.
    shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://portal.example/");
    ShadowLooper.idleMainLooper();
    assertEquals(1, frame(activity).getChildCount());
    assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(PushManager.CHANNEL));
  }
}
