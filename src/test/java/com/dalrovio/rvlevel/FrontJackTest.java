/*
 * Tests for the front jack, a second Bluetooth device kept under "Jack_" keys beside the level
 * units. Discovery files each found device as a jack or a unit, and settings bind a jack to the
 * current unit. The app then drives the jack by writing newline-ended commands to its socket,
 * either while a direction image is held or through auto-level from the unit's angle. The tests
 * read those commands from the shadow socket's output sink with until(), and assertStops() checks
 * that the sending ends.
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FrontJackTest extends AppHarness {
    /**
     * Both devices found in the first test carry the same name and differ only in address; the
     * assertions show this one filed as a jack and the other as a unit.
     */
    static final String JACK = "20:15:00:00:00:09";

    @Test
    public void searchSavesAnHc06At2015AsAJackAndKeepsTheUnitCurrent() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        Spinner units = view(R.id.unit_spinner);
        // Choosing the spinner's last entry starts a discovery.
        units.setSelection(units.getCount() - 1);
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());

        found("20:14:00:00:00:05", "HC-06");
        found(JACK, "HC-06");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(() -> shown(R.id.vwSettings));

        // The labels come from the address's last two bytes, "00:09" here, plus " Jack" or " New
        // Unit"; the jack gets no Description_ entry, so it does not become a unit.
        assertEquals("00:09 Jack", prefs().getString("Jack_" + JACK, ""));
        assertFalse(prefs().contains("Description_" + JACK));
        assertEquals("00:05 New Unit", prefs().getString("Description_20:14:00:00:00:05", ""));
        assertEquals("20:14:00:00:00:05", prefs().getString("LastAddr1", ""));
        Spinner jacks = view(R.id.selFrontJack);
        // Two entries: the jack at position 1 and one entry before it.
        assertEquals(2, jacks.getCount());
        assertEquals("00:09 Jack", jacks.getItemAtPosition(1));
        assertEquals(4, units.getCount());
    }

    @Test
    public void chosenJackConnectsAndIsDrivenByHandAndByAutoLevel() throws Exception {
        prefs().edit().putString("Jack_" + JACK, "00:09 Jack").commit();
        // The jack is saved before launch so settings list it.
        OutputStream unit = connectClassic();
        unit.write(anglePacket(180, 3, 20));

        click(R.id.action_settings);
        Spinner jacks = view(R.id.selFrontJack);
        assertEquals("00:09 Jack", jacks.getItemAtPosition(1));
        jacks.setSelection(1);
        idle();
        click(R.id.btnSaveSettings);
        // The binding is stored per unit, under FRJack_ plus the unit's address.
        assertEquals(JACK, prefs().getString("FRJack_" + UNIT, ""));
        waitFor(() -> text(R.id.lblStatus).equals("Connected to 00:09 Jack"));
        Object task = field(activity, "FRJackTask");
        // The jack's socket is private to the activity's task and is reached by reflection; its
        // output sink yields what the app writes.
        InputStream jack = shadowOf((BluetoothSocket) field(task, "jSocket")).getOutputStreamSink();
        waitFor(() -> shown(R.id.relFrontJackControls));

        touch(R.id.imgFrontJackUp, MotionEvent.ACTION_DOWN);
        // Two copies of the command show that it repeats while the image is held.
        assertEquals("AB\nAB\n", until(jack, "AB\nAB\n"));
        touch(R.id.imgFrontJackUp, MotionEvent.ACTION_UP);
        touch(R.id.imgFrontJackDown, MotionEvent.ACTION_DOWN);
        until(jack, "AC\nAC\n");
        touch(R.id.imgFrontJackDown, MotionEvent.ACTION_UP);
        assertStops(jack);

        // With y at 3º, auto-level sends the same command as the Up image; once the unit reads 0º
        // the level bars appear and the commands stop.
        click(R.id.btnFRAutoLevel);
        unit.write(anglePacket(180, 3, 20));
        until(jack, "AB\n");
        unit.write(anglePacket(180, 0, 20));
        waitFor(() -> shown(R.id.barFrontToBack));
        assertStops(jack);
    }

    @Test
    public void jackIsDrivenInLocalMode() throws Exception {
        phone(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // In local mode the FRJack_ key has no unit suffix, and the jack connects at launch
        // without opening settings.
        prefs().edit().putString("Jack_" + JACK, "00:09 Jack").putString("FRJack_", JACK).commit();
        start();
        waitFor(() -> text(R.id.lblStatus).equals("Connected to 00:09 Jack"));
        InputStream jack = shadowOf((BluetoothSocket) field(field(activity, "FRJackTask"), "jSocket")).getOutputStreamSink();
        touch(R.id.imgFrontJackUp, MotionEvent.ACTION_DOWN);
        until(jack, "AB\n");
    }

    void touch(int id, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and up are sent as separate events so a test can hold the image between them.
        view(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    /** What the jack is sent, up to and including the expected end. */
    static String until(InputStream in, String end) {
        StringBuilder s = new StringBuilder();
        waitFor(() -> {
            try {
                while (!s.toString().endsWith(end) && in.available() > 0) s.append((char) in.read());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return s.toString().endsWith(end);
        });
        return s.toString();
    }

    static void assertStops(InputStream in) throws Exception {
        // The first wait lets writes already under way land before they are discarded; any byte in
        // the next 500 ms fails the test, so a repeat slower than that would go unnoticed.
        Thread.sleep(300);
        in.skip(in.available());
        Thread.sleep(500);
        assertEquals(0, in.available());
    }
}
