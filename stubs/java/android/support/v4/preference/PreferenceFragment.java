// Replacement for android.support.v4.preference.PreferenceFragment (a small outside library, not
// served here): a support-library Fragment that inflates a preference XML with the framework's
// PreferenceManager and shows it as a list, as the framework's PreferenceFragment does for
// framework activities. PreferenceManager(Activity, int) and inflateFromResource are hidden from
// the SDK but public in the android-all framework jar this app is built and run against.
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    /**
     * Adds the preferences of the XML to the screen. The manager stores into the default
     * SharedPreferences, and the change listeners hear every change.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        if (preferenceManager == null) {
            preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        }
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId,
                preferenceScreen);
    }

    public Preference findPreference(CharSequence key) {
        if (preferenceScreen == null) {
            return null;
        }
        return preferenceScreen.findPreference(key);
    }

    /**
     * The screen binds itself to the list: its adapter shows the preferences and a tap on a row
     * reaches that preference's click handling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        if (preferenceScreen != null) {
            preferenceScreen.bind(list);
        }
        return list;
    }
}
