/*
 * Activity that edits the general information of the shared App outbreak (dates, locality,
 * coordinates, infection source, surveillance type, confidentiality and comments) through
 * Binder-bound widgets. onCreate finds and wires the annotated widgets and, for a new outbreak,
 * starts a location request; btnGPS$onClick starts another. MyLocationListener writes the first
 * fix both into the text fields and into the model, then unregisters itself. onPause and onResume
 * move values between widgets and model, and back press goes to EditOutbreakActivity's quit
 * dialog.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obleria.droidlfv2.annotations.Binding;
import com.obleria.droidlfv2.binding.BindableActivity;
import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.utils.NumberUtils;
import com.obleria.droidlfv2.widgets.DataComboWidget;
import com.obleria.droidlfv2.widgets.DateWidget;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

public class EditGeneralActivity extends AppCompatActivity implements BindableActivity {

	private static final String TAG = EditGeneralActivity.class.getName();

	@Binding("outbreak.generalInfo.observationDate")
	private DateWidget dtObservationDate;

	@Binding("outbreak.generalInfo.reportingDate")
	private DateWidget dtReportingDate;

	@Binding("outbreak.generalInfo.localityName")
	private EditText txtLocalityName;

	@Binding("outbreak.generalInfo.longitude")
	private EditText txtLongitude;

	@Binding("outbreak.generalInfo.latitude")
	private EditText txtLatitude;

	@Binding("outbreak.generalInfo.infectionSource")
	private DataComboWidget cmbInfectionSource;

	@Binding("outbreak.generalInfo.generalComments")
	private EditText txtGeneralComments;

	@Binding("outbreak.generalInfo.confidential")
	private RadioButton rbConfYes;

	@Binding("outbreak.generalInfo.surveillanceType")
	private DataComboWidget cmbSurveillance;

	private ProgressDialog dialog;

	private AppPreferences prefs;

	private Outbreak outbreak = App.getInstance().outbreak;

	private LocationListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_general);

		// Must run before anything touches the annotated fields, such as txtLocalityName below or
		// the listener writing the coordinates.
		Binder.findComponents(this);

		Binder.registerListeners(this, null);

		// Only new outbreaks look up a position automatically, so an existing record keeps its
		// saved coordinates unless GPS is pressed.
		if (outbreak.isNew())
			findLocation();

		prefs = App.getInstance().preferences;

		// Change label to Shehia name for the Tanzania pilot
		if (prefs.idPilot.equals(AppPreferences.PILOT_TANZANIA)) {

			// Only the on-screen label and hint change; the bound model field stays localityName.
			final TextView lblLocality = (TextView) findViewById(R.id.lblLocality);
			lblLocality.setText("Shehia name");
			txtLocalityName.setHint("Shehia name");
		}

	}

	public void btnGPS$onClick() {
		Log.d(TAG, "finding current location...");
		findLocation();
	}

	private void findLocation() {

		try {

			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			Criteria criteria = new Criteria();
			// With empty criteria and enabledOnly true this returns an enabled provider or null; a
			// null provider or missing permission makes the request throw, which is caught and
			// shown as a toast.
			String provider = manager.getBestProvider(criteria, true);

			// A listener still waiting from an earlier press is replaced, so at most one is registered.
			if (listener != null) manager.removeUpdates(listener);
			listener = new MyLocationListener(this, manager, provider);
			// Zero time and distance ask for a fix as soon as possible; the listener removes
			// itself after the first one.
			manager.requestLocationUpdates(provider, 0, 0, listener);

		} catch (Exception e) {
			Toast.makeText(this, App.getInstance().getString(R.string.unable_find_gps), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Inner class so it can write straight into the activity's text fields and the shared
	 * outbreak.
	 */
	private class MyLocationListener implements LocationListener {

		private Context context;
		private LocationManager manager;
		private String provider;

		public MyLocationListener(Context context, LocationManager manager, String provider) {
			this.context = context;
			this.manager = manager;
			this.provider = provider;
		}

		@Override
		public void onLocationChanged(Location loc) {
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();

			// Both values go through NumberUtils.round with 6 places before being shown and
			// stored, so field text and model hold the same number.
			double longitudeRoundedOf = NumberUtils.round(longitude, 6);
			double latitudeRoundedOf = NumberUtils.round(latitude, 6);

			txtLatitude.setText(String.valueOf(latitudeRoundedOf));
			txtLongitude.setText(String.valueOf(longitudeRoundedOf));

			// The model is set directly as well, so the fix is kept even before onPause copies the
			// fields back.
			outbreak.generalInfo.latitude = latitudeRoundedOf;
			outbreak.generalInfo.longitude = longitudeRoundedOf;

			manager.removeUpdates(this);

			Toast.makeText(context, App.getInstance().getString(R.string.location_returned) + provider, Toast.LENGTH_SHORT).show();

		}

		/**
		 * Provider and status changes are ignored; only the location callback does work.
		 */
		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

	/**
	 * Saving on pause and reloading on resume keeps model and widgets in step across leaving and
	 * returning.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		bindToModel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindToUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fix may never have come, so the listener is removed here as well.
		if (listener != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
	}

	@Override
	public void bindToModel() {
		Binder.bindToModel(this);

	}

	@Override
	public void bindToUI() {
		Binder.bindToUI(this);

	}

	@Override
	public void onBackPressed() {
		EditOutbreakActivity.createQuitDialog(this);
	}

}
