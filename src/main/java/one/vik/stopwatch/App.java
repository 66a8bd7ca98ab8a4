/*
 * Sets up the app-wide singletons and writes first-run defaults before any activity runs.
 * NotificationController and AppPreferences are initialized with the application context. Each
 * default is written only when its key is missing from the default SharedPreferences, so a value
 * the user already chose is never overwritten. When ads are enabled, MobileAds.initialize is called
 * from a separate thread so that onCreate does not wait on it.
 */
package one.vik.stopwatch;

import core.NotificationController;

import data.AppPreferences;

import util.VersionUtils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;

import java.time.LocalDate;

public class App extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    Context appContext = getApplicationContext();

    // Both singletons are initialized first because every later step reads or writes through
    // AppPreferences.
    NotificationController.getInstance().init(appContext);
    AppPreferences.getInstance().init(appContext);

    AppPreferences datastore = AppPreferences.getInstance();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    if (!prefs.contains("pref_rate_dialog_last_shown_date")) {
      // Writing today's date on first launch makes checkRatingDialog count its nine-day wait from
      // install. For example, day 45 of a year is written as that year's digits followed by 045.
      LocalDate today = LocalDate.now();

      // Store today's date as year followed by the zero-padded day of the year
      String timeStamp = today.getYear() + String.format("%03d", today.getDayOfYear());
      datastore.setLastRatingDate(timeStamp);
    }

    // Save the default settings if they don't exist yet
    if (!prefs.contains("pref_ads")) {
      datastore.setAdsEnabled(true);
    }

    if (!prefs.contains("pref_notification")) {

      // On releases without the runtime notification permission, notifications start enabled. On
      // newer releases they stay off unless the permission is already granted.
      if (!VersionUtils.isPostNotificationsSupported()) {
        datastore.setNotificationsEnabled(true);
      }

      // Use the default value of disabled notifications, unless the user has previously granted this permission
      if (VersionUtils.isPostNotificationsSupported()) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
          datastore.setNotificationsEnabled(true);
        }
      }

    }

    if (datastore.isAdsEnabled()) {

      // Initialize the ads SDK on a background thread
      Thread thread = new Thread() {
        @Override
        public void run() {
          MobileAds.initialize(App.this);
        }
      };

      thread.start();
    }
  }
}
