/*
 * Hosts the settings fragment and reacts to two preferences as they change. The theme is applied
 * before super.onCreate, and the fragment is added only on first creation. A SharedPreferences
 * listener registered at the end of onCreate recreates the activity on a theme change and switches
 * notifications on or off. Turning them on goes through a runtime permission check, whose launcher
 * is registered as a field so it exists before the activity starts.
 */
package one.vik.stopwatch.activities;

import core.NotificationController;

import data.AppPreferences;

import util.VersionUtils;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import ui.SettingsFragment;

import one.vik.stopwatch.R;

/**
 * Container that hosts the settings fragment.
 */
public class SettingsActivity extends AppCompatActivity {

  /**
   * Default SharedPreferences. preferenceListener is registered on this instance.
   */
  private SharedPreferences preferences;
  private final AppPreferences settings = AppPreferences.getInstance();

  private String themeName = "";

  /**
   * Callback that listens for preference change events and takes appropriate action
   */
  SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
      // Both keys are resolved from string resources on every change; changes to any other key are
      // ignored.
      String themeKey = getString(R.string.settings_key_theme_str);
      String notificationKey = getString(R.string.settings_key_enable_notifications);
      if (key.equals(themeKey)) {
        // Restart the current activity to apply the new theme
        SettingsActivity.this.recreate();
      }
      else if (key.equals(notificationKey)) {

        // If the notifications are now enabled, then check for the POST_NOTIFICATIONS permission
        // If the notifications are now disabled, then disable them right away
        if (prefs.getBoolean(notificationKey, false)) {
          requestNotificationPermission();
        }
        else {
          NotificationController.getInstance().setEnabled(false);
        }
      }
    }
  };

  private void requestNotificationPermission() {
    // On releases where isPostNotificationsSupported is false, no permission is needed, so the
    // notifications are enabled right away.
    if (!VersionUtils.isPostNotificationsSupported()) {
      NotificationController.getInstance().setEnabled(true);
      return;
    }

    // Check for whether the POST_NOTIFICATIONS permission was previously granted
    // If so, then enable the notifications here.
    // Otherwise, launch the request
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      NotificationController.getInstance().setEnabled(true);
    }
    else {
      // Request that permission and handle the response
      // The checkbox setting will be changed in the callback, if the user rejects the request
      permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }
  }

  /**
   * Registered in a field initializer so it exists during construction, before the activity is
   * started, as AndroidX requires. Granted enables NotificationController. Denied writes false
   * through AppPreferences and places a new SettingsFragment under the same tag, so the checkbox
   * shows the stored value.
   */
  private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
    new ActivityResultContracts.RequestPermission(), isGranted -> {
    if (isGranted) {
      NotificationController.getInstance().setEnabled(true);
    }
    else {

      // User denied the permission request
      // Update the checkbox value, then refresh the fragment with the updated state
      settings.setNotificationsEnabled(false);

      getSupportFragmentManager().beginTransaction()
              .replace(R.id.settings_container, new SettingsFragment(), "tag_settings_fragment")
              .commit();
    }
  });

  /**
   * Same theme mapping as MainActivity; any unrecognized name gets the light theme.
   */
  private void applyTheme() {
    themeName = settings.getThemeName();

    // The theme has to be set before super.onCreate() is called
    switch (themeName) {
      case "theme_dark":
        setTheme(R.style.Base_Theme_StopwatchMe_Dark);
        break;
      case "theme_oled":
        setTheme(R.style.Base_Theme_StopwatchMe_Oled);
        break;
      default:
      case "theme_light":
        setTheme(R.style.Base_Theme_StopwatchMe);
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    applyTheme();
    super.onCreate(savedInstanceState);

    setContentView(R.layout.settings_activity);
    // Find and set Toolbar as action bar
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Saved state is non-null when the activity is recreated, for example by the theme change, and
    // the fragment is not added again here.
    if (savedInstanceState == null) {
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.settings_container, new SettingsFragment(), "tag_settings_fragment")
        .commit();
    }

    // Registered after the fragment is set up, so changes made in the fragment reach
    // preferenceListener.
    preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
  }

  @Override
  protected void onDestroy() {
    preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    super.onDestroy();
  }
}
