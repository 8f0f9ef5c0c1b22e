/*
 * Handles an incoming outbreak notification as background work. onHandleWork fetches the outbreak
 * named by the id extra, marks it as a notification and saves it locally. Only when the save
 * reports success does it post a system notification and acknowledge receipt to the web service.
 * Work is queued through enqueueWork and runs on the JobIntentService worker thread. Any exception
 * inside the try block is logged and ends the job, so a failed fetch or save produces neither the
 * notification nor the acknowledgement.
 */
package org.belrarix.empresi.mobile.android.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.EditOutbreakActivityNew;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

public class InsertDVOEventService extends JobIntentService {

    /**
     * A new client is created on each onHandleWork run.
     */
    private WebServiceClient wsClient;

    public static final String LOG_TAG = InsertDVOEventService.class.getSimpleName();

    /**
     * Delegates to JobIntentService.enqueueWork, which expects the same jobId every time work is
     * queued for this service.
     */
    public static void enqueueWork(Context context, int jobId, Intent intent) {
        enqueueWork(context, InsertDVOEventService.class, jobId, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Log.d(LOG_TAG, "onHandleWork called ");
        wsClient = new WebServiceClient();
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging.getInstance(this);
        String message = extras.getString("message");
        String title = extras.getString("title");
        String uid = extras.getString("uid");
        String id = extras.getString("id");
        String originator = extras.getString("originator");

        try {
            Outbreak outbreak = wsClient.findNotificationOutbreak(id);
            outbreak.isNotification = true;
            outbreak.originator = originator;
            // A null id stores a null empresiId; a non-numeric id throws NumberFormatException,
            // which the catch block below logs.
            outbreak.empresiId = id != null ? Integer.parseInt(id) : null;
            // Notifying the user and acknowledging to the server both depend on the save
            // succeeding, and the user is notified before the acknowledgement is sent.
            if (App.getDatabaseManager().saveOutbreak(outbreak)) {
                createNotification(message, title, uid, id);

                wsClient.notificationReceived(id);
                Log.d(LOG_TAG, "The event has been saved in the BD with id: " + id);
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, "Notification done but there is a problem: " + e.toString());
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "onHandleWork is done");
    }


    @Override
    public boolean onStopCurrentWork() {
        return super.onStopCurrentWork();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(LOG_TAG, "onCreate service is called");

    }


    /**
     * Posts a high-priority notification that opens EditOutbreakActivityNew in a fresh task,
     * carrying message, title and uid as extras. The parsed id is the notification id, so a later
     * notification with the same id replaces the earlier one.
     */
    private void createNotification(String message, String title, String uid, String id) {

        Log.d(LOG_TAG, "createNotification called with message: " + message);

        Intent intent = new Intent(this, EditOutbreakActivityNew.class);

        intent.putExtra("mes", message);
        intent.putExtra("title", title);
        intent.putExtra("uid", uid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The current time, cast to int, serves as the request code, so successive notifications
        // get distinct PendingIntents and keep their own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this, App.DVO_NOTIFICATION_CHANNEL)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setTicker(message)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // Android reads this array as alternating off and on durations in milliseconds; setLights
        // below takes on and off times in milliseconds.
        mNotificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        mNotificationBuilder.setLights(Color.RED, 3000, 3000);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.notify(Integer.parseInt(id), mNotificationBuilder.build());
    }
}
