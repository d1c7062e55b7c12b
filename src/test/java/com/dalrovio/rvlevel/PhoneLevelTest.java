/*
 * Checks the level readout from the phone's own sensors in local mode: a tilt gives angles, inch
 * heights and direction arrows, and a flat reading swaps the arrows for level bars. The compass
 * image turns with the magnetic field and can be switched off in settings. Asking for the compass
 * on a phone without a magnetometer warns once.
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Switch;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhoneLevelTest extends AppHarness {
    @Test
    public void phoneTiltGivesAnglesInchesAndArrowsThenLevelBars() {
        phone(false);
        start();
        send(ACCELEROMETER, 0.2f, -0.3f, 9.8f);
        waitFor(() -> text(R.id.lblxfinal).equals("+1.80º"));
        assertEquals("-2.70º", text(R.id.lblyfinal));
        assertEquals("2.30in", text(R.id.lblxInches));
        assertEquals("-6.20in", text(R.id.lblyInches));
        assertTrue(shown(R.id.lblUsingInternal));
        // This tilt shows the left and front arrows but not the right one.
        assertTrue(shown(R.id.imgLeftArrow) && !shown(R.id.imgRightArrow) && shown(R.id.imgFrontArrow));
        assertFalse(shown(R.id.barSideToSide) || shown(R.id.barFrontToBack));

        send(ACCELEROMETER, 0f, 0f, 9.8f);
        waitFor(() -> text(R.id.lblxfinal).equals("+0.00º"));
        assertTrue(shown(R.id.barSideToSide) && shown(R.id.barFrontToBack));
        assertFalse(shown(R.id.imgLeftArrow) || shown(R.id.imgFrontArrow));
    }

    @Test
    public void compassTurnsWithTheFieldAndTheSwitchHidesIt() {
        phone(true);
        start();
        send(ACCELEROMETER, 0f, 0f, 9.8f);
        // Follows a flat accelerometer reading; this field turns the compass image to −270º.
        send(MAGNETOMETER, 30f, 0f, -40f);
        waitFor(() -> view(R.id.imgCompass).getRotation() == -270f);
        assertTrue(shown(R.id.imgCompass));

        click(R.id.action_settings);
        ((Switch) view(R.id.swShowCompass)).setChecked(false);
        click(R.id.btnSaveSettings);
        assertFalse(shown(R.id.imgCompass));
        // The switch is stored under a key with the empty local-mode suffix.
        assertFalse(prefs().getBoolean("ShowCompass_", true));
    }

    @Test
    public void compassWithoutMagnetometerWarnsOnce() {
        phone(false);
        // The compass is asked for in preferences although phone(false) adds no magnetometer.
        prefs().edit().putBoolean("ShowCompass_", true).commit();
        start();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Compass", shadowOf(warning).getTitle());
        assertFalse(shown(R.id.imgCompass));
        warning.dismiss();
        // Pausing and resuming must not show the warning again: a new dialog would be the latest
        // one and showing.
        controller.pause().resume();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
