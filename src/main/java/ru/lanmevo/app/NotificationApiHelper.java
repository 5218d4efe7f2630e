/*
 * Wraps constructors and calls from newer Android API levels (notification channels, channel-aware
 * builders, the back-invoked dispatcher) in stateless static methods; Notifier calls the first two
 * only after checking SDK_INT against O.
 */
package ru.lanmevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.window.OnBackInvokedDispatcher;

final class NotificationApiHelper {
  private NotificationApiHelper() {}

  static Notification.Builder createBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  static NotificationChannel createChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  static OnBackInvokedDispatcher getBackDispatcher(MainActivity activity) {
    return activity.getOnBackInvokedDispatcher();
  }
}
