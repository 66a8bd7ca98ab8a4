/*
 * What the tests share: the app as its manifest builds it (App has run), MainActivity set going
 * as a user starts it, and the clicks, time and preferences a test works with.
 */
package one.vik.stopwatch;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import one.vik.stopwatch.activities.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  /** Animations off, as for device tests: Robolectric's clock runs on through every frame. */
  @Before
  public void animationsOff() {
    ValueAnimator.setDurationScale(0f);
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  static ActivityController<MainActivity> start() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    idle(0);
    return controller;
  }

  static MainActivity launch() {
    return start().get();
  }

  /** Lets the given time pass on the main thread's clock, running what falls due. */
  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Checks the time a view shows (mm:ss.hh) against the expected ms. Robolectric's clock moves on
   * a few ms at each click and launch, so it may run up to 100 ms ahead.
   */
  static void assertShows(long expected, String shown) {
    String[] parts = shown.split("[:.]");
    long ms = (Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 1000 + Long.parseLong(parts[2]) * 10;
    assertTrue(shown + " is not " + expected + " ms", ms >= expected && ms <= expected + 100);
  }

  static RecyclerView laps(Activity activity) {
    return activity.findViewById(R.id.lapList);
  }

  /** The text of a view in the lap row at adapter position. */
  static String lapText(Activity activity, int position, int id) {
    idle(0);
    return ((TextView) laps(activity).findViewHolderForAdapterPosition(position).itemView
      .findViewById(id)).getText().toString();
  }

  static void clickDialogButton(int which) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    idle(0);
  }

  static String snackbar(Activity activity) {
    idle(0);
    return text(activity, R.id.snackbar_text);
  }
}
