/*
 * Shows the latest dose-rate measurement against an alarm threshold, updating its views from
 * "measurecomplete" local broadcasts that carry the dose rate, error, elapsed time, pulse count
 * and a low-power flag. The receiver is registered in onResume and removed in onPause, so updates
 * reach the views only while the fragment is resumed. The threshold is always stored in µR/h under
 * threshurh; the units preference only decides whether values are shown as they are or divided by
 * 100 for µSv/h. A preference listener reloads the units and the threshold on every change, and
 * tapping the threshold block opens SetThresholdDialog, whose OK callback stores a new threshold.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solsaren.dosimeter.R;
import com.solsaren.dosimeter.Units;

import custom_views.LinearLogGauge;

import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import services.AtomSimpleService;

public class MeasureFragment extends Fragment implements SetThresholdDialog.Callback {

    private String LOG_TAG = "MeasureFragment";

    private Locale locale;

    private SharedPreferences sp;

    /**
     * Display units, set in loadSettings from the units preference; any value other than "urh"
     * selects USVH.
     */
    private Units units;
    private String unitsStr;
    /**
     * Threshold in µR/h whatever the display units; a value that truncates to 0 turns off the
     * alarm color.
     */
    private float thresholdUrh;

    private IntentFilter intentFilter;
    private LocalBroadcastManager localBroadcastManager;

    private TextView unitsLabel;
    private TextView errorLabel;
    private TextView thresholdLabelUnits;
    private TextView thresholdLabel;
    private TextView timeLabel;
    private TextView low_power_message;
    private TextView pulses_label;

    private LinearLogGauge linearLogGauge;
    private AutofitTextView medLabel;

    private View thresholdBlock;

    private Button resetBbutton;

    /**
     * Colors for medLabel: normal below the threshold, high at or above it.
     */
    private int normalMedColor;
    private int highMedColor;

    private boolean prefChangedRegistered = false;

    /**
     * Fires on any preference change, including the threshold write in setThreshold. loadSettings
     * runs first because loadDoseRateTreshold formats its label by the units that loadSettings
     * sets.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                    loadSettings();
                    loadDoseRateTreshold();
                }
            };

    private Button.OnClickListener resetButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only sends the resetDos action to the service; this handler changes no view itself.
            getActivity().getApplicationContext()
                    .startService(new Intent(getActivity(), AtomSimpleService.class).setAction("resetDos"));
        }
    };

    private View.OnClickListener thresholdBlockOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SetThresholdDialog dialog = new SetThresholdDialog();

            dialog.setCallback(MeasureFragment.this);

            // The dialog receives the threshold in display units: 60 µR/h is passed as 60 with
            // "%d", or in µSv/h as 0.60 with "%.2f".
            if (units == Units.URH) {
                dialog.setValueAndUnits((int)thresholdUrh, "%d", unitsStr);
            } else {
                dialog.setValueAndUnits(thresholdUrh / 100.0f, "%.2f", unitsStr);
            }

            dialog.show(getChildFragmentManager(), "tag");
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, and lpwr as false, so a broadcast without data shows zero
            // values.
            float urh_meas = intent.getFloatExtra("urhm", 0);
            float err_meas = intent.getFloatExtra("errorm", 0);
            int timeh = intent.getIntExtra("timeh", 0);
            int timem = intent.getIntExtra("timem", 0);
            int times = intent.getIntExtra("times", 0);
            boolean low_power = intent.getBooleanExtra("lpwr", false);
            int pulses = intent.getIntExtra("pulses_meas", 0);

            pulses_label.setText(Integer.toString(pulses));

            if(low_power) {
                low_power_message.setVisibility(View.VISIBLE);
            }
            else {
                low_power_message.setVisibility(View.INVISIBLE);
            }

            // The threshold is read from preferences again on every update, so the label and the
            // gauge marker follow stored changes.
            loadDoseRateTreshold();

            linearLogGauge.setValueAnimate(urh_meas);

            // Each time field is padded to two digits; for example 1 h 5 min 9 s gives 01:05:09.
            timeLabel.setText(String.format("%02d:%02d:%02d", timeh, timem, times));

            // The dose rate arrives in µR/h; for µSv/h it is divided by 100, so 25.0 becomes
            // "0.25".
            if (units == Units.URH) {
                medLabel.setText(String.format(locale, "%.1f", urh_meas));
            } else {
                medLabel.setText(String.format(locale, "%.2f", urh_meas / 100.0f));
            }

            // A negative error means no estimate, and the label is blanked; otherwise 12.5 prints
            // as ±12.50%.
            if (err_meas >= 0)
                errorLabel.setText(String.format(locale, "\u00b1%.2f%%", err_meas));
            else
                errorLabel.setText("");

            // Because of the int cast, a threshold below 1 µR/h, such as 0.5, also turns the alarm
            // color off. Otherwise a reading equal to the threshold already shows in red.
            if ((int) thresholdUrh > 0 && urh_meas >= thresholdUrh)
                medLabel.setTextColor(highMedColor);
            else
                medLabel.setTextColor(normalMedColor);
        }
    };

    public static MeasureFragment newInstance() {
        MeasureFragment measureFragment = new MeasureFragment();
        return measureFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default locale is captured once and used for the number formats, so the decimal
        // separator follows it.
        locale = Locale.getDefault();

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        intentFilter = new IntentFilter("measurecomplete");

        normalMedColor = getResources().getColor(R.color.light_green1);
        highMedColor = getResources().getColor(R.color.red_500);

        // Registered here and removed only in onDestroy, so the listener stays active across
        // onPause and onResume.
        sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        prefChangedRegistered = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.measure_fragment_layout, container, false);

        unitsLabel = (TextView) rootView.findViewById(R.id.units_label);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        thresholdLabelUnits = (TextView) rootView.findViewById(R.id.threshold_label_units);
        thresholdLabel = (TextView) rootView.findViewById(R.id.threshold_label);
        timeLabel = (TextView) rootView.findViewById(R.id.time_label);
        linearLogGauge = (LinearLogGauge) rootView.findViewById(R.id.log_gauge);
        medLabel = (AutofitTextView) rootView.findViewById(R.id.med_label);
        thresholdBlock = rootView.findViewById(R.id.threshold_block);

        thresholdBlock.setOnClickListener(thresholdBlockOnClickListener);

        resetBbutton = (Button) rootView.findViewById(R.id.reset_button);
        resetBbutton.setOnClickListener(resetButtonOnClick);

        low_power_message = (TextView) rootView.findViewById(R.id.low_power_message);
        pulses_label = (TextView) rootView.findViewById(R.id.pulses_label);

        // The gauge is set to 1.0 at once; setInitialValues below then animates it to the same
        // value.
        linearLogGauge.setValue(1.0f);

        Log.d(LOG_TAG, "onCreateVIEW~");

        setInitialValues();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // loadSettings must run before loadDoseRateTreshold, which reads units to format the
        // threshold label.
        loadSettings();
        loadDoseRateTreshold();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(LOG_TAG, "OnPause");

        // Paired with the registration in onResume, so no measurement broadcast updates the views
        // while the fragment is paused.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        linearLogGauge.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(LOG_TAG, "OnResume");

        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        linearLogGauge.onResume();
    }

    private void loadSettings() {
        // "urh" is also the default when the preference is unset; the gauge divider is 1 for µR/h
        // and 100 for µSv/h.
        if (sp.getString("units", "urh").equals("urh")) {
            units = Units.URH;
            unitsStr = getResources().getString(R.string.units_urh);
            linearLogGauge.setDivider(1.0f);
            getString(R.string.nakop_dosa_urh);
        }
        else {
            units = Units.USVH;
            unitsStr = getResources().getString(R.string.units_usvh);
            linearLogGauge.setDivider(100.0f);
            getString(R.string.nakop_dosa_usvh);
        }

        unitsLabel.setText(unitsStr);
        thresholdLabelUnits.setText(unitsStr);
    }

    private void loadDoseRateTreshold() {
        // 60 µR/h is the default when no threshold is stored; in µSv/h it shows as 0.60.
        thresholdUrh = sp.getFloat("threshurh", 60);

        if(units == Units.URH) {
            thresholdLabel.setText(Integer.toString((int)thresholdUrh));
        }
        else {
            thresholdLabel.setText(String.format(locale, "%.2f", thresholdUrh / 100.0f));
        }

        linearLogGauge.setMarker(thresholdUrh);
    }

    private void setInitialValues() {
        timeLabel.setText("00:00:00");

        // units is first set in onStart, which runs after onCreateView, so the units preference is
        // read directly here.
        if (sp.getString("units", "urh").equals("urh"))
            medLabel.setText(String.format(locale, "%.1f", 0.0f));
        else
            medLabel.setText(String.format(locale, "%.2f", 0.0f));

        errorLabel.setText("");
        linearLogGauge.setValueAnimate(1.0f);
        medLabel.setTextColor(normalMedColor);
        low_power_message.setVisibility(View.INVISIBLE);
        pulses_label.setText("0");
    }

    /**
     * Takes a value in display units, clamps it to 0..100000 µR/h and stores it. For example, 1.5
     * µSv/h becomes 150 µR/h, and 2000 µSv/h becomes 200000, which is capped to 100000 and shown
     * as 1000.00.
     */
    private void setThreshold(float value) {
        if (value < 0.0f) value = 0.0f;

        if (units == Units.URH) {
            thresholdUrh = value;
            if (thresholdUrh > 100000.0f)
                thresholdUrh = 100000.0f;
            thresholdLabel.setText(String.format(locale, "%d", (int) thresholdUrh));
        }
        else {
            thresholdUrh = value * 100.0f;
            if(thresholdUrh > 100000.0f)
                thresholdUrh = 100000.0f;
            thresholdLabel.setText(String.format(locale, "%.2f", thresholdUrh / 100.0f));
        }

        // commit writes synchronously; a changed value also fires the preference listener, which
        // reloads the units and the stored threshold.
        sp.edit().putFloat("threshurh", thresholdUrh).commit();

        linearLogGauge.setMarker(thresholdUrh);
    }

    @Override
    public void OnOkClicked(float value) {
        setThreshold(value);
    }

    @Override
    public void OnCancelClicked(float value) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(prefChangedRegistered) {
            sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
            prefChangedRegistered = false;
        }
    }
}
