/*
 * Tests for the readings that arrive from a connected unit. A classic unit is fed packets through
 * the stream that `connectClassic` returns, and an LE unit is fed text notifications on its GATT.
 * The checks cover angles, temperature, sway rate, angle wrapping, reconnecting after silence and
 * skipping bad input. Many packets are written, and the checks wait, so the displayed values have
 * time to reach their targets.
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothGatt;
import java.io.OutputStream;
import org.junit.Test;

public class UnitLinkTest extends AppHarness {
    @Test
    public void classicUnitPacketsGiveAnglesTemperatureAndSway() throws Exception {
        OutputStream unit = connectClassic();
        waitFor(() -> text(R.id.lblStatus).equals("Connected to Camper"));
        for (int i = 0; i < 200; i++) unit.write(anglePacket(178, 3, 30));
        // The raw rate is 5 on a 2000 scale in 16 bits: 5*32768/2000.0 = 81.92, which is cast down
        // to 81.
        for (int i = 0; i < 300; i++) unit.write(packet(0x52, (int) (5 * 32768 / 2000.0), 0, 0, 30));
        waitFor(() -> text(R.id.lblxfinal).equals("+2.00º") && text(R.id.lblGX).equals("-3.80 º/s"));
        assertEquals("-3.00º", text(R.id.lblyfinal));
        assertEquals("2.50in", text(R.id.lblxInches));
        // The last packet field, 30, reads as Celsius together with its Fahrenheit value.
        assertEquals("30.0ºC/86.0ºF", text(R.id.lblTemperature));
        assertFalse(shown(R.id.lblUsingInternal));
        // A 0x51 packet also carries temperature, and it replaces the previous reading.
        unit.write(packet(0x51, 0, 0, 2048, 25));
        waitFor(() -> text(R.id.lblTemperature).equals("25.0ºC/77.0ºF"));
    }

    @Test
    public void classicUnitAngleWrapsIntoPlusMinus180() throws Exception {
        OutputStream unit = connectClassic();
        // An input of 350 lies outside ±180 and must show wrapped.
        unit.write(anglePacket(10, 350, 20));
        waitFor(() -> text(R.id.lblyfinal).equals("+10.00º"));
        assertEquals("+170.00º", text(R.id.lblxfinal));
    }

    @Test
    public void classicUnitSilentFor6sIsDisconnectedAndTriedAgain() throws Exception {
        OutputStream unit = connectClassic();
        // One packet followed by silence, so after 6 s the link drops and is opened again.
        unit.write(anglePacket(180, 0, 20));
        waitFor(() -> text(R.id.lblStatus).equals("Disconnected"));
        waitFor(() -> text(R.id.lblStatus).equals("Connected to Camper"));
    }

    @Test
    public void bleUnitNotificationsGiveAnglesAndMalformedOnesAreIgnored() {
        BluetoothGatt gatt = connectBle();
        for (int i = 0; i < 150; i++) notify(gatt, "-3.106686,0.0523599");
        // A non-numeric field and a single value are both skipped, so the angles still settle to
        // the values below.
        notify(gatt, "oops,1");
        notify(gatt, "0.5");
        waitFor(() -> text(R.id.lblxfinal).equals("+2.00º"));
        assertEquals("-3.00º", text(R.id.lblyfinal));
        notify(gatt, "-3.106686,0.0523599");
        sleep(500);
        // x moves by 0.017453, one degree in radians, about 500 ms after the last packet. The
        // shown rate must land above 1.2 and at most 2 º/s.
        notify(gatt, "-3.089233,0.0523599");
        waitFor(() -> {
            float rate = Float.parseFloat(text(R.id.lblGX).split(" ")[0]);
            return rate > 1.2f && rate <= 2f;
        });
    }
}
