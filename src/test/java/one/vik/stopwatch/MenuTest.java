/*
 * What the menu does: share, export, settings and the shop.
 */
package one.vik.stopwatch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import one.vik.stopwatch.activities.MainActivity;
import one.vik.stopwatch.activities.SettingsActivity;
import one.vik.stopwatch.activities.ShopActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestBase {
  /** Runs one second with one lap, then pauses. */
  private static void runOneLap(Activity activity) {
    // The lap and the pause both fall at about 1000 ms. The checks below match only 00:01.0, so
    // the last hundredth may drift with the clock.
    click(activity, R.id.toggleButton);
    idle(1000);
    click(activity, R.id.actionButton);
    click(activity, R.id.toggleButton);
  }

  @Test
  public void shareSendsTheTimeAndTheLapsOrSaysThereIsNothing() {
    MainActivity activity = launch();
    // Before the stopwatch has started, sharing shows this snackbar.
    shadowOf(activity).clickMenuItem(R.id.action_share_stopwatch);
    assertEquals("Start the stopwatch before sharing it", snackbar(activity));

    runOneLap(activity);
    shadowOf(activity).clickMenuItem(R.id.action_share_stopwatch);
    // Sharing starts a chooser that wraps the send intent, and the text sits in that intent's
    // EXTRA_TEXT.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    // The text starts with the title line, leaves a blank line before the elapsed time and holds
    // the plain-text lap table.
    assertTrue(text.startsWith("Stopwatch\r\n"));
    assertTrue(text.contains("\r\n\r\nElapsed time: 00:01.0"));
    // The plain-text row pads the lap number to six columns with %-6s, so 1 is followed by five
    // spaces.
    assertTrue(text.contains("\r\n1     00:01.0"));
  }

  @Test
  public void exportWritesTheChosenFile() {
    MainActivity activity = launch();
    shadowOf(activity).clickMenuItem(R.id.action_export_settings);
    assertEquals("Start the stopwatch before exporting it", snackbar(activity));

    runOneLap(activity);
    shadowOf(activity).clickMenuItem(R.id.action_export_settings);
    idle(0);
    // Accepting the dialog with its defaults asks for a CSV document named stopwatch.csv under
    // request code 2.
    clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
    assertEquals("text/csv", request.intent.getType());
    assertEquals("stopwatch.csv", request.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(2, request.requestCode);

    // A byte stream is registered as the content behind this uri, and the uri then goes back as
    // the picker's result, so the export writes into it.
    Uri uri = Uri.parse("content://documents/stopwatch.csv");
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(uri, file);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    assertTrue(file.toString().startsWith("Stopwatch\r\n"));
    assertTrue(file.toString().contains("\r\n\r\nElapsed time: 00:01.0"));
    // After the same header as sharing comes a blank line, then the CSV table with comma-separated
    // header and lap rows.
    assertTrue(file.toString().contains("\r\n\r\nLap,Lap time,Total time\r\n1,00:01.0"));
    assertEquals("The stopwatch was exported", snackbar(activity));
  }

  @Test
  public void settingsApplyOnReturn() {
    ActivityController<MainActivity> main = start();
    shadowOf(main.get()).clickMenuItem(R.id.action_settings);
    // Settings opens for a result. The test then builds SettingsActivity itself, since the started
    // intent is only recorded.
    ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
    assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());

    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get()
      .getSupportFragmentManager().findFragmentByTag("tag_settings_fragment");
    // Each setting the app reads must be on the settings screen under these keys.
    for (String key : new String[] {"pref_theme", "pref_notification", "pref_vibrate", "pref_click_feedback",
      "pref_volume_record", "pref_reverse_controls", "pref_reverse_controls_portrait",
      "pref_keep_screen_on", "pref_confirm_reset", "pref_lap_on_pause"}) {
      assertTrue(key, fragment.findPreference(key) != null);
    }

    ((CheckBoxPreference) fragment.findPreference("pref_reverse_controls")).performClick();
    ((CheckBoxPreference) fragment.findPreference("pref_keep_screen_on")).performClick();
    // Even a cancelled result makes MainActivity apply the settings: reversed controls put the
    // button bar first, and keep screen on sets the window flag.
    shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    LinearLayout controls = main.get().findViewById(R.id.controlgroup);
    assertEquals(R.id.buttonbar, controls.getChildAt(0).getId());
    assertTrue((main.get().getWindow().getAttributes().flags
      & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    SettingsActivity before = settings.get();
    // Changing the theme recreates the open settings screen, so settings.get() returns a new
    // instance.
    prefs().edit().putString("pref_theme", "theme_dark").commit();
    idle(0);
    assertNotSame(before, settings.get());
    MainActivity light = main.get();
    // The next return to MainActivity recreates it in the new theme.
    shadowOf(light).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    idle(0);
    assertNotSame(light, main.get());
  }

  @Test
  public void notificationsAskForThePermissionAndGoBackOffWhenDenied() {
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    // Turning notifications on while settings is open requests POST_NOTIFICATIONS, which API 33
    // and up asks for at run time.
    prefs().edit().putBoolean("pref_notification", true).commit();
    ShadowActivity.PermissionsRequest request = shadowOf(settings.get()).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

    // Denying it turns the preference back off and unticks its checkbox.
    settings.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] {PackageManager.PERMISSION_DENIED});
    idle(0);
    assertFalse(prefs().getBoolean("pref_notification", true));
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get()
      .getSupportFragmentManager().findFragmentByTag("tag_settings_fragment");
    assertFalse(((CheckBoxPreference) fragment.findPreference("pref_notification")).isChecked());
  }

  @Test
  public void shopAnswersUnpaidAndPaidRemovesTheAds() throws Exception {
    ActivityController<MainActivity> main = start();
    shadowOf(main.get()).clickMenuItem(R.id.action_shop);
    ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
    assertEquals(5678, request.requestCode);

    ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, request.intent).setup().get();
    // Billing's paid flag starts false, so the first purchase fails and the screen shows the
    // message.
    click(shop, R.id.buyButton);
    assertEquals("The purchase did not complete.", text(shop, R.id.shopMessage));

    // The static paid field is set through reflection for one click, and the finally block sets it
    // back to false even if the click throws.
    Field paid = Billing.class.getDeclaredField("paid");
    paid.setAccessible(true);
    paid.set(null, true);
    try {
      click(shop, R.id.buyButton);
    } finally {
      paid.set(null, false);
    }
    // The paid purchase stores ads off, returns RESULT_OK and finishes the shop.
    assertFalse(prefs().getBoolean("pref_ads", true));
    assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
    assertTrue(shop.isFinishing());

    // On RESULT_OK MainActivity recreates. Idling 10 s runs the recreation and pending work, after
    // which the lap list is the layout's last child, with no banner below it.
    shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
    idle(10000);
    LinearLayout layout = main.get().findViewById(R.id.the_layout);
    assertEquals(R.id.lapList, layout.getChildAt(layout.getChildCount() - 1).getId());
  }
}
