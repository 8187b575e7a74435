/*
 * Builds the settings screen from the preferences XML resource, hides two service entries when
 * AtomSimpleService.demoMode is set, and attaches click and change listeners to individual
 * entries. The fragment itself is the change listener for the "units" and "search_mode_type"
 * entries, so bindPreferenceSummaryToValue and onPreferenceChange together keep each summary
 * showing the current choice. Other entries start or stop AtomSimpleService through
 * application-context intents, launch other activities, or open the licenses dialog.
 */
package ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsaren.dosimeter.R;

import services.AtomSimpleService;

public class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    public static final String TAG = "preferencesFragment";

    public static PreferencesFragment newInstance() {
        PreferencesFragment fragment = new PreferencesFragment();
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, because those lookups search the
        // hierarchy that this inflates.
        addPreferencesFromResource(R.xml.dosimetr_prefs);

        // In demo mode the debug and developer entries are removed from the "service_functions"
        // category, which is why their click-listener setup further down is guarded by null
        // checks.
        if (AtomSimpleService.demoMode) {
            PreferenceCategory serviceFunctionsCategory = (PreferenceCategory) findPreference("service_functions");
            Preference preference;

            preference = findPreference("pref_debug_activity");
            serviceFunctionsCategory.removePreference(preference);

            preference = findPreference("pref_dev_activity");
            serviceFunctionsCategory.removePreference(preference);
        }

        bindPreferenceSummaryToValue(findPreference("units"));
        bindPreferenceSummaryToValue(findPreference("search_mode_type"));

        Preference work_bckg = findPreference("work_foreground");
        work_bckg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The switch delivers a Boolean. Only switching it on sends the "startforegroud"
                // action to the service; switching it off sends nothing. Returning true lets the
                // new value be saved.
                Boolean bool = (Boolean) newValue;
                if (bool) {
                    getActivity().getApplicationContext().startService(new Intent(getActivity().getApplicationContext(), AtomSimpleService.class).setAction("startforegroud"));
                }
                return true;
            }
        });

        Preference forDev = findPreference("pref_dev_activity");
        // Null when the entry was removed in demo mode above.
        if (forDev != null) {
            forDev.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Stops the service, opens the developer screen, then finishes the hosting
                    // activity.
                    getActivity().getApplicationContext().stopService(new Intent(getActivity().getApplicationContext(), AtomSimpleService.class));
                    getActivity().startActivity(new Intent(getActivity(), ForDevActivity.class));
                    getActivity().finish();
                    return false;
                }
            });
        }

        Preference diag = findPreference("pref_debug_activity");
        if (diag != null) {
            diag.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same sequence as the developer entry, but it opens DebugActivity.
                    getActivity().getApplicationContext().stopService(new Intent(getActivity().getApplicationContext(), AtomSimpleService.class));
                    getActivity().startActivity(new Intent(getActivity(), DebugActivity.class));
                    getActivity().finish();
                    return false;
                }
            });
        }

        Preference opnsource_lic = findPreference("pref_opensource_licenses");
        if (opnsource_lic != null) {
            opnsource_lic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LicensesDialogFragment dialog = LicensesDialogFragment.newInstance();
                    dialog.show(getFragmentManager(), "LicensesDialog");
                    return false;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Registers this fragment as the listener, then calls onPreferenceChange once with the stored
     * string so the summary is filled before the user changes anything. The value is empty when
     * the key is unset. Only suits string-valued entries, because getString is used.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(this);
        onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // For a ListPreference the summary becomes the display entry at the value's index. For
        // example, a value found at index 1 of the entry values shows entries[1]. A value not in
        // the list (index -1, as with the empty default) leaves the summary unchanged. Any other
        // preference shows the raw string. Every change is accepted and persisted, because this
        // always returns true.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            if (prefIndex >= 0) {
                preference.setSummary(listPreference.getEntries()[prefIndex]);
            }
        } else {
            preference.setSummary(stringValue);
        }
        return true;
    }
}
