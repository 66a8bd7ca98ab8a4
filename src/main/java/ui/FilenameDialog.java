/*
 * Asks for the export's file name (prefilled with a default) and its format, CSV or plain text,
 * then hands both to the activity's startExport.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import one.vik.stopwatch.R;

public class FilenameDialog extends DialogFragment {
  /** Implemented by the activity that shows the dialog. */
  public interface ExportListener {
    void startExport(String title, boolean isCSV);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_filename, null);
    EditText filenameInput = view.findViewById(R.id.filenameInput);
    RadioButton formatCsv = view.findViewById(R.id.formatCsv);
    String defaultName = getString(R.string.export_default_name);
    filenameInput.setText(defaultName);

    return new AlertDialog.Builder(requireActivity())
      .setTitle(R.string.export_title)
      .setView(view)
      .setPositiveButton(R.string.export, (dialog, which) -> {
        String name = filenameInput.getText().toString().trim();
        ((ExportListener) requireActivity()).startExport(name.isEmpty() ? defaultName : name,
          formatCsv.isChecked());
      })
      .setNegativeButton(R.string.cancel, null)
      .create();
  }
}
