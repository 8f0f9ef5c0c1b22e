// Stand-in for the Android device that hosts the app: Robolectric plays the host's part.
// It creates the manifest's Application and launcher activity, with the stand-in server
// from stubs/server running and the app's HTTP and app_root setting pointed at it, and leaves a screenshot.
// Run: mvn -q test -Dtest=AppStart
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.belrarix.empresi.mobile.android.application.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        server.pointHttpProxyHere();
        Application app = RuntimeEnvironment.getApplication();
        // the app_root setting points the app at the stand-in, which the first main menu registers the device with
        App.getDatabaseManager().getSqlDb().execSQL("update dlf_app_settings set app_root = ?", new Object[] {server.getAppRoot()});
        App.getInstance().loadPreferences();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // the device runs its main looper on while the first start registers it for push messages
        for (long end = System.currentTimeMillis() + 20000; server.getRegisteredIds().isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Push registrations recorded by the stand-in server: " + server.getRegisteredIds());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the main screen: " + png);
    }
}
