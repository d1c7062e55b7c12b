/*
 * Checks that a side picture picked from the gallery first shows in the settings preview. It
 * reaches the main side view and the per-unit preferences only on Save, and Reset brings the
 * default back. pick() builds the gallery's reply by writing a real PNG file. For one content URI
 * it then registers both a cursor that gives the file's path and an input stream over the file, so
 * the activity can read the picture either way.
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics, so bitmaps are really decoded and have their true sizes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest extends AppHarness {
    /**
     * Same address as UNIT, stored as the current unit with Bluetooth left off.
     */
    static final String A = "20:16:00:00:00:01";

    int height(int id) {
        return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap().getHeight();
    }

    /** The gallery's answer: a 100x50 picture on disk, and its row in the gallery's provider. */
    Intent pick(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://gallery.test/images/7");
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            // Only the DATA column exists, at index 0, and getString returns the path for any
            // column.
            @Override public int getColumnIndex(String column) { return column.equals(MediaStore.Images.Media.DATA) ? 0 : -1; }
            @Override public String getString(int column) { return file.getPath(); }
            // close does nothing, so the activity may close the cursor.
            @Override public void close() { }
        });
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        return new Intent().setData(uri);
    }

    @Test
    public void pickedSidePictureReplacesTheDefaultAfterSaveAndResetBringsItBack() throws Exception {
        prefs().edit().putString("Description_" + A, "Camper").putString("LastAddr1", A).commit();
        start();
        click(R.id.action_settings);
        click(R.id.imgMyRightSideView);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps the ACTION_PICK intent in EXTRA_INTENT and uses request code 3.
        assertEquals(3, chooser.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File file = File.createTempFile("side", ".png");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, pick(file));
        // The 100 × 50 picture is shown between 512 and 539 pixels tall, while the default picture
        // is under 100.
        assertTrue(height(R.id.imgMyRightSideView) >= 512 && height(R.id.imgMyRightSideView) < 540);
        assertTrue(height(R.id.imgSideView) < 100);

        click(R.id.btnSaveSettings);
        // The saved value is the path from the cursor, keyed by the unit's address.
        assertEquals(file.getPath(), prefs().getString("curRightSideImage" + A, ""));
        assertTrue(height(R.id.imgSideView) >= 512);

        click(R.id.action_settings);
        click(R.id.btnResetSide);
        assertTrue(height(R.id.imgMyRightSideView) < 100);
        click(R.id.btnSaveSettings);
        // The default "x" tells an empty saved value apart from a missing key.
        assertEquals("", prefs().getString("curRightSideImage" + A, "x"));
        assertTrue(height(R.id.imgSideView) < 100);
    }
}
