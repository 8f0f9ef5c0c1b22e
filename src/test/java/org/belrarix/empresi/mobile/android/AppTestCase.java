package org.belrarix.empresi.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.belrarix.empresi.mobile.android.activities.EMAiLoginActivity;
import org.belrarix.empresi.mobile.android.activities.MainMenuActivity;
import org.belrarix.empresi.mobile.android.application.App;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

import static org.junit.Assert.fail;

/** Runs each test in the app as the manifest joins it, with the stand-in server of stubs/ on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public abstract class AppTestCase {

    public static final String DVO = "dvo1";
    public static final String DVO_PASSWORD = "outbreak-dvo1-pass";

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        server.reset();
        server.pointHttpsProxyHere();
        // the app_root setting points the app at the stand-in before the first main menu registers the device
        setAppRoot(server.getAppRoot());
    }

    /** Points the app's REST calls at root; a closed port on this machine makes them fail. */
    public static void setAppRoot(String root) {
        App.getDatabaseManager().getSqlDb().execSQL("update dlf_app_settings set app_root = ?", new Object[] {root});
        App.getInstance().loadPreferences();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            Thread.sleep(20);
        }
    }

    public static void waitForToast(String text) throws Exception {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** Signs in through the login screen and returns the main menu it opens. */
    public MainMenuActivity signIn(String userId, String password) throws Exception {
        EMAiLoginActivity login = Robolectric.buildActivity(EMAiLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserId)).setText(userId);
        ((EditText) login.findViewById(R.id.etUserPassword)).setText(password);
        login.userLogin(null);
        waitFor(login::isFinishing);
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
