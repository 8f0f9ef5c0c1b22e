// Stand-in for the Android device that hosts the app: Robolectric plays the host's part.
// It creates the manifest's Application and launcher activity, with the stand-in server
// from stubs/server running and the JVM's HTTPS proxy and the app's app_root setting pointed at it, and leaves a screenshot.
// Run: mvn -q test -Dtest=AppStart
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.belrarix.empresi.mobile.android.AppTestCase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// AppTestCase starts the stand-in server and points the JVM's HTTPS proxy and the app's app_root setting at it, as for the tests.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // the device runs its main looper on while the first start registers it for push messages
        waitFor(() -> !server.getRegisteredIds().isEmpty());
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
