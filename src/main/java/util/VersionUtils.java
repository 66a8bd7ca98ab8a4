/*
 * Small helpers: the platform checks, the time format that every screen and export shares, the
 * day count of the rating prompt and the dialog theme that matches the app theme.
 */
package util;

import android.os.Build;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import one.vik.stopwatch.R;

public class VersionUtils {
  /** POST_NOTIFICATIONS is a runtime permission from API 33 on. */
  public static boolean isPostNotificationsSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
  }

  /**
   * Minutes, seconds and hundredths, with hours in front once there are any: 0 gives "00:00.00",
   * 3723450 gives "1:02:03.45".
   */
  public static String formatTime(long ms) {
    long hours = ms / 3600000L;
    long minutes = ms / 60000L % 60;
    long seconds = ms / 1000L % 60;
    long hundredths = ms / 10L % 100;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d.%02d", hours, minutes, seconds, hundredths);
    }
    return String.format(Locale.US, "%02d:%02d.%02d", minutes, seconds, hundredths);
  }

  public static boolean daysBetweenAtLeast(int days, LocalDate today, LocalDate last) {
    return ChronoUnit.DAYS.between(last, today) >= days;
  }

  /** The dark and OLED themes are dark; every other name is light. */
  public static boolean isDarkTheme(String themeName) {
    return themeName.equals("theme_dark") || themeName.equals("theme_oled");
  }

  /** The alert-dialog style for the app theme; unknown names get the light one. */
  public static int getDialogTheme(String themeName) {
    if (isDarkTheme(themeName)) {
      return R.style.Theme_AppCompat_Dialog_Alert;
    }
    return R.style.Theme_AppCompat_Light_Dialog_Alert;
  }
}
