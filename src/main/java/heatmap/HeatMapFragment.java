/*
 * Shows the stored dose markers of one selected map as a heat-map tile overlay on a Google map,
 * and a label with the latest measurement. On activity creation it reads the last opened map id
 * from preferences and loads that map's markers in a LoadMarkersTask, which builds a fresh
 * HeatMapTileProvider and overlay. Later "MapController.update" broadcasts start an UpdateMapTask
 * that refills the existing provider and clears its tile cache. MapsListDialog calls back through
 * DialogsCallbacks to open, create or delete maps, and each callback keeps currentMapId,
 * MapController and the saved preference in step. A load is refused while another load is running,
 * and an update is refused while a load or an update is running.
 */
package heatmap;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.solsaren.dosimeter.R;
import com.solsaren.dosimeter.Units;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HeatMapFragment extends Fragment implements DialogsCallbacks
{
    public static final String TAG = "heatmapfrg";
    private final String LOG_TAG = HeatMapFragment.class.getSimpleName();

    private MapView mapView;

    private Button KMLButton;
    private ImageButton mapListButton;
    private ImageButton myPosButton;
    private TextView dosaLabel;
    private TextView mapNameLabel;

    /**
     * Taken from the MapView in onActivityCreated; the click listeners and both tasks use it and
     * assume that step has run.
     */
    private GoogleMap map;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced by every LoadMarkersTask and set to null when the open map is deleted; mapOnClick
     * and UpdateMapTask check for null before using it.
     */
    private HeatMapTileProvider tileProvider;
    private MapsListDialog mapsMenuDialog;
    /**
     * Overlay added by the last finished load; UpdateMapTask refreshes it in place, and the open
     * and new map callbacks remove it before another load.
     */
    private TileOverlay tileOverlay;

    private SharedPreferences sp;

    /**
     * hdbController is a separate instance for map lookups and changes on the main thread, while
     * hdbInstance comes from HDBController.getInstance and is read by the background tasks.
     */
    private HDBController hdbController;
    private HDBController hdbInstance;

    private ProgressDialog waitDialog;

    /**
     * Created up front so the status checks in loadMarkersAsync and updateMapAsync and the cancel
     * in onDestroy work before the first load.
     */
    private LoadMarkersTask loadMarkersTask = new LoadMarkersTask();
    private UpdateMapTask updateMapTask;

    /**
     * Id of the open map, replaced from preferences in onActivityCreated; zero or less means no
     * map is open, so markers are not loaded and update broadcasts are ignored.
     */
    private int currentMapId = 1;

    /**
     * Set in onStart from the "units" preference and read only by measuringResultReceiver.
     */
    private Units units;
    private String units_string;

    private String units_urh;
    private String units_meters;

    public static HeatMapFragment newInstance()
    {
        HeatMapFragment fragment = new HeatMapFragment();
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HeatMapFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Finds the views and caches the broadcast, database and preference handles; the map
        // itself is configured in onActivityCreated. The KML and my-location buttons start hidden.
        View layout = inflater.inflate(R.layout.heatmap_fragment, container, false);
        mapView = (MapView) layout.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);

        KMLButton = (Button) layout.findViewById(R.id.kml_export);
        KMLButton.setVisibility(View.GONE);
        KMLButton.setOnClickListener(KMLClick);

        mapListButton = (ImageButton) layout.findViewById(R.id.button_maplist);
        mapListButton.setOnClickListener(mapListButtonClick);

        myPosButton = (ImageButton) layout.findViewById(R.id.button_myloc);
        myPosButton.setOnClickListener(myPosButtonClick);
        myPosButton.setVisibility(View.GONE);

        mapNameLabel = (TextView) layout.findViewById(R.id.mapNameLabel);

        dosaLabel = (TextView) layout.findViewById(R.id.dosaLabel);

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());

        hdbInstance = HDBController.getInstance(getActivity().getApplicationContext());

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        units_urh = getString(R.string.units_urh);
        units_meters = getString(R.string.units_meters);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // MapsInitializer must run before the map is used so CameraUpdateFactory and the other
        // factories are ready.
        MapsInitializer.initialize(getActivity());

        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();

        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // The location layer is on but its built-in button is off; myPosButton takes its place
        // once a fix arrives.
        map.setMyLocationEnabled(true);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setOnMapClickListener(mapOnClick);

        map.setOnMyLocationChangeListener(onMyLocationChangeListener);
        tileProvider = new HeatMapTileProvider();

        hdbController = new HDBController(getActivity());
        mapsMenuDialog = MapsListDialog.newInstance(getActivity(), this);

        currentMapId = sp.getInt(MapController.LAST_OPENED_MAP_ID_KEY, MapController.LAST_OPENED_MAP_ID_DEFVALUE);

        // An id with no stored map leaves the name label empty.
        HMap hmap = hdbController.getMap(currentMapId);
        if (hmap != null) mapNameLabel.setText(hmap.name);

        // Only positive ids load, so the -1 saved after deleting the open map starts with an empty
        // map.
        if (currentMapId > 0)
            loadMarkersAsync(currentMapId);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (sp.getString("units", "urh").equals("urh")) {
            units = Units.URH;
            units_string = getResources().getString(R.string.units_urh);
        }
        else {
            units = Units.USVH;
            units_string = getResources().getString(R.string.units_usvh);
        }

        // onActivityCreated has run before this, so the first update is usually refused while the
        // initial load is still running, which loses nothing since the load reads the same
        // markers.
        updateMapAsync(currentMapId);

        // Receivers live only between onStart and onStop, so broadcasts sent while stopped are
        // missed; the update started just above catches the markers up.
        localBroadcastManager.registerReceiver(mapUpdateMessageReceiver,
                new IntentFilter("MapController.update"));

        localBroadcastManager.registerReceiver(measuringResultReceiver,
                new IntentFilter("measurecomplete"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        localBroadcastManager.unregisterReceiver(mapUpdateMessageReceiver);
        localBroadcastManager.unregisterReceiver(measuringResultReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // MapView needs each lifecycle callback of its host forwarded to it.
        mapView.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mapView.onDestroy();
        // A load or update still running must not reach this fragment once it is gone.
        loadMarkersTask.cancel(false);
        if (updateMapTask != null) updateMapTask.cancel(false);
        if (waitDialog != null) waitDialog.dismiss();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Starts a full reload that replaces provider and overlay behind a blocking wait dialog, and
     * returns false without doing anything while a previous load is RUNNING. execute marks the
     * task RUNNING at once, so a second call in the same main-thread pass is refused.
     */
    private boolean loadMarkersAsync(int mapId)
    {
        if (loadMarkersTask != null) {
            AsyncTask.Status status = loadMarkersTask.getStatus();
            if (status == AsyncTask.Status.RUNNING) {
                return false;
            }
        }
        loadMarkersTask = new LoadMarkersTask();
        showWaitDialog();
        loadMarkersTask.execute(mapId);
        return true;
    }

    private View.OnClickListener KMLClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };

    private View.OnClickListener mapListButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mapsMenuDialog.show(getFragmentManager(), "dialog");
        }
    };

    /**
     * The button appears on the first location fix and stays visible afterwards.
     */
    private GoogleMap.OnMyLocationChangeListener onMyLocationChangeListener = new GoogleMap.OnMyLocationChangeListener()
    {
        @Override
        public void onMyLocationChange(Location location)
        {
            myPosButton.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener myPosButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // getMyLocation can return null before any fix; the tap then does nothing.
            Location myLocation = map.getMyLocation();
            if (myLocation != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))
                        .zoom(19)
                        .bearing(0)
                        .tilt(20)
                        .build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                map.animateCamera(cameraUpdate);
            }
        }
    };

    /**
     * Converts dp to pixels by display density, truncating; 2 dp at density 2.0 gives 4 px.
     */
    private int topx(int dp)
    {
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Keeps at most one highlight, a circle plus an invisible marker, for the strongest disc under
     * the last tap.
     */
    private GoogleMap.OnMapClickListener mapOnClick = new GoogleMap.OnMapClickListener()
    {
        private Circle lastCircle = null;
        private Marker lastMarker = null;

        @Override
        public void onMapClick(LatLng latLng)
        {
            if (tileProvider != null) {
                HPoint res = tileProvider.onClick(latLng);

                // The previous highlight is removed on every tap, so tapping where no disc lies
                // simply clears it.
                if (lastCircle != null) {
                    lastCircle.remove();
                }
                if (lastMarker != null) {
                    if (lastMarker.isInfoWindowShown()) {
                        lastMarker.hideInfoWindow();
                    }
                    lastMarker.remove();
                }

                if (res != null) {
                    Circle circle = map.addCircle(new CircleOptions()
                                    .radius(res.getRadius())
                                    .center(res.getLatLng())
                                    .fillColor(Color.argb(128, 128, 128, 128))
                                    .strokeWidth(topx(2))
                                    .strokeColor(Color.BLUE)
                                    .zIndex(100)
                    );
                    lastCircle = circle;

                    MarkerOptions mop = new MarkerOptions();
                    // The marker is transparent and centered; it exists only to carry the info
                    // window with the value and, as snippet, the date.
                    mop.alpha(0);
                    mop.anchor(0.5f, 0.5f);
                    mop.position(res.getLatLng());
                    // The cast applies before the doubling, so a radius of 12.7 shows as a
                    // diameter of 24.
                    mop.title(String.format(Locale.getDefault(), "%.1f " + units_urh + " Ø %d м", res.getIntensityURH(), (int) res.getRadius() * 2));
                    mop.snippet(res.getDate());
                    lastMarker = map.addMarker(mop);
                    lastMarker.showInfoWindow();
                }
            }
        }
    };

    @Override
    public void dialogOpenMap(HMap map)
    {
        loadMarkersAsync(map.id);
        MapController.setMapId(map.id);
        currentMapId = map.id;
        mapNameLabel.setText(map.name);
        // save last opened maps id
        sp.edit().putInt(MapController.LAST_OPENED_MAP_ID_KEY, currentMapId).commit();

        // Removing the old overlay now, before the load's onPostExecute adds the new one on the
        // same thread, keeps two maps from ever drawing together.
        if (tileOverlay != null) {
            tileOverlay.remove();
        }

        loadMarkersAsync(currentMapId);
    }

    @Override
    public void dialogDeleteMap(int mapId)
    {
        if (mapId == currentMapId) {
            // -1 makes the next start skip marker loading; here it closes the map for updates,
            // taps and the controller's markers.
            sp.edit().putInt(MapController.LAST_OPENED_MAP_ID_KEY, -1).commit();
            currentMapId = -1;
            MapController.setMapId(-1);
            // With no provider, taps and UpdateMapTask do nothing; map.clear drops the overlay and
            // any highlight.
            tileProvider = null;
            map.clear();
            mapNameLabel.setText("");
            KMLButton.setVisibility(View.GONE);
        }
        // The stored map is deleted whether or not it was the open one.
        hdbController.deleteMap(mapId);
    }

    @Override
    public void dialogsNewMap(String name)
    {
        // Map names must be unique; a duplicate only shows a toast and changes nothing.
        if (hdbController.mapExists(name)) {
            Toast toast = Toast.makeText(getActivity(), R.string.map_exists, Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            // The new map's threshold is the "threshurh" preference truncated to int, so 60.7
            // becomes 60; the returned HMap supplies the id.
            HMap map = hdbController.addMap(new HMap(name, (int) sp.getFloat("threshurh", 60)));
            currentMapId = map.id;
            MapController.setMapId(map.id);
            sp.edit().putInt(MapController.LAST_OPENED_MAP_ID_KEY, currentMapId).commit();

            mapNameLabel.setText(map.name);

            if (tileOverlay != null) {
                tileOverlay.remove();
            }
            loadMarkersAsync(currentMapId);
        }
    }

    /**
     * Refills the current provider without a wait dialog. Broadcasts arriving while a load or
     * update runs are dropped, not queued.
     */
    private boolean updateMapAsync(int id)
    {
        if (loadMarkersTask != null && loadMarkersTask.getStatus() == AsyncTask.Status.RUNNING) {
            return false;
        }

        if (updateMapTask != null && updateMapTask.getStatus() == AsyncTask.Status.RUNNING) {
            return false;
        }

        updateMapTask = new UpdateMapTask();
        updateMapTask.execute(id);
        return true;
    }

    private void showWaitDialog()
    {
        // Not cancelable; dismissed when LoadMarkersTask finishes or in onDestroy. Each call
        // replaces the field.
        waitDialog = new ProgressDialog(getActivity());
        waitDialog.setTitle(R.string.loading_map_title);
        waitDialog.setMessage(getString(R.string.loading_map_message));
        waitDialog.setCancelable(false);
        waitDialog.setIndeterminate(true);
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setMax(1);
        waitDialog.show();
    }

    /**
     * Reads markers off the main thread and builds new HPoints each run, which matters because
     * setData overwrites their intensities in place.
     */
    private class LoadMarkersTask extends AsyncTask<Integer, Void, List<HPoint>>
    {
        @Override
        protected List<HPoint> doInBackground(Integer... params)
        {
            List<HPoint> points = new ArrayList<>();
            List<HMarker> markers = hdbInstance.getMarkers(params[0]);

            // A null marker list still reaches onPostExecute, which then installs an empty
            // provider whose tiles are all transparent.
            if (markers == null) {
                return null;
            }

            for (HMarker m : markers) {
                LatLng pos = new LatLng(m.lat, m.lng);
                points.add(new HPoint(pos, m.doseURH, m.accuracy, m.date));
            }

            return points;
        }

        @Override
        protected void onPostExecute(List<HPoint> points)
        {
            tileProvider = new HeatMapTileProvider();
            if (points != null) {
                // With threshold normalization, intensities are divided by the threshold and
                // capped: at 60, an intensity of 30 becomes 0.5 (yellow) and 90 becomes 1.0 (red).
                // Otherwise each is divided by the map's largest intensity.
                boolean norm_thresh = sp.getBoolean(getString(R.string.maps_norm_on_thresh_key), Boolean.parseBoolean(getString(R.string.maps_norm_on_thresh_defval)));
                float thresh_urh = sp.getFloat("threshurh", 60);

                if (norm_thresh) {
                    tileProvider.setData(points, thresh_urh);
                }
                else {
                    tileProvider.setData(points);
                }
            }
            else {
                KMLButton.setVisibility(View.GONE);
            }
            // The overlay is added even with no data, so later updates have something to refresh.
            tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
            tileOverlay.clearTileCache();

            if (waitDialog != null) {
                waitDialog.dismiss();
            }
        }
    }

    /**
     * Same read as LoadMarkersTask, but the result refills the existing provider instead of
     * replacing it.
     */
    private class UpdateMapTask extends AsyncTask<Integer, Void, List<HPoint>>
    {
        @Override
        protected List<HPoint> doInBackground(Integer... params)
        {
            List<HPoint> points = new ArrayList<>();
            List<HMarker> markers = hdbInstance.getMarkers(params[0]);

            if (markers == null) {
                return null;
            }

            for (HMarker m : markers)
            {
                LatLng pos = new LatLng(m.lat, m.lng);
                points.add(new HPoint(pos, m.doseURH, m.accuracy, m.date));
            }

            return points;
        }

        @Override
        protected void onPostExecute(List<HPoint> points)
        {
            if (points != null) {
                // Nothing changes while no overlay exists yet or after the open map was deleted.
                if (tileProvider != null && tileOverlay != null) {
                    boolean norm_thresh = sp.getBoolean(getString(R.string.maps_norm_on_thresh_key), Boolean.parseBoolean(getString(R.string.maps_norm_on_thresh_defval)));
                    float thresh_urh = sp.getFloat("threshurh", 60);

                    if (norm_thresh) {
                        tileProvider.setData(points, thresh_urh);
                    }
                    else {
                        tileProvider.setData(points);
                    }
                    // Clearing the cache makes the map request every tile again from the refilled
                    // provider.
                    tileOverlay.clearTileCache();
                    return;
                }
            }
        }
    }

    private BroadcastReceiver mapUpdateMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (currentMapId > 0) {
                updateMapAsync(currentMapId);
            }
        }
    };

    private BroadcastReceiver measuringResultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // "errorm" is a relative error in percent, since the shown error is value times errorm
            // over 100; missing extras give 0.0 ± 0.0.
            float errorMeas = intent.getFloatExtra("errorm", 0);
            float searchURH = intent.getFloatExtra("urhs", 0);

            // A negative error is shown as 100 percent.
            if (errorMeas < 0) {
                errorMeas = 100.0f;
            }

            if (units == Units.USVH) {
                // For µSv/h the value is divided by 100: urhs 25 with errorm 20 shows 0.25 ± 0.05,
                // while the µR/h branch shows 25.0 ± 5.0.
                dosaLabel.setText(
                        String.format("%.2f ± %.2f %s", searchURH / 100.0f, (searchURH / 100.0f) * errorMeas / 100.0f, units_string)
                );
            }
            else {
                dosaLabel.setText(
                        String.format("%.1f ± %.1f %s", searchURH, searchURH * errorMeas / 100.0f, units_string)
                );
            }
        }
    };
}
