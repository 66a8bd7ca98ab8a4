/*
 * Drives the main stopwatch screen. It owns a Stopwatch, shows the total and current-lap times,
 * and maps the toggle button, action button, volume keys and menu items onto pause, resume, lap,
 * reset, share and export. onCreate must run in a fixed order: theme before super.onCreate, layout
 * chosen by the dark flag, views bound, laps restored from AppPreferences, then listeners and
 * preferences. While the stopwatch runs, updateTimeTask re-posts itself on the main-thread handler
 * every 20 ms, and onPause or a pause from the toggle removes it. Settings, shop and file export
 * go through startActivityForResult and return to onActivityResult, which tells them apart by
 * request code.
 */
package one.vik.stopwatch.activities;

import core.NotificationController;

import core.SnackbarHelper;

import core.Stopwatch;

import export.ExportFormatter;

import data.AppPreferences;

import ui.FilenameDialog;

import ui.RatingDialog;

import util.HapticFeedback;

import util.VersionUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.BidiFormatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.time.LocalDate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import one.vik.stopwatch.R;

public class MainActivity extends AppCompatActivity
  implements FilenameDialog.ExportListener {

  /**
   * Shared preference singleton. onCreate reads the saved time, laps, theme and feature flags from
   * it.
   */
  private final AppPreferences settings = AppPreferences.getInstance();

  private Stopwatch stopwatch;

  private CoordinatorLayout coordinatorLayout;
  private LinearLayout linearLayout;
  private Toolbar toolbar;
  private TextView timeText;
  private TextView lapTimeText;
  private ToggleButton toggleButton;
  private Button actionButton;
  private RecyclerView lapList;

  private HapticFeedback hapticFeedback;

  /**
   * These flags start false and get their real values when loadPreferences runs from onCreate and
   * applySettings.
   */
  private boolean volumeKeysEnabled = false;
  private boolean reverseControls = false;
  private boolean reversePortraitControls = false;
  /**
   * The theme applied in onCreate. applySettings compares it with the stored theme name to decide
   * whether to recreate the activity.
   */
  private String themeName = "";
  private boolean darkTheme = false;
  private boolean vibrateEnabled = false;
  private boolean clickFeedbackEnabled = false;
  private boolean confirmResetEnabled = false;
  /**
   * Main-looper handler for the 20 ms display refresh, the delayed rating prompt, the delayed ad
   * load and the shop recreate. Everything posted to it runs on the UI thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Stays null unless loadAd has run, which happens only when ads are enabled. onPause, onResume
   * and onDestroy check for null before using it.
   */
  private AdView adView;

  /**
   * Assigned first in onCreate. loadPreferences reads several keys from it directly rather than
   * through AppPreferences.
   */
  private SharedPreferences preferences;

  /**
   * Records a lap, then passes the index of the newest entry (lap count minus one) to
   * lapList.scrollToPosition. With 4 laps that index is 3.
   */
  private void addLap() {
    stopwatch.recordLap();
    lapList.scrollToPosition(stopwatch.getLapCount() - 1);
  }

  /**
   * Same pattern as addLap, but the entry comes from recordSplit.
   */
  private void addSplit() {
    stopwatch.recordSplit();
    lapList.scrollToPosition(stopwatch.getLapCount() - 1);
  }

  /**
   * Creates the ad view and adds it as the last child of linearLayout. It sets the size from
   * computeAdSize, then loads the built request.
   */
  private void loadAd() {
    adView = new AdView(this);
    adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
    linearLayout.addView(adView);

    adView.setAdSize(computeAdSize());

    adView.loadAd(new AdRequest.Builder().build());
  }

  /**
   * The action button's meaning depends on state. While running it records a lap. Otherwise it
   * resets, either directly or after the confirmation dialog when confirmResetEnabled is set.
   */
  private void setupListeners() {
    toggleButton.setOnClickListener(toggleClickListener);

    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (stopwatch.isRunning()) {
          // Record a lap; the stopwatch continues running
          recordLapWithFeedback();
        }
        else if (confirmResetEnabled) {
          showResetConfirmDialog();
        }
        else {
          resetStopwatch();
        }
      }
    });
  }

  /**
   * Checks if the user should be given a dialog asking for them to rate the app.
   */
  private void checkRatingDialog() {
    // Parses the stored stamp as four year digits followed by the day of year; for example, a year
    // followed by 045 gives day 45. When daysBetweenAtLeast(9, ...) holds, the prompt is posted
    // one second later, and showRatingRequest checks again that the activity is resumed.
    if (settings.hasLastRatingDate()) {
      String lastShownDateString = settings.getLastRatingDate();
      Log.d("TAGf", "checkRatingDialog: " + lastShownDateString);
      LocalDate lastShownDate = LocalDate.ofYearDay(
              Integer.valueOf(lastShownDateString.substring(0, 4)),
              Integer.valueOf(lastShownDateString.substring(4)));
      LocalDate today = LocalDate.now();

      // Ask for rating about every 9 days
      if (VersionUtils.daysBetweenAtLeast(9, today, lastShownDate)) {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            showRatingRequest(today);
          }
        }, 1000L);
      }
    }
  }

  /**
   * Runs on return from settings. A theme or dark-mode change needs a full recreate because the
   * theme and layout file are fixed in onCreate, and the early return skips work the new instance
   * redoes. Otherwise, a flipped reverse flag reverses the current child order again, which
   * restores the original order when the option is turned off. loadPreferences then refreshes the
   * other fields.
   */
  private void applySettings() {

    String newTheme = settings.getThemeName();
    boolean newDark = settings.isDarkTheme();

    if (!themeName.equals(newTheme)) {
      recreate();
      return;
    }

    if (darkTheme != newDark) {
      recreate();
      return;
    }

    boolean oldReverseControls = reverseControls;
    reverseControls = settings.isReverseControls();
    if (reverseControls != oldReverseControls) {
      reverseControlsGroup();
    }


    boolean oldReversePortraitControls = reversePortraitControls;
    reversePortraitControls = settings.isReversePortraitControls();
    if (reversePortraitControls != oldReversePortraitControls) {
      reverseControlsPortrait();
    }


    loadPreferences();
  }

  /**
   * Most views are looked up under linearLayout, so both layout files must place these ids inside
   * R.id.the_layout.
   */
  private void bindViews() {
    coordinatorLayout = findViewById(R.id.coordinatorLayout);
    linearLayout = findViewById(R.id.the_layout);
    toolbar = findViewById(R.id.toolbar);
    timeText = linearLayout.findViewById(R.id.timeText);
    lapTimeText = linearLayout.findViewById(R.id.lapTimeText);
    toggleButton = linearLayout.findViewById(R.id.toggleButton);
    actionButton = linearLayout.findViewById(R.id.actionButton);
    lapList = linearLayout.findViewById(R.id.lapList);

    // The toolbar becomes the action bar so the items inflated in onCreateOptionsMenu appear on
    // it.
    setSupportActionBar(toolbar);
  }

  // Gets banner ad size based on the screen width
  private AdSize computeAdSize() {
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;
    // Width in density-independent units. For example, 1080 pixels at density 2.625 gives 411,
    // with the cast dropping the fraction.
    int adWidth = (int) (widthPixels / density);

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
  }

  /**
   * Record a lap and give haptic feedback, depending on settings
   */
  private void recordLapWithFeedback() {
    addLap();

    // Click sound and vibration are separate settings, so both, either or neither can fire.
    if (clickFeedbackEnabled) {
      hapticFeedback.playClick();
    }
    if (vibrateEnabled) {
      hapticFeedback.vibrate(100L);
    }
  }

  /**
   * Runs whenever the toggle button is pressed.
   */
  private void onToggleButton() {
    // Pending updates are removed first so updateTimeTask cannot overwrite the frozen display.
    // With lap-on-pause enabled, the split path runs instead of stopwatch.pause(). Either way,
    // updateDisplay then shows the time stored in AppPreferences, and the action button becomes
    // Reset.
    if (settings.isStopwatchActive()) {
      handler.removeCallbacks(updateTimeTask); // Stop the timer updates right away

      if (settings.isLapOnPause()) {
        addSplit();
      }
      else {
        stopwatch.pause();
      }

      updateDisplay();

      actionButton.setText(R.string.action_reset);
    }
    else {
      resumeStopwatch();
    }
  }

  /**
   * Request code 5678 is matched in onActivityResult, which recreates this activity when the
   * result is RESULT_OK.
   */
  private void openShop() {
    Intent shopIntent = new Intent(this, ShopActivity.class);
    startActivityForResult(shopIntent, 5678);
  }

  /**
   * Zeroes both displays and resets the Stopwatch. Counting starts only when resumeStopwatch runs
   * on the next toggle, which also re-enables the action button. This is the reset path for both
   * the action button and the confirm dialog.
   */
  private void resetStopwatch() {
    timeText.setText(VersionUtils.formatTime(0L));
    lapTimeText.setText(VersionUtils.formatTime(0L));
    stopwatch.reset();

    actionButton.setEnabled(false);

    // Undo the Reset text from the Actions button
    actionButton.setText(R.string.lap);

    if (clickFeedbackEnabled) {
      hapticFeedback.playClick();
    }

    if (vibrateEnabled) {
      // Stronger than regular lap vibrator pulse
      hapticFeedback.vibrate(200L);
    }

    // The rating prompt may be scheduled only at this point, after a reset.
    checkRatingDialog();
  }

  /**
   * Export requires a stopwatch that has started. Otherwise a snackbar shows the error instead of
   * the filename dialog.
   */
  private void requestExport() {

    if (stopwatch.hasStarted()) {
      filenameDialogTask.run();
    }
    else {
      SnackbarHelper.make(this, linearLayout,
        R.string.export_stopwatch_not_exist_error, R.color.snackbar_error).show();
    }
  }

  private void openSettings() {
    Intent settingsIntent = new Intent(this, SettingsActivity.class);
    startActivityForResult(settingsIntent, 8765);
  }

  /**
   * Builds a plain-text message from three parts, with lines separated by CRLF. The title is
   * wrapped by BidiFormatter so right-to-left text around it does not reorder it; then come the
   * current date and time, then the elapsed time exactly as timeText shows it. The lap table is
   * appended in the non-CSV format only when at least one lap exists, and the system chooser lets
   * the user pick the target app.
   */
  private void shareResults() {
    if (stopwatch.hasStarted()) {
      Intent mailIntent = new Intent();
      mailIntent.setAction(Intent.ACTION_SEND);

      Calendar c = Calendar.getInstance();
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
      String formattedDate = df.format(c.getTime());

      String text = BidiFormatter.getInstance().unicodeWrap(getString(R.string.stopwatch_title)) + "\r\n";
      text += formattedDate + "\r\n\r\n";

      text += getString(R.string.elapsed_time_prefix, timeText.getText());

      if (stopwatch.getLapCount() > 0) {
        text += "\r\n\r\n";

        text += ExportFormatter.format(this, false, stopwatch.getAdapter());
      }

      mailIntent.putExtra(Intent.EXTRA_TEXT, text);
      mailIntent.setType("text/plain");
      startActivity(Intent.createChooser(mailIntent, getResources().getText(R.string.stopwatch_send_email)));
    }
    else {
      SnackbarHelper.make(this, linearLayout,
              R.string.share_stopwatch_not_exist_error, R.color.snackbar_error).show();
    }
  }

  /**
   * Calling run() directly updates the text now and also starts the 20 ms re-posting chain. The
   * pause path in onToggleButton removes that chain again.
   */
  private void resumeStopwatch() {

    stopwatch.start();

    // Run this immediately so the UI is updated before the handler's next event
    updateTimeTask.run();

    actionButton.setText(R.string.lap);
    actionButton.setEnabled(true);
  }

  /**
   * The two faces swap roles between themes. In dark mode the total uses the light face and the
   * lap time the extra-light one; the light layouts use the reverse.
   */
  private void applyFonts() {
    Typeface standardLightFont = Typeface.createFromAsset(getAssets(), "fonts/nunito_extralight.ttf");
    Typeface standardBoldFont = Typeface.createFromAsset(getAssets(), "fonts/nunito_light.ttf");

    if (darkTheme) {
      timeText.setTypeface(standardBoldFont);
      lapTimeText.setTypeface(standardLightFont);
    }
    else {
      timeText.setTypeface(standardLightFont);
      lapTimeText.setTypeface(standardBoldFont);
    }
  }

  /**
   * Reverse the order of the buttons in portrait orientation
   */
  private void reverseControlsPortrait() {
    // Only do the reversal if currently in portrait mode
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

      // Reverses the order by removing every child and adding them back from last to first. With
      // children A, B, C, the loop adds C, B, A, and running it twice restores the original order.
      LinearLayout v = findViewById(R.id.buttonbar);
      int count = v.getChildCount();

      // Save references to the views
      ArrayList<View> views = new ArrayList<>();
      for (int i = 0; i < count; ++i) {
        views.add(v.getChildAt(i));
      }

      v.removeAllViews();

      // Switch view order
      for (int i = count; i > 0; --i) {
        v.addView(views.get(i - 1));
      }
    }
  }

  /**
   * Used while paused, so it reads the time saved in AppPreferences instead of the live Stopwatch.
   */
  private void updateDisplay() {
    long savedTime = settings.getSavedTime();

    // Update the currently saved time on the display
    timeText.setText(VersionUtils.formatTime(savedTime));

    // Include the snapshot time in the last lap time
    long lapTime = savedTime / 10 - stopwatch.getLapStart() / 10;
    // Both values were cut to 10 ms units before the subtraction, and this step scales back to
    // milliseconds. For example, saved 12345 and lap start 2347 give 1234 - 234 = 1000, shown as
    // 10000.
    lapTime *= 10;
    lapTimeText.setText(VersionUtils.formatTime(lapTime));
  }

  /**
   * The layout manager is configured through setReverseLayout and setStackFromEnd before it is
   * attached. The list shows the same adapter the Stopwatch holds, which share and export also
   * read.
   */
  private void setupLapList() {
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setReverseLayout(true);
    layoutManager.setStackFromEnd(true);

    lapList.setLayoutManager(layoutManager);
    lapList.setAdapter(stopwatch.getAdapter());
  }

  private void showRatingRequest(LocalDate today) {
    // Only show the dialog while the activity is resumed
    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {

      // Note the date that this rating dialog was shown
      String timeStamp = today.getYear() + String.format("%03d", today.getDayOfYear());
      // Saving the date only when the dialog is actually shown restarts the nine-day wait from
      // this showing.
      settings.setLastRatingDate(timeStamp);

      // Show rating dialog request
      new RatingDialog().show(getSupportFragmentManager(), "RatingRequestDialogFrag");
    }
  }

  /**
   * The positive button resets through resetStopwatch; the negative button only dismisses, leaving
   * time and laps as they were. The dialog theme comes from themeName so it matches the activity.
   */
  private void showResetConfirmDialog()
  {
    DialogInterface.OnClickListener doResetClickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        resetStopwatch();
      }
    };

    DialogInterface.OnClickListener dismissDialogClickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(this, VersionUtils.getDialogTheme(themeName));

    AlertDialog dialog = builder.create();
    dialog.setTitle(getString(R.string.warn_reset));
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.reset), doResetClickListener);
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), dismissDialogClickListener);

    dialog.show();
  }

  /**
   * Uses the same remove-and-re-add reversal as reverseControlsPortrait, but on the control group
   * and in every orientation.
   */
  private void reverseControlsGroup() {
    LinearLayout controlGroupView = linearLayout.findViewById(R.id.controlgroup);
    int count = controlGroupView.getChildCount();

    // Save references to the views
    ArrayList<View> views = new ArrayList<>();
    for (int i = 0; i < count; ++i) {
      views.add(controlGroupView.getChildAt(i));
    }

    controlGroupView.removeAllViews();

    // Switch view order
    for (int i = count; i > 0; --i) {
      controlGroupView.addView(views.get(i - 1));
    }
  }

  /**
   * Also records themeName for applySettings. Any unrecognized name falls into the default branch
   * and gets the light theme.
   */
  private void applyTheme() {
    themeName = settings.getThemeName();

    // The theme has to be set before super.onCreate() is called
    switch (themeName) {
      case "theme_dark":
        setTheme(R.style.Base_Theme_StopwatchMe_Dark);
        break;
      case "theme_oled":
        setTheme(R.style.Base_Theme_StopwatchMe_Oled);
        break;
      default:
      case "theme_light":
        setTheme(R.style.Base_Theme_StopwatchMe);
        break;
    }
  }

  /**
   * Matches the controls to the restored state. Running checks the toggle; paused unchecks it and
   * labels the action button Reset; a never-started stopwatch has its action button disabled.
   */
  private void updateButtons() {
    updateDisplay();
    if (stopwatch.hasStarted()) {
      if (stopwatch.isRunning()) {
        toggleButton.setChecked(true);
      }
      else {
        toggleButton.setChecked(false);

        actionButton.setText(R.string.action_reset);
      }
    }
    else {
      actionButton.setEnabled(false);
    }
  }

  /**
   * Called from the file picker window, runs after the user chooses a file
   *
   * @param intent returned from the file-picker dialog
   */
  private void exportToFile(Intent intent, boolean asCSV) {
    if (intent != null) {
      // Get the URI of the selected file
      Uri uri = intent.getData();
      // Try to open an output stream using the URI.
      OutputStream output = null;
      try {
        output = getContentResolver().openOutputStream(uri);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }

      // Write the information to output stream.
      if (output != null) {
        try {
          Calendar c = Calendar.getInstance();
          DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
          String dateString = df.format(c.getTime());

          String text = getString(R.string.stopwatch_title) + "\r\n";
          text += dateString + "\r\n\r\n";

          text += getString(R.string.elapsed_time_prefix, timeText.getText());

          output.write(text.getBytes());

          if (stopwatch.getLapCount() > 0) {
            text = "\r\n\r\n";

            text += ExportFormatter.format(this, asCSV, stopwatch.getAdapter());
            output.write(text.getBytes());
          }

          output.flush();
          output.close();

          SnackbarHelper.make(this, linearLayout,
                  R.string.export_success_message, R.color.snackbar_success).show();

        } catch (IOException e) {
          e.printStackTrace();
          try {
            output.close();
          } catch (IOException closeError) {
            closeError.printStackTrace();
          }

          SnackbarHelper.make(this, linearLayout,
                  R.string.export_error_message, R.color.snackbar_error).show();
        }
      }
      else {
        SnackbarHelper.make(this, linearLayout,
                R.string.export_error_message, R.color.snackbar_error).show();
      }
    }
  }

  /**
   * Called on desire to export, initiates the request
   * Shows the file-naming dialog that calls back into startExport()
   */
  private Runnable filenameDialogTask = new Runnable() {
    @Override
    public void run() {
      new FilenameDialog().show(getSupportFragmentManager(), "FilenameInputDialogFrag");
    }
  };


  /**
   * A ToggleButton flips its own checked state before this listener runs. onToggleButton then
   * decides what to do from the stored stopwatch state, not from the checked state.
   */
  private View.OnClickListener toggleClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      onToggleButton();

      if (clickFeedbackEnabled) {
        hapticFeedback.playClick();
      }

      if (vibrateEnabled) {
        hapticFeedback.vibrate(100L);
      }
    }
  };

  private Runnable updateTimeTask = new Runnable() {
    @Override
    public void run() {
      // Reads the live elapsed time from the Stopwatch, unlike updateDisplay, which reads the
      // saved value.
      long elapsedTime = stopwatch.getElapsed();
      timeText.setText(VersionUtils.formatTime(elapsedTime));

      // Include the snapshot time in the last lap time
      long lapTime = elapsedTime / 10 - stopwatch.getLapStart() / 10;
      // Truncates to hundredths the same way as updateDisplay.
      lapTime *= 10;
      lapTimeText.setText(VersionUtils.formatTime(lapTime));

      // Schedule for next update
      handler.postDelayed(updateTimeTask, 20L);
    }
  };

  /**
   * Only reads values into fields and sets the keep-screen-on window flag; it never reorders
   * views, so callers decide when to apply the reverse flags. The flag is cleared as well as
   * added, so turning the setting off takes effect without a recreate.
   */
  public void loadPreferences() {
    // Store haptic feedback settings
    vibrateEnabled = preferences.getBoolean("pref_vibrate", false);
    clickFeedbackEnabled = settings.isClickFeedbackEnabled();
    volumeKeysEnabled = preferences.getBoolean(getString(R.string.settings_key_volume_record), false);

    reverseControls = preferences.getBoolean(getString(R.string.settings_key_reverse_controls_landscape), false);
    reversePortraitControls = preferences.getBoolean(getString(R.string.settings_key_reverse_controls_portrait), false);

    confirmResetEnabled = settings.isConfirmResetEnabled();

    // Check for keep-screen-on setting
    if (preferences.getBoolean(getString(R.string.settings_key_keep_screen_on), false)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int action = event.getAction();
    int keyCode = event.getKeyCode();

    if (volumeKeysEnabled && action == KeyEvent.ACTION_DOWN) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
          // Toggle the toggle state on up-press-down
          toggleButton.toggle();
          // toggle() changes the checked state without firing the click listener, so
          // onToggleButton and the feedback are called here directly.
          onToggleButton();

          if (clickFeedbackEnabled) {
            hapticFeedback.playClick();
          }

          if (vibrateEnabled) {
            hapticFeedback.vibrate(100L);
          }
          return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          // If stopwatch is running, then record a lap on down-press-down
          if (stopwatch.isRunning()) {
            // Record a lap; the stopwatch continues running
            addLap();

            if (clickFeedbackEnabled) {
              hapticFeedback.playClick();
            }

            if (vibrateEnabled) {
              hapticFeedback.vibrate(100L);
            }
          }
          return true;
      }
    }

    return super.dispatchKeyEvent(event);
  }

  /**
   * Request codes are 5678 for the shop, 8765 for settings, 1 for text export and 2 for CSV
   * export. Settings changes are applied whatever the result code. The shop recreate is posted to
   * the handler so it runs after this callback returns. Cancelled exports and unknown codes go to
   * the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 5678: {
        if (resultCode == RESULT_OK) {
          handler.post(new Runnable() {
            public void run() {
              recreate();
            }
          });
        }
        break;
      }

      case 8765: {
        applySettings();
        break;
      }

      case 1:
      case 2: {
        if (resultCode == RESULT_OK) {

          // Request code 2 is the CSV export
          boolean asCSV = requestCode == 2;

          // Initiate writing the file
          exportToFile(data, asCSV);
          break;
        }
        super.onActivityResult(requestCode, resultCode, data);
        break;
      }

      default: {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  /**
   * preferences is assigned first because loadPreferences reads it. Saved laps are read from
   * AppPreferences by index, only when the stopwatch has started and has laps, and are handed to
   * restoreLaps before updateButtons and setupLapList use them. loadPreferences must run before
   * the reverse checks, because those flags start false. The ad load waits ten seconds.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    applyTheme();
    super.onCreate(savedInstanceState);

    darkTheme = settings.isDarkTheme();
    if (darkTheme) {
      setContentView(R.layout.activity_main_dark);
    }
    else {
      setContentView(R.layout.activity_main);
    }

    bindViews();
    applyFonts();

    stopwatch = new Stopwatch(this);

    ArrayList<Long> savedLaps = new ArrayList<>();
    // Restore the saved laps
    if (stopwatch.hasStarted()) {

      int numLaps = settings.getLapCount();
      if (numLaps > 0) {
        for (int i = 0; i < numLaps; i++) {
          savedLaps.add(settings.getLapTime(i));
        }
        stopwatch.restoreLaps(this, savedLaps);
      }
    }

    // Initialize button UI
    updateButtons();

    setupListeners();

    setupLapList();

    hapticFeedback = new HapticFeedback(this);
    loadPreferences();

    if (reverseControls) {
      reverseControlsGroup();
    }

    if (reversePortraitControls) {
      reverseControlsPortrait();
    }

    if (settings.isAdsEnabled()) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          loadAd();
        }
      }, 10000L);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_stopwatch, menu);
    return true;
  }

  /** Called before the activity is destroyed. */
  @Override
  protected void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }

    hapticFeedback.release();

    // Drops the pending ad load and rating prompt, which must not run on a destroyed activity
    handler.removeCallbacksAndMessages(null);

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_shop) {
      openShop();
      return true;
    }

    if (id == R.id.action_export_settings) {
      requestExport();
      return true;
    }

    if (id == R.id.action_settings) {
      openSettings();
      return true;
    }

    if (id == R.id.action_share_stopwatch) {
      shareResults();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Stop the timer updates as long as we are paused
    handler.removeCallbacks(updateTimeTask);

    // Null when ads are disabled or the delayed ad load has not run yet.
    if (adView != null) {
      adView.pause();
    }

    super.onPause();
  }

  /**
   * Restarts the refresh chain that onPause removed, but only while running. A paused stopwatch
   * keeps the text already set by updateButtons or updateDisplay.
   */
  @Override
  protected void onResume() {
    super.onResume();

    // The action button is made visible here only for a started stopwatch; nothing here hides it.
    if (stopwatch.hasStarted()) {
      actionButton.setVisibility(View.VISIBLE);
    }

    if (stopwatch.isRunning()) {
      updateTimeTask.run();
    }

    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    NotificationController.getInstance().setAppVisible(true);
  }

  @Override
  protected void onStop() {
    // Configuration changes such as rotation also stop the activity. Skipping the call then avoids
    // reporting the app as hidden while it is being recreated.
    if (!isChangingConfigurations()) {
      NotificationController.getInstance().setAppVisible(false);
    }

    super.onStop();
  }

  /**
   * Turns the dialog's choice into a document-creation request. CSV uses text/csv and request code
   * 2; plain text uses text/plain and code 1, so onActivityResult can recover the format. For
   * example, a title of "laps" with CSV is suggested as "laps.csv".
   */
  @Override
  public void startExport(String title, boolean isCSV) {
    // User has chosen a filename
    // Kick off a request to write the file
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

    // Filter to only show results that can be "opened", such as a
    // file (as opposed to a list of contacts or timezones).
    intent.addCategory(Intent.CATEGORY_OPENABLE);

    // Create a file with the requested "mime-type".
    String extension;
    if (isCSV) {
      intent.setType("text/csv");
      extension = ".csv";
    }
    else {
      intent.setType("text/plain");
      extension = ".txt";
    }

    intent.putExtra(Intent.EXTRA_TITLE, title + extension);

    // Result ends up in onActivityResult()
    startActivityForResult(intent, isCSV ? 2 : 1);
  }
}
