/*
 * The app's one store of settings and stopwatch state, kept in the default SharedPreferences so the
 * settings screen and the activities read and write the same keys. Every stopwatch change is
 * written at once, so time, running state and laps survive a restart.
 */
package data;

import util.VersionUtils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import one.vik.stopwatch.R;
import one.vik.stopwatch.StopwatchWidget;

public class AppPreferences {
  private static final AppPreferences instance = new AppPreferences();

  private Context context;
  private SharedPreferences prefs;

  public static AppPreferences getInstance() {
    return instance;
  }

  public void init(Context context) {
    this.context = context;
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  private boolean getBoolean(int keyRes) {
    return prefs.getBoolean(context.getString(keyRes), false);
  }

  /**
   * The day the rating prompt was last shown (or the app first ran), as the year followed by the
   * zero-padded day of the year, for example "2026045".
   */
  public String getLastRatingDate() {
    return prefs.getString("pref_rate_dialog_last_shown_date", null);
  }

  public void setLastRatingDate(String timeStamp) {
    prefs.edit().putString("pref_rate_dialog_last_shown_date", timeStamp).apply();
  }

  public boolean hasLastRatingDate() {
    return prefs.contains("pref_rate_dialog_last_shown_date");
  }

  public boolean isAdsEnabled() {
    return prefs.getBoolean("pref_ads", true);
  }

  public void setAdsEnabled(boolean enabled) {
    prefs.edit().putBoolean("pref_ads", enabled).apply();
  }

  public boolean isNotificationsEnabled() {
    return getBoolean(R.string.settings_key_enable_notifications);
  }

  public void setNotificationsEnabled(boolean enabled) {
    prefs.edit().putBoolean(context.getString(R.string.settings_key_enable_notifications), enabled).apply();
  }

  public String getThemeName() {
    return prefs.getString(context.getString(R.string.settings_key_theme_str), "theme_light");
  }

  public boolean isDarkTheme() {
    return VersionUtils.isDarkTheme(getThemeName());
  }

  public boolean isReverseControls() {
    return getBoolean(R.string.settings_key_reverse_controls_landscape);
  }

  public boolean isReversePortraitControls() {
    return getBoolean(R.string.settings_key_reverse_controls_portrait);
  }

  public boolean isLapOnPause() {
    return prefs.getBoolean("pref_lap_on_pause", false);
  }

  public boolean isClickFeedbackEnabled() {
    return prefs.getBoolean("pref_click_feedback", false);
  }

  public boolean isConfirmResetEnabled() {
    return prefs.getBoolean("pref_confirm_reset", false);
  }

  /**
   * The one running flag: Stopwatch sets it, MyBroadcastReceiver clears it after a reboot.
   */
  public boolean isStopwatchActive() {
    return prefs.getBoolean("pref_running", false);
  }

  public void setStopwatchRunning(boolean running) {
    prefs.edit().putBoolean("pref_running", running).apply();
  }

  public boolean hasStarted() {
    return prefs.getBoolean("pref_started", false);
  }

  public void setStarted(boolean started) {
    prefs.edit().putBoolean("pref_started", started).apply();
  }

  /** The elapsed time in ms at the last pause. */
  public long getSavedTime() {
    return prefs.getLong("pref_saved_time", 0L);
  }

  public void setSavedTime(long time) {
    prefs.edit().putLong("pref_saved_time", time).apply();
  }

  /** The SystemClock.elapsedRealtime value at which a running stopwatch would have read zero. */
  public long getRunningBase() {
    return prefs.getLong("pref_running_base", 0L);
  }

  public void setRunningBase(long base) {
    prefs.edit().putLong("pref_running_base", base).apply();
  }

  public int getLapCount() {
    return prefs.getInt("pref_lap_count", 0);
  }

  public long getLapTime(int index) {
    return prefs.getLong("pref_lap_" + index, 0L);
  }

  /** Stores the lap at index as the last one. */
  public void setLap(int index, long lapTime) {
    prefs.edit().putLong("pref_lap_" + index, lapTime).putInt("pref_lap_count", index + 1).apply();
  }

  public void clearLaps() {
    prefs.edit().putInt("pref_lap_count", 0).apply();
  }

  /**
   * Sends the home-screen widgets an update, so they show the stored state.
   */
  public void notifyWidgets() {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, StopwatchWidget.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
      manager.getAppWidgetIds(new ComponentName(context, StopwatchWidget.class)));
    context.sendBroadcast(intent);
  }
}
