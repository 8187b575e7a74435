/*
 * Hosts the app's three tabs, switching a dosimeter, a map and a preferences fragment inside one
 * container, and ties the measuring service to the activity's lifecycle and to the headset jack.
 * onCreate builds the tabs and registers the broadcast receivers, and onStart starts the service
 * with the startforegroud action. Unplugging the headset stops the service and finishes the
 * activity. Plugging it back in restarts the service, or opens AutoTuneActivity when no fixed
 * frequency is stored. Selecting a tab hides the current fragment and then shows or adds the
 * tagged one, and each newly added fragment is pushed onto the back stack so onBackPressed can map
 * the entry below the top back to a tab. onDestroy unregisters the receivers and stops the service
 * unless work_foreground is set.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solsaren.dosimeter.R;

import maps.MapFragment;

import services.AtomSimpleService;

import util.Formatter;

public class MainActivity extends BaseActivity {

    private final static String LOG_TAG = "MainActivity";
    /**
     * Default shared preferences, assigned in onCreate; the headset receiver and onStart read
     * freq_fixed from it, and onDestroy reads work_foreground.
     */
    private SharedPreferences sp;

    private TabLayout tabs;
    private TextView demoText;

    private View parentLayout;

    /**
     * True between onStart and onStop; the headset receiver acts on a plug-in only while this is
     * set.
     */
    private boolean activity_visible;

    /**
     * Matches the system headset plug broadcast; it is registered with headSetReceiver only
     * outside demo mode.
     */
    private IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    
    /**
     * Set when the headset is unplugged. While it is true, onStart does not start the service and
     * the next plug-in event decides what happens. It is cleared only after a plug-in that arrives
     * while the activity is visible.
     */
    private boolean is_headset_unplugged = false;

    /**
     * Fragment currently shown in R.id.content; every tab switch hides it before looking up the
     * next fragment by tag.
     */
    private Fragment currentFragment = null;

    /**
     * Records whether headSetReceiver was registered, so onDestroy unregisters it only if it was,
     * and only once.
     */
    private boolean headsetRcvRegistered = false;

    /**
     * Reads the state and microphone extras, with 0 as the default for both. State 0 (unplugged)
     * stops the service and finishes the activity. A plug-in with a microphone is handled only if
     * an unplug came first and the activity is visible.
     */
    private BroadcastReceiver headSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("state", 0);
            int microphone = intent.getIntExtra("microphone", 0);

            if(state == 0) {
                Log.i("MeasureScreen", "Unplugged");
                is_headset_unplugged = true;

                getApplicationContext().stopService(new Intent(MainActivity.this,
                        AtomSimpleService.class));

                finish();
            }

            if(state == 1 && microphone == 1) {
                if(is_headset_unplugged) {

                    if(activity_visible) {
                        Log.i("MeasureScreen", "Plugged");

                        // A non-zero freq_fixed means a frequency is already stored, so measuring
                        // restarts at once. A value of 0, which is also the default when the key
                        // is unset, sends the user to the tuning screen instead.
                        if (sp.getInt("freq_fixed", 0) != 0) {
                            getApplicationContext().startService(new Intent(MainActivity.this,
                                    AtomSimpleService.class));
                        }
                        else {
                            getApplicationContext().stopService(new Intent(MainActivity.this,
                                    AtomSimpleService.class));

                            startActivity(new Intent(MainActivity.this,
                                    AutoTuneActivity.class));
                            finish();
                        }

                        // Reset so that a later plug-in event with no unplug before it does
                        // nothing.
                        is_headset_unplugged = false;

                    }

                }
            }
        }
    };

    /**
     * Finishes the activity when the CLOSE_APP broadcast arrives; it is registered in onCreate in
     * every mode and unregistered in onDestroy.
     */
    private BroadcastReceiver closeAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Seeds the preference defaults before the service or the fragments read them; passing
        // false as the last argument means defaults that were already applied are not read again.
        PreferenceManager.setDefaultValues(this, R.xml.dosimetr_prefs, false);

        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(R.style.MainActivityTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        demoText = (TextView) findViewById(R.id.demoText);
        // The demo banner is visible only when the service reports demo mode.
        if(AtomSimpleService.demoMode) {
            demoText.setVisibility(View.VISIBLE);
        }
        else {
            demoText.setVisibility(View.GONE);
        }

        // Formatter is initialized with this activity's resources before any fragment is added
        // further down in onCreate.
        Formatter.initialize(this.getResources());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().hide();

        parentLayout = findViewById(R.id.parent);

        tabs = (TabLayout) findViewById(R.id.tabs);

        // Three empty tabs are added first, and each then gets a custom view with its label and
        // icon. Positions 0, 1 and 2 are the values that the selection listener and onBackPressed
        // switch on.
        tabs.addTab(tabs.newTab());
        tabs.addTab(tabs.newTab());
        tabs.addTab(tabs.newTab());

        tabs.getTabAt(0).setCustomView(createTab(getResources().getString(R.string.dosimeter_tab),
                R.drawable.ic_radioactive_white));
        tabs.getTabAt(1).setCustomView(createTab(getResources().getString(R.string.maps_tab),
                R.drawable.ic_maps));
        tabs.getTabAt(2).setCustomView(createTab(getResources().getString(R.string.settings_tab),
                R.drawable.ic_settings));

        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each case hides currentFragment and then looks for a fragment already added
                // under that tab's tag. If it finds one it shows it; otherwise it creates a new
                // fragment, adds it and pushes it onto the back stack. When currentFragment is
                // null the lookup is skipped, so a new fragment is always created.
                switch (tab.getPosition()) {
                    case 0:
                        if(currentFragment != null) {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .hide(currentFragment)
                                    .commit();

                            currentFragment = getSupportFragmentManager()
                                    .findFragmentByTag("dosimeterFragment");

                        }

                        if(currentFragment != null) {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .show(currentFragment)
                                    .commit();
                        }
                        else {
                            currentFragment = DosimeterFragment.newInstance();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.content, currentFragment,
                                            "dosimeterFragment")
                                    .addToBackStack("dosimeterFragment")
                                    .commit();
                        }

                        break;

                    case 1:
                        // The map tab opens only if the device offers a network or GPS location
                        // provider and Play services report SUCCESS. Otherwise a snackbar gives
                        // the reason and currentFragment stays as it was.
                        LocationManager locationManager = (LocationManager)
                                getSystemService(LOCATION_SERVICE);

                        if(locationManager != null
                                && (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                                || locationManager.getAllProviders()
                                .contains(LocationManager.GPS_PROVIDER))) {

                            if(GooglePlayServicesUtil.isGooglePlayServicesAvailable
                                    (MainActivity.this)
                                    == ConnectionResult.SUCCESS) {
                                if(currentFragment != null) {
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .hide(currentFragment)
                                            .commit();

                                    currentFragment = getSupportFragmentManager()
                                            .findFragmentByTag("mapFragment");

                                }

                                if(currentFragment != null) {
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .show(currentFragment)
                                            .commit();
                                }
                                else {
                                    currentFragment = MapFragment.newInstance();
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .add(R.id.content, currentFragment,
                                                    "mapFragment")
                                            .addToBackStack("mapFragment")
                                            .commit();
                                }
                            }
                            else {
                                Snackbar.make(parentLayout,
                                        getString(R.string.google_play_services_not_available),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Snackbar.make(parentLayout,
                                    getString(R.string.device_not_support_gps_network),
                                    Snackbar.LENGTH_LONG).show();
                        }

                        break;

                    case 2:
                        if(currentFragment != null) {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .hide(currentFragment)
                                    .commit();

                            currentFragment = getSupportFragmentManager()
                                    .findFragmentByTag("preferencesFragment");

                        }

                        if(currentFragment != null) {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .show(currentFragment)
                                    .commit();
                        }
                        else {
                            currentFragment = PreferencesFragment.newInstance();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.content, currentFragment,
                                            "preferencesFragment")
                                    .addToBackStack("preferencesFragment")
                                    .commit();
                        }

                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceManager.setDefaultValues(this, R.xml.advanced_prefs, false);

        // Registered on every start, unlike the headset receiver, which is why onDestroy
        // unregisters it without any check.
        registerReceiver(closeAppReceiver, new IntentFilter("com.solsaren.dosimeter.CLOSE_APP"));

        // Demo mode does not watch headset plug events at all.
        if(!AtomSimpleService.demoMode) {
            registerReceiver(headSetReceiver, receiverFilter);
            headsetRcvRegistered = true;
        }

        // On a fresh start the dosimeter fragment becomes the first back stack entry, and
        // onBackPressed finishes the activity once only that entry is left. After recreation the
        // fragment manager restores the added fragments itself, so only currentFragment has to be
        // found again.
        if(savedInstanceState == null) {
            currentFragment = DosimeterFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content, currentFragment, "dosimeterFragment")
                    .addToBackStack("dosimeterFragment")
                    .commit();
        }
        else {
            // The restored fragment that is not hidden is the one shown.
            for(String tag : new String[]{"dosimeterFragment", "mapFragment", "preferencesFragment"}) {
                Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
                // If more than one fragment is visible, the last one in this tag order wins. If
                // none is visible, currentFragment stays null.
                if(f != null && !f.isHidden()) currentFragment = f;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both checks keep unregisterReceiver from being called on a receiver that was never
        // registered, which would throw IllegalArgumentException.
        if(!AtomSimpleService.demoMode && headsetRcvRegistered) {
            unregisterReceiver(headSetReceiver);
            headsetRcvRegistered = false;
        }

        unregisterReceiver(closeAppReceiver);

        // When work_foreground is set (it defaults to false), the service keeps running after the
        // activity is destroyed.
        if(!sp.getBoolean("work_foreground", false)) {
            getApplicationContext().stopService(new Intent(getApplicationContext(),
                        AtomSimpleService.class));

            Log.d(LOG_TAG, "MAINACTIVITY:DESTROY!!");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        activity_visible = true;

        // After an unplug the service is not started here. With freq_fixed at 0 the tuning screen
        // opens; otherwise the headset receiver restarts the service on the next plug-in.
        if(is_headset_unplugged) {
            if(sp.getInt("freq_fixed", 0) == 0) {
                Intent recallib = new Intent(MainActivity.this, AutoTuneActivity.class);
                startActivity(recallib);
                finish();
            }

            Log.d(LOG_TAG, "headset was unplugged");
        }
        else {
            // Every start after a normal stop sends the startforegroud action to the service again
            // and clears isActivityClosed.
            Intent startServiceIntent = new Intent(MainActivity.this,
                    AtomSimpleService.class);
            startServiceIntent.setAction("startforegroud");
            getApplicationContext().startService(startServiceIntent);
            AtomSimpleService.isActivityClosed = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        activity_visible = false;

        // Together with onStart, this keeps the service's static flag true from onStop until the
        // next onStart.
        AtomSimpleService.isActivityClosed = true;
    }

    /**
     * Inflates one tab label from custom_tab_layout without a parent and places the icon above the
     * text, since the second of the four drawable arguments is the top one.
     */
    private TextView createTab(String text, int icon_res) {
        TextView tab = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.custom_tab_layout, null);
        
        tab.setText(text);
        tab.setCompoundDrawablesWithIntrinsicBounds(0, icon_res, 0, 0);

        return tab;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes volume-down presses; every other key, volume-up included, goes
        // to the default handling.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Each entry on the back stack is one add transaction named after its fragment's tag. With
        // one entry or none, back closes the activity.
        int histCount = getSupportFragmentManager().getBackStackEntryCount();

        if (histCount <= 1) {
            finish();
        }
        else {
            // The entry just below the top becomes the top after the pop. For example, with
            // entries dosimeterFragment and mapFragment (count 2), index 0 gives
            // dosimeterFragment, the map's add is popped and tab 0 is selected.
            int fragmentIndex = histCount - 2;

            String tag = getSupportFragmentManager().getBackStackEntryAt(fragmentIndex).getName();

            getSupportFragmentManager().popBackStack();

            // When this changes the selection, onTabSelected above runs and shows the fragment
            // with that tag as currentFragment.
            if("dosimeterFragment".equals(tag)) {
                tabs.getTabAt(0).select();
            }
            else if("mapFragment".equals(tag)) {
                tabs.getTabAt(1).select();
            }
            else if("preferencesFragment".equals(tag)) {
                tabs.getTabAt(2).select();
            }
        }
    }

    /**
     * Returns the fragment tagged with the name of the top back stack entry; the back stack must
     * hold at least one entry, because index count - 1 is read directly.
     */
    private Fragment getCurrentFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        String fragemntTag = fragmentManager.getBackStackEntryAt(
                fragmentManager.getBackStackEntryCount() - 1).getName();

        return getSupportFragmentManager().findFragmentByTag(fragemntTag);
    }
}
