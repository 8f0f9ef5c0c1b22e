/*
 * Follows one pushed event from the broadcast to the editor screen. The receiver named in the
 * manifest only schedules a job for InsertDVOEventService. The test then runs that service's work
 * and GcmMessageHandler's handler itself, first with the database made to fail so that nothing may
 * be acknowledged or notified, then normally. Finally it checks the stored outbreak, the server's
 * acknowledgement, the notification and the activity that its tap opens.
 */
package org.belrarix.empresi.mobile.android.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.lang.reflect.Method;
import java.util.List;

import org.belrarix.empresi.mobile.android.AppTestCase;
import org.belrarix.empresi.mobile.android.activities.EditOutbreakActivityNew;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.notification.GcmBroadcastReceiver;
import org.belrarix.empresi.mobile.android.notification.GcmMessageHandler;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A pushed message. The test sits in the services package because the work of a
 * JobIntentService reaches it through the protected onHandleWork, which the system calls with the
 * enqueued intent; Robolectric's JobScheduler only records the job.
 */
public class PushTest extends AppTestCase {

    @Test
    public void pushedEventIsStoredNotifiedAcknowledgedAndOpensTheEditor() throws Exception {
        signIn(DVO, DVO_PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        // The uid and id match an event the test server knows, and 9002 is also the id the
        // notification is expected under.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "New event in Jinja").putExtra("title", "Pending event")
                .putExtra("uid", "UID-SV-0102").putExtra("id", "9002").putExtra("originator", "Peter+Waiswa");
        // Robolectric delivers no broadcast to manifest receivers here: deliver it to the one the manifest names
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
        // Exactly one receiver must resolve, since receivers.get(0) relies on it.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, push);

        // The pending job under JOB_ID proves the receiver scheduled InsertDVOEventService.
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(GcmBroadcastReceiver.JOB_ID);
        assertEquals(InsertDVOEventService.class.getName(), job.getService().getClassName());
        // an event stored before whose row the database then fails to replace (as on a full disk) is neither
        // notified nor acknowledged, on both paths
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Outbreak before = new Outbreak();
        before.uid = "UID-SV-0102";
        // Saving a row under the same uid first means the pushed event has to replace it, and that
        // replacement is the step the trigger below makes fail.
        App.getDatabaseManager().saveOutbreak(before);
        // The temporary trigger aborts every delete on ei_outbreak and stays in force on this
        // connection until it is dropped.
        App.getDatabaseManager().getSqlDb().execSQL("create temp trigger full before delete on ei_outbreak begin select raise(abort, 'disk full'); end");
        InsertDVOEventService service = Robolectric.buildService(InsertDVOEventService.class).create().get();
        service.onHandleWork(push);
        // onHandleIntent is protected and GcmMessageHandler sits in another package, so reflection
        // is used to open it.
        Method handle = GcmMessageHandler.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(GcmMessageHandler.class).create().get(), push);
        assertFalse(server.isAcknowledged("9002"));
        assertNull(shadowOf(manager).getNotification(9002));
        // With the trigger gone, only the service path runs again, so it alone must now store,
        // acknowledge and notify.
        App.getDatabaseManager().getSqlDb().execSQL("drop trigger full");
        service.onHandleWork(push);

        Outbreak stored = App.getDatabaseManager().findOutbreakById("UID-SV-0102");
        assertTrue(stored.isNotification);
        // The originator is stored exactly as sent, with the plus sign included.
        assertEquals("Peter+Waiswa", stored.originator);
        assertTrue(server.isAcknowledged("9002"));

        Notification notification = shadowOf(manager).getNotification(9002);
        assertEquals("Pending event", shadowOf(notification).getContentTitle().toString());
        assertEquals("New event in Jinja", shadowOf(notification).getContentText().toString());

        // Cleared so that a non-null outbreak after the editor starts can only have come from the
        // notification's intent.
        App.getInstance().outbreak = null;
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(EditOutbreakActivityNew.class.getName(), open.getComponent().getClassName());
        // Creating the editor with the started intent loads the outbreak it names into App's
        // current outbreak.
        Robolectric.buildActivity(EditOutbreakActivityNew.class, open).setup();
        assertEquals("UID-SV-0102", App.getInstance().outbreak.uid);
    }
}
