/*
 * Shows an ongoing notification with the running time while the stopwatch runs and the app is out
 * of sight, when the user has turned notifications on. init runs before AppPreferences.init, so it
 * only sets up the channel.
 */
package core;

import data.AppPreferences;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import one.vik.stopwatch.R;
import one.vik.stopwatch.activities.MainActivity;

public class NotificationController {
  private static final NotificationController instance = new NotificationController();
  private static final String CHANNEL_ID = "stopwatch_running";
  private static final int NOTIFICATION_ID = 1;

  private Context context;

  public static NotificationController getInstance() {
    return instance;
  }

  public void init(Context context) {
    this.context = context;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
        context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
      context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }

  /** Stores the user's choice; turning notifications off removes the one shown. */
  public void setEnabled(boolean enabled) {
    AppPreferences.getInstance().setNotificationsEnabled(enabled);
    if (!enabled) {
      NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }
  }

  /**
   * Hidden while running (with notifications on) posts the notification; visible cancels it.
   */
  public void setAppVisible(boolean visible) {
    AppPreferences settings = AppPreferences.getInstance();
    NotificationManagerCompat manager = NotificationManagerCompat.from(context);
    if (visible || !settings.isStopwatchActive() || !settings.isNotificationsEnabled()) {
      manager.cancel(NOTIFICATION_ID);
      return;
    }

    Intent intent = new Intent(context, MainActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
      PendingIntent.FLAG_IMMUTABLE);
    long elapsed = SystemClock.elapsedRealtime() - settings.getRunningBase();

    manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stopwatch)
      .setContentTitle(context.getString(R.string.stopwatch_title))
      .setUsesChronometer(true)
      .setWhen(System.currentTimeMillis() - elapsed)
      .setOngoing(true)
      .setContentIntent(contentIntent)
      .build());
  }
}
