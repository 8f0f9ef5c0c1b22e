/*
 * Main menu screen that sends signed-in users to outbreak creation, the draft, sent and pending
 * lists, the map, disease cards and updates, and sends users who are not signed in to the login
 * screen instead; settings and graph open for anyone. onCreate wires the buttons and the language
 * spinner, registers the device for push messages when no stored ID exists, and sets the title and
 * pending badge. onResume re-reads the signed-in flag and preferences, so a login finished
 * elsewhere takes effect on return. checkAppVersion compares server app and database versions with
 * stored ones and can replay a downloaded SQL script into the local database.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obleria.droidlfv2.model.ValuePair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.android.services.WebServiceClient;
import org.belrarix.empresi.mobile.android.widgets.BadgeView;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

/**
 * Serves as click listener for every menu button and as listener for the language spinner, so
 * onClick switches on view IDs and onItemSelected maps spinner positions to language codes.
 */
public class MainMenuActivity extends AppCompatActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Shared between the background SQL replay and the UI thread; stays null until the first
	 * database upgrade posts its creation.
	 */
	private ProgressDialog progress;

	/**
	 * GCM sender ID (project number).
	 */
	String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

	/**
	 * Created lazily on the background thread the first time registration runs.
	 */
	GoogleCloudMessaging gcm;

	/**
	 * Empty string means not registered; loaded from storage in onCreate and overwritten by a
	 * successful registration.
	 */
	String regid;

	private WebServiceClient wsClient;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final String TAG = "MainMenuActivity";

	/**
	 * Set to this in onCreate and used for intents, dialogs and toasts, including those posted
	 * from background threads.
	 */
	Context context;

	public static final String LANGUAGE_KEY = "Language";

	public static final String LANGUAGE_DEFAULT = "en";

	public static final String LOG_TAG = MainMenuActivity.class.getSimpleName();

	/**
	 * File holding only the language code, separate from the preference_file_key file that holds
	 * the signed-in flag.
	 */
	public static final String SHARE_PREFERENCE_FILE_KEY = "CommonPrefs";

	/**
	 * Key inside the preference file named after this class, not inside CommonPrefs.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Device type code sent to the web service for both the version lookup and the sync script.
	 */
	private static final String DEVICE_TYPE = "AN";

	/**
	 * Shows how many outbreaks have status "N"; created lazily and reused across resumes.
	 */
	private BadgeView backgroundDrawableBadge;

	private Spinner spinner;

	private ArrayAdapter<CharSequence> adapter;

	private Locale myLocale;

	/**
	 * Read from shared preferences in onCreateOptionsMenu and onResume; gates most buttons in
	 * onClick.
	 */
	boolean isUserSignedIn;

	SharedPreferences sharedPreferences;

	/**
	 * Reassigned in onResume after App reloads preferences, so it points at whatever object App
	 * holds at that time.
	 */
	private AppPreferences prefs;

	private Button btnDvo2, btnDvo3;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;

		prefs = App.getInstance().preferences;

		setContentView(R.layout.main);
		sharedPreferences = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		wsClient = new WebServiceClient();
		// An empty ID starts background registration; a stored one skips it.
		regid = getRegistrationId(getApplicationContext());

		if (regid.isEmpty()) {
			registerInBackground();
		}

		setFlagAndTitleForPilot();

		findViewById(R.id.btn_new_outbreak).setOnClickListener(this);
		findViewById(R.id.btn_edit_draft).setOnClickListener(this);
		findViewById(R.id.btn_sent_outbreaks).setOnClickListener(this);

		btnDvo2 = (Button) findViewById(R.id.btn_dvo2);
		btnDvo3 = (Button) findViewById(R.id.btn_dvo3);

		// Pilot "3" relabels both buttons; updateTexts repeats this choice after a language
		// change.
		if (prefs.idPilot.equals("3")) {
			btnDvo2.setText(R.string.adt_event);
			btnDvo3.setText(R.string.adt3_event);
		}
		btnDvo2.setOnClickListener(this);
		btnDvo3.setOnClickListener(this);

		// Role "DVO" shows btnDvo2 except under pilot "4"; role "DVO2" shows btnDvo3 only under
		// pilot "3"; any other combination keeps the layout's visibility.
		if (prefs.role.equals("DVO") && !prefs.idPilot.equals("4")) {
			btnDvo2.setVisibility(View.VISIBLE);
		} else if (prefs.role.equals("DVO2") && prefs.idPilot.equals("3")) {
			btnDvo3.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.btn_disease_cards).setOnClickListener(this);
		findViewById(R.id.btn_update).setOnClickListener(this);
		findViewById(R.id.btn_map).setOnClickListener(this);
		findViewById(R.id.btn_settings).setOnClickListener(this);
		findViewById(R.id.btn_graph).setOnClickListener(this);

		spinner = (Spinner) findViewById(R.id.spLanguage);
		adapter = ArrayAdapter.createFromResource(this, R.array.languageArray,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		// loadLocale applies the saved language and returns its spinner position; the listener is
		// attached first, so that selection reaches onItemSelected, which re-applies the language
		// and refreshes the labels.
		int spinnerPosition = loadLocale();
		spinner.setSelection(spinnerPosition);

		setDvoDetails();

		getResources().getBoolean(R.bool.isTablet);
	}

	private void showHomeLogo() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Relies on menu order: index 0 is the flag item and index 1 the login/logout item; any
		// exception returns false, so no menu is shown.
		try {
			isUserSignedIn = sharedPreferences.getBoolean(
					getString(R.string.is_user_signed_in), false);

			getMenuInflater().inflate(R.menu.main_menu, menu);

			// get the first item from menu View - Flag
			setCountryFlag(menu.getItem(0));

			if (isUserSignedIn) {
				menu.getItem(1).setTitle(getString(R.string.logout));
			} else {
				menu.getItem(1).setTitle(getString(R.string.login));
			}

			return true;
		} catch (Exception ex) {
			Log.d(LOG_TAG, "Error setting menu " + ex.toString());
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The same action_logout item serves as logout when signed in and as login otherwise.
		if (item.getItemId() == R.id.action_logout && isUserSignedIn) {
			showLogOutDialogue(item);
		} else if (item.getItemId() == R.id.action_logout) {
			startSignInActivity();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs two chained tasks: the first registers with GCM and stores the ID locally, the second
	 * sends it to the server; if the server call fails the stored ID is reset to empty, so the
	 * next onCreate registers again.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}
					// Blocking network call, which is why it sits in doInBackground.
					regid = gcm.register(PROJECT_NUMBER);
					msg = "Device registered, registration ID=" + regid;
					Log.i("GCM", msg);
					// Persist the regID - no need to register again.
					storeRegistrationId(getApplicationContext(), regid);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {

				// regid stays empty when register threw, because onCreate only calls this method
				// when the stored ID was empty.
				if (regid.isEmpty()) {
					return;
				}
				try {
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {

							try {
								// Network call, so it runs in a nested task started from
								// onPostExecute rather than on the UI thread.
								wsClient.registerDevice(regid);

							} catch (Exception e) {
								e.printStackTrace();
								// Not kept, so the next start registers again
								storeRegistrationId(getApplicationContext(), "");

							}

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {

						}

					}.execute(null, null, null);

				} catch (Exception e1) {
					e1.printStackTrace();

				}

			}
		}.execute(null, null, null);
	}

	/**
	 * Returns "" when the package lookup fails; setFlagAndTitleForPilot then leaves out the
	 * version suffix.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	/**
	 * Returns -1 when the package lookup fails.
	 */
	private int getVersionCode() {
		int versionCode = -1;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(),
					0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	@Override
	public void onClick(View view) {
		// Every case returns; the status extra picks which list OutbreaksListActivity shows: "D"
		// for drafts, "S" for sent, and "N" for both btn_dvo2 and btn_dvo3.
		switch (view.getId()) {

		case R.id.btn_new_outbreak:
			if (isUserSignedIn) {
				// The new outbreak is placed on the App singleton rather than in the intent.
				App.getInstance().outbreak = new Outbreak(true);
				startActivity(new Intent(context, EditOutbreakActivityNew.class));
				return;
			} else {
				startSignInActivity();
				return;
			}

		case R.id.btn_edit_draft:
			if (isUserSignedIn) {
				Intent intent = new Intent(context, OutbreaksListActivity.class);
				intent.putExtra("org.belrarix.empresi.android.OutbreakStatus", "D");
				startActivity(intent);
				return;
			} else {
				startSignInActivity();
				return;
			}

		case R.id.btn_sent_outbreaks:
			if (isUserSignedIn) {
				Intent intent = new Intent(context, OutbreaksListActivity.class);
				intent.putExtra("org.belrarix.empresi.android.OutbreakStatus", "S");
				startActivity(intent);
				return;
			} else {
				startSignInActivity();
				return;
			}

		case R.id.btn_dvo2:
			if (isUserSignedIn) {
				Intent intent = new Intent(context, OutbreaksListActivity.class);
				intent.putExtra("org.belrarix.empresi.android.OutbreakStatus", "N");
				startActivity(intent);
				return;
			} else {
				startSignInActivity();
				return;
			}
		case R.id.btn_dvo3:
			if (isUserSignedIn) {
				Intent intent = new Intent(context, OutbreaksListActivity.class);
				intent.putExtra("org.belrarix.empresi.android.OutbreakStatus", "N");
				startActivity(intent);
				return;
			} else {
				startSignInActivity();
				return;
			}

		case R.id.btn_map:
			if (isUserSignedIn) {
				startActivity(new Intent(context, OutbreakMapActivityNew.class));
				return;
			} else {
				startSignInActivity();
				return;
			}

		case R.id.btn_disease_cards:
			if (isUserSignedIn) {

				startActivity(new Intent(context, DiseaseCardsActivity.class));
				return;
			} else {
				startSignInActivity();
				return;
			}

		case R.id.btn_update:
			if (isUserSignedIn) {

				Toast.makeText(this, "Let's look up for updates...",
						Toast.LENGTH_SHORT).show();
				startActivity(new Intent(this, AppUpdatesActivity.class));
				return;
			} else {
				startSignInActivity();
				return;

			}

		// Settings and graph are the only targets opened without a sign-in check.
		case R.id.btn_settings:
			startActivity(new Intent(context, OverviewSettingsActivity.class));
			return;
		case R.id.btn_graph:
			Intent intent = new Intent(context, GraphActivity.class);
			// putExtra needs a Serializable or Parcelable value here, so Outbreak must be one of
			// those.
			intent.putExtra("org.belrarix.empresi.android.Outbreak", new Outbreak(
					true));
			startActivity(intent);
			return;

		default:
			return;
		}
	}

	/**
	 * Does not finish this activity; onResume re-reads the signed-in flag when the user comes
	 * back.
	 */
	private void startSignInActivity() {
		startActivity(new Intent(this, EMAiLoginActivity.class));
		return;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Positions must follow the order of R.array.languageArray: 1 gives "fr", 2 gives "es",
		// and 0 or any other position gives "en".
		String lang = "en";
		if (position == 0) {
			lang = "en";
		} else if (position == 1) {
			lang = "fr";
		} else if (position == 2) {
			lang = "es";
		}

		changeLang(lang);
		updateTexts();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Saves the code, replaces the default Locale and updates the base context's resource
	 * configuration; labels already on screen change only when updateTexts runs.
	 */
	private void changeLang(String lang) {

		// An empty code changes nothing and is not saved.
		if (lang.equalsIgnoreCase(""))
			return;
		myLocale = new Locale(lang);

		saveLocale(lang);

		Locale.setDefault(myLocale);
		// A new Configuration with only the locale set is applied to the current display metrics.
		android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

	}

	/**
	 * Re-sets each label from resources so the new locale shows without recreating the activity;
	 * the pilot "3" branch matches the relabelling in onCreate.
	 */
	private void updateTexts() {

		((Button) findViewById(R.id.btn_new_outbreak)).setText(R.string.new_outbreak);
		((Button) findViewById(R.id.btn_edit_draft)).setText(R.string.edit_draft);
		((Button) findViewById(R.id.btn_sent_outbreaks)).setText(R.string.sent_event);

		if (prefs.idPilot.equals("3")) {
			((Button) findViewById(R.id.btn_dvo2)).setText(R.string.adt_event);
			((Button) findViewById(R.id.btn_dvo3)).setText(R.string.adt3_event);
		} else {
			((Button) findViewById(R.id.btn_dvo2)).setText(R.string.dvo_event);
			((Button) findViewById(R.id.btn_dvo3)).setText(R.string.dvo3_event);
		}

		((Button) findViewById(R.id.btn_update)).setText(R.string.check_updates);
		((Button) findViewById(R.id.btn_map)).setText(R.string.event_near_me);
		((Button) findViewById(R.id.btn_disease_cards)).setText(R.string.str_dis_disease_cards);
		((Button) findViewById(R.id.btn_graph)).setText(R.string.data_analysis);
		((Button) findViewById(R.id.btn_settings)).setText(R.string.settings);

		((TextView) findViewById(R.id.txtLanguage)).setText(R.string.language);

	}

	/**
	 * commit writes synchronously before returning.
	 */
	private void saveLocale(String lang) {
		SharedPreferences.Editor editor = getSharedPreferences(
				SHARE_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
		editor.putString(LANGUAGE_KEY, lang);
		editor.commit();
	}

	/**
	 * Reads the saved code, defaulting to "en", and applies it; a code other than en, fr or es,
	 * such as "de", is still applied but maps to position 0.
	 */
	public int loadLocale() {
		SharedPreferences prefs = getSharedPreferences(SHARE_PREFERENCE_FILE_KEY,
				Context.MODE_PRIVATE);
		String language = prefs.getString(LANGUAGE_KEY, LANGUAGE_DEFAULT);
		changeLang(language);
		if (language.equals("en")) {
			return 0;
		} else if (language.equals("fr")) {
			return 1;
		} else if (language.equals("es")) {
			return 2;
		}

		return 0;

	}

	/**
	 * Runs checkForUpdate off the UI thread because checkAppVersion makes network calls; its
	 * dialogs and toasts are posted back with runOnUiThread.
	 */
	private class Connection extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			checkForUpdate();
			return null;
		}
	}

	/**
	 * The "already updated" toast shows only when checkAppVersion returns true; false means it
	 * already posted a dialog, and any exception, whether network, parse or cast, shows the
	 * "unable to find" toast.
	 */
	public void checkForUpdate() {

		try {

			if (!checkAppVersion()) {
				return;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String msg = getString(R.string.already_updated);
					Toast.makeText(MainMenuActivity.this, msg, Toast.LENGTH_LONG)
							.show();
				}
			});

		} catch (Exception ex) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String msg = getString(R.string.unable_find_last_version);
					Toast.makeText(MainMenuActivity.this, msg, Toast.LENGTH_LONG)
							.show();
				}
			});

		}

	}

	/**
	 * value1 is the server database version and value2 the app version, both cast to Long; the
	 * stored strings go through Long.parseLong, so a non-numeric value throws to the caller. The
	 * app is checked first: stored app 3 against server 4 shows the app dialog only, even if the
	 * database is also behind; stored app 4 with database 7 against server 4 and 8 shows the
	 * database dialog.
	 */
	public boolean checkAppVersion() throws Exception {

		ValuePair versions = wsClient.getEventTypeDeviceVersion(DEVICE_TYPE);

		Long dbVersion = (Long) versions.value1;
		final Long appVersion = (Long) versions.value2;

		AppPreferences preferences = App.getInstance().preferences;

		Long deviceAppVersion = Long.parseLong(preferences.appVersion);
		Long deviceDbVersion = Long.parseLong(preferences.dbVersion);

		// Compares unboxed values, so a null server version throws NullPointerException.
		if (deviceAppVersion < appVersion) {

			// App out of date

			final AlertDialog.Builder dialogConfirm = new AlertDialog.Builder(context);
			// Built on the calling thread but created and shown on the UI thread further down.
			dialogConfirm
					.setMessage(getString(R.string.upgrade_available))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.download),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									try {
										Toast.makeText(MainMenuActivity.this,
												"Under Costruction....",
												Toast.LENGTH_LONG).show();
										dialog.cancel();

									} catch (Exception ex) {
										Toast.makeText(MainMenuActivity.this,
												"Error downloading application",
												Toast.LENGTH_LONG).show();
										dialog.cancel();
									}
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog alert = dialogConfirm.create();
					alert.show();
				}
			});

			return false;
		}

		if (deviceDbVersion < dbVersion) {

			// Database out of date

			final AlertDialog.Builder dialogConfirmDownload = new AlertDialog.Builder(
					context);
			dialogConfirmDownload
					.setMessage(getString(R.string.database_upgrade))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.upgrade),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										int id) {

									// The script arrives as one string and each remaining line is
									// run as a single statement, so every statement must fit on
									// one line.
									final SQLiteDatabase db = App.getDatabaseManager()
											.getSqlDb();
									new AsyncTask<Void, Void, String>() {

										@Override
										protected String doInBackground(
												Void... arg0) {
											try {
												WebServiceClient client = new WebServiceClient();
												String queries = client
														.getSynchronizeResource(DEVICE_TYPE);

												InputStream stream = new ByteArrayInputStream(
														queries.getBytes());
												BufferedReader reader = new BufferedReader(
														new InputStreamReader(stream));
												String line = null;

												int executionCount = 0;

												// Dialog creation is queued on the UI thread, so
												// progress may still be null while the first
												// statements run, hence the null check below.
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														progress = new ProgressDialog(
																MainMenuActivity.this);

														progress.setMessage(getString(R.string.downloading_data));
														progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
														progress.setIndeterminate(true);
														progress.setProgressNumberFormat(null);
														progress.setProgressPercentFormat(null);
														progress.setCancelable(false);
														progress.setCanceledOnTouchOutside(false);
														progress.show();
													}
												});

												// Run each statement, skipping blank and comment lines
												while ((line = reader
														.readLine()) != null) {

													// Only the blank test trims; "//" and "--" must
													// start the line, so an indented comment line is
													// passed to execSQL.
													if (line.trim().equals("")
															|| line.startsWith("//")
															|| line.startsWith("--")) {
														continue;
													}

													// Statements run one by one with no enclosing
													// transaction; a failure partway leaves earlier
													// statements applied.
													db.execSQL(line);
													executionCount++;
													if (progress != null) {
														progress.setProgress(executionCount);
													}
												}
											} catch (Exception ex) {
												// On failure the database is closed, an error toast
												// is posted and the dialog cancelled; the return
												// skips the preference reload, while finally still
												// closes the database again and dismisses the
												// progress dialog.
												App.getDatabaseManager().close();

												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(
																context,
																getString(R.string.error_upgrade_db),
																Toast.LENGTH_LONG)
																.show();
													}
												});
												dialog.cancel();
												return null;
											} finally {
												// Runs on both the success and the failure path.
												App.getDatabaseManager().close();
												// Queued behind the runnable that creates the dialog; none
												// was created when the download failed first
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (progress != null) {
															progress.dismiss();
														}
													}
												});
											}
											// Preferences are reloaded only after every line ran
											// without an exception.
											App.getInstance().preferences
													.loadPreferences(context);
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(
															context,
															getString(R.string.upgrade_successful),
															Toast.LENGTH_LONG)
															.show();
												}
											});
											return null;
										}

										@Override
										protected void onPostExecute(String result) {

										}

									}.execute(null, null, null);
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog alertDialog = dialogConfirmDownload.create();
					alertDialog.show();
				}
			});

			return false;
		}

		return true;
	}

	/**
	 * Returns "" when nothing is stored; callers treat empty as not registered.
	 */
	private String getRegistrationId(Context context) {

		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Uses a preference file named after this class, separate from CommonPrefs and the sign-in
	 * file.
	 */
	private SharedPreferences getGCMPreferences(Context context) {

		return getSharedPreferences(MainMenuActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Storing "" clears the registration, so the next onCreate registers again.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		Log.i(TAG, "Saving regId on app");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.commit();
	}

	/**
	 * Refreshes sign-in state, language and the pending badge each time the screen returns to the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		App.getInstance().loadPreferences();
		prefs = App.getInstance().preferences;
		isUserSignedIn = sharedPreferences.getBoolean(
				getString(R.string.is_user_signed_in), false);
		Log.d(MainMenuActivity.TAG, "onResume called with: " + isUserSignedIn);

		loadLocale();

		// The badge applies only to pilot users with role "DVO" or "DVO2"; "DVO" attaches it to
		// btnDvo2 and "DVO2" to btnDvo3.
		if ((prefs.isPilot)
				&& (prefs.role.equals("DVO") || prefs.role.equals("DVO2"))) {
			Cursor pending = App.getDatabaseManager().findOutbreaksByStatus("N");
			// The cursor is closed right after counting, since only the row count is needed.
			int total = pending.getCount();
			pending.close();
			if (total > 0) {
				if (backgroundDrawableBadge == null) {

					backgroundDrawableBadge = new BadgeView(this);
					backgroundDrawableBadge.setBadgeCount(total);
					backgroundDrawableBadge.setBackgroundResource(R.drawable.badge_blue);
					backgroundDrawableBadge.setBadgeMargin(0, 0, 30, 0);

					if (prefs.role.equals("DVO")) {
						backgroundDrawableBadge.setTargetView(btnDvo2);
					}
					if (prefs.role.equals("DVO2")) {
						backgroundDrawableBadge.setTargetView(btnDvo3);
					}

				} else {
					backgroundDrawableBadge.setBadgeCount(total);
				}
			} else {
				// With zero pending outbreaks an existing badge is hidden but kept for later
				// reuse.
				if (backgroundDrawableBadge != null) {
					backgroundDrawableBadge.setVisibility(View.GONE);
				}
			}
		}
		setDvoDetails();

	}

	/**
	 * Builds the title as a space, the current title, the country and the version; for title
	 * "Menu", country "Mali" and version "2.1" the result is " Menu Mali (V.2.1)".
	 */
	void setFlagAndTitleForPilot() {
		// Set Version No. in Title
		String versionName = getVersionName();
		Resources resources = getResources();
		App.getInstance().loadPreferences();
		if (prefs.isPilot) {
			if (!versionName.isEmpty()) {
				setTitle(" " + getTitle() + " " + prefs.countryName + " (V."
						+ versionName + ")");
			}

			// Set FAO logo in the action bar
			int version = Build.VERSION.SDK_INT;
			// The three tests together allow only API levels above HONEYCOMB_MR2.
			if (version > Build.VERSION_CODES.HONEYCOMB && version > Build.VERSION_CODES.HONEYCOMB_MR1 && version > Build.VERSION_CODES.HONEYCOMB_MR2) {
				if (getSupportActionBar() != null) {
					showHomeLogo();
                    getSupportActionBar().setLogo(resources.getDrawable(
                            R.drawable.fao_logo_2lines_tranparent));
				}
			}
		}
	}

	/**
	 * Same count as in onResume, but background, margin and target view are applied again on every
	 * call with a non-zero count.
	 */
	private void setDvoDetails() {
		if ((prefs.isPilot)
				&& (prefs.role.equals("DVO") || prefs.role.equals("DVO2"))) {
			Cursor pending = App.getDatabaseManager().findOutbreaksByStatus("N");
			int total = pending.getCount();
			pending.close();
			if (total > 0) {
				if (backgroundDrawableBadge == null) {
					backgroundDrawableBadge = new BadgeView(this);
				}

				backgroundDrawableBadge.setBadgeCount(total);
				backgroundDrawableBadge.setBackgroundResource(R.drawable.badge_blue);
				backgroundDrawableBadge.setBadgeMargin(0, 0, 30, 0);

				if (prefs.role.equals("DVO")) {
					backgroundDrawableBadge.setTargetView(btnDvo2);
				}
				if (prefs.role.equals("DVO2")) {
					backgroundDrawableBadge.setTargetView(btnDvo3);
				}

			} else {
				if (backgroundDrawableBadge != null) {
					backgroundDrawableBadge.setVisibility(View.GONE);
				}
			}
		}
		return;
	}

	/**
	 * Confirming clears the stored signed-in flag, sets the menu item back to login, finishes this
	 * screen and opens the login screen; cancelling closes the dialog and changes nothing.
	 */
	void showLogOutDialogue(final MenuItem item) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.dialog_are_logging_out)
				.setPositiveButton(R.string.logout,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								SharedPreferences.Editor editor = sharedPreferences
										.edit();

								editor.putBoolean(
										getString(R.string.is_user_signed_in),
										false);
								editor.commit();
								isUserSignedIn = false;

								// Update menu view
								item.setTitle((MainMenuActivity.this
										.getString(R.string.login)));
								finish();
								startSignInActivity();
							}

						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								return;
							}
						});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * A country flag is chosen only when pilot ID and country name both match, for example pilot
	 * "3" with "Mali"; pilot "3" with "Uganda" falls through to the default flag. Pilot "12"
	 * accepts two spellings, and nothing is set when there is no action bar.
	 */
	void setCountryFlag(MenuItem flag) {
		getVersionName();
		Resources resources = getResources();
		App.getInstance().loadPreferences();
		if (getSupportActionBar() != null) {
			showHomeLogo();
			if (prefs.idPilot.equals("2") && prefs.countryName.equals("Uganda")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_uganda));
			} else if (prefs.idPilot.equals("3")
					&& prefs.countryName.equals("Mali")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_mali));
			} else if (prefs.idPilot.equals("5")
					&& prefs.countryName.equals("Tanzania")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_tanzania));
			} else if (prefs.idPilot.equals("4")
					&& prefs.countryName.equals("Zanzibar")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_zanzibar));
			} else if (prefs.idPilot.equals("6")
					&& prefs.countryName.equals("Ghana")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_ghana));
			} else if (prefs.idPilot.equals("7")
					&& prefs.countryName.equals("Zimbabwe")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_zimbabwe));
			} else if (prefs.idPilot.equals("8")
					&& prefs.countryName.equals("Lesotho")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_lesotho));
			} else if (prefs.idPilot.equals("9")
					&& prefs.countryName.equals("Burkina Faso")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_burkina));
			} else if (prefs.idPilot.equals("10")
					&& prefs.countryName.equals("Guinea")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_guinea));
			} else if (prefs.idPilot.equals("12")
					&& (prefs.countryName.equals("Ivory Coast") || prefs.countryName.equals("C\u00f4te d'Ivoire"))) {
				flag.setIcon(resources
						.getDrawable(R.drawable.flag_ivory_coast));
			} else if (prefs.idPilot.equals("13")
					&& prefs.countryName.equals("Sierra Leone")) {
				flag.setIcon(resources
						.getDrawable(R.drawable.flag_sierra_leone));
			} else if (prefs.idPilot.equals("14")
					&& prefs.countryName.equals("Malawi")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_malawi));
			} else if (prefs.idPilot.equals("15")
					&& prefs.countryName.equals("Liberia")) {
				flag.setIcon(resources.getDrawable(R.drawable.flag_liberia));
			} else {
				flag.setIcon(resources.getDrawable(R.drawable.flag_fao));
			}
		}
	}

}
