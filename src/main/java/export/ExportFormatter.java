/*
 * Writes the lap table for share and export: a header row, then lap 1 first, with the lap number,
 * lap time and total time. CSV separates the columns with commas, plain text aligns them. Every
 * line ends with CRLF, like the rest of the export.
 */
package export;

import core.LapAdapter;

import util.VersionUtils;

import android.content.Context;

import one.vik.stopwatch.R;

public class ExportFormatter {
  public static String format(Context context, boolean asCSV, LapAdapter adapter) {
    String row = asCSV ? "%s,%s,%s\r\n" : "%-6s%-14s%s\r\n";
    StringBuilder text = new StringBuilder(String.format(row,
      context.getString(R.string.export_header_lap),
      context.getString(R.string.export_header_lap_time),
      context.getString(R.string.export_header_total_time)));

    for (int i = 0; i < adapter.getItemCount(); i++) {
      text.append(String.format(row, i + 1, VersionUtils.formatTime(adapter.getLapTime(i)),
        VersionUtils.formatTime(adapter.getTotalTime(i))));
    }
    return text.toString();
  }
}
