/*
 * Processes one push message at a time on the IntentService worker thread. It reads the message
 * fields, fetches the related outbreak from the web service by notification id, and tags it as a
 * notification with its originator and numeric id. It saves the outbreak locally, and only after a
 * successful save does it post a notification and report receipt to the server. Exceptions from
 * this work are printed and swallowed. The wake lock and the wakeful intent are then released, so
 * the receiver's wake lock ends either way.
 */
package org.belrarix.empresi.mobile.android.notification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.EditOutbreakActivityNew;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.WebServiceClient;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

public class GcmMessageHandler extends IntentService{

	private Handler handler;
	private WebServiceClient wsClient;

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        // Created once per service instance and reused for each intent handled while the service
        // lives.
        wsClient = new WebServiceClient();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // Paired with WakeLocker.release after the fetch-and-save block, so the device stays awake
        // for the network call and the database write.
        WakeLocker.acquire(getApplicationContext());

		String mes = extras.getString("message");
    	String title = extras.getString("title");
		String uid = extras.getString("uid");
		String notID = extras.getString("id");
    	String originator = extras.getString("originator");

    	try {

			Outbreak outbreak = wsClient.findNotificationOutbreak(notID);
			outbreak.isNotification = true;
			outbreak.originator = originator;
			// A null id leaves empresiId null. A non-numeric id throws NumberFormatException,
			// which the catch below absorbs, so nothing is saved.
			outbreak.empresiId = notID != null ? Integer.parseInt(notID) : null;
    		// saveOutbreak returns false when its transaction fails, and in that case the user is
    		// not notified and the server gets no acknowledgement.
    		if (App.getDatabaseManager().saveOutbreak(outbreak)) {
				createNotification(mes, title, uid, notID);
				wsClient.notificationReceived(notID);
    		}
    	}catch (Exception ex) {
    		ex.printStackTrace();
    	}
        Log.i("GCM", "Received : (" + messageType + ")  " + extras.getString("id"));
        WakeLocker.release();
		// Must receive the exact intent passed to startWakefulService, or the receiver's wake lock
		// is not released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    private void createNotification(String mes, String title, String uid, String id) {
		Intent intent = new Intent(this, EditOutbreakActivityNew.class);
		intent.putExtra("mes", mes);
		intent.putExtra("title", title);
		intent.putExtra("uid", uid);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The current time, truncated to an int, serves as the request code, so each notification
		// gets its own PendingIntent instead of reusing an earlier one with stale extras.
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

		// The pattern alternates off and on durations, starting with a delay: wait 1 s, vibrate 1
		// s, pause 1 s, vibrate 1 s, pause 1 s, which gives two buzzes.
		notificationBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });

		// Set LED light color for notification
		notificationBuilder.setLights(Color.RED, 3000, 3000);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		// The notification is posted under the outbreak's numeric id, so a later message with the
		// same id replaces the one on screen. A null or non-numeric id throws here.
		int notification_id = Integer.parseInt(id);
		notificationManager.notify(notification_id, notificationBuilder.build());
	}
    
}
