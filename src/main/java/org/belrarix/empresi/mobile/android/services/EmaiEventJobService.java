/*
 * JobService for Lollipop and later that handles a push message delivered as job extras. It reads
 * five string fields from the job bundle and posts the notification right away on the main thread.
 * An AsyncTask then fetches the outbreak by id, marks it as a notification with its originator and
 * numeric id, saves it locally and acknowledges receipt to the server. Unlike GcmMessageHandler,
 * the notification appears before the fetch and save, so it is shown even when they fail. The job
 * ends through jobFinished from the task's completion callback.
 */
package org.belrarix.empresi.mobile.android.services;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.EditOutbreakActivityNew;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class EmaiEventJobService extends JobService {

    private static final String LOG_TAG = "EmaiEventJobService";

    private WebServiceClient wsClient;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // A new client is created on each job start, and the background task captures it.
        wsClient = new WebServiceClient();
        PersistableBundle bundle = params.getExtras();
        GoogleCloudMessaging.getInstance(this);

        final String mes = bundle.getString("message");
        final String title = bundle.getString("title");
        final String uid = bundle.getString("uid");
        final String id = bundle.getString("id");
        final String originator = bundle.getString("originator");

        // This runs before the background task exists. An id that createNotification cannot parse
        // throws out of onStartJob, and then no fetch is started.
        createNotification(mes, title, uid, id);

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    Outbreak outbreak = wsClient.findNotificationOutbreak(id);
                    outbreak.isNotification = true;
                    outbreak.originator = originator;
                    outbreak.empresiId = id != null ? Integer.parseInt(id) : null;
                    // A false save returns before notificationReceived, so the server is
                    // acknowledged only for outbreaks stored locally.
                    if (!App.getDatabaseManager().saveOutbreak(outbreak))
                        return false;
                    wsClient.notificationReceived(id);
                    return true;
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Notification done but there is a problem: " + e.toString());
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                Log.d(LOG_TAG, "Event inserted in the BD ");
                // A failed fetch or save asks the scheduler to run the job again.
                jobFinished(params, !aBoolean);
            }
        }.execute();

        // Returning true keeps the job open until the AsyncTask calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    private void createNotification(String mes, String title, String uid, String id) {
        Log.d(LOG_TAG, "createNotification called with message: " + mes);
        Intent intent = new Intent(this, EditOutbreakActivityNew.class);
        intent.putExtra("mes", mes);
        intent.putExtra("title", title);
        intent.putExtra("uid", uid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code comes from the truncated current time, so each notification's
        // PendingIntent stays distinct and keeps its own extras.
        PendingIntent pIntent = PendingIntent.getActivity(this,
                (int)System.currentTimeMillis(), intent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, App.DVO_NOTIFICATION_CHANNEL)
                .setContentTitle(title)
                .setContentText(mes).setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                .setTicker(mes)
                .setContentIntent(pIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // Off and on durations alternate: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1
        // s.
        notificationBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });

        // Set LED light color for notification
        notificationBuilder.setLights(Color.RED, 3000, 3000);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The message id must be numeric. A repeated id replaces the notification already on
        // screen.
        int notification_id = Integer.parseInt(id);
        notificationManager.notify(notification_id, notificationBuilder.build());
    }
}
