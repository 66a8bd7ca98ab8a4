/*
 * What the main screen's controls do: launch, start and pause, laps, reset, lap on pause,
 * restore, volume keys, feedback and themes.
 */
package one.vik.stopwatch;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.LocalDate;

import one.vik.stopwatch.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ControlsTest extends AppTestBase {
  @Test
  public void launchWritesTheDefaultsAndShowsZero() {
    MainActivity activity = launch();

    // Launch stores today as the year followed by the day of the year padded to three digits, so
    // day 45 ends in 045.
    LocalDate today = LocalDate.now();
    assertEquals(today.getYear() + String.format("%03d", today.getDayOfYear()),
      prefs().getString("pref_rate_dialog_last_shown_date", null));
    assertTrue(prefs().getBoolean("pref_ads", false));
    // API 35 without the granted permission: notifications stay off.
    assertFalse(prefs().getBoolean("pref_notification", false));
    assertEquals("00:00.00", text(activity, R.id.timeText));
    assertEquals("00:00.00", text(activity, R.id.lapTimeText));
    // Before the first start there is nothing to lap or reset, so the action button starts
    // disabled.
    assertFalse(activity.findViewById(R.id.actionButton).isEnabled());
  }

  @Test
  public void toggleCountsPauseFreezesAndResumeCountsOn() {
    MainActivity activity = launch();
    click(activity, R.id.toggleButton);
    // The first click counts from a saved time of zero, so 1500 ms on the clock shows about
    // 00:01.50.
    idle(1500);
    assertShows(1500L, text(activity, R.id.timeText));

    click(activity, R.id.toggleButton);
    // The second click pauses, and the text read here must not change while another 1000 ms pass.
    String paused = text(activity, R.id.timeText);
    idle(1000);
    assertEquals(paused, text(activity, R.id.timeText));
    assertEquals("Reset", text(activity, R.id.actionButton));

    // Start sets the base to now minus the saved time, so resuming from 1500 and idling 500 shows
    // about 2000.
    click(activity, R.id.toggleButton);
    idle(500);
    assertShows(2000L, text(activity, R.id.timeText));
  }

  @Test
  public void lapAddsARowOnTopAndRestartsTheLapTime() {
    MainActivity activity = launch();
    click(activity, R.id.toggleButton);
    idle(1000);
    // Lap 1 ends at 1000 ms. The second click ends lap 2 at 1500, so that lap is 500 long with a
    // total of 1500.
    click(activity, R.id.actionButton);
    idle(500);
    click(activity, R.id.actionButton);
    idle(240);

    assertEquals(2, laps(activity).getAdapter().getItemCount());
    assertEquals("2", lapText(activity, 1, R.id.lapNumber));
    assertShows(500L, lapText(activity, 1, R.id.lapTime));
    assertShows(1500L, lapText(activity, 1, R.id.totalTime));
    // The newer row sits above the older one, so the list shows the latest lap on top.
    assertTrue(laps(activity).findViewHolderForAdapterPosition(1).itemView.getTop()
      < laps(activity).findViewHolderForAdapterPosition(0).itemView.getTop());
    // The lap start is the total of the laps, 1500, so 240 ms later the lap time reads 1740 minus
    // 1500.
    assertShows(240L, text(activity, R.id.lapTimeText));
  }

  @Test
  public void resetAsksFirstWhenConfirmIsOn() {
    prefs().edit().putBoolean("pref_confirm_reset", true).commit();
    MainActivity activity = launch();
    // Run one second, record a lap, then pause so the action button turns into Reset.
    click(activity, R.id.toggleButton);
    idle(1000);
    click(activity, R.id.actionButton);
    click(activity, R.id.toggleButton);

    click(activity, R.id.actionButton);
    // Cancelling the confirmation leaves the time and the one lap as they were.
    clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
    assertShows(1000L, text(activity, R.id.timeText));
    assertEquals(1, laps(activity).getAdapter().getItemCount());

    click(activity, R.id.actionButton);
    // Confirming goes back to zero with no laps and disables the action button again, as on a
    // fresh launch.
    clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    assertEquals("00:00.00", text(activity, R.id.timeText));
    assertEquals(0, laps(activity).getAdapter().getItemCount());
    assertFalse(activity.findViewById(R.id.actionButton).isEnabled());
  }

  @Test
  public void pauseRecordsTheSplitWithLapOnPause() {
    prefs().edit().putBoolean("pref_lap_on_pause", true).commit();
    MainActivity activity = launch();
    click(activity, R.id.toggleButton);
    idle(2000);
    // With lap on pause, pausing records the split: pause stores 2000 as the saved time, then the
    // lap from zero to 2000 is recorded.
    click(activity, R.id.toggleButton);

    assertEquals(1, laps(activity).getAdapter().getItemCount());
    assertShows(2000L, lapText(activity, 0, R.id.lapTime));
    assertShows(2000L, text(activity, R.id.timeText));
    // The new lap start equals the elapsed time, so the current lap reads zero.
    assertEquals("00:00.00", text(activity, R.id.lapTimeText));
  }

  @Test
  public void aNewActivityRestoresTimeRunningStateAndLaps() {
    ActivityController<MainActivity> first = start();
    click(first.get(), R.id.toggleButton);
    idle(1000);
    click(first.get(), R.id.actionButton);
    // The first activity goes away while the stopwatch still runs. The running flag, base and lap
    // stay in the preferences.
    first.pause().stop().destroy();

    // The new activity reads them back. The base still counts on the same clock, so 500 ms later
    // it shows 1500, and the lap shows 1500 minus 1000.
    MainActivity activity = launch();
    idle(500);
    assertShows(1500L, text(activity, R.id.timeText));
    assertShows(500L, text(activity, R.id.lapTimeText));
    assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButton)).isChecked());
    assertEquals(1, laps(activity).getAdapter().getItemCount());
  }

  @Test
  public void volumeUpStartsAndPausesAndVolumeDownLaps() {
    prefs().edit().putBoolean("pref_volume_record", true).commit();
    MainActivity activity = launch();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    idle(1000);
    // Volume down records a lap at 1000 ms and the next volume up pauses, which leaves one lap and
    // a paused stopwatch.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    idle(0);

    assertEquals(1, laps(activity).getAdapter().getItemCount());
    assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButton)).isChecked());
    assertEquals("Reset", text(activity, R.id.actionButton));
  }

  @Test
  public void controlsClickAndVibrateWhenTurnedOn() {
    // Both feedback settings are on, so the single start click plays one tone and vibrates.
    prefs().edit().putBoolean("pref_vibrate", true).putBoolean("pref_click_feedback", true).commit();
    MainActivity activity = launch();
    click(activity, R.id.toggleButton);

    assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    assertEquals(100L, shadowOf(vibrator).getMilliseconds());
  }

  @Test
  public void oledThemeIsDarkWithABlackBackground() {
    prefs().edit().putString("pref_theme", "theme_oled").commit();
    MainActivity activity = launch();

    // The OLED theme counts as dark: isLightTheme resolves to 0 and the window background to
    // opaque black.
    TypedValue value = new TypedValue();
    activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
    assertEquals(0, value.data);
    activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
    assertEquals(0xff000000, value.data);
    Typeface face = ((TextView) activity.findViewById(R.id.timeText)).getTypeface();
    assertTrue(((ShadowLegacyTypeface) Shadow.extract(face)).getFontDescription().getFamilyName()
      .endsWith("fonts/nunito_light.ttf"));
  }
}
