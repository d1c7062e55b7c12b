/*
 * Base for the app's Robolectric tests. A test first seeds the shared preferences and the shadowed
 * hardware through the static helpers, such as phone and saveCurrentUnit. It then builds the
 * activity with start() or a connect helper, and each of these pumps the main looper until the
 * activity has reached the wanted state. The view helpers act on the current activity's layout,
 * and most idle after acting so the activity's reactions have run before the next assertion. The
 * controller and activity fields are shared by the instance helpers, which need start() first;
 * end() clears both after each test.
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

// Starts MainActivity as Android would, lets its timers drive it, and ends it after each test.
// The phone's sensors and the units are played through Robolectric's shadows.
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * One shared Sensor per type: phone() adds these instances to the shadow SensorManager and
     * send() builds its events for the one it is given, so a test passes one of these two to
     * send().
     */
    static final Sensor ACCELEROMETER = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    static final Sensor MAGNETOMETER = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    /**
     * Address of the classic unit used by phone(), connectClassic() and the tests; a unit's
     * preference keys end in its address.
     */
    static final String UNIT = "20:16:00:00:00:01";

    /**
     * Set by start() and cleared by end(); a null controller tells end() that nothing was started
     * or that a test already destroyed the activity itself.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Same preference file and mode as the activity's, so tests can seed values before start() and
     * check what the app saved afterwards.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** A new process: the static flags start over. */
    MainActivity start() {
        // Static fields outlive an activity instance, so without this reset a test would inherit
        // whatever a previous test's activity left in them.
        MainActivity.isFirstRun = true;
        MainActivity.isFirstRun_counter = true;
        MainActivity.isupdating = false;
        MainActivity.isupdatingmh = false;
        // setup() takes the activity through create, start and resume and makes it visible; idle()
        // then runs the work it posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @After
    public void end() {
        if (controller == null) return;
        controller.pause().stop().destroy();
        // Destroying the activity is followed by cancelling its four timers, whose threads could
        // otherwise keep running into the next test; cancelling a timer a second time has no
        // effect.
        activity.timer.cancel();
        activity.timer2.cancel();
        activity.btimer.cancel();
        activity.jtimer.cancel();
        controller = null;
    }

    static void idle() {
        // Runs the tasks now queued on the main looper; work that other threads post later needs
        // another call, which is why waitFor loops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's posted work until the condition holds, at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline uses the real clock, since timers and background threads advance in real
        // time; each pass runs the looper, checks the condition, then sleeps 20 ms so those
        // threads can post more work.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            sleep(20);
        }
        fail("condition not met within 10 s");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so helpers and lambdas that declare no exceptions can sleep.
            throw new RuntimeException(e);
        }
    }

    /** The phone's own sensors, a saved unit beside Local Device (so no info screen). */
    static void phone(boolean magnetometer) {
        // The magnetometer flag sets both the compass feature and the sensor, so a test can run
        // with no magnetometer at all, while the accelerometer is always there. Bluetooth stays
        // off and no LastAddr1 is stored.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, magnetometer);
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ACCELEROMETER);
        if (magnetometer) shadowOf(sm).addSensor(MAGNETOMETER);
        // commit writes synchronously, so the value is stored before the test goes on to start().
        prefs().edit().putString("Description_" + UNIT, "Camper").commit();
    }

    /** The same reading 150 times, so that the app's smoothing settles on it. */
    static void send(Sensor sensor, float... values) {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Each event is built anew with the given values in the sensor's axis order, x, y, z.
        for (int i = 0; i < 150; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        }
    }

    /** Bluetooth on, and a unit saved as the last one used. */
    static void saveCurrentUnit(String address, String description, int type) {
        // The connect helpers pass type 1 for a classic unit and 2 for a BLE unit; isNew false and
        // LastAddr1 make this the unit picked at launch.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs().edit().putString("Description_" + address, description).putInt("Type_" + address, type)
                .putBoolean("isNew_" + address, false).putString("LastAddr1", address).commit();
    }

    /** A classic unit's 0x55 0x53 angle packet (degrees, 0-360 as the unit counts) with its temperature. */
    static byte[] anglePacket(double x, double y, double celsius) {
        // Worked example: x = 180 gives 180 / 180 × 32768 = 32768, and y = 3 gives 546.13, rounded
        // to 546.
        int rx = (int) Math.round(x / 180.0 * 32768), ry = (int) Math.round(y / 180.0 * 32768);
        return packet(0x53, rx, ry, 0, celsius);
    }

    /** A classic unit's packet of the given type: three little-endian words, temperature, one spare byte. */
    static byte[] packet(int type, int x, int y, int z, double celsius) {
        // Only the low 16 bits of each word are kept, low byte first. Worked example: 20 ºC gives
        // (20 − 36.25) × 340 = −5525, sent as 0x6B then 0xEA; x = 32768 is sent as 0x00 then 0x80.
        int t = (int) Math.round((celsius - 36.25) * 340);
        return new byte[] {0x55, (byte) type, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) z, (byte) (z >> 8), (byte) t, (byte) (t >> 8), 0};
    }

    /** Starts with the classic unit "Camper" and waits for its link; returns what feeds its bytes. */
    OutputStream connectClassic() {
        saveCurrentUnit(UNIT, "Camper", 1);
        start();
        // The input stream is set only once the activity has opened its socket, so the feeder
        // below comes from a connected socket.
        waitFor(() -> activity.mmInputStream != null);
        // Bytes written to the returned stream appear on the activity's socket input stream.
        return shadowOf(activity.mmSocket1).getInputStreamFeeder();
    }

    /** Starts with a BLE unit and connects it; its UART service holds the given characteristics besides RX. */
    BluetoothGatt connectBle(BluetoothGattCharacteristic... more) {
        String address = "E1:AA:00:00:00:02";
        saveCurrentUnit(address, "Motorhome unit", 2);
        start();
        // bluetoothGatt becomes non-null once the activity has asked to connect; the UART service
        // is then registered on this gatt before the connection change is simulated below.
        waitFor(() -> activity.bluetoothGatt != null);
        BluetoothGatt gatt = activity.bluetoothGatt;
        BluetoothGattService uart = new BluetoothGattService(
                UUID.fromString(MainActivity.UARTSERVICE_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(MainActivity.UART_RX_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        // Extra characteristics, such as a TX one, let a test capture what the activity writes.
        for (BluetoothGattCharacteristic c : more) uart.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(uart);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Simulates a successful connection; waiting for the "Connected" label makes the helper
        // return only after the activity has handled it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> text(R.id.lblStatus).equals("Connected"));
        return gatt;
    }

    /** A BLE unit's notification: "x,y" in radians. */
    static void notify(BluetoothGatt gatt, String packet) {
        // Looks up the RX characteristic that connectBle added, so this works only on a gatt
        // returned by connectBle.
        BluetoothGattCharacteristic rx = gatt.getService(UUID.fromString(MainActivity.UARTSERVICE_SERVICE_UUID))
                .getCharacteristic(UUID.fromString(MainActivity.UART_RX_CHARACTERISTIC_UUID));
        rx.setValue(packet.getBytes(StandardCharsets.UTF_8));
        // Calls the activity's registered callback directly, as the stack would on a notification,
        // on the test thread.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
    }

    /** A device found by classic discovery, as the system broadcasts it. */
    static void found(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Broadcast through the application, so a receiver the activity registered for
        // ACTION_FOUND gets it; idle() then lets it run.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones, and throws NoSuchFieldException otherwise.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // Unchecked cast: asking for the wrong view type fails with ClassCastException at the
        // caller, and an id not in the layout gives null.
        return (T) activity.findViewById(id);
    }

    boolean shown(int id) {
        // Checks only the view's own visibility flag, not whether a parent is hidden.
        return view(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        // click, choose, longClick and back idle afterwards so the activity's reactions have run;
        // type does not.
        idle();
    }

    void type(int id, String s) {
        ((EditText) view(id)).setText(s);
    }

    void choose(int id, int position) {
        ((Spinner) view(id)).setSelection(position);
        idle();
    }

    void longClick(int id) {
        view(id).performLongClick();
        idle();
    }

    void back() {
        // Sends a full press, down then up, as a real key press delivers both.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
