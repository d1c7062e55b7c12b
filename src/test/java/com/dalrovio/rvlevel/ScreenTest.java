/*
 * Screen-level behaviour of the activity. It covers the holo view, the front-view tap that flips
 * the viewing direction, and the motorhome top view with its raise arrows and spoken prompts. It
 * also covers the info screen and its links, the order in which Back closes overlays, the chosen
 * orientation and the memory bar. The last test follows the pause, resume and destroy lifecycle.
 * Most tests run in local mode through phone(false) and feed tilts with send().
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.widget.ImageView;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class ScreenTest extends AppHarness {
    @Test
    public void holoViewShowsAndCloses() {
        phone(false);
        start();
        click(R.id.btnHolo);
        assertTrue(shown(R.id.vwHoloView));
        // The holo view replaces the main screen, the toolbar and the unit spinner.
        assertFalse(shown(R.id.mainScreen) || shown(R.id.toolbar) || shown(R.id.unit_spinner));
        click(R.id.btnCloseHolo);
        assertFalse(shown(R.id.vwHoloView));
        assertTrue(shown(R.id.mainScreen) && shown(R.id.toolbar) && shown(R.id.unit_spinner));
    }

    int picture(int id) {
        // The resource id the image's drawable was loaded from.
        return ((ShadowDrawable) shadowOf(((ImageView) view(id)).getDrawable())).getCreatedFromResId();
    }

    @Test
    public void tappingTheFrontViewSwapsTheViewDirectionArrowsAndPicture() {
        phone(false);
        start();
        // Only x is tilted, so one side arrow appears.
        send(ACCELEROMETER, 0.2f, 0f, 9.8f);
        waitFor(() -> shown(R.id.imgLeftArrow));
        assertEquals(R.drawable.graphic_rearview, picture(R.id.imgFrontView));
        click(R.id.imgFrontView);
        assertEquals("View from the front looking back.", ShadowToast.getTextOfLatestToast());
        // The default 1 differs from the expected 0, so a missing key fails; the later check uses
        // the opposite default.
        assertEquals(0, prefs().getInt("FrontOrBackView_", 1));
        assertEquals(R.drawable.graphic_frontview, picture(R.id.imgFrontView));
        waitFor(() -> shown(R.id.imgRightArrow) && !shown(R.id.imgLeftArrow));
        click(R.id.imgFrontView);
        assertEquals(1, prefs().getInt("FrontOrBackView_", 0));
        waitFor(() -> shown(R.id.imgLeftArrow) && !shown(R.id.imgRightArrow));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void motorhomeTopViewTiltsWithRaiseArrowsAndPrompts() {
        phone(false);
        // RVType_ with the empty local-mode suffix selects the motorhome layout.
        prefs().edit().putString("RVType_", "Motorhome").commit();
        start();
        send(ACCELEROMETER, 0.2f, -0.3f, 9.8f);
        // Chooses entry 1 of the side sound spinner; the spoken prompts are then read back from
        // the shadow text-to-speech engine.
        choose(R.id.selSideSound, 1);
        waitFor(() -> shown(R.id.relTopView) && shown(R.id.imgMHRaiseLeft) && shown(R.id.imgMHRaiseBack));
        assertFalse(shown(R.id.relFrontView) || shown(R.id.relSideView));
        assertFalse(shown(R.id.imgMHRaiseRight) || shown(R.id.imgMHRaiseFront));
        assertEquals("+1.80º", text(R.id.lblMHSSDegrees));
        // Same tilt as in PhoneLevelTest, so the same +1.80º and −6.20in; the prompt gives 6.2
        // without the sign.
        assertEquals("-6.20in", text(R.id.lblMHFBInches));
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        waitFor(() -> "Lower the back 6.2 inches.".equals(tts.getLastSpokenText()));
        Bitmap top = ((BitmapDrawable) ((ImageView) view(R.id.imgTopView)).getDrawable()).getBitmap();
        // A rotated copy of a picture has a wider bounding box, so a bitmap wider than topbitmap
        // shows the top view was turned.
        assertTrue(top.getWidth() > activity.topbitmap.getWidth());

        // Tapping the top view flips the direction: the back arrow gives way to the front one, and
        // the prompt says raise the front instead of lower the back.
        click(R.id.imgTopView);
        waitFor(() -> shown(R.id.imgMHRaiseFront) && !shown(R.id.imgMHRaiseBack));
        waitFor(() -> "Raise the front 6.2 inches.".equals(tts.getLastSpokenText()));
    }

    @Test
    public void aboutShowsTheInfoScreenWhoseLinksOpenTheMakersPages() {
        phone(false);
        start();
        click(R.id.action_about);
        assertTrue(shown(R.id.vwNoRVLevelFound));
        assertFalse(shown(R.id.container));
        // The counter reads 1 because start() resets the first-run flags.
        assertTrue(text(R.id.info_message).startsWith("Version 1.0 Build 1\nApp Launch Counter: 1"));
        int[] links = {R.id.btnMoreInfo, R.id.imgMicro, R.id.lblWeb};
        // Expected targets of the three links, in the same order as links.
        String[] pages = {"http://maker.example", "https://www.amazon.com/dp/B075ZJDNCQ", "http://www.levelapp.example/"};
        for (int i = 0; i < 3; i++) {
            click(links[i]);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
        click(R.id.btnDismissInfo);
        assertFalse(shown(R.id.vwNoRVLevelFound));
        assertTrue(shown(R.id.container) && shown(R.id.action_settings));
    }

    @Test
    public void backClosesInfoSettingsMemorySettingsAndHoloInTurnThenLeavesTheApp() {
        phone(false);
        start();
        click(R.id.action_settings);
        // Back closes one overlay at a time; closing memory settings this way saves the typed
        // tolerance as the close button does.
        back();
        assertFalse(shown(R.id.vwSettings));
        longClick(R.id.btnM4);
        type(R.id.edTolerance, "0.40");
        back();
        assertFalse(shown(R.id.vwMemSettings));
        assertEquals(.4f, prefs().getFloat("tolerance_4_", 0), 0.001);
        click(R.id.btnHolo);
        click(R.id.action_about);
        // The info screen opened over the holo view closes first, leaving the holo view shown.
        back();
        assertFalse(shown(R.id.vwNoRVLevelFound));
        assertTrue(shown(R.id.vwHoloView));
        back();
        assertFalse(shown(R.id.vwHoloView));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // With nothing left open, Back moves the task to the back.
        back();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void chosenOrientationIsAppliedAndARotationReloadsTheLayout() {
        phone(false);
        start();
        click(R.id.action_settings);
        // The first orientation image selects landscape once saved.
        click(R.id.imgOrient1);
        click(R.id.btnSaveSettings);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Object before = view(R.id.btnM1);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // A different view under the same id shows the layout was inflated again, and the sensor
        // still drives the new labels.
        assertNotSame(before, view(R.id.btnM1));
        send(ACCELEROMETER, 0.2f, 0f, 9.8f);
        waitFor(() -> text(R.id.lblxfinal).equals("+1.80º"));
    }

    @Test
    public void memoryBarHidesAndShows() {
        phone(false);
        start();
        click(R.id.btnMemoryBar);
        assertFalse(shown(R.id.tblMemoryButtons));
        click(R.id.btnMemoryBar);
        assertTrue(shown(R.id.tblMemoryButtons));
    }

    @Test
    public void pauseStopsSensorsReceiversAndTheUnitAndResumeRestartsThemWithReloadedSettings() {
        phone(false);
        OutputStream unit = connectClassic();
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The activity is itself the sensor listener.
        assertTrue(shadowOf(sensors).hasListener(activity));
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity));
        // Pausing unregisters every receiver, drops the socket and shows "Disconnected".
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertNull(activity.mmSocket1);
        assertEquals("Disconnected", text(R.id.lblStatus));

        // Changed while paused, so the top view after resume shows that settings are read again.
        prefs().edit().putString("RVType_" + UNIT, "Motorhome").commit();
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity));
        // Resume registers four receivers and reconnects to the unit.
        assertEquals(4, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        waitFor(() -> text(R.id.lblStatus).equals("Connected to Camper") && shown(R.id.relTopView));

        controller.pause().stop().destroy();
        // Cleared so end() does not run the lifecycle a second time.
        controller = null;
        assertTrue(shadowOf(activity.tts).isShutdown());
        for (Timer t : new Timer[] {activity.timer, activity.timer2, activity.btimer, activity.jtimer}) {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so the loop
            // shows destroy cancelled each of the four timers.
            assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() { public void run() {} }, 1));
        }
    }
}
