/*
 * Tests for the four memory buttons. Each memory keeps its own x offset, tolerance and sensitivity
 * in preferences, under keys ending in its index and the unit's address, which is empty in local
 * mode. A tap loads a memory, marks its button and switches the views. A long press opens memory
 * settings, which are saved when they close and, for a BLE unit, also written to its TX
 * characteristic. The last tests cover the hitch steps and the driving view's sway rate.
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Test;

public class MemoryTest extends AppHarness {
    /**
     * Assumes a plain colour background; any other drawable throws ClassCastException.
     */
    int color(int id) {
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    @Test
    public void memoryTapLoadsItsOffsetsAndToleranceMarksTheButtonAndChangesTheViews() {
        phone(false);
        // The keys end in "_" alone since phone() runs in local mode; memory 4 gets both an offset
        // and a tolerance.
        prefs().edit().putFloat("xOffset_3_", 1.5f).putFloat("xOffset_4_", -.5f).putFloat("tolerance_4_", .3f).commit();
        start();
        // With the phone flat, the x angle shown is the memory's offset alone.
        send(ACCELEROMETER, 0f, 0f, 9.8f);
        click(R.id.btnM4);
        assertEquals("0.30", text(R.id.edTolerance));
        assertEquals(Color.GREEN, color(R.id.btnM4));
        assertEquals(Color.WHITE, color(R.id.btnM3));
        assertTrue(shown(R.id.lblHoldMessage));
        // idleFor moves the looper's clock on by one second, which runs the delayed hiding of the
        // hold message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shown(R.id.lblHoldMessage));
        waitFor(() -> text(R.id.lblxfinal).equals("-0.50º"));

        click(R.id.btnM1);
        // After tapping M1 the x angle shows +1.50º, the offset saved under index 3.
        waitFor(() -> text(R.id.lblxfinal).equals("+1.50º"));
        assertTrue(shown(R.id.relHitchView));
        assertFalse(shown(R.id.relFrontView) || shown(R.id.imgCompass));
        click(R.id.btnM2);
        waitFor(() -> shown(R.id.relDriveControls) && shown(R.id.relFrontView));
        assertFalse(shown(R.id.relHitchView));
    }

    @Test
    public void memorySettingsToleranceSensitivityPresetsAndCalibrationAreSavedOnClose() {
        phone(false);
        start();
        send(ACCELEROMETER, 0.2f, -0.3f, 9.8f);
        waitFor(() -> text(R.id.lblxfinal).equals("+1.80º"));
        longClick(R.id.btnM4);
        assertTrue(shown(R.id.vwMemSettings));
        assertEquals("Custom", text(R.id.lblMemoryView));
        // Three steps up reach 0.40, and five steps down stop at 0.10 instead of going below it.
        for (int i = 0; i < 3; i++) click(R.id.btnIncDegrees);
        assertEquals("0.40", text(R.id.edTolerance));
        for (int i = 0; i < 5; i++) click(R.id.btnDecDegrees);
        assertEquals("0.10", text(R.id.edTolerance));
        // An empty field steps up to 0.20, and "0,5" is read with the comma as the decimal point,
        // stepping down to 0.40.
        type(R.id.edTolerance, "");
        click(R.id.btnIncDegrees);
        assertEquals("0.20", text(R.id.edTolerance));
        type(R.id.edTolerance, "0,5");
        click(R.id.btnDecDegrees);
        assertEquals("0.40", text(R.id.edTolerance));
        SeekBar sensitivity = view(R.id.seekBar);
        // The preset buttons set the sensitivity bar: 30 for park, 0 for drive.
        click(R.id.btnParkMode);
        assertEquals(30, sensitivity.getProgress());
        click(R.id.btnDriveMode);
        assertEquals(0, sensitivity.getProgress());
        sensitivity.setProgress(5);
        // Calibrating both axes makes the current tilt read zero, as checked once the settings
        // close.
        click(R.id.btnCalibrateX);
        click(R.id.btnCalibrateY);
        type(R.id.edTolerance, "0.35");
        // Closing with the cancel button still saves the typed tolerance and the sensitivity.
        click(R.id.btnCancelMemSettings);

        assertFalse(shown(R.id.vwMemSettings));
        assertEquals(.35f, prefs().getFloat("tolerance_4_", 0), 0.001);
        assertEquals(5, prefs().getInt("sensitivity_4_", 0));
        waitFor(() -> text(R.id.lblxfinal).matches("[+-]0.00º") && text(R.id.lblyfinal).matches("[+-]0.00º"));
        longClick(R.id.btnM4);
        // Text that does not parse is saved as 0.10.
        type(R.id.edTolerance, "abc");
        click(R.id.btnCancelMemSettings);
        assertEquals(.1f, prefs().getFloat("tolerance_4_", 0), 0.001);
    }

    @Test
    public void bleUnitInMemory3IsToldToZeroAndGetsTheToleranceOnClose() {
        List<String> sent = new ArrayList<>();
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(MainActivity.UART_TX_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                sent.add(String.format("%02x %02x %02x", value[0], value[1], value[2]));
                return super.setValue(value);
            }
        };
        BluetoothGatt gatt = connectBle(tx);
        // About −178º and 3º, given as x,y radians.
        notify(gatt, "-3.106686,0.0523599");
        longClick(R.id.btnM3);
        assertEquals("General Levelness", text(R.id.lblMemoryView));
        click(R.id.btnCalibrateX);
        click(R.id.btnCalibrateY);
        click(R.id.btnIncDegrees);
        click(R.id.btnCancelMemSettings);
        // Each calibration writes its own command followed by a 1a 03 write, and closing sends 1a
        // 03 once more with a new last byte after the one step up.
        assertEquals(List.of("1a 01 00", "1a 03 0a", "1a 02 00", "1a 03 0a", "1a 03 14"), sent);
    }

    @Test
    public void hitchStepsSetTheTargetAngleAndAreSavedPerUnit() {
        phone(false);
        start();
        send(ACCELEROMETER, 0f, -0.3f, 9.8f);
        // M1 shows the hitch view.
        click(R.id.btnM1);
        waitFor(() -> text(R.id.lblyfinal).equals("-2.70º"));
        // The first step stores the current y angle negated, so −2.70º becomes 2.7.
        click(R.id.btnHitch1);
        assertEquals(2.7f, prefs().getFloat("unhookangle_", 0), 0.01);
        send(ACCELEROMETER, 0f, 0.4f, 9.8f);
        waitFor(() -> text(R.id.lblyfinal).equals("+6.30º"));
        click(R.id.btnHitch3);
        waitFor(() -> view(R.id.imgSideView_ghost).getRotation() < -3.5f);
        click(R.id.btnHitch2);
        waitFor(() -> text(R.id.lblyfinal).equals("+6.30º"));
        // Step 2 turns the ghost image to the stored unhook angle, 2.7.
        assertEquals(2.7f, view(R.id.imgSideView_ghost).getRotation(), 0.01);
        click(R.id.btnHitch4);
        waitFor(() -> view(R.id.imgSideView_ghost).getRotation() < -3.5f);
        click(R.id.btnHitch5);
        // Step 5 stores the hook angle −3.6, and the y angle shown becomes 6.30 − 2.70 = +3.60.
        waitFor(() -> text(R.id.lblyfinal).equals("+3.60º"));
        assertEquals(5, prefs().getInt("hitchstep_", 0));
        assertEquals(-3.6f, prefs().getFloat("hookangle_", 0), 0.01);
    }

    @Test
    public void drivingViewShowsTheSwayRateAndSlidesTheFrontImage() throws Exception {
        OutputStream unit = connectClassic();
        // Enough packets of each kind for the readings to settle; the 0x52 packets carry only an x
        // word.
        for (int i = 0; i < 200; i++) unit.write(anglePacket(178, 3, 20));
        for (int i = 0; i < 300; i++) unit.write(packet(0x52, 81, 0, 0, 20));
        click(R.id.btnM2);
        TextView sway = view(R.id.lblGX);
        waitFor(() -> text(R.id.lblGX).equals("-3.80 º/s") && shown(R.id.relDriveControls));
        // A rate of −3.80 º/s is shown in red, and a zero rate later turns it green.
        assertEquals(Color.RED, sway.getCurrentTextColor());
        ((SeekBar) view(R.id.seekGXSensitivity)).setProgress(10);
        // With sensitivity 10 the front image is shifted sideways by equal and opposite paddings,
        // 38 and −38.
        waitFor(() -> view(R.id.imgFrontView).getPaddingLeft() == 38);
        assertEquals(-38, view(R.id.imgFrontView).getPaddingRight());
        // The driving view shows neither arrows nor level bars.
        assertFalse(shown(R.id.imgLeftArrow) || shown(R.id.imgRightArrow) || shown(R.id.imgFrontArrow));
        assertFalse(shown(R.id.barSideToSide) || shown(R.id.barFrontToBack));
        for (int i = 0; i < 200; i++) unit.write(packet(0x52, 0, 0, 0, 20));
        waitFor(() -> sway.getCurrentTextColor() == Color.GREEN);
    }
}
