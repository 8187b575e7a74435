/*
 * Loads the advanced settings screen from the advanced_prefs XML resource when the fragment is
 * created.
 */
package ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.solsaren.dosimeter.R;

public class AdvancedPreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.advanced_prefs);

    }
}
