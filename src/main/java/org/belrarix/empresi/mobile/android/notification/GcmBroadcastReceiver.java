/*
 * Receives push-message broadcasts and hands each one to background work chosen by platform level.
 * On Lollipop and later, the intent goes to InsertDVOEventService.enqueueWork under JOB_ID. On
 * older releases, the same intent is redirected to GcmMessageHandler as a wakeful service.
 * scheduleJob is a separate path: it copies the five message extras into a persistable bundle and
 * schedules EmaiEventJobService through the system JobScheduler under the same id.
 */
package org.belrarix.empresi.mobile.android.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import org.belrarix.empresi.mobile.android.services.EmaiEventJobService;
import org.belrarix.empresi.mobile.android.services.InsertDVOEventService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver{

	private static final String LOG_TAG = "GcmBroadcastReceiver";
	
	private JobScheduler mScheduler;

	/**
	 * Both enqueueWork and scheduleJob use this id, and JobScheduler replaces a pending job that
	 * has the same id, so a newer message supersedes one still waiting.
	 */
	public static final int JOB_ID = 1101;

	@Override
    public void onReceive(Context context, Intent intent) {
     	Log.d(LOG_TAG, "onReceive called");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Log.d(LOG_TAG, "onReceive called and used JobScheduler: " + Build.VERSION.SDK_INT);
			InsertDVOEventService.enqueueWork(context, JOB_ID, intent);
		} else {
			Log.d(LOG_TAG, "onReceive called and use wake locks on version: " + Build.VERSION.SDK_INT);
			ComponentName comp = new ComponentName(context.getPackageName(), GcmMessageHandler.class.getName());
        	// setComponent changes the received intent itself to target GcmMessageHandler. The
        	// wake lock taken here is held until that service calls completeWakefulIntent with the
        	// same intent.
        	startWakefulService(context, (intent.setComponent(comp)));
        	setResultCode(Activity.RESULT_OK);
		}   
    }

	@SuppressLint("WrongConstant")
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	void scheduleJob(Context context, Intent intent) {
		// The intent must carry extras. Any missing key is stored as a null string in the bundle.
		Bundle extras = intent.getExtras();
		String mes = extras.getString("message");
		String title = extras.getString("title");
		String uid = extras.getString("uid");
		String notID = extras.getString("id");
		String originator = extras.getString("originator");

		PersistableBundle bundle = new PersistableBundle();
		bundle.putString("message", mes);
		bundle.putString("title", title);
		bundle.putString("uid", uid);
		bundle.putString("id", notID);
		bundle.putString("originator", originator);

		mScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		ComponentName serviceName = new ComponentName(context.getPackageName(), EmaiEventJobService.class.getName());
		// With a 1000 ms minimum latency and a 2000 ms override deadline, the job runs between one
		// and two seconds after scheduling.
		JobInfo jobInfo = new JobInfo.Builder(JOB_ID, serviceName)
				.setMinimumLatency(1000)
				.setOverrideDeadline(2000)
				.setExtras(bundle)
				.build();
		mScheduler.schedule(jobInfo);
	}


	
}
