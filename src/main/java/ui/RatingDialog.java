/*
 * Asks the user to rate the app; Rate opens the app's page in the store.
 */
package ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import one.vik.stopwatch.R;

/**
 * A plain alert dialog with two buttons that keeps no state of its own.
 */
public class RatingDialog extends DialogFragment {
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(requireActivity())
      .setTitle(R.string.rate_title)
      .setMessage(R.string.rate_message)
      .setPositiveButton(R.string.rate_now, (dialog, which) -> startActivity(new Intent(
        Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireActivity().getPackageName()))))
      .setNegativeButton(R.string.rate_later, null)
      .create();
  }
}
