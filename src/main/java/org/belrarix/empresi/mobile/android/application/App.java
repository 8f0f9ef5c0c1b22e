/*
 * Holds process-wide state for the app. The constructor records the first instance in a static
 * field. onCreate builds the DatabaseManager, registers it with DatabaseApplication, loads
 * AppPreferences and sets up the notification channel. Other code reaches the database through the
 * static getDatabaseManager, which is valid only after onCreate has run. onTerminate closes the
 * same manager.
 */
package org.belrarix.empresi.mobile.android.application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import com.obleria.droidlfv2.application.DatabaseApplication;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.services.DatabaseManager;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

/**
 * An Application.
 */
public class App extends Application {

    private static final String LOG_TAG = App.class.getSimpleName();

    private static final String TAG = App.class.getName();
    protected static App instance;
    protected DatabaseManager databaseManager;
    public Outbreak outbreak;
    /**
     * An instance of the Java bean used to encapsulate the app's preferences.
     */
    public AppPreferences preferences;

    /**
     * Channel id used when creating the channel in createDvoNotificationChannel; notifications
     * posted on API 26 and later must target this id.
     */
    public static final String DVO_NOTIFICATION_CHANNEL = "EMA_DVO_NOTIFICATION_CHANNEL";

    public App() {
        // Only the first App constructed is kept; a later instance leaves the static reference
        // unchanged.
        if (instance != null) return;
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        this.databaseManager.close();

        Log.i(TAG, "Application Terminated.");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The manager must exist and be registered before loadPreferences, because AppPreferences
        // reads its settings through App.getDatabaseManager.
        this.databaseManager = new DatabaseManager(this);
        preferences = new AppPreferences();

        DatabaseApplication.register(this.databaseManager);

        this.loadPreferences();
        createDvoNotificationChannel();
    }

    public static DatabaseManager getDatabaseManager() {
        return getInstance().databaseManager;
    }


    /**
     * Loads the application's preferences from storage.
     */
    public void loadPreferences() {
        Log.d(TAG, "Loading preferences...");
        this.preferences.loadPreferences(this);
    }

    void createDvoNotificationChannel() {

        // Notification channels exist only from API 26 (Android O); on older versions this method
        // creates nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(App.DVO_NOTIFICATION_CHANNEL, "EMA-i Notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(this.getString(R.string.dvo_notification_message));
            // Android reads the pattern as a 1000 ms wait, then alternating 1000 ms of vibration
            // and 1000 ms of pause.
            channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            channel.setLightColor(getColor(android.R.color.holo_red_light));

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            Log.d(LOG_TAG, "EMA-i Notification Channel created");
        }
    }

}
