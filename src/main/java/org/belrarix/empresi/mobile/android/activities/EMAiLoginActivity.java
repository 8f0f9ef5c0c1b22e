package org.belrarix.empresi.mobile.android.activities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Scanner;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.DatabaseManager;
import org.belrarix.empresi.mobile.android.utilities.NetworkConnectionUtils;
import org.belrarix.empresi.mobile.android.utilities.ValidationUtil;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EMAiLoginActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<String> {

    //Loaders calling codes
    public static final int SIGN_IN_LOADER = 1100;
    public static final int REFERENCE_DATA_LOADER = 1200;

    private static final String LOG_TAG = EMAiLoginActivity.class.getSimpleName();

    //website connection parameters
    public static final String ACTION = "http://soap-service.example/services/ws/emai/EmaiServiceRemoteBeanServiceSoapBinding";
    private static final String NAMESPACE = "http://remote.services.empresi3g.belrarix.org/";
    private static final String WSDL_URL = "https://soap-service.example/services/ws/emai";
    public static final String SIGN_IN_METHOD = "authenticateEmaiUserAndDownloadApp";
    private static final String REFERENCE_DATA_METHOD = "loadReferenceDataForEmai";


    //UI activity controls/parameters <<<<<<
    EditText etUserId;
    EditText etUserPassword;
    ProgressBar loginProgressBar;

    String userId, userPassword; //inputs from user for login

    //loader controllers
    LoaderManager mLoaderManager;
    private static final String METHOD_TO_CALL = "method_to_call";

    //App preference reference
    SharedPreferences sharedPreferences;


    //signin user parameters
    public static final String USER_NAME = "user_supplied_name";
    public static final String USER_PASSWORD = "user_supplied_password";


    // (CONSTANT) server response parameters
    private static final String SERVER_RESPONSE = "response";
    String userNotFound = "User not enabled"; //server message when user does not pass login credentials validations
    String createTable = "CREATE TABLE dlf_app_settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emai_login);
        etUserId = (EditText) findViewById(R.id.etUserId);
        etUserPassword = (EditText) findViewById(R.id.etUserPassword);
        loginProgressBar = (ProgressBar) findViewById(R.id.loginProgressBar);

        sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        mLoaderManager = getSupportLoaderManager();
    }


    public void userLogin(View view) {
        Log.d(LOG_TAG, "loging button clicked");
        userPassword = etUserPassword.getText().toString();
        userId = etUserId.getText().toString();

        if (ValidationUtil.isGoodPassword(userPassword) && ValidationUtil.isGoodPassword(userId)) {

            //check for a connection before initiating download of content
            if (NetworkConnectionUtils.isNetworkConnected(this)) {

                Bundle serverArgs = new Bundle();
                serverArgs.putString(USER_NAME, userId);
                serverArgs.putString(USER_PASSWORD, userPassword);
                serverArgs.putString(METHOD_TO_CALL, SIGN_IN_METHOD);
                Loader<String> loaders = mLoaderManager.getLoader(SIGN_IN_LOADER);
                if (loaders == null) {
                    mLoaderManager.initLoader(SIGN_IN_LOADER, serverArgs, this);
                    Log.d(LOG_TAG, "Login Loader started");
                } else {
                    mLoaderManager.restartLoader(SIGN_IN_LOADER, serverArgs, this);
                }

            } else NetworkConnectionUtils.enableConnectionDialog(this);


        } else {
            Toast.makeText(this, "Check userid/email and password", Toast.LENGTH_SHORT).show();
        }
    }


    @SuppressLint("StaticFieldLeak")
    @NonNull
    @Override
    public Loader<String> onCreateLoader(final int loaderId, @Nullable final Bundle bundle) {
        return new AsyncTaskLoader<String>(this) {

            @Nullable
            @Override
            public String loadInBackground() {
                Log.d(LOG_TAG, "loadInBackground in called with loader id: " + loaderId);
                String serverResponse;

                if (loaderId == SIGN_IN_LOADER) {
                    return getDataFromServer(bundle);
                } else if (loaderId == REFERENCE_DATA_LOADER) {
                    serverResponse = bundle.getString(SERVER_RESPONSE);
                    Log.d(LOG_TAG, "in the reference section of loadInBackground");
                    if (serverResponse != null && !serverResponse.equals(userNotFound) && serverResponse.contains(createTable)) {
                        return insertReferenceData(serverResponse);//break into statement and insert
                    } else if (serverResponse != null && serverResponse.equals(userNotFound)) {
                        return userNotFound;
                    }

                }
                return null;
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad();
                loginProgressBar.setVisibility(View.VISIBLE);
            }
        };
    }  //end of onCreateLoader()

    @Override
    public void onLoadFinished(
            @NonNull
                    Loader<String> loader, String ref_data) {
        Log.d(LOG_TAG, "The reference data is here: " + ref_data);
        int id = loader.getId(); //get the loader id
        if (id == SIGN_IN_LOADER && ref_data != null && !ref_data.equals(userNotFound)) {
            Log.d(LOG_TAG, "onLoadFinished called with ref data: " + ref_data);
            //log the user in
            try {
                //initialize the reference data loader
                startReferenceDataLoader(ref_data);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "There was a problem logging in");
                showLoginToast("Try again later");
                loginProgressBar.setVisibility(View.GONE);
            }
        } else if (id == SIGN_IN_LOADER && ref_data != null && ref_data.equals(userNotFound)) {
            showLoginToast(userNotFound);
            loginProgressBar.setVisibility(View.GONE);
            Log.d(LOG_TAG, "There are user issues: " + ref_data);
        } else if (id == REFERENCE_DATA_LOADER && "true".equals(ref_data)) {
            Log.d(LOG_TAG, "The reference data inserted: " + ref_data);
            //checks if the reference data was recorded as saved
            boolean referenceInserted = sharedPreferences.getBoolean(getString(R.string.is_user_ref_data_saved), false);
            loginProgressBar.setVisibility(View.GONE);
            if (referenceInserted) {
                showLoginToast("Signed In, application ready");
                finish();
                App.getInstance().loadPreferences();
                startActivity(new Intent(this, MainMenuActivity.class));
            } else {
                showLoginToast("Try again later");
            }
        } else {
            loginProgressBar.setVisibility(View.GONE);
            if (ref_data != null) {
                if (ref_data.equals(userNotFound)) {
                    showLoginToast(userNotFound);
                } else showLoginToast("Try again later");
            } else showLoginToast("Server error!");
        }

    }

    /**
     * This method is responsible for showing toast messages
     *
     * @param message - contains the message to be displayed in the toast
     */
    void showLoginToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onLoaderReset(@NonNull Loader<String> loader) {
        Log.d(LOG_TAG, "Login loader restarted");
    }

    /**
     * This method calls the web service method given in the bundle with the user's credentials.
     *
     * @param bundle contains the method to call as well as values for userId and password
     * @return String - This will either be the reference data or simple messages, null on failure
     */
    public String getDataFromServer(Bundle bundle) {
        String methodToCall = bundle.getString(METHOD_TO_CALL);
        String userId = bundle.getString(USER_NAME);
        String password = bundle.getString(USER_PASSWORD);

        SoapObject request = new SoapObject(NAMESPACE, methodToCall);

        PropertyInfo signInPropertyInfo = new PropertyInfo();
        signInPropertyInfo.type = PropertyInfo.INTEGER_CLASS; //sets the type of data to be sent to server

        //capture variables for username and password for posting
        request.addProperty("userId", userId);
        request.addProperty("password", password);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(WSDL_URL);
        String resultData = null;

        try {
            androidHttpTransport.call(ACTION, envelope);
            SoapObject soapData = (SoapObject) envelope.bodyIn;

            resultData = soapData.getProperty(0).toString();

        } catch (Exception e) {
            Log.d(LOG_TAG, "There are issues: " + e.toString());
        }
        return resultData;
    }

    /**
     * This method inserts the user signin credentials into the datbase
     *
     * @param user_data_json JSONObject containing the user and login parameters.
     * @return boolean
     */
    public boolean insertUserData(JSONObject user_data_json) {
        try {
            String user_id = user_data_json.getString("user_id");
            String password = user_data_json.getString("password");
            String app_root = user_data_json.getString("app_root");
            String sms_gateway = user_data_json.getString("sms_gateway");
            String force_sms = user_data_json.getString("force_sms");
            String app_version = user_data_json.getString("app_version");
            String db_version = user_data_json.getString("db_version");
            String is_initialized = user_data_json.getString("is_initialized");
            int is_pilot = Integer.parseInt(user_data_json.getString("is_pilot"));
            String country_name = user_data_json.getString("country_name");
            String role = user_data_json.getString("role");
            String id_pilot = user_data_json.getString("id_pilot");
            String full_name = user_data_json.getString("full_name");

            ContentValues cv = new ContentValues();
            cv.put("user_id", user_id);
            cv.put("password", password);
            cv.put("app_root", app_root);
            cv.put("sms_gateway", sms_gateway);
            cv.put("force_sms", force_sms);
            cv.put("app_version", app_version);
            cv.put("db_version", db_version);
            cv.put("is_initialized", is_initialized);
            cv.put("is_pilot", is_pilot);
            cv.put("country_name", country_name);
            cv.put("role", role);
            cv.put("id_pilot", id_pilot);
            cv.put("full_name", full_name);

            //add the values into the app_setting table
            DatabaseManager dbManager = new DatabaseManager(this);
            SQLiteDatabase sqdb = dbManager.getSqlDb();
            dbManager.open();

            long inserted = sqdb.insertWithOnConflict("dlf_app_settings    ", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            sqdb.close();
            Log.d(LOG_TAG, "Inserted user with number: " + Long.toString(inserted));
            return inserted > 0;
        } catch (JSONException | SQLException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "There was a problem inserting user data: " + e.toString());
            return false;
        }
    }

    /**
     * This menthod sets up activity to help the users recover their credentials from the server
     *
     * @param view the clicked view
     */
    public void recoverUserCredential(View view) {
        startActivity(new Intent(EMAiLoginActivity.this, RecomverMyPasswordActivity.class));
    }

    /**
     * This method records the successful signin of the user into the shared preferences
     *
     * @param accept - ints a boolean that determines if the user signed in or not
     */
    void recordUserSign(boolean accept) {
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putBoolean(getString(R.string.is_user_signed_in), accept); //user has signed in
        prefEditor.commit();
        Log.d(LOG_TAG, "recordUserSign done with: " + accept);
    }

    /**
     * This method is responsible for preference data changes after the reference data has successfully been inserted.
     *
     * @param accept - a boolean to indicate if the reference data was inserted or not.
     */
    void recordRefDataInserted(boolean accept) {
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        if (accept) {
            prefEditor.putBoolean(getString(R.string.is_user_ref_data_saved), true); //reference data saved
        }
        prefEditor.putBoolean(getString(R.string.is_user_signed_in), accept);//user has signed in
        prefEditor.commit();
        Log.d(LOG_TAG, "User/pilot reference done with: " + accept);
    }

    /**
     * This method starts the process of inserting the reference data into the database.
     *
     * @param serverData holds script containing the reference data that will be inserted into the database.
     */
    void startReferenceDataLoader(String serverData) {
        Log.d(LOG_TAG, "startReferenceDataLoader started");
        Bundle serverArgs = new Bundle();
        serverArgs.putString(SERVER_RESPONSE, serverData);
        Loader<String> loaders = mLoaderManager.getLoader(REFERENCE_DATA_LOADER);
        if (loaders == null) {
            mLoaderManager.initLoader(REFERENCE_DATA_LOADER, serverArgs, this);
        } else {
            mLoaderManager.restartLoader(REFERENCE_DATA_LOADER, serverArgs, this);
        }
    }

    /**
     * This method scans through the contents of script containing reference data information, and executes each line as an SQL command
     *
     * @param sqlScript - contains a SQl script containing reference data information.
     * @return string -"true" if data was successfully inserted, "false" otherwise
     */
    public String  insertReferenceData(String sqlScript) {
        boolean isReturningUser;
        //a returning user keeps the existing ei_outbreak table
        isReturningUser= sharedPreferences.getBoolean(getString(R.string.is_user_ref_data_saved), false);
        Log.d(LOG_TAG, "Reference data is available so user is coming back: " + isReturningUser);


        DatabaseManager dbManager = new DatabaseManager(EMAiLoginActivity.this); //get an instance of database manager
        SQLiteDatabase sqdb;
        Scanner scn = null;
        sqdb = dbManager.getSqlDb();
        dbManager.open();
        Log.i(LOG_TAG, "about insert ref data in the database: ");
        //iterate through the sql file and execute each line

        try {
            scn = new Scanner(sqlScript);
            sqdb.beginTransaction();
           while (scn.hasNextLine()) {
                String statement = scn.nextLine();
                if (statement != null) {
                    if (statement.trim().equals("")) continue;//ignore blank lines
                    if (isReturningUser && (statement.trim().equals("DROP TABLE IF EXISTS ei_outbreak;") ||
                            statement.trim().equals("CREATE TABLE ei_outbreak (id TEXT,lastSavedOn INTEGER,sentOn INTEGER,locality TEXT,disease TEXT,status TEXT,json TEXT,dbVersion TEXT, appVersion TEXT, isNotification BOOLEAN, originator TEXT, empresi_id INTEGER, PRIMARY KEY (id));")  
                        )) continue;
                    //ignore comment lines
                    if(statement.startsWith("//")||statement.startsWith("--")) continue;

                    sqdb.execSQL(statement);
                }
            }
            sqdb.setTransactionSuccessful();
            Log.d(LOG_TAG, "Reference data inserted");
            recordRefDataInserted(true);//recording successful insertion of reference data

            return "true";
        } catch (Exception e) {
           Log.e(LOG_TAG, "Problem inserting ref data: " + e.getMessage());
        } finally {
            if (scn != null) {
                try {
                    scn.close();
                    sqdb.endTransaction();
                    sqdb.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Problem closing scanner: " + e.getMessage());
                }
            }
        }
        return "false";
    }


}
