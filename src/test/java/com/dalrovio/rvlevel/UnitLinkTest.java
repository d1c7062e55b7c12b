package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.junit.Test;

public class UnitLinkTest extends AppHarness {
    static final String UNIT = "20:16:00:00:00:01";

    /** A classic unit's packet of the given type: three little-endian words, temperature, one spare byte. */
    static byte[] packet(int type, int x, int y, int z, double celsius) {
        byte[] p = anglePacket(0, 0, celsius);
        p[1] = (byte) type;
        int[] v = {x, y, z};
        for (int i = 0; i < 3; i++) {
            p[2 + 2 * i] = (byte) v[i];
            p[3 + 2 * i] = (byte) (v[i] >> 8);
        }
        return p;
    }

    OutputStream connectClassic() {
        saveCurrentUnit(UNIT, "Camper", 1);
        start();
        waitFor(() -> activity.mmInputStream != null);
        return shadowOf(activity.mmSocket1).getInputStreamFeeder();
    }

    @Test
    public void classicUnitPacketsGiveAnglesTemperatureAndSway() throws Exception {
        OutputStream unit = connectClassic();
        waitFor(() -> text(R.id.lblStatus).equals("Connected to Camper"));
        for (int i = 0; i < 200; i++) unit.write(anglePacket(178, 3, 30));
        for (int i = 0; i < 300; i++) unit.write(packet(0x52, (int) (5 * 32768 / 2000.0), 0, 0, 30));
        waitFor(() -> text(R.id.lblxfinal).equals("+2.00º") && text(R.id.lblGX).equals("-3.80 º/s"));
        assertEquals("-3.00º", text(R.id.lblyfinal));
        assertEquals("2.50in", text(R.id.lblxInches));
        assertEquals("30.0ºC/86.0ºF", text(R.id.lblTemperature));
        assertFalse(shown(R.id.lblUsingInternal));
        unit.write(packet(0x51, 0, 0, 2048, 25));
        waitFor(() -> text(R.id.lblTemperature).equals("25.0ºC/77.0ºF"));
    }

    @Test
    public void classicUnitAngleWrapsIntoPlusMinus180() throws Exception {
        OutputStream unit = connectClassic();
        unit.write(anglePacket(10, 350, 20));
        waitFor(() -> text(R.id.lblyfinal).equals("+10.00º"));
        assertEquals("+170.00º", text(R.id.lblxfinal));
    }

    @Test
    public void classicUnitSilentFor6sIsDisconnectedAndTriedAgain() throws Exception {
        OutputStream unit = connectClassic();
        unit.write(anglePacket(180, 0, 20));
        waitFor(() -> text(R.id.lblStatus).equals("Disconnected"));
        waitFor(() -> text(R.id.lblStatus).equals("Connected to Camper"));
    }

    @Test
    public void bleUnitNotificationsGiveAnglesAndMalformedOnesAreIgnored() {
        saveCurrentUnit("E1:AA:00:00:00:02", "Motorhome unit", 2);
        start();
        waitFor(() -> activity.bluetoothGatt != null);
        BluetoothGatt gatt = activity.bluetoothGatt;
        BluetoothGattService uart = new BluetoothGattService(
                UUID.fromString(MainActivity.UARTSERVICE_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString(MainActivity.UART_RX_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        uart.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(uart);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("E1:AA:00:00:00:02");
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> text(R.id.lblStatus).equals("Connected"));

        for (int i = 0; i < 150; i++) notify(gatt, rx, "-3.106686,0.0523599");
        notify(gatt, rx, "oops,1");
        notify(gatt, rx, "0.5");
        waitFor(() -> text(R.id.lblxfinal).equals("+2.00º"));
        assertEquals("-3.00º", text(R.id.lblyfinal));
    }

    static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, String packet) {
        c.setValue(packet.getBytes(StandardCharsets.UTF_8));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }
}
