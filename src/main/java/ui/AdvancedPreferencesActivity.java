/*
 * Shows the advanced preference fragment filling the activity's whole content area.
 */
package ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts AdvancedPreferencesFragment (a framework PreferenceFragment) as the whole screen.
 */
public class AdvancedPreferencesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the framework restores the fragment itself, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AdvancedPreferencesFragment())
                    .commit();
        }
    }
}
