package com.lordenor.alhadath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @After public void clearFirebase() { FirebaseApp.clearInstancesForTest(); }

  @Test public void launcherStartsTheShell() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertNotNull(launch);
    ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
    assertEquals(MainActivity.class.getName(), info.activityInfo.name);

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    MainActivity activity = controller.get();
    FrameLayout root = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    WebView web = (WebView) root.getChildAt(0);
    assertEquals("https://portal.example/", shadowOf(web).getLastLoadedUrl());
    ImageView splash = (ImageView) root.getChildAt(1);
    assertEquals(R.mipmap.ic_launcher, shadowOf(splash.getDrawable()).getCreatedFromResId());

    shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://portal.example/");
    ShadowLooper.idleMainLooper();
    assertEquals(1, root.getChildCount());

    NotificationManager manager = context.getSystemService(NotificationManager.class);
    assertNotNull(manager.getNotificationChannel(PushManager.CHANNEL));
  }
}
