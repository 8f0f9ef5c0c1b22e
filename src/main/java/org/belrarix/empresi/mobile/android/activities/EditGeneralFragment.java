/*
 * Shows and edits the general section of the shared outbreak record: report and observation dates,
 * infection source, surveillance type, diagnosis source, locality, coordinates, comments and
 * confidentiality. Widgets are tied to model paths by @Binding, and Binder copies values into them
 * in onResume and back out in onPause. onCreate builds a high-accuracy fused location request and
 * its callback, then checks the device location settings. Success starts updates; a resolvable
 * failure opens the system settings dialog, whose result returns through onActivityResult. Updates
 * need fine-location permission and, for a record that is not new, the static
 * updateLocationCordinates flag set by the GPS button.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.obleria.droidlfv2.annotations.Binding;
import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.utils.NumberUtils;
import com.obleria.droidlfv2.widgets.DataComboWidget;
import com.obleria.droidlfv2.widgets.DateWidget;

import java.util.Date;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.android.services.MyLocation;
import org.belrarix.empresi.mobile.android.services.RootViewInterface;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

public class EditGeneralFragment extends Fragment implements BindableActivity, RootViewInterface {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Request code for the fine-location permission prompt; onRequestPermissionsResult matches it
     * and, after a grant, reruns the settings check.
     */
    public static final int REQUEST_LOCATION = 1001;
    @Binding("outbreak.generalInfo.reportingDate")
    private DateWidget dtReportingDate;
    @Binding("outbreak.generalInfo.observationDate")
    private DateWidget dtObservationDate;

    @Binding("outbreak.generalInfo.infectionSource")
    private DataComboWidget cmbInfectionSource;
    @Binding("outbreak.generalInfo.surveillanceType")
    private DataComboWidget cmbSurveillance;
    @Binding("outbreak.diagnosis.diagnosisSource")
    private DataComboWidget cmbDiagnosisSource;
    @Binding("outbreak.generalInfo.localityName")
    private EditText txtLocalityName;
    @Binding("outbreak.generalInfo.latitude")
    private EditText txtLatitude;
    @Binding("outbreak.generalInfo.longitude")
    private EditText txtLongitude;
    @Binding("outbreak.generalInfo.generalComments")
    private EditText txtGeneralComments;
    /**
     * Only the yes button of the confidential group is bound; for pilot users onCreateView hides
     * the whole group and its label.
     */
    @Binding("outbreak.generalInfo.confidential")
    private RadioButton rbConfYes;
    public View rootView;
    /**
     * Captured once from the App singleton when the fragment object is built, so it refers to the
     * outbreak that was current then; the location callback writes coordinates straight into it.
     */
    private Outbreak outbreak = App.getInstance().outbreak;
    private AppPreferences prefs = App.getInstance().preferences;
    public Button btnGPS;
    public MyLocation myLocation;

    //fusion api
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    static final String TAG = "EditGeneralFragment";
    /**
     * Used as both the normal and fastest interval in milliseconds, so fixes may arrive about once
     * a second, but the callback stops updates after its first call.
     */
    private int LOCATION_INTERVAL = 1000;

    LocationSettingsRequest.Builder mLocationSettingRequestBuilder;
    /**
     * Request code given to startResolutionForResult; onActivityResult reruns the settings check
     * when it comes back with RESULT_OK.
     */
    public static final int EDIT_GENEARAL_FRAGMENT_REQUEST_CHECK_SETTINGS = 3111;
    Task<LocationSettingsResponse> mTask;

    private double mLatitude;
    private double mLongitude;
    private Location mLocation;
    private LocationResult mLocationResult;
    private Activity mContext;
    String REQUESTING_LOCATION_UPDATES_KEY = "org.belrarix.empresi.mobile.android.REQUESTING_LOCATION_UPDATES_KEY";
    SettingsClient mSettingsClient;

    private ProgressBar mGPSProgressBar;
    /**
     * Static, so every instance of this fragment shares it. The GPS button sets it, and it is
     * cleared when updates start for an existing record or when they stop. An existing record
     * therefore gets at most one new request per press.
     */
    public static boolean updateLocationCordinates = false;


    private static final String LOG_TAG = "EditGeneralFragment";

    public EditGeneralFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public EditGeneralFragment newInstance(int sectionNumber) {
        EditGeneralFragment fragment = new EditGeneralFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.edit_general, container, false);
        mGPSProgressBar = (ProgressBar) rootView.findViewById(R.id.gpsProgressBar);


        // Must run before any bound widget is used, because dtReportingDate, cmbDiagnosisSource
        // and the text fields stay null until Binder fills them from rootView.
        Binder.findComponents(this, rootView);


        // The model's reporting date is reset to now each time the view is created, for existing
        // records too, and the widget below is set to match.
        if (outbreak != null) {
            Date today = new Date();
            outbreak.generalInfo.reportingDate = today;
        }
        dtObservationDate = (DateWidget) rootView.findViewById(R.id.dtObservationDate);

        // Set the reporting date to today.

        dtReportingDate.setValue("today");

        // Configures some hidden fields and default values depending on the pilot characteristics.

        if (prefs.isPilot) {
            // The uid appears with a localised prefix only when it is non-null and non-empty;
            // otherwise the view is removed from layout with GONE.
            TextView text = (TextView) rootView.findViewById(R.id.txtOutbreakUid);
            String uid = outbreak.uid;
            if (uid != null && !uid.equals("")) {
                String prefix = App.getInstance().getString(R.string.str_gen_uid);
                text.setText(prefix + ": " + uid);
                text.setVisibility(View.VISIBLE);
            } else text.setVisibility(View.GONE);

            // For the Tanzania pilot, the locality label and the field hint are replaced with
            // fixed text.
            if (prefs.idPilot.equals(AppPreferences.PILOT_TANZANIA)) {
                TextView textLoc = (TextView) rootView.findViewById(R.id.lblLocality);
                textLoc.setText("Shehia name");
                txtLocalityName.setHint("Shehia name");
            }

            // Reuses the same TextView variable; when there is no originator, both the value and
            // its label are hidden.
            text = (TextView) rootView.findViewById(R.id.txtOriginator);
            String orig = outbreak.originator;
            if (orig != null && !orig.equals(""))
                text.setText(orig);
            else {
                text.setVisibility(View.GONE);
                TextView orgText = (TextView) rootView.findViewById(R.id.lblOriginator);
                orgText.setVisibility(View.GONE);
            }

            RadioGroup conf = (RadioGroup)rootView.findViewById(R.id.rgConfidential);
            conf.setVisibility(View.GONE);
            TextView confLbl = (TextView) rootView.findViewById(R.id.lblConf);
            confLbl.setVisibility(View.GONE);

            // The diagnosis source is preset and locked for the two DVO roles, or for any role
            // when the record is a notification. isNotification is a Boolean, so the null check
            // must come before unboxing. In the notification case with another role, no item is
            // selected, but the combo is still disabled.
            if (prefs.role.equals(AppPreferences.ROLE_DVO2) || prefs.role.equals(AppPreferences.ROLE_DVO3) || ((outbreak.isNotification != null) && (outbreak.isNotification))) {
                // The Mali pilot uses different item ids from other pilots for the same two roles.
                if (prefs.idPilot.equals(AppPreferences.PILOT_MALI)) {
                    if (prefs.role.equals(AppPreferences.ROLE_DVO2)) {
                        cmbDiagnosisSource.setSelectedItem("39");
                    } else if (prefs.role.equals(AppPreferences.ROLE_DVO3)) {
                        cmbDiagnosisSource.setSelectedItem("45");
                    }
                } else {
                    if (prefs.role.equals(AppPreferences.ROLE_DVO2)) {
                        cmbDiagnosisSource.setSelectedItem("32");
                    } else if (prefs.role.equals(AppPreferences.ROLE_DVO3)) {
                        cmbDiagnosisSource.setSelectedItem("44");
                    }
                }
                cmbDiagnosisSource.setDisabled(true);
            }
        } else {
            // Non-pilot users get a fixed diagnosis source item. They never see the combo, its
            // heading or the originator fields.
            TextView text = (TextView) rootView.findViewById(R.id.txtDiagnosis);
            text.setVisibility(View.GONE);
            cmbDiagnosisSource.setSelectedItem("2");
            cmbDiagnosisSource.setDisabled(true);
            cmbDiagnosisSource.setVisibility(View.GONE);

            text = (TextView) rootView.findViewById(R.id.txtOriginator);
            text.setVisibility(View.GONE);
            text = (TextView) rootView.findViewById(R.id.lblOriginator);
            text.setVisibility(View.GONE);
        }

        // A new record tries for a fix as soon as the view is built. If permission is missing, the
        // check prompts instead, and a grant later reruns the settings check from
        // onRequestPermissionsResult. An existing record is not checked here, so it is not
        // prompted.
        if (outbreak.isNew() && isLocationPermissionGranted()) {
            startLocationUpdates();
        }

        // Get google play services location (google fusion api)
        btnGPS = (Button) rootView.findViewById(R.id.btnGPS);
        // For an existing record, the button first asks whether to regenerate the coordinates.
        // Both paths set the flag before startLocationUpdates, because its branch for existing
        // records requests updates only while the flag is true.
        btnGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show dialog if updating from screen rather than finding location on start.
                if (!outbreak.isNew()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(App.getInstance().getString(R.string.regenerate_gps))
                            .setCancelable(false)
                            .setPositiveButton(App.getInstance().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d(LOG_TAG, "finding current location...");
                                    if (isLocationPermissionGranted()) {
                                        updateLocationCordinates = true;
                                        startLocationUpdates();
                                    }
                                }
                            })
                            .setNegativeButton(App.getInstance().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Log.d(LOG_TAG, "finding current location...");

                    // When permission is missing, the flag is not set. After the grant, the
                    // settings check reaches startLocationUpdates with the flag false, so an
                    // existing record gets no fix until the button is pressed again.
                    if (isLocationPermissionGranted()) {
                        updateLocationCordinates = true;
                        startLocationUpdates();
                    }
                }
            }
        });
        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Copies widget values back into the outbreak whenever the fragment leaves the foreground.
        bindToModel();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // getActivity is used here, so this relies on the fragment already being attached; the
        // same activity is kept in mContext for the settings client and the task listeners.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(LOCATION_INTERVAL);
        mLocationRequest.setFastestInterval(LOCATION_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        // Handles each batch from the fused client. The last location in the batch fills the
        // coordinate fields and the model. Updates are stopped whether or not a location was
        // present, so each request ends after its first callback.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                mLocationResult = locationResult;
                mLocation = locationResult.getLastLocation();

                if (mLocation != null){
                    mLatitude = mLocation.getLatitude();
                    mLongitude = mLocation.getLongitude();
                    // Written unrounded via String.valueOf of the double, so a fix such as
                    // 12.3456789 appears in full; findLocation rounds to six decimals instead.
                    txtLatitude.setText(String.valueOf(mLatitude));
                    txtLongitude.setText(String.valueOf(mLongitude));
                    String message = App.getInstance().getString(R.string.location_returned) + mLocation.getProvider();
                    // The model is updated at once rather than waiting for bindToModel in onPause.
                    outbreak.generalInfo.latitude = mLatitude;
                    outbreak.generalInfo.longitude = mLongitude;
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    stopLocationUpdates();
                    Log.d(LOG_TAG, "There is a location form FLP");
                } else {
                    stopLocationUpdates();
                    String message = App.getInstance().getString(R.string.unable_find_gps);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The settings check starts at creation for every record. Its success path calls
        // startLocationUpdates, which decides from isNew and the flag whether to request anything.
        locationSettingsRequest();
    }

    /**
     * Can run several times: from onCreate, after a permission grant, and after the settings
     * dialog returns OK. Each call builds a fresh settings request and task. Its listeners are
     * registered with mContext, so they are tied to that activity's lifecycle.
     */
    public void locationSettingsRequest(){
        mLocationSettingRequestBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        mSettingsClient = LocationServices.getSettingsClient(mContext);
        mTask = mSettingsClient.checkLocationSettings(mLocationSettingRequestBuilder.build());

        mTask.addOnSuccessListener(mContext, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                startLocationUpdates();
            }
        });

        mTask.addOnFailureListener(mContext, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only a ResolvableApiException can show the system dialog for changing location
                // settings; any other failure takes no action here.
                if (e instanceof ResolvableApiException) {
                    mGPSProgressBar.setVisibility(View.GONE);
                    // Updates are stopped and the progress bar hidden before the dialog, so a
                    // later RESULT_OK restarts cleanly through locationSettingsRequest.
                    stopLocationUpdates();
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // Shows the system dialog for enabling location; its outcome arrives as an
                        // activity result carrying this request code.
                        resolvable.startResolutionForResult(mContext, EDIT_GENEARAL_FRAGMENT_REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e1) {

                    }
                }
            }
        });

    }

    /**
     * The missing-permission lint warning is suppressed because both request paths below first
     * call isLocationPermissionGranted.
     */
    @SuppressLint("MissingPermission")
    // Requests location updates when permission is granted and either the outbreak is new
    // or an update of the coordinates was requested for an existing outbreak.
    private void startLocationUpdates() {
        // For example, a new record requests updates whether or not the flag is set. An existing
        // record requests only with the flag true, and the flag is then cleared at once, so a
        // second call does nothing until the next press.
        boolean isNew = outbreak.isNew();
        if (isLocationPermissionGranted() && isNew) {
            // A null looper makes callbacks arrive on the calling thread's looper; every caller
            // here runs on the main thread, so the callback may touch views.
            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
            mGPSProgressBar.setVisibility(View.VISIBLE);
        } else if (isLocationPermissionGranted() && updateLocationCordinates && !isNew){
            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
            mGPSProgressBar.setVisibility(View.VISIBLE);
            updateLocationCordinates = false;
        }

    }

    /**
     * Also hides the progress bar and clears the flag, so a pending button request is dropped
     * along with the callback.
     */
    private void stopLocationUpdates() {
        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        mGPSProgressBar.setVisibility(View.GONE);
        updateLocationCordinates = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The first fix may not have come yet; a later callback would find no activity.
        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pushes the outbreak values into the widgets each time the fragment becomes visible,
        // after onCreateView has found the components.
        bindToUI();
    }

    @Override
    public void bindToModel() {
        Binder.bindToModel(this);
    }

    @Override
    public void bindToUI() {
        Binder.bindToUI(this);
    }

    /**
     * Looks up a location through MyLocation. The result is posted to the UI thread before views
     * are touched, and it is dropped if the fragment has no activity by then.
     */
    private void findLocation() {
        try {
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
                @Override
                public void gotLocation(final Location location){
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (location != null) {
                                    double latitude = location.getLatitude();
                                    double longitude = location.getLongitude();
                                    // Rounds to six decimal places before filling the fields and
                                    // model; for example, 12.34567891 becomes 12.345679.
                                    latitude = NumberUtils.round(latitude, 6);
                                    longitude = NumberUtils.round(longitude, 6);
                                    txtLatitude.setText(String.valueOf(latitude));
                                    txtLongitude.setText(String.valueOf(longitude));
                                    String message = App.getInstance().getString(R.string.location_returned) + location.getProvider();
                                    outbreak.generalInfo.latitude = latitude;
                                    outbreak.generalInfo.longitude = longitude;
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                } else {
                                    String message = App.getInstance().getString(R.string.unable_find_gps);
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            };
            myLocation = new MyLocation();
            myLocation.getLocation(getActivity(), locationResult);
        } catch (Exception e) {
            Toast.makeText(getActivity(), App.getInstance().getString(R.string.unable_find_gps), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    // To check if app has location permission
    public boolean isLocationPermissionGranted() {
        // Before Android M, permissions are granted at install, so this returns true. From M on,
        // it returns true only if the permission is already held. Otherwise it starts the prompt
        // and returns false at once, so callers never wait for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(getActivity(), App.getInstance().getString(R.string.str_gps_permission), Toast.LENGTH_SHORT).show();
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            }
            return false;
        } else return true;
    }

    // To process response after user gets an alert box to ask permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // An empty grantResults array, which Android delivers when the prompt is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(LOG_TAG, "Permission granted");
                    // A grant reruns the settings check, and its success calls
                    // startLocationUpdates.
                    locationSettingsRequest();
                } else {
                    Toast.makeText(getActivity(), "You can not use get Latitude and Longtute filled automatically without permission", Toast.LENGTH_SHORT).show();
                    mGPSProgressBar.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "Permission denied");
                }
            } break;
            // This code belongs to the settings dialog, not to a permission prompt; it is only
            // logged here, and the restart happens in onActivityResult.
            case EDIT_GENEARAL_FRAGMENT_REQUEST_CHECK_SETTINGS:
                Log.d(LOG_TAG,"The settings from Fusion done");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted settings dialog restarts the check; a cancelled one leaves updates
        // stopped and the progress bar hidden.
        if(requestCode == EDIT_GENEARAL_FRAGMENT_REQUEST_CHECK_SETTINGS && resultCode == Activity.RESULT_OK){
            locationSettingsRequest();
            Log.d(LOG_TAG,"The onActivityResult got settings done");
        } else if (requestCode == REQUEST_LOCATION) {
            Log.d(LOG_TAG, "The onActivityResult received REQUEST_LOCATION");
        } else {
            Log.d(LOG_TAG, "The onActivityResult got nothing");
        }
    }
}
