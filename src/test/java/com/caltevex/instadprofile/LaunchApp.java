/*
 * Resolves the launcher intent from the manifest, builds whatever activity it names under
 * Robolectric with native graphics, and lets the main looper settle. It then renders the decor
 * view into a PNG. Which activity starts depends on the manifest's launcher entry, not on a class
 * named in code.
 */
package com.caltevex.instadprofile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone's launcher would and writes a picture of its screen. Not a test:
 * README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Returns null if the manifest declares no launcher activity, and the next line then
        // throws NullPointerException.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher entry names a class that is not an
        // Activity.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // Runs the tasks posted during setup, so the picture includes their results.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist;
        // FileOutputStream creates no folders.
        File picture = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + picture.getAbsolutePath());
    }
}
