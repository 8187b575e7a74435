/*
 * Shows the live search-mode reading: a log gauge with a threshold marker, the current dose rate,
 * its error percentage, the elapsed time and a history plot. Values arrive as local broadcasts
 * with action "measurecomplete" and are received only between onResume and onPause. The plot is
 * refilled from AtomSimpleService.history on each resume. Units and the plot update period come
 * from shared preferences and are reloaded on any preference change. The threshold is stored in
 * urh units under "threshurh" and converted for display. SetThresholdDialog and NumberPickerDialog
 * report back through the callback interfaces this class implements.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solsaren.dosimeter.R;
import com.solsaren.dosimeter.Units;

import custom_views.LinearLogGauge;
import custom_views.TimePlot;

import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import services.AtomSimpleService;
import services.LimitedQueue;

public class SearchFragment extends Fragment implements SetThresholdDialog.Callback, NumberPickerDialog.Callback {
    //---OVERRIDDEN METHODS---START
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference listener is registered here and removed in onDestroy, so it outlives the
        // view. prefChangedRegistered makes sure the removal happens only once.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        intentFilter = new IntentFilter("measurecomplete");

        normalMedColor = getResources().getColor(R.color.light_green1);
        highMedColor = getResources().getColor(R.color.red_500);
        locale = Locale.getDefault();

        sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        prefChangedRegistered = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_fragment, container, false);

        // Find Views
        unitsLabel = (TextView)rootView.findViewById(R.id.units_label);
        errorLabel = (TextView)rootView.findViewById(R.id.error_label);
        thresholdLabelUnits = (TextView)rootView.findViewById(R.id.threshold_label_units);
        thresholdLabel = (TextView)rootView.findViewById(R.id.threshold_label);
        timeLabel = (TextView)rootView.findViewById(R.id.time_label);
        linearLogGauge = (LinearLogGauge)rootView.findViewById(R.id.log_gauge);
        medLabel = (AutofitTextView)rootView.findViewById(R.id.med_label);

        thresholdBlock = rootView.findViewById(R.id.threshold_block);
        thresholdBlock.setOnClickListener(thresholdBlockOnClickListener);

        timePlot = (TimePlot)rootView.findViewById(R.id.time_plot);
        // The plot holds as many points as the service history, so a full refill on resume fits.
        // The 1000 step is replaced by loadSettings in onStart.
        timePlot.setMaxPointCount(AtomSimpleService.history.getMaxSize());
        timePlot.setTimeStep(1000);

        low_power_message = (TextView)rootView.findViewById(R.id.low_power_message);

        graphUpdatePeriodBlock = rootView.findViewById(R.id.graph_update_period_block);
        graphUpdatePeriodBlock.setOnClickListener(graphUpdatePeriodOnClick);
        graphUpdatePeriodLabel = (TextView)rootView.findViewById(R.id.graph_update_period_label);

        setInitialValues();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Units must be loaded before the threshold, because loadDoseRateTreshold formats its
        // label according to the units field.
        loadSettings();
        loadDoseRateTreshold();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        linearLogGauge.onResume();
        loadDoseRateTreshold();

        LimitedQueue<Float> history = AtomSimpleService.history;
        if (units == Units.USVH) { }

        // The plot is cleared and rebuilt from the service history on every resume, so values
        // recorded into the history while the fragment was paused still appear.
        if (history != null) {
            int size = history.size();
            timePlot.clear();
            for (int i = 0; i != size; i++) {
                timePlot.addPoint(history.get(i));
            }
            timePlot.invalidate();
        }

        // Registered here and unregistered in onPause, so the views are updated only while the
        // fragment is resumed.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }
    @Override
    public void onPause() {
        super.onPause();

        linearLogGauge.onPause();
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (prefChangedRegistered) {
            sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
            prefChangedRegistered = false;
        }
    }
    //---OVERRIDDEN METHODS---END

    //---MEMBERS---START
    private Units units;
    private int graphUpdatePeriod;

    private SharedPreferences sp;
    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter intentFilter;

    private int normalMedColor;
    private int highMedColor;

    private static final String LOG_TAG = "SearchModeFragment";

    private Locale locale;

    private LinearLogGauge linearLogGauge;
    private AutofitTextView medLabel;
    private TextView errorLabel;
    private TextView timeLabel;
    private TextView thresholdLabel;
    private TextView thresholdLabelUnits;
    private TextView unitsLabel;
    private View thresholdBlock;
    private TimePlot timePlot;
    private TextView low_power_message;
    private View graphUpdatePeriodBlock;
    private TextView graphUpdatePeriodLabel;
    //---MEMBERS---END

    private void loadSettings() {
        // A missing "units" key counts as "urh". The gauge divider is 1 in urh mode and 100 in the
        // other mode. This matches the factor of 100 used throughout this class to convert urh
        // values into the second unit.
        if (sp.getString("units", "urh").equals("urh")) {
            units = Units.URH;
            unitsStr = getResources().getString(R.string.units_urh);
            linearLogGauge.setDivider(1.0f);
            timePlot.uSvh(false);
            getString(R.string.nakop_dosa_urh);
        }
        else {
            units = Units.USVH;
            unitsStr = getResources().getString(R.string.units_usvh);
            linearLogGauge.setDivider(100.0f);
            timePlot.uSvh(true);
            getString(R.string.nakop_dosa_usvh);
        }
        unitsLabel.setText(unitsStr);
        thresholdLabelUnits.setText(unitsStr);

        // The plot time step is the period times 1000, so a period of 5 gives setTimeStep(5000).
        // The default period of 1 matches the 1000 set when the view is created.
        int graphUpdatePeriod = sp.getInt("updatePeriod", 1);
        graphUpdatePeriodLabel.setText(Integer.toString(graphUpdatePeriod));
        this.graphUpdatePeriod = graphUpdatePeriod;
        timePlot.setTimeStep(graphUpdatePeriod * 1000);
    }


    //---TRESHOLD---START
    private float thresholdUrh;
    private void loadDoseRateTreshold() {
        // Defaults to 60 urh. In urh mode the label is truncated to an integer. In the other mode
        // it is divided by 100, so 60 shows as "0.60".
        thresholdUrh = sp.getFloat("threshurh", 60.0f);
        if (units == Units.URH)
            thresholdLabel.setText(Integer.toString((int)thresholdUrh));
        else
            thresholdLabel.setText(String.format(locale, "%.2f", thresholdUrh/100.0f));

        linearLogGauge.setMarker(thresholdUrh);
    }

    /**
     * Negative input is raised to 0. The incoming value is in the displayed unit. In urh mode it
     * is stored as is; otherwise it is multiplied by 100, so 0.5 becomes 50. The stored value is
     * capped at 100000. Committing "threshurh" also fires the preference listener, which reloads
     * the settings and the threshold.
     */
    private void setThreshold(float value) {
        if (value < 0)
            value = 0;

        if (units == Units.URH) {
            thresholdUrh = value;
            if (thresholdUrh > 100000)
                thresholdUrh = 100000;
            thresholdLabel.setText(String.format(locale, "%d", (int)thresholdUrh));
        } else {
            thresholdUrh = value * 100.0f;
            if (thresholdUrh > 100000)
                thresholdUrh = 100000;
            thresholdLabel.setText(String.format(locale, "%.2f", value));
        }

        sp.edit().putFloat("threshurh", thresholdUrh).commit();
        linearLogGauge.setMarker(thresholdUrh);
    }
    //---TRESHOLD---END

    //---SET_THRESHOLD_DIALOG---START
    @Override
    public void OnOkClicked(float value) {
        setThreshold(value);
    }

    @Override
    public void OnCancelClicked(float value) { }
    //---SET_THRESHOLD_DIALOG---END

    private void setInitialValues() {
        timeLabel.setText("00:00:00");
        // Reads the units preference directly, because this runs from onCreateView, before onStart
        // has called loadSettings to set the units field.
        if (sp.getString("units", "urh").equals("urh")) {
            medLabel.setText(String.format(locale, "%.1f", 0.0f));
        }
        else {
            medLabel.setText(String.format(locale, "%.2f", 0.0f));
        }
        errorLabel.setText("");
        linearLogGauge.setValueAnimate(1.0f);
        medLabel.setTextColor(normalMedColor);
    }

    private boolean prefChangedRegistered = false;
    private String unitsStr;
    private Button resetButton;

    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any key change reloads both the units and the threshold. This includes the writes
            // this fragment makes itself in setThreshold and NumberPickerDialogOnOkClicked.
            loadSettings();
            loadDoseRateTreshold();
        }
    };

    private View.OnClickListener graphUpdatePeriodOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NumberPickerDialog smdialog = new NumberPickerDialog();
            // Opens the picker at the stored period, defaulting to 1. The chosen value comes back
            // through NumberPickerDialogOnOkClicked.
            smdialog.setValue(sp.getInt("updatePeriod", 1));
            smdialog.setCallback(SearchFragment.this);
            smdialog.show(getChildFragmentManager(), "smdialog");
        }
    };

    private View.OnClickListener thresholdBlockOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SetThresholdDialog spdialog = new SetThresholdDialog();
            spdialog.setCallback(SearchFragment.this);
            // The dialog receives the threshold in the displayed unit. In urh mode it gets an int
            // with "%d", since that format needs an integer argument. Otherwise it gets the value
            // divided by 100 with two decimals.
            if (SearchFragment.this.units == Units.URH) {
                spdialog.setValueAndUnits((int)thresholdUrh, "%d", unitsStr);
            } else {
                spdialog.setValueAndUnits(thresholdUrh/100.0f, "%.2f", unitsStr);
            }
            spdialog.show(getChildFragmentManager(), "smdialog");
        }
    };

    @Override
    public void NumberPickerDialogOnOkClicked(int value) {
        // Saves the period and applies it at once to the label and to the plot time step, the same
        // way loadSettings does.
        sp.edit().putInt("updatePeriod", value).commit();
        graphUpdatePeriod = value;
        graphUpdatePeriodLabel.setText(Integer.toString(graphUpdatePeriod));
        graphUpdatePeriodCounter = 0;
        timePlot.setTimeStep(value * 1000);
    }
    @Override public void NumberPickerDialogOnCancelClicked(int value) { }

    private int graphUpdatePeriodCounter = 0;
    private float avg = 0.0f;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every extra has a default, so a broadcast lacking one shows zeros and leaves the
            // low-power message hidden.
            float urh_search = intent.getFloatExtra("urhs", 0.0f);
            float err_search = intent.getFloatExtra("errors", 0.0f);
            int timeh = intent.getIntExtra("timeh", 0);
            int timem = intent.getIntExtra("timem", 0);
            int times = intent.getIntExtra("times", 0);

            boolean low_power = intent.getBooleanExtra("lpwr", false);
            if (low_power)
                low_power_message.setVisibility(View.VISIBLE);
            else
                low_power_message.setVisibility(View.INVISIBLE);

            linearLogGauge.setValueAnimate(urh_search);
            // Re-reads the threshold from preferences on every broadcast, before the comparison
            // below uses it.
            loadDoseRateTreshold();

            timeLabel.setText(String.format("%02d:%02d:%02d", timeh, timem, times));
            if (units == Units.URH)
                medLabel.setText(String.format(locale, "%.1f", urh_search));
            else
                medLabel.setText(String.format(locale, "%.2f", urh_search/100.0f));
            // A negative error clears the label. Otherwise the value is truncated to a whole
            // percent, so 12.7 gives 12 before the percent sign.
            if (err_search >= 0)
                errorLabel.setText(""+(char)177+Integer.toString((int)err_search)+"%");
            else
                errorLabel.setText("");

            // Both values are in urh. A threshold below 1 truncates to 0, which turns the colour
            // alarm off. Otherwise a reading at or above the threshold switches to highMedColor:
            // with a threshold of 60, a reading of 60.0 is highlighted and 59.9 is not.
            if ((int)thresholdUrh > 0 && urh_search >= thresholdUrh) {
                medLabel.setTextColor(highMedColor);
            } else {
                medLabel.setTextColor(normalMedColor);
            }

            float timePlotValue = intent.getFloatExtra("histval", -1);
            // The default of -1, and any value at or below 0.0001, adds no point. Only broadcasts
            // carrying a positive history value extend the plot.
            if (timePlotValue > 0.0001) {
                timePlot.addPoint(timePlotValue);
                timePlot.invalidate();
            }
        }
    };
}
