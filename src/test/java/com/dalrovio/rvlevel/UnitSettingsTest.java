/*
 * Tests for per-unit settings kept in the shared prefs under keys that end with the unit address.
 * Choosing a unit loads its own values and stores its address in LastAddr1, so the next start
 * selects it again. Save writes every field, converting lengths when the unit of measure changes,
 * and Cancel leaves the stored values as they were. A length that cannot be parsed keeps its
 * earlier value. Delete asks for confirmation, then removes every key of that unit and no key of
 * any other.
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.Switch;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UnitSettingsTest extends AppHarness {
    static final String A = "20:16:00:00:00:01";
    static final String B = "20:16:00:00:00:02";

    /**
     * Selects each entry whose text matches, so with duplicates the last one wins, and with no
     * match nothing changes.
     */
    void select(String description) {
        Spinner units = view(R.id.unit_spinner);
        for (int i = 0; i < units.getCount(); i++) {
            if (units.getItemAtPosition(i).equals(description)) units.setSelection(i);
        }
        idle();
    }

    @Test
    public void chosenUnitLoadsItsOwnSettingsAndIsRememberedForTheNextStart() {
        prefs().edit().putString("Description_" + A, "Camper").putFloat("xLength_" + A, 8f)
                .putString("Description_" + B, "Fifth wheel").putFloat("xLength_" + B, 2.5f)
                .putString("UnitOfMeasure_" + B, "Metre").commit();
        start();
        select("Camper");
        assertEquals(A, prefs().getString("LastAddr1", ""));
        click(R.id.action_settings);
        assertEquals("8.00", text(R.id.edxLength));
        // A has no stored UnitOfMeasure, and Feet is shown.
        assertEquals("Feet", ((Spinner) view(R.id.selUnits)).getSelectedItem());
        click(R.id.btnCancelSettings);

        select("Fifth wheel");
        click(R.id.action_settings);
        assertEquals("Fifth wheel", text(R.id.edDescription));
        assertEquals("2.50", text(R.id.edxLength));
        assertEquals("Metre", ((Spinner) view(R.id.selUnits)).getSelectedItem());
        click(R.id.btnCancelSettings);

        end();
        // The restart must bring back the last chosen unit, "Fifth wheel".
        start();
        assertEquals("Fifth wheel", ((Spinner) view(R.id.unit_spinner)).getSelectedItem());
        select("Local Device");
        // Choosing "Local Device" stores an empty LastAddr1.
        assertEquals("", prefs().getString("LastAddr1", "x"));
        assertEquals("Using Local Device", text(R.id.lblStatus));
    }

    @Test
    public void saveStoresTheSettingsPerUnitAndCancelLeavesThem() {
        prefs().edit().putString("Description_" + A, "Camper").putString("LastAddr1", A).commit();
        start();
        click(R.id.action_settings);
        // The label uses the last five characters of the address.
        assertEquals("Edit \"00:01\"'s Description:", text(R.id.lbldes));
        type(R.id.edDescription, "Big rig");
        type(R.id.edxLength, "8");
        type(R.id.edyLength, "30");
        type(R.id.edUnitDistanceToHitch, "12.5");
        choose(R.id.selUnits, 1);
        // Switching to metres converts what is shown: 8 ft * 0.3048 = 2.4384, giving 2.44, and 30
        // ft gives 9.144, shown as 9.14.
        assertEquals("2.44", text(R.id.edxLength));
        assertEquals("9.14", text(R.id.edyLength));
        choose(R.id.selResolution, 2);
        choose(R.id.selRVType, 1);
        click(R.id.imgOrient1);
        ((Switch) view(R.id.swShowAudio)).setChecked(false);
        ((Switch) view(R.id.swShowGhost)).setChecked(false);
        click(R.id.btnSaveSettings);

        assertFalse(shown(R.id.vwSettings));
        assertEquals("Big rig", prefs().getString("Description_" + A, ""));
        assertEquals(2.44f, prefs().getFloat("xLength_" + A, 0), 0.001);
        assertEquals(9.14f, prefs().getFloat("yLength_" + A, 0), 0.001);
        assertEquals(12.5f, prefs().getFloat("unitDistToHitch_" + A, 0), 0.001);
        assertEquals("Metre", prefs().getString("UnitOfMeasure_" + A, ""));
        // Resolution index 2 is stored as the string ".25".
        assertEquals(".25", prefs().getString("UnitResolution_" + A, ""));
        assertEquals("Motorhome", prefs().getString("RVType_" + A, ""));
        assertEquals(1, prefs().getInt("Orientation_" + A, 0));
        assertEquals(1, prefs().getInt("Background_" + A, 0));
        assertFalse(prefs().getBoolean("ShowAudio_" + A, true));
        // A save marks the unit as no longer new.
        assertFalse(prefs().getBoolean("isNew_" + A, true));
        assertEquals("Big rig", ((Spinner) view(R.id.unit_spinner)).getSelectedItem());
        assertFalse(shown(R.id.relAudioOptions));
        waitFor(() -> shown(R.id.relTopView));

        click(R.id.action_settings);
        type(R.id.edDescription, "Nope");
        choose(R.id.selUnits, 0);
        // Converting back starts from the rounded value: 2.44 / 0.3048 = 8.005, shown as 8.01.
        assertEquals("8.01", text(R.id.edxLength));
        click(R.id.btnCancelSettings);
        assertFalse(shown(R.id.vwSettings));
        assertEquals("Big rig", prefs().getString("Description_" + A, ""));
        // Cancel discards both the new description and the unit change.
        assertEquals("Metre", prefs().getString("UnitOfMeasure_" + A, ""));
    }

    @Test
    public void unparsableLengthKeepsTheLastValue() {
        prefs().edit().putString("Description_" + A, "Camper").putString("LastAddr1", A)
                .putFloat("xLength_" + A, 7f).commit();
        start();
        click(R.id.action_settings);
        // "seven" keeps the stored 7, an empty width saves 11, and "4,5" saves 4.5, with the comma
        // read as a decimal point.
        type(R.id.edxLength, "seven");
        type(R.id.edyLength, "");
        type(R.id.edUnitDistanceToHitch, "4,5");
        click(R.id.btnSaveSettings);
        assertEquals(7f, prefs().getFloat("xLength_" + A, 0), 0);
        assertEquals(11f, prefs().getFloat("yLength_" + A, 0), 0);
        assertEquals(4.5f, prefs().getFloat("unitDistToHitch_" + A, 0), 0);
    }

    @Test
    public void deleteRemovesTheUnitAfterConfirming() {
        // Keys of several kinds are stored for A, so the delete must clear every kind, while B
        // must be kept.
        prefs().edit().putString("Description_" + A, "Camper").putString("LastAddr1", A).putInt("Type_" + A, 0)
                .putFloat("tolerance_3_" + A, .3f).putFloat("xLength_" + A, 8f).putBoolean("isNew_" + A, false)
                .putString("Description_" + B, "Fifth wheel").commit();
        start();
        click(R.id.action_settings);
        click(R.id.btnDeleteUnit);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Unit", shadowOf(confirm).getTitle());
        // Only the positive button of the confirm dialog removes the unit.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        for (String key : new String[] {"Description_", "Type_", "xLength_", "tolerance_3_", "isNew_"}) {
            assertFalse(key, prefs().contains(key + A));
        }
        assertTrue(prefs().contains("Description_" + B));
        assertEquals("", prefs().getString("LastAddr1", "x"));
        Spinner units = view(R.id.unit_spinner);
        // Four entries remain: "Select:", "Local Device", "Fifth wheel" and "Find NEW...".
        assertEquals(4, units.getCount());
        assertEquals("Local Device", units.getSelectedItem());
        assertFalse(shown(R.id.vwSettings));
    }
}
