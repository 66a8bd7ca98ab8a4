/*
 * The home-screen widget: a chronometer that shows the stopwatch's time, counting while it runs and
 * still while paused. Tapping it opens MainActivity. AppPreferences.notifyWidgets sends it an
 * update on every change.
 */
package one.vik.stopwatch;

import data.AppPreferences;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

import one.vik.stopwatch.activities.MainActivity;

public class StopwatchWidget extends AppWidgetProvider {
  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
    AppPreferences settings = AppPreferences.getInstance();
    boolean running = settings.isStopwatchActive();
    long base = running ? settings.getRunningBase()
      : SystemClock.elapsedRealtime() - settings.getSavedTime();

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stopwatch);
    views.setChronometer(R.id.widgetChronometer, base, null, running);
    views.setOnClickPendingIntent(R.id.widgetChronometer, PendingIntent.getActivity(context, 0,
      new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
    manager.updateAppWidget(appWidgetIds, views);
  }
}
