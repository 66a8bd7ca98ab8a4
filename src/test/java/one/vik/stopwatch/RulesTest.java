/*
 * The rules the app rests on: the time format, the lap tables of share and export, and the lap and
 * split arithmetic of Stopwatch, restored laps included.
 */
package one.vik.stopwatch;

import android.content.Context;

import core.Stopwatch;

import export.ExportFormatter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import util.VersionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Each test runs on the Robolectric application context, and most build the Stopwatch from
 * restored lap durations so that tables and totals can be checked without running the clock. The
 * lap and split test instead moves the shadow system clock by hand between calls. The last test
 * writes and reads the app's preferences directly.
 */
public class RulesTest extends AppTestBase {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Lap durations are given lap one first, and restoring them sets the lap start to their sum.
   */
  private Stopwatch stopwatchWithLaps(Long... laps) {
    Stopwatch stopwatch = new Stopwatch(context);
    stopwatch.restoreLaps(context, new ArrayList<>(Arrays.asList(laps)));
    return stopwatch;
  }

  @Test
  public void formatTimeShowsHundredthsMinutesAndHours() {
    assertEquals("00:00.00", VersionUtils.formatTime(0L));
    // 1239 ms is 123.9 hundredths, which shows as .23, so the format cuts the hundredths off
    // rather than rounding them.
    assertEquals("00:01.23", VersionUtils.formatTime(1239L));
    // 754560 ms is 12 minutes and 34.56 seconds.
    assertEquals("12:34.56", VersionUtils.formatTime(754560L));
    // An hour field appears, unpadded, only once the time reaches an hour: 3723450 ms is 1 h 2 min
    // 3.45 s.
    assertEquals("1:02:03.45", VersionUtils.formatTime(3723450L));
  }

  @Test
  public void lapTablesListLapOneFirstWithRunningTotals() {
    Stopwatch stopwatch = stopwatchWithLaps(1000L, 2500L);
    // True selects comma-separated rows ending in CRLF, and the total column is a running sum:
    // 1000 + 2500 = 3500.
    assertEquals("Lap,Lap time,Total time\r\n1,00:01.00,00:01.00\r\n2,00:02.50,00:03.50\r\n",
      ExportFormatter.format(context, true, stopwatch.getAdapter()));
    // False selects fixed-width columns with the same values and line endings.
    assertEquals("Lap   Lap time      Total time\r\n"
        + "1     00:01.00      00:01.00\r\n"
        + "2     00:02.50      00:03.50\r\n",
      ExportFormatter.format(context, false, stopwatch.getAdapter()));
  }

  @Test
  public void lapsStartWhereTheLastEndedAndASplitPausesAtThatInstant() {
    Stopwatch stopwatch = new Stopwatch(context);
    stopwatch.start();
    // The Stopwatch reads the shadowed clock, so the lap taken after 1000 ms starts the next lap
    // at exactly 1000.
    ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    stopwatch.recordLap();
    assertEquals(1000L, stopwatch.getLapStart());

    ShadowSystemClock.advanceBy(Duration.ofMillis(400));
    // The split at 1400 ms stops the watch, so the 5000 ms that follow count nowhere; the lap at
    // index 1 holds 1400 - 1000 = 400.
    stopwatch.recordSplit();
    ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
    assertFalse(stopwatch.isRunning());
    assertEquals(1400L, stopwatch.getElapsed());
    assertEquals(1400L, stopwatch.getLapStart());
    assertEquals(400L, stopwatch.getAdapter().getLapTime(1));
  }

  @Test
  public void restoredLapsCarryOnTheCountAndTheLapStart() {
    Stopwatch stopwatch = stopwatchWithLaps(1000L, 500L);
    assertEquals(1500L, stopwatch.getLapStart());
    // The lap count rises from the two restored laps to three.
    prefs().edit().putLong("pref_saved_time", 2000L).commit();
    stopwatch.recordLap();
    assertEquals(3, prefs().getInt("pref_lap_count", 0));
    assertEquals(500L, prefs().getLong("pref_lap_2", 0L));
  }
}
