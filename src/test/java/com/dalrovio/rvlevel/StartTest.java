/*
 * Checks what a start shows: saved units in the spinner with "Local Device" chosen, the toolbar
 * actions, the front and side views, and the launch counter moved up by one. A start with empty
 * prefs opens the info screen instead of the main container.
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class StartTest extends AppHarness {
    @Test
    public void startShowsMainScreenWithSavedUnitsAndCountsTheLaunch() {
        // The stored RunCount of 4 must read 5 after one start.
        prefs().edit().putInt("RunCount", 4)
                .putString("Description_20:16:00:00:00:01", "Airstream")
                .putString("Description_20:16:00:00:00:02", "Fifth wheel").commit();
        start();
        waitFor(() -> shown(R.id.relSideView));

        Spinner units = view(R.id.unit_spinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < units.getCount(); i++) items.add(units.getItemAtPosition(i).toString());
        assertEquals(Arrays.asList("Select:", "Local Device"), items.subList(0, 2));
        assertTrue(items.containsAll(Arrays.asList("Airstream", "Fifth wheel")));
        // Index 4 follows the two fixed entries and the two saved units.
        assertEquals("Find NEW...", items.get(4));
        assertEquals("Local Device", units.getSelectedItem());
        assertTrue(shown(R.id.action_settings) && shown(R.id.action_about));
        assertTrue(shown(R.id.btnM1) && shown(R.id.btnM4) && shown(R.id.relFrontView));
        assertFalse(shown(R.id.relTopView));
        assertEquals("Using Local Device", text(R.id.lblStatus));
        assertFalse(shown(R.id.vwNoRVLevelFound));
        assertEquals(5, prefs().getInt("RunCount", 0));
    }

    @Test
    public void firstStartInLocalModeShowsTheInfoScreen() {
        start();
        waitFor(() -> shown(R.id.vwNoRVLevelFound));
        // No RunCount is stored, so the counter shown is 1.
        assertTrue(text(R.id.info_message).startsWith("Version 1.0 Build 1\nApp Launch Counter: 1"));
        assertFalse(shown(R.id.container));
    }
}
