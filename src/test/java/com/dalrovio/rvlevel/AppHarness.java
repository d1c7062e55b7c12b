package com.dalrovio.rvlevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts MainActivity as Android would, lets its timers drive it, and ends it after each test.
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** A new process: the static flags start over. */
    MainActivity start() {
        MainActivity.isFirstRun = true;
        MainActivity.isFirstRun_counter = true;
        MainActivity.isupdating = false;
        MainActivity.isupdatingmh = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @After
    public void end() {
        if (controller == null) return;
        controller.pause().stop().destroy();
        activity.timer.cancel();
        activity.timer2.cancel();
        activity.btimer.cancel();
        activity.jtimer.cancel();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's posted work until the condition holds, at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met within 10 s");
    }

    /** Bluetooth on, and a unit saved as the last one used. */
    static void saveCurrentUnit(String address, String description, int type) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs().edit().putString("Description_" + address, description).putInt("Type_" + address, type)
                .putBoolean("isNew_" + address, false).putString("LastAddr1", address).commit();
    }

    /** A classic unit's 0x55 0x53 angle packet (degrees, 0-360 as the unit counts) with its temperature. */
    static byte[] anglePacket(double x, double y, double celsius) {
        int rx = (int) Math.round(x / 180.0 * 32768), ry = (int) Math.round(y / 180.0 * 32768);
        int t = (int) Math.round((celsius - 36.25) * 340);
        return new byte[] {0x55, 0x53, (byte) rx, (byte) (rx >> 8), (byte) ry, (byte) (ry >> 8), 0, 0,
                (byte) t, (byte) (t >> 8), 0};
    }

    /** A device found by classic discovery, as the system broadcasts it. */
    static void found(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }
}
