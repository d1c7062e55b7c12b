/*
 * Tests for finding units over Bluetooth: an LE scan started by Scan Now, classic discovery
 * started from the last spinner entry, and answers to pairing requests. `scanFinds` hands a fake
 * LE result to the scanner's registered callbacks, and `finishDiscovery` broadcasts the end of
 * classic discovery. Each of them then idles the main looper so the app's handlers run before the
 * asserts. A unit that is accepted must leave its description and type in the prefs, its address
 * in LastAddr1, and an entry in the unit spinner.
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.widget.Spinner;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppHarness {
    /**
     * The description of a new unit is made from the last five characters of its address, here
     * "00:07".
     */
    static final String BLE_UNIT = "E1:AA:00:00:00:07";

    /**
     * Builds a result with RSSI -60, no scan record and timestamp 0, and delivers it as an
     * all-matches callback.
     */
    static void scanFinds(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, null, -60, 0);
        // Only callbacks registered at this moment get the result, so if no scan is running
        // nothing is delivered.
        for (ScanCallback c : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    static void finishDiscovery() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
    }

    @Test
    public void scanNowFindsABleUnitThenAKnownUnitIsNotNew() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        // With no saved units the info screen comes up first.
        waitFor(() -> shown(R.id.vwNoRVLevelFound));
        click(R.id.btnScanNow);
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A device with another name is passed over, and only the following "RV LEVEL" result is
        // saved.
        scanFinds("11:22:33:44:55:66", "Headphones");
        scanFinds(BLE_UNIT, "RV LEVEL");

        assertTrue(shown(R.id.vwSettings));
        // No callbacks remain, so the scan stopped once a unit was accepted.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals("00:07 NEW Unit", prefs().getString("Description_" + BLE_UNIT, ""));
        // A unit found by the LE scan is saved with type 2.
        assertEquals(2, prefs().getInt("Type_" + BLE_UNIT, 0));
        assertEquals(BLE_UNIT, prefs().getString("LastAddr1", ""));
        Spinner units = view(R.id.unit_spinner);
        assertEquals("00:07 NEW Unit", units.getSelectedItem());
        // The four entries are "Select:", "Local Device", the new unit and "Find NEW...".
        assertEquals(4, units.getCount());
        click(R.id.btnCancelSettings);

        // Index 3 is "Find NEW...", and choosing it starts discovery again.
        units.setSelection(3);
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The known LE unit and a classic "Speaker" are both reported, and neither counts as new.
        // The toast says so, and the selection returns to index 0 with the count unchanged.
        scanFinds(BLE_UNIT, "RV LEVEL");
        found("20:16:00:00:00:03", "Speaker");
        finishDiscovery();
        assertEquals("Search Complete. No NEW units were found.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, units.getSelectedItemPosition());
        assertEquals(4, units.getCount());
    }

    @Test
    public void classicDiscoveryFindsRvLevelAndHc06Units() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A saved description for the first address makes that unit a known one, so its name must
        // survive the search.
        prefs().edit().putString("Description_20:16:00:00:00:01", "Camper").commit();
        start();
        Spinner units = view(R.id.unit_spinner);
        // The last entry is "Find NEW...".
        units.setSelection(units.getCount() - 1);
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found("20:16:00:00:00:01", "RV LEVEL");
        found("20:17:00:00:00:02", "RV LEVEL");
        found("20:14:00:00:00:03", "HC-06");
        finishDiscovery();

        assertEquals("Found New Unit! Pairing...", ShadowToast.getTextOfLatestToast());
        assertEquals("Camper", prefs().getString("Description_20:16:00:00:00:01", ""));
        assertEquals("00:02 NEW Unit", prefs().getString("Description_20:17:00:00:00:02", ""));
        assertEquals(2, prefs().getInt("Type_20:17:00:00:00:02", 0));
        // An HC-06 is saved with "New" in lower case and type 1, while a new RV LEVEL gets "NEW"
        // and type 2.
        assertEquals("00:03 New Unit", prefs().getString("Description_20:14:00:00:00:03", ""));
        assertEquals(1, prefs().getInt("Type_20:14:00:00:00:03", 0));
        // LastAddr1 holds the address of the last new unit found.
        assertEquals("20:14:00:00:00:03", prefs().getString("LastAddr1", ""));
        // Six entries: the two fixed ones, three units and "Find NEW...".
        assertEquals(6, units.getCount());
        assertTrue(shown(R.id.vwSettings));
    }

    @Test
    public void pairingRequestIsAnsweredWithThePinOfTheDeviceType() {
        start();
        BluetoothDevice le = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BLE_UNIT);
        // The reply to a pairing request depends on the device type set here.
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice classic = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("20:14:00:00:00:03");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        for (BluetoothDevice d : new BluetoothDevice[] {le, classic}) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        idle();
        // An LE device is answered with PIN "0000" and a classic one with "1234".
        assertArrayEquals("0000".getBytes(), shadowOf(le).getPin());
        assertArrayEquals("1234".getBytes(), shadowOf(classic).getPin());
    }
}
