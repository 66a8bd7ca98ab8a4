/*
 * Handles a broadcast by clearing the stopwatch-running flag in AppPreferences and then calling
 * notifyWidgets, so the flag is already false when the widgets refresh.
 */
package one.vik.stopwatch;

import data.AppPreferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Marks the stopwatch as no longer running and updates the widgets.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    AppPreferences.getInstance().setStopwatchRunning(false); // Set running flag to false
    AppPreferences.getInstance().notifyWidgets();
  }
}
