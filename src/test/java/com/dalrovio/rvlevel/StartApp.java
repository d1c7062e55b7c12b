/*
 * Runs `MainActivity` under Robolectric with native graphics, lets it work for about three
 * seconds, reports what it shows, and writes the drawn window to an image. Real time is slept
 * between main-looper idles so that the activity's timers fire and their posted work runs. After
 * the capture the activity is taken through pause, stop and destroy, and its four timers are
 * cancelled one by one.
 */
package com.dalrovio.rvlevel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

// Starts the app under Robolectric, its host here: mvn -q test -Dtest=StartApp
// Prints the status line (and the info screen of a first start, which Back closes),
// then saves the window as target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // 30 rounds of a 100 ms sleep followed by an idle, about 3 s of real time.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.lblStatus)).getText());
        if (activity.findViewById(R.id.vwNoRVLevelFound).getVisibility() == View.VISIBLE) {
            System.out.println("Info screen: " + ((TextView) activity.findViewById(R.id.info_message)).getText());
            // The info screen is closed first, so the image shows the main screen.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view, and `Bitmap.createBitmap` rejects a width
        // or height of zero.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
        // Each timer is cancelled directly, so none keeps firing after the activity is destroyed.
        activity.timer.cancel();
        activity.timer2.cancel();
        activity.btimer.cancel();
        activity.jtimer.cancel();
    }
}
