/*
 * Launches the app's launcher activity under Robolectric, then the first activity that screen
 * starts, if any, and paints each window's decor view into one bitmap: the first screen on the
 * left half, the second on the right. The bitmap is written out as a PNG once the loop ends.
 */
package com.pellaria.safelock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test: opens the manifest's launcher entry under Robolectric as a phone
 * does, follows the screens it opens, and saves them side by side to target/start.png.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Created once, from the first screen's size and twice its width so that two screens fit;
        // a second screen of another size is clipped or leaves blank space.
        Bitmap screens = null;
        for (int i = 0; intent != null; i++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Runs work still queued on the main thread before the window is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            if (screens == null) {
                screens = Bitmap.createBitmap(screen.getWidth() * 2, screen.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(screens);
            // Shifts the drawing right by one screen width per screen: i = 0 draws at x = 0, and i
            // = 1 at x = width.
            canvas.translate(i * screen.getWidth(), 0);
            screen.draw(canvas);
            // Only the first screen's next started activity is followed; after the second screen
            // the intent becomes null, so at most two screens are drawn.
            intent = i == 0 ? shadowOf(activity).getNextStartedActivity() : null;
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screens.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
