/*
 * Shows disease outbreaks near the device's current position on a map and lets the user filter
 * them. onCreate checks the location settings and starts fused location updates. The location
 * callback takes the first non-null fix, stores its coordinates, starts GetEventsFromServer and
 * stops updates. The background task queries WebServiceClient with the current radius, months and
 * disease fields. Its onPostExecute either draws markers at once or keeps the list in mOutbreaks
 * until onMapReady, so results and map readiness may arrive in either order. A filter search
 * clears the map and reruns the query from the last stored fix, and a marker click opens
 * OverviewActivity for the tagged outbreak.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Iterator;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.dialogs.MapFilterDialog;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.android.services.WebServiceClient;
import org.belrarix.empresi.mobile.android.utilities.NetworkConnectionUtils;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

/**
 * Google Map integration
 */
public class OutbreakMapActivityNew extends FragmentActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, MapFilterDialog.MapsFilterDialogClickListener {

    private static final String LOG_TAG = "OutbreakMapActivityNew";
    private GoogleMap mMap;
    private MapFilterDialog dialog;
    private WebServiceClient wsClient;
    /**
     * Last list returned by the web service, written on the background thread; setUpThings reads
     * its size for the title.
     */
    private List<Outbreak> outbreaks;
    private AppPreferences prefs;

    /**
     * Set only in onMapReady; onPostExecute uses it to choose between drawing markers now and
     * keeping them in mOutbreaks.
     */
    boolean mMapReady;
    boolean canceled;

