package com.qualeno.mymobileid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInServers;

/**
 * The README's start command, not a test: Robolectric hosts the app. It launches the manifest's
 * launcher activity, builds each activity that the shown one starts, in turn, as the device would,
 * and writes a PNG of each screen to target/screens/, with the stand-in servers answering.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer servers = StandInServers.start();
        Host.freshProcess();
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launcher activity, as the device opens it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();
        // The walk ends at the first screen that starts nothing; only the first activity each
        // screen starts is followed.
        for (int screen = 1; intent != null; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            View window = activity.getWindow().getDecorView();
            // After setup() the window is laid out, so the decor view's size is the screen's.
            // NATIVE graphics mode is what makes draw() paint real pixels.
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            // The number prefix keeps the files in the order the screens were shown.
            File png = new File(screens, screen + "-" + type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screen + ": " + type.getSimpleName() + " -> " + png);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        servers.stop(0);
    }
}
