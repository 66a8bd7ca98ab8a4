/*
 * The stopwatch's state machine. All state lives in AppPreferences and is written on every change,
 * so a new Stopwatch picks up where the last one stopped. While running, the elapsed time is
 * measured from a SystemClock.elapsedRealtime base; a pause stores it as the saved time.
 */
package core;

import data.AppPreferences;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;

public class Stopwatch {
  private final AppPreferences settings = AppPreferences.getInstance();
  private final LapAdapter adapter;

  public Stopwatch(Context context) {
    adapter = new LapAdapter(context);
  }

  /** Counts on from the saved time. */
  public void start() {
    settings.setRunningBase(SystemClock.elapsedRealtime() - settings.getSavedTime());
    settings.setStarted(true);
    settings.setStopwatchRunning(true);
    settings.notifyWidgets();
  }

  /** Stores the elapsed time as the saved time and stops counting. */
  public void pause() {
    settings.setSavedTime(getElapsed());
    settings.setStopwatchRunning(false);
    settings.notifyWidgets();
  }

  public long getElapsed() {
    if (isRunning()) {
      return SystemClock.elapsedRealtime() - settings.getRunningBase();
    }
    return settings.getSavedTime();
  }

  /** Adds a lap that ends now and began at getLapStart. */
  public void recordLap() {
    long lapTime = getElapsed() - getLapStart();
    settings.setLap(adapter.getItemCount(), lapTime);
    adapter.addLap(lapTime);
  }

  /** Pauses and records the lap that ends at that instant. */
  public void recordSplit() {
    pause();
    recordLap();
  }

  /** The elapsed time at which the current lap began: the total of the recorded laps. */
  public long getLapStart() {
    int count = adapter.getItemCount();
    return count == 0 ? 0L : adapter.getTotalTime(count - 1);
  }

  public int getLapCount() {
    return adapter.getItemCount();
  }

  public boolean hasStarted() {
    return settings.hasStarted();
  }

  public boolean isRunning() {
    return settings.isStopwatchActive();
  }

  /** Back to zero with no laps, as if never started. */
  public void reset() {
    settings.setSavedTime(0L);
    settings.setStopwatchRunning(false);
    settings.setStarted(false);
    settings.clearLaps();
    adapter.setLaps(new ArrayList<>());
    settings.notifyWidgets();
  }

  public void restoreLaps(Context context, ArrayList<Long> laps) {
    adapter.setLaps(laps);
  }

  public LapAdapter getAdapter() {
    return adapter;
  }
}