    /**
     * Assigned after startMapWork in onCreate; every use of it is in a callback that runs after
     * onCreate returns.
     */
    private OutbreakMapActivityNew mContext;
    private String lastErrorMessage;
    /**
     * Search radius in km sent to the server and shown in the title; the filter dialog overwrites
     * it.
     */
    public int radius = 300;
    /**
     * -1 leaves the time period out of the title; pilot users start with 3.
     */
    public int months = -1;
    /**
     * Static, so shared by every instance; kept to one of "en", "fr" or "es".
     */
    static String lang = "en";
    public String disease = "";
    Location loc = null;
    private static final int REQUEST_LOCATION = 1012;
    private static final int REQUEST_CHECK_SETTINGS = 2111;
    /**
     * True while a fix is still wanted: onResume restarts updates only when it is true, and the
     * location callback clears it on any result.
     */
    boolean getDataFromServer = true;
    private ProgressDialog pd;
    Task<LocationSettingsResponse> mTask;
    //location related
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private LocationResult mLocationResult;
    /**
     * Milliseconds, used for both the normal and the fastest update interval.
     */
    private int LOCATION_INTERVAL = 1000;
    double mLatitude;
    double mLongitude;
    /**
     * Results that arrived before the map was ready, drawn later by onMapReady.
     */
    List<Outbreak> mOutbreaks;
    Location mLocation;
    /**
     * Bundle key; onSaveInstanceState always stores false under it, so a recreated activity does
     * not restart updates in onResume.
     */
    String REQUESTING_LOCATION_UPDATES_KEY = "org.belrarix.empresi.mobile.android.REQUESTING_LOCATION_UPDATES_KEY";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbreak_map_new);
        showHomeLogo();

        if (savedInstanceState != null) {
            // Defaults to true when the key is absent, so only a saved state suppresses the first
            // request.
            getDataFromServer = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY, true);
        }

        wsClient = new WebServiceClient();
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(LOCATION_INTERVAL);
        mLocationRequest.setFastestInterval(LOCATION_INTERVAL);
        // High accuracy every second; updates stop after the first usable fix, so this mostly
        // affects how fast that fix arrives.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Kept so onSearchButtonClicked can reuse the last fix without asking for new
                // updates.
                mLocationResult = locationResult;
                mLocation = locationResult.getLastLocation();
                if(mLocation != null) {
                    mLatitude = mLocation.getLatitude();
                    mLongitude = mLocation.getLongitude();
                    if (NetworkConnectionUtils.isNetworkConnected(mContext)) {
                        new GetEventsFromServer().execute(mLatitude, mLongitude);
                        getDataFromServer = false;
                    } else {
                        NetworkConnectionUtils.enableConnectionDialog(mContext);
                    }
                    // Updates are one-shot: after a non-null fix they stop, and later searches
                    // rely on mLocationResult.
                    stopLocationUpdates();
                    Log.d(LOG_TAG, "There is a location form FLP");
                }else{
                    // No fix in the result, so updates are requested again and the callback waits
                    // for the next result.
                    getDataFromServer = false;
                    startLocationUpdates();
                    Log.d(LOG_TAG, "There is no location form FLP");
                }
            }
        };

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);

        // Checks the device settings against the request: success starts updates; a resolvable
        // failure shows the system dialog, whose answer arrives in onActivityResult with
        // REQUEST_CHECK_SETTINGS.
        mTask = client.checkLocationSettings(builder.build());
        mTask.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                startLocationUpdates();
            }
        });
        mTask.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e instanceof ResolvableApiException){
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(mContext, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e1) {}
                }
            }
        });
        // The map loads asynchronously; onMapReady runs later, after mContext is set below.
        startMapWork();
        mContext = this;
        prefs = App.getInstance().preferences;
        // The device language is kept only if it is en, fr or es; for example "de" becomes "en".
        lang = getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("en")) {
            lang = "en";
        } else if (lang.equals("fr")) {
            lang = "fr";
        } else if (lang.equals("es")) {
            lang = "es";
        }
        else
            lang = "en";
        // Pilot users get a three-month window by default instead of -1.
        if (prefs.isPilot) {
            months = 3;
        }

        // Check if tablet or not
        getResources().getBoolean(R.bool.isTablet);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (getDataFromServer){
            // Restarts updates when returning to the activity before a fix has been used.
            startLocationUpdates();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the callback so no fix arrives after the activity is gone.
        stopLocationUpdates();
    }

    public void startMapWork() {
        // Needs a SupportMapFragment with id map in the layout set above; getMapAsync later calls
        // onMapReady on this activity.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Called once the map is ready; shows any outbreaks that arrived before it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMapReady = true;
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this::onMarkerClick);
        // Draws outbreaks that the server returned while the map was still loading.
        if (mOutbreaks != null && mOutbreaks.size() > 0){
            setMarkersNew(mOutbreaks);
        }
    }

    /**
     * execute if a marker is clicked
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Intent intent = new Intent(mContext, OverviewActivity.class);
        // Repeats the normalization from onCreate; lang is already one of the three codes, so each
        // branch keeps it unchanged.
        if (lang.equals("en")) {
            lang = "en";
        }
        else if (lang.equals("fr")) {
            lang = "fr";
        }
        else if (lang.equals("es")) {
            lang = "es";
        }
        else {
            lang = "en";
        }
        intent.putExtra("lang", lang);

        // The tag is the Outbreak attached in setMarkersNew; an untagged marker opens the overview
        // without an outbreak extra.
        Outbreak outbreak = (Outbreak) marker.getTag();
        if (outbreak != null) {
            intent.putExtra("org.belrarix.empresi.android.Outbreak", outbreak);
        }
        mContext.startActivity(intent);
        // Returning true consumes the click, so the map's default marker behaviour does not run.
        return true;
    }


    /**
     * Inflates the map menu into the activity's options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);
        return true;
    }

    /**
     * Opens the filter dialog when the search filter item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.mnu_search_filter) {
            // The dialog reports the chosen months, radius and disease back to
            // onSearchButtonClicked.
            dialog = new MapFilterDialog(this, this::onSearchButtonClicked);
            dialog.show();
        }

        // Returns true for every item, including ones other than the filter.
        return true;
    }

    /**
     * Handles the result of the location permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_LOCATION:
                // A grant starts updates, which in turn lead to the first server query.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startLocationUpdates();
                }else{
                    Toast.makeText(this, "You can not use get Latitude and Longtute filled automatically without permission", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Handles the result of the location settings resolution.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK){
            startLocationUpdates();
            Log.d(LOG_TAG, "The results are back, location is on!");
        }else if(requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_CANCELED){
            // Declining to enable location closes the map, since no query can start without a fix.
            finish();
        }
    }

    /**
     * Runtime Permission for Android 6.0
     */
    public boolean isLocationPermissionGranted() {
        // Before Android 6.0 permissions are granted at install, so only newer versions check at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                return true;
            }else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, App.getInstance().getString(R.string.str_gps_permission), Toast.LENGTH_SHORT).show();
                }
                // The answer goes to onRequestPermissionsResult; returning false makes the caller
                // skip this search.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds the title from the filter, e.g. radius 300, months 3 and 12 results give "<radius>:
     * 300Km, <last> 3 <months> (12 <outbreaks>)"; months 1 uses the singular string without a
     * number.
     */
    private String getParamsDescription(int numResults) {
        String desc = getString(R.string.radius) + ": " + radius + "Km";
        if (months != -1) {
            desc += ", " + getString(R.string.last) + " ";
            if (months == 1)
                desc += getString(R.string.month);
            else
                desc += months + " " + getString(R.string.months);
        }
        desc += " (" + numResults + " " + getString(R.string.outbreaks) + ")";
        return desc;
    }


    /**
     * This method moves camara and put marker in the map
     * @param outbreaks the list of outbreaks to be displayed on google maps
     */
    public int setMarkersNew(List<Outbreak> outbreaks) {
        // The camera centers on the stored fix at zoom 5 before the empty check, so even an empty
        // or null list moves the view.
        LatLng latLng = new LatLng(mLatitude, mLongitude);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5f));
        Iterator<Outbreak> it;
        Outbreak outbreak;

        if (outbreaks == null || outbreaks.size() == 0)
            return 0;

        it = outbreaks.iterator();
        while (it.hasNext()) {
            outbreak = it.next();
            LatLng pos = new LatLng(outbreak.generalInfo.latitude, outbreak.generalInfo.longitude);
            // TENTATIVE is yellow, CONFIRMED red, DENIED green; any other status gets no marker
            // and is only logged. Each marker also pans the camera, so the view ends on the last
            // added outbreak at the zoom set above.
            if ("TENTATIVE".equals(outbreak.diagnosis.status)) {
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(pos)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow)));
                marker.setTag(outbreak);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
            } else if ("CONFIRMED".equals(outbreak.diagnosis.status)) {
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(pos)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red)));
                marker.setTag(outbreak);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(pos));

            } else if ("DENIED".equals(outbreak.diagnosis.status)) {
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(pos)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green)));
                marker.setTag(outbreak);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(pos));

            }
            Log.d(LOG_TAG, "Add a mark for: " + pos + " " + outbreak.diagnosis.status);
        }
        return 0;
    }

    private void setUpThings() {
        getResources();

        // The generic title shows first and is replaced by the filter summary once a result list
        // exists.
        setTitle(getString(R.string.event_near_me));
        if (outbreaks != null)
            setTitle(getParamsDescription(outbreaks.size()));
    }

    @Override
    public void onSearchButtonClicked(int months, int radius, String disease) {
        // Existing markers are cleared first, once the map is ready. Without permission or a stored
        // fix, the method returns and the map stays empty until a later search.
        if (mMap != null) {
            mMap.clear();
        }
        this.radius = radius;
        this.months = months;
        this.disease = disease;
        if (NetworkConnectionUtils.isNetworkConnected(mContext)) {
            if (isLocationPermissionGranted()){
                // With no fix received yet, the search does nothing; a fix becomes available only
                // through the location callback.
                if (mLocationResult != null){
                    mLocation = mLocationResult.getLastLocation();
                    if (mLocation != null){
                        double latitude = mLocation.getLatitude();
                        double longitude = mLocation.getLongitude();
                        // Uses the filter fields just assigned, which doInBackground reads when it
                        // runs.
                        new GetEventsFromServer().execute(latitude, longitude);
                    }
                }else {
                    return;
                }
            }else {
                return;
             }
        } else {
         // Offline searches only prompt for a connection; the map has already been cleared above.
         NetworkConnectionUtils.enableConnectionDialog(mContext);
        }
    }

    public class GetEventsFromServer extends AsyncTask<Double, Void, List<Outbreak>> {
        @Override
        protected List<Outbreak> doInBackground(Double... params) {
            try {
                // Order matches the execute calls: latitude first, then longitude.
                double latitude = params[0];
                double longitude = params[1];
                // Reads radius, months and disease from the activity when the task runs, not when
                // it was created.
                outbreaks = wsClient.findOutbreaksNearMe(latitude, longitude, radius, months, disease);
                return outbreaks;
            } catch(StringIndexOutOfBoundsException ex) {
                lastErrorMessage = getString(R.string.error_parsing_json);
                return null;
            } catch(Exception ex) {
                lastErrorMessage = ex.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Outbreak> result) {
            // The title is refreshed before markers, with the size of the list stored in
            // outbreaks.
            setUpThings();
            pd.dismiss();
            // On failure the error is shown and null still flows on; setMarkersNew then only
            // recenters the camera.
            if (result == null) {
                Toast.makeText(mContext, lastErrorMessage, Toast.LENGTH_LONG).show();
            }

            if (mMapReady){
                setMarkersNew(result);
            }else {
                // Kept for onMapReady; a null result here leaves nothing to draw later.
                mOutbreaks = result;
            }
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Back key inside the dialog only sets canceled; the dialog is dismissed in
                // onPostExecute.
                pd = new ProgressDialog(mContext) {
                    @Override
                    public void onBackPressed() {
                        canceled = true;
                    }
                };
                pd.setTitle(getString(R.string.please_wait));
                pd.setMessage(getString(R.string.downloading_event));
                pd.setIndeterminate(true);
                pd.setCancelable(true);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            } catch (Exception ex) {
                Log.d(LOG_TAG, "There is a problem with the dialogue: " + ex.toString());
            }
        }
    }


    private void startLocationUpdates(){
        // Either fine or coarse permission is enough to request updates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, App.getInstance().getString(R.string.str_gps_permission), Toast.LENGTH_SHORT).show();
                }
                // Only coarse location is requested; the answer arrives in
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            }else{
                startLocationUpdates();
            }
            return;
        }
        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
    }

    private void stopLocationUpdates(){
        // Removes the callback from the fused provider.
        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always false, so after recreation onResume does not restart updates unless another path
        // does.
        outState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, false);
    }

    private void showHomeLogo() {
        // getActionBar can be null depending on the activity theme, so the logo is set only when a
        // bar exists.
        if (getActionBar() != null){
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayUseLogoEnabled(true);
        }
    }

}
