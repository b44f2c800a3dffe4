/*
 * Replaces FirebaseMessaging.subscribeToTopic so that tests see each requested topic in call order
 * and can choose whether the returned Task succeeds or fails with an IOException. Both statics
 * outlive a single test, so any test that relies on them resets them first.
 */
package com.lordenor.alhadath;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Answers topic subscriptions as FCM would, which has no host here; needs instrumentedPackages "com.google.firebase.messaging". */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
  static final List<String> subscribed = new ArrayList<>();
  static boolean succeed = true;

  @Implementation protected Task<Void> subscribeToTopic(String topic) {
    subscribed.add(topic);
    // Tasks.forResult and Tasks.forException return tasks that are already complete, with a null
    // result or the given exception.
    return succeed ? Tasks.forResult(null) : Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
  }
}
