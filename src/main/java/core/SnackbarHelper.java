/*
 * Builds the app's snackbars: a message on a coloured background (success or error).
 */
package core;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarHelper {
  public static Snackbar make(Activity activity, View view, int messageRes, int colorRes) {
    Snackbar snackbar = Snackbar.make(view, messageRes, Snackbar.LENGTH_LONG);
    snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, colorRes));
    return snackbar;
  }
}
