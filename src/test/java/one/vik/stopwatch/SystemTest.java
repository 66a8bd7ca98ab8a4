/*
 * What the app does outside the main screen's controls: the notification, the reboot broadcast,
 * the widget, the ads and the rating prompt.
 */
package one.vik.stopwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Chronometer;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.LocalDate;

import com.google.android.gms.ads.AdView;

import one.vik.stopwatch.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test drives MainActivity through the base class's launch, start, click and idle helpers,
 * then checks the result in Robolectric shadows of system services, in widget views or in the
 * app's preferences.
 */
public class SystemTest extends AppTestBase {
  private static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  @Test
  public void leavingWhileRunningPostsTheNotificationAndComingBackCancelsIt() {
    // Committed rather than applied, so the value is written before the activity is created.
    prefs().edit().putBoolean("pref_notification", true).commit();
    ActivityController<MainActivity> controller = start();
    click(controller.get(), R.id.toggleButton);
    NotificationManager manager = app().getSystemService(NotificationManager.class);

    // Pausing and stopping the activity is how the test leaves the running screen.
    controller.pause().stop();
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    // The ongoing flag is tested as a single bit of the flags field.
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

    controller.start();
    assertEquals(0, shadowOf(manager).getAllNotifications().size());
  }

  @Test
  public void bootMarksTheStopwatchStopped() {
    click(launch(), R.id.toggleButton);
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle(0);
    // The read defaults to true, so the assertion passes only if the key was written as false.
    assertFalse(prefs().getBoolean("pref_running", true));
  }

  @Test
  public void widgetFollowsStartPauseAndReset() throws Exception {
    AppWidgetManager manager = AppWidgetManager.getInstance(app());
    int id = shadowOf(manager).createWidget(StopwatchWidget.class, R.layout.widget_stopwatch);
    MainActivity activity = launch();
    // Chronometer has no public getter for whether it is ticking, so its private mStarted field is
    // read by reflection.
    Field started = Chronometer.class.getDeclaredField("mStarted");
    started.setAccessible(true);

    click(activity, R.id.toggleButton);
    idle(2000);
    assertTrue(started.getBoolean(chronometer(manager, id)));
    click(activity, R.id.toggleButton);
    idle(5000);
    assertFalse(started.getBoolean(chronometer(manager, id)));
    // The widget shows 00:02 after 2000 ms of running, and the 5000 ms paused afterwards do not
    // change it.
    assertEquals("00:02", chronometer(manager, id).getText().toString());

    click(activity, R.id.actionButton);
    idle(0);
    assertEquals("00:00", chronometer(manager, id).getText().toString());
  }

  private static Chronometer chronometer(AppWidgetManager manager, int id) {
    // Looked up afresh on each call from the view the shadow manager holds for the widget id.
    return shadowOf(manager).getViewFor(id).findViewById(R.id.widgetChronometer);
  }

  @Test
  public void bannerAppearsAfterTenSecondsAndFollowsTheActivity() {
    ActivityController<MainActivity> controller = start();
    LinearLayout layout = controller.get().findViewById(R.id.the_layout);
    idle(9000);
    // At 9000 ms the layout's last child is not yet a banner; the extra 1000 ms reach the
    // ten-second mark.
    assertFalse(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
    idle(1000);
    AdView banner = (AdView) layout.getChildAt(layout.getChildCount() - 1);
    assertEquals("Ad", banner.getText().toString());

    controller.pause();
    // The stub AdView disables itself on pause, enables itself on resume and turns GONE on
    // destroy.
    assertFalse(banner.isEnabled());
    controller.resume();
    assertTrue(banner.isEnabled());
    controller.pause().stop().destroy();
    assertEquals(android.view.View.GONE, banner.getVisibility());
  }

  @Test
  public void ratingPromptShowsAfterAResetOnceNineDaysHavePassed() {
    MainActivity activity = launch();
    // The loop runs twice: first with a stamp eight days old, then nine.
    for (int days = 8; days <= 9; days++) {
      LocalDate stamp = LocalDate.now().minusDays(days);
      // The stamp is the year followed by a three-digit day of year, so day 5 is written as 005.
      prefs().edit().putString("pref_rate_dialog_last_shown_date",
        stamp.getYear() + String.format("%03d", stamp.getDayOfYear())).commit();
      // Start, pause and reset, with the reset being what can raise the prompt.
      click(activity, R.id.toggleButton);
      click(activity, R.id.toggleButton);
      click(activity, R.id.actionButton);
      idle(1000);
      Object dialog = activity.getSupportFragmentManager().findFragmentByTag("RatingRequestDialogFrag");
      // Only the eight-day pass checks that no dialog is shown; the nine-day result is checked
      // after the loop.
      if (days == 8) {
        assertNull(dialog);
      }
    }
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RatingRequestDialogFrag"));
    LocalDate today = LocalDate.now();
    // Showing the prompt rewrites the stamp to today in the same year-and-day form.
    assertEquals(today.getYear() + String.format("%03d", today.getDayOfYear()),
      prefs().getString("pref_rate_dialog_last_shown_date", null));
  }
}
