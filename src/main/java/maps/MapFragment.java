/*
 * Shows a Google map of dose-rate markers for one map record at a time, and lets the user add,
 * delete and export them. The markers are loaded from and saved through DBController. onCreateView
 * builds the views with most buttons hidden or disabled. onActivityCreated opens preferences and
 * the database and requests the map, and the map's ready callback reopens the map id stored under
 * LAST_OPENED_MAP_ID_KEY and enables the buttons. A local broadcast, received between onStart and
 * onStop, keeps the latest reading in fields that the add-marker button stores. The dialogs call
 * back through the DialogsCallbacks methods to open, create or delete maps and markers.
 */
package maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solsaren.dosimeter.R;
import com.solsaren.dosimeter.Units;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MapFragment extends Fragment implements DialogsCallbacks {

    final private static String LOG_TAG = "MapFragment";
    public static final String TAG = "mapFragment";
    /**
     * Map id tried when the preference has never been written; -1 stored under the same key means
     * no map is open.
     */
    public static final int LAST_OPENED_MAP_ID_DEFVALUE = 1;

    public static final String LAST_OPENED_MAP_ID_KEY = "last_opened_maps";

    private MapsListDialog mapsMenuDialog;

    private MapView mapView;
    private GoogleMap map;

    /**
     * Links each marker drawn on the map to its database row id. addMarkerOnMap fills it,
     * loadMarkers empties it, and dialogDeleteMarker reads it to find which row to delete.
     */
    private HashMap<Marker, Integer> markers = new HashMap<>();

    private ImageButton mapsListButton;
    private ImageButton showMyLocationButton;
    private ImageButton deleteMarkerButton;
    private TextView dosaLabel;
    private ImageButton mapSettingsButton;
    private ImageButton addMarkerButton;

    private TextView mapNameLabel;

    private SharedPreferences sp;

    private Button exportToCSVButton;
    private DBController dbController;

    private Units units;
    private String units_string;

    private LocalBroadcastManager localBroadcastManager;


    /**
     * Map record now shown; the export listener builds the CSV and the file name from it.
     */
    private MMap openedMap;
    /**
     * Id of the open map; -1 makes the add-marker button do nothing.
     */
    private int currentMapId;

    /**
     * Last tapped marker, which dialogDeleteMarker removes.
     */
    private Marker selectedMarker;

    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Set when the preference listener is registered, so onDestroy unregisters it only if
     * onActivityCreated ran.
     */
    private boolean preferenceChangeListenerRegistered=false;

    /**
     * Latest reading in the URH scale: the measured value, its error as a percentage (100 until a
     * reading arrives) and the search value. Each new marker copies all three.
     */
    private float measureURH = 0.f;
    private float errorMeas = 100.f;
    private float searchURH = 0.f;


    /**
     * Writes the open map's markers as CSV to an AtomSimple folder in external storage, in a file
     * named after the map. Any exception during building or writing ends in the failure toast with
     * its message.
     */
    private View.OnClickListener exportToCSV = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                String csv = CSVBuilder.createCSV(
                        getResources(),
                        openedMap,
                        dbController.getMarkers(currentMapId)
                );

                // Non-word characters in the map name become underscores, so "My map #1" gives
                // My_map__1.csv.
                String path = Environment.getExternalStorageDirectory().getPath()
                        + File.separator+"AtomSimple"
                        + File.separator+openedMap.name.replaceAll("\\W", "_")+".csv";

                File f = new File(path);
                // Creates the AtomSimple folder if it is missing, so the file can be created
                // inside it.
                f.getParentFile().mkdirs();
                // Returns false for an existing file; FileWriter then overwrites it.
                f.createNewFile();

                BufferedWriter bw = new BufferedWriter(new FileWriter(f) );
                bw.write(csv);
                bw.close();

                // Asks the media scanner to index the written file so other apps can find it.
                MediaScannerConnection.scanFile(getActivity(), new String[]{path}, null, null);

                Toast.makeText(getActivity(), getResources().getString(R.string.file_saved)+"\n"+f.getPath(),
                        Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.export_failed) + "\n"+e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    private View.OnClickListener mapsListOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mapsMenuDialog.show(getFragmentManager(), "dialog");
        }
    };

    /**
     * Any preference change re-reads the units, so later labels and marker titles use them; text
     * already shown keeps the old units.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged
                (SharedPreferences sharedPreferences, String key) {
            loadSettings();
        }
    };



    /**
     * A tap on empty map hides the delete button, so it is visible only while a marker is picked.
     */
    private GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            deleteMarkerButton.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Remembers the tapped marker for deletion. Returning false lets the map still do its default
     * action of showing the info window and centring on the marker.
     */
    private GoogleMap.OnMarkerClickListener onMarkerClickListener=new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            selectedMarker = marker;
            deleteMarkerButton.setVisibility(View.VISIBLE);
            return false;
        }
    };



    /**
     * The my-location button stays hidden until the first location fix arrives.
     */
    private GoogleMap.OnMyLocationChangeListener onMyLocationChangeListener =
            new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            showMyLocationButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Animates to the current fix at zoom 19, facing north with a 20-degree tilt; without a fix
     * the tap does nothing.
     */
    private View.OnClickListener showMyLocationButtonOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Location myLocation = map.getMyLocation();
            if (myLocation != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))
                        .zoom(19).bearing(0).tilt(20).build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                map.animateCamera(cameraUpdate);
            }
        }
    };

    private View.OnClickListener deleteMarkerOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeleteMarkerDialog dialog = DeleteMarkerDialog.newInstance(getActivity(), MapFragment.this);
            dialog.show(getActivity().getSupportFragmentManager(), "deleteMarkerDialog");
        }
    };

    /**
     * Needs an open map and a location fix. The marker is stored in the database first, and the
     * row id returned is then used to draw it on the map and key it in the markers table.
     */
    private View.OnClickListener addMarkerOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(currentMapId!=-1) {
                Location loc = map.getMyLocation();

                if(loc!=null) {
                    // Warning threshold in URH, 60 if never set.
                    float warning_thresh_urh = sp.getFloat("threshurh", 60);

                    LatLng location = new LatLng(loc.getLatitude(), loc.getLongitude());
                    MarkerType markerType;
                    // A threshold under 1 truncates to 0 and turns the check off, so every marker
                    // is NORMAL. With 60, a reading of exactly 60 is NORMAL and 60.5 is WARNING.
                    if((int)warning_thresh_urh>0) {
                        if (measureURH<=warning_thresh_urh)
                            markerType = MarkerType.NORMAL;
                        else
                            markerType = MarkerType.WARNING;
                    }
                    else {
                        markerType=MarkerType.NORMAL;
                    }

                    // Timestamp stored with the marker and shown as its snippet.
                    String date = dateFormat.format(new Date());

                    int marker_id = (int) dbController.addMarker(currentMapId, loc,
                            measureURH, searchURH, errorMeas,
                            markerType, date);

                    addMarkerOnMap(marker_id, location, measureURH, errorMeas, searchURH,
                                    markerType, date);
                }
            }
        }
    };

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        return fragment;
    }




    /**
     * Builds the views only. Buttons that need the map or an open map stay hidden or disabled
     * until onMapReady runs or a map is opened.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.map_fragment, container, false);

        mapNameLabel = (TextView) v.findViewById(R.id.mapNameLabel);
        dosaLabel = (TextView) v.findViewById(R.id.dosaLabel);
        dosaLabel.setText( "" );

        mapView = (MapView) v.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);

        exportToCSVButton = (Button)v.findViewById(R.id.button_exportcsv);
        exportToCSVButton.setVisibility(View.GONE);
        exportToCSVButton.setOnClickListener(exportToCSV);


        showMyLocationButton = (ImageButton)v.findViewById(R.id.button_myloc);
        showMyLocationButton.setOnClickListener(showMyLocationButtonOnclick);
        showMyLocationButton.setVisibility(View.GONE);

        mapsListButton = (ImageButton)v.findViewById(R.id.button_maplist);
        mapsListButton.setOnClickListener(mapsListOnClick);

        deleteMarkerButton = (ImageButton)v.findViewById(R.id.button_delete_marker);
        deleteMarkerButton.setOnClickListener(deleteMarkerOnclick);
        deleteMarkerButton.setVisibility(View.GONE);

        addMarkerButton = (ImageButton)v.findViewById(R.id.button_add_marker);
        addMarkerButton.setOnClickListener(addMarkerOnclick);
        addMarkerButton.setVisibility(View.GONE);

        mapSettingsButton = (ImageButton)v.findViewById(R.id.button_map_settings);

        // The maps list and my-location buttons need the database and the map, and they are
        // enabled in onMapReady.
        mapsListButton.setEnabled(false);
        showMyLocationButton.setEnabled(false);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Preferences, database, broadcast manager and maps dialog are created here because they
        // need the activity. This runs before onStart, which relies on localBroadcastManager and
        // sp.
        super.onActivityCreated(savedInstanceState);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.registerOnSharedPreferenceChangeListener(onPreferenceChangeListener);
        preferenceChangeListenerRegistered=true;

        dbController = new DBController(getActivity());

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());

        mapsMenuDialog = MapsListDialog.newInstance(getActivity(), this);

        // Initialises the Maps library before the map is requested, so the factory classes used
        // later work.
        MapsInitializer.initialize(getActivity());
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                map.getUiSettings().setCompassEnabled(false);
                map.setMyLocationEnabled(true);
                map.setOnMarkerClickListener(onMarkerClickListener);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setOnMyLocationChangeListener(onMyLocationChangeListener);
                map.setOnMapClickListener(onMapClickListener);

                // Reopens the last map; on first run the default id 1 is tried. If getMap gives
                // null, the name, markers and add button stay as onCreateView left them.
                currentMapId = sp.getInt(LAST_OPENED_MAP_ID_KEY, LAST_OPENED_MAP_ID_DEFVALUE);
                if (currentMapId != -1) {
                    openedMap = dbController.getMap(currentMapId);
                    if (map != null && openedMap != null) {
                        mapNameLabel.setText(openedMap.name);
                        loadMarkers();
                        addMarkerButton.setVisibility(View.VISIBLE);
                        // Copies the current threshold preference, truncated to int, into the
                        // opened map's record.
                        dbController.changeThreshold(openedMap.id, (int) sp.getFloat("threshurh", 60));
                    }
                }
                // Enabled whether or not a map was reopened, so the user can still open or create
                // one.
                mapsListButton.setEnabled(true);
                showMyLocationButton.setEnabled(true);
            }
        });

    }

    /**
     * A "units" preference of "urh", or no preference at all, selects URH; any other value selects
     * USVH. The matching label text is stored alongside.
     */
    private void loadSettings() {
        if (sp.getString("units", "urh").equals("urh")) {
            units = Units.URH;
            units_string = getResources().getString(R.string.units_urh);
        } else {
            units = Units.USVH;
            units_string = getResources().getString(R.string.units_usvh);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        loadSettings();
        // The receiver is registered only between onStart and onStop, so readings sent while the
        // fragment is stopped are missed and the last reading stays.
        localBroadcastManager.registerReceiver(measuringResultReceiver, new IntentFilter("measurecomplete"));
    }

    @Override
    public void onStop() {
        super.onStop();
        localBroadcastManager.unregisterReceiver(measuringResultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mapView!=null) mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mapView!=null) mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapView!=null) mapView.onDestroy();

        if(preferenceChangeListenerRegistered) {
            sp.unregisterOnSharedPreferenceChangeListener(onPreferenceChangeListener);
            preferenceChangeListenerRegistered=false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView!=null) mapView.onLowMemory();
    }

    /**
     * Keeps the latest reading and shows it in dosaLabel. Values arrive in URH and are shown
     * divided by 100 for USVH; the ± part is the value times the error percentage. For 25 URH at
     * 20 % this gives "25.0 ± 5.0" or "0.25 ± 0.05".
     */
    private BroadcastReceiver measuringResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            measureURH = intent.getFloatExtra("urhm", 0);
            errorMeas = intent.getFloatExtra("errorm", 0);
            searchURH = intent.getFloatExtra("urhs", 0);

            // Only a negative error is treated as unknown and shown as 100 %. A missing extra
            // reads as 0.
            if(errorMeas<0) errorMeas = 100;

            if(units == Units.USVH)
                dosaLabel.setText(
                        String.format("%.2f ± %.2f %s",
                                measureURH / 100f,
                                measureURH / 100f * errorMeas / 100f,
                                units_string)
                );
            else
                dosaLabel.setText(
                        String.format("%.1f ± %.1f %s",
                                measureURH,
                                measureURH * errorMeas / 100f,
                                units_string)
                );
        }
    };



    /**
     * Redraws the map from the database for currentMapId. The map and the marker table are cleared
     * first so no stale marker or id survives. The export button is then shown only if at least
     * one marker was loaded.
     */
    private void loadMarkers() {
        map.clear();
        markers.clear();
        exportToCSVButton.setVisibility(View.INVISIBLE);

        List<MMarker> markersFromDB = dbController.getMarkers(currentMapId);
        if (markersFromDB != null) {
            for (MMarker m : markersFromDB) {
                addMarkerOnMap(m.id, new LatLng(m.lat, m.lng),
                        m.measureURH, m.errorMeas, m.searchURH, m.type, m.date);
            }
            if(markersFromDB.size()>0) exportToCSVButton.setVisibility(View.VISIBLE);
            else exportToCSVButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Draws one marker and records its id. Hue 120 gives a green pin for NORMAL and hue 0 a red
     * one for WARNING. The title uses the same scaling as dosaLabel and appends the search value,
     * for example "25.0 ± 5.0 unit, 40.0 unit" in URH.
     */
    private void addMarkerOnMap(int id, LatLng location,
                                float doseURH, float errorMeas, float doseSearchURH,
                                MarkerType markerType, String date) {
        if(location!=null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(location);
            Marker marker = map.addMarker(markerOptions);

            BitmapDescriptor icon=null;

            if(markerType==MarkerType.NORMAL) icon = BitmapDescriptorFactory.defaultMarker(120f);
            else if(markerType==MarkerType.WARNING) icon = BitmapDescriptorFactory.defaultMarker(0f);

            if(units==Units.USVH) {
                String searchStr = String.format("%.2f %s", doseSearchURH / 100f, units_string);
                marker.setTitle(String.format("%.2f ± %.2f %s, %s",
                        doseURH / 100f, doseURH / 100f * errorMeas / 100f, units_string, searchStr));
            }
            else {
                String searchStr = String.format("%.1f %s", doseSearchURH, units_string);
                marker.setTitle(String.format("%.1f ± %.1f %s, %s",
                        doseURH, doseURH * errorMeas / 100f, units_string, searchStr));
            }

            marker.setSnippet(date);
            marker.setIcon(icon);

            markers.put(marker, id);

            // Any drawn marker means there is something to export.
            exportToCSVButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Choosing the map already shown is ignored, so its markers are not reloaded. Otherwise the
     * choice is written with commit so the next onMapReady reopens it.
     */
    @Override
    public void dialogOpenMap(MMap map) {

        if( (openedMap==null) || (openedMap.id!=map.id) ) {
            openedMap = map;
            sp.edit().putInt(LAST_OPENED_MAP_ID_KEY, map.id).commit();
            mapNameLabel.setText(map.name);

            currentMapId = map.id;
            loadMarkers();
            addMarkerButton.setVisibility(View.VISIBLE);
            deleteMarkerButton.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void dialogDeleteMap(int mapId) {

        // Only the open map resets the screen, and -1 stops onMapReady from reopening it; deleting
        // any other map just removes its record.
        if(mapId==currentMapId) {
            sp.edit().putInt(LAST_OPENED_MAP_ID_KEY, -1).commit();

            map.clear();
            mapNameLabel.setText("");

            addMarkerButton.setVisibility(View.GONE);
            exportToCSVButton.setVisibility(View.GONE);
            deleteMarkerButton.setVisibility(View.GONE);
        }
        dbController.deleteMap(mapId);

    }

    @Override
    public void dialogDeleteMarker()
    {
        // Called from DeleteMarkerDialog, whose button appears only after a marker is tapped. The
        // row is deleted by the id in the marker table, then the marker leaves the table and the
        // map.
        Integer marker2delete = markers.get(selectedMarker);
        dbController.deleteMarker(marker2delete);

        markers.remove(selectedMarker);
        selectedMarker.remove();

        deleteMarkerButton.setVisibility(View.GONE);

        // Hides export once the last marker is gone.
        if(markers.size()==0) exportToCSVButton.setVisibility(View.GONE);

    }

    @Override
    public void dialogsNewMap(String name) {

        // A name already in the database is refused with a toast. Otherwise the map is created
        // with the current threshold, opened and saved as the last map, and loadMarkers clears the
        // previous map's markers.
        if(dbController.mapExists(name)) {
            Toast.makeText(getActivity(), R.string.map_exists, Toast.LENGTH_SHORT).show();
        }
        else {
            MMap map = dbController.addMap(new MMap(name, (int) sp.getFloat("threshurh", 60)));
            openedMap = map;
            currentMapId = map.id;
            sp.edit().putInt(LAST_OPENED_MAP_ID_KEY, currentMapId).commit();
            mapNameLabel.setText(map.name);
            loadMarkers();
            addMarkerButton.setVisibility(View.VISIBLE);
        }
    }



}
