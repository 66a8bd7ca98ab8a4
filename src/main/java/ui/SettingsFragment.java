/*
 * The settings screen's preferences, from res/xml/preferences.xml.
 */
package ui;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import one.vik.stopwatch.R;

public class SettingsFragment extends PreferenceFragmentCompat {
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Its preferences save to the default SharedPreferences under the keys AppPreferences reads,
    // and MenuTest checks that each expected key exists.
    setPreferencesFromResource(R.xml.preferences, rootKey);
  }
}
