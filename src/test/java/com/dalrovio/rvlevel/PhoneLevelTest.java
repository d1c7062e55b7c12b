package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Switch;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

public class PhoneLevelTest extends AppHarness {
    static final Sensor ACCELEROMETER = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    static final Sensor MAGNETOMETER = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /** The phone's own sensors, a saved unit beside Local Device (so no info screen). */
    static void phone(boolean magnetometer) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, magnetometer);
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ACCELEROMETER);
        if (magnetometer) shadowOf(sm).addSensor(MAGNETOMETER);
        prefs().edit().putString("Description_20:16:00:00:00:01", "Camper").commit();
    }

    static void send(Sensor sensor, float... values) {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        for (int i = 0; i < 150; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        }
    }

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
        send(MAGNETOMETER, 30f, 0f, -40f);
        waitFor(() -> view(R.id.imgCompass).getRotation() == -270f);
        assertTrue(shown(R.id.imgCompass));

        click(R.id.action_settings);
        ((Switch) view(R.id.swShowCompass)).setChecked(false);
        click(R.id.btnSaveSettings);
        assertFalse(shown(R.id.imgCompass));
        assertFalse(prefs().getBoolean("ShowCompass_", true));
    }

    @Test
    public void compassWithoutMagnetometerWarnsOnce() {
        phone(false);
        prefs().edit().putBoolean("ShowCompass_", true).commit();
        start();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Compass", shadowOf(warning).getTitle());
        assertFalse(shown(R.id.imgCompass));
        warning.dismiss();
        controller.pause().resume();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
