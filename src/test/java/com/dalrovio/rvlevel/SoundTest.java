/*
 * Tests for the tilt prompts: spoken directions, beeps whose pitch gives the direction and whose
 * spacing gives the distance, an alarm mode, and muting from the speaker icon. Each test tilts the
 * local accelerometer with `send` and picks a mode in a sound spinner. Tones are read from the
 * static list that the `ToneRecorder` shadow fills. That list is shared across tests, so a test
 * clears it or reads only past a saved index.
 */
package com.dalrovio.rvlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowTextToSpeech;

@Config(shadows = ToneRecorder.class)
public class SoundTest extends AppHarness {
    /** The tone loop checks for the pause between its tones: let it end before the next test starts. */
    @After
    @Override
    public void end() {
        super.end();
        sleep(1100);
    }

    /**
     * Joins the whole spoken history with no separator, so the phrase can match anywhere in it.
     */
    static boolean said(ShadowTextToSpeech tts, String words) {
        return String.join("", tts.getSpokenTextList()).contains(words);
    }

    @Test
    public void voiceSpeaksBothDirectionsAndAgainAfter3s() {
        phone(false);
        start();
        // A small tilt on x alone, so one side needs raising and front to back reads level.
        send(ACCELEROMETER, 0.1f, 0f, 9.8f);
        choose(R.id.selFrontSound, 1);
        choose(R.id.selSideSound, 1);
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        waitFor(() -> said(tts, "Raise the left side 1.1 inches.") && said(tts, "Front to back is Level."));
        // The time is taken only after both phrases are heard, and the next utterance must come
        // more than 2 s later.
        long first = System.currentTimeMillis();
        int count = tts.getSpokenTextList().size();
        waitFor(() -> tts.getSpokenTextList().size() > count);
        assertTrue(System.currentTimeMillis() - first > 2000);
    }

    /** The tone just before each reference tone of the given pitch: {its pitch, ms since the previous pair}. */
    static long[] pairBefore(long reference, int after) {
        // Waits for more than six new tones so that at least one full pair can be found. The
        // backward search keeps i at 3 or more, so i-2 never reaches the first tone of the window.
        // Example: tones at 1000 ms/2100 Hz, 1150 ms/2300 Hz and 1600 ms/2100 Hz give {2300, 600}.
        waitFor(() -> ToneRecorder.tones.size() > after + 6);
        List<long[]> t = ToneRecorder.tones.subList(after, ToneRecorder.tones.size());
        for (int i = t.size() - 1; i > 2; i--) {
            // A 50 Hz tolerance absorbs the pitch estimate made from zero crossings.
            if (Math.abs(t.get(i)[1] - reference) < 50 && Math.abs(t.get(i - 2)[1] - reference) < 50) {
                return new long[] {t.get(i - 1)[1], t.get(i)[0] - t.get(i - 2)[0]};
            }
        }
        throw new AssertionError("no tone pair");
    }

    @Test
    public void beepsGiveTheDirectionByPitchAndTheDistanceBySpacingAndAlarmSounds() {
        phone(false);
        start();
        send(ACCELEROMETER, 0.1f, 0f, 9.8f);
        // Cleared so that tones from before beep mode do not count.
        ToneRecorder.tones.clear();
        choose(R.id.selFrontSound, 2);
        long[] left = pairBefore(2100, 0);
        send(ACCELEROMETER, -0.1f, 0f, 9.8f);
        long[] right = pairBefore(2100, ToneRecorder.tones.size());
        // Tilting left gives a tone above the 2100 Hz reference, and tilting right gives one below
        // it.
        assertTrue(left[0] > 2100 && right[0] < 2100);
        send(ACCELEROMETER, -0.8f, 0f, 9.8f);
        long[] far = pairBefore(2100, ToneRecorder.tones.size());
        // A larger tilt spaces the pairs more than 400 ms further apart.
        assertTrue(far[1] > right[1] + 400);

        choose(R.id.selFrontSound, 3);
        int before = ToneRecorder.tones.size();
        // In alarm mode the reference is 2000 Hz and the tone between the pair is about 4000 Hz.
        long[] alarm = pairBefore(2000, before);
        assertEquals(4000, alarm[0], 50);
        // Field 2 is the length, so the latest alarm tone lasts 500 ms.
        assertEquals(500, ToneRecorder.tones.get(ToneRecorder.tones.size() - 1)[2]);
    }

    @Test
    public void speakerIconSwitchesThePromptsOffAndOn() {
        phone(false);
        start();
        send(ACCELEROMETER, 0.1f, 0f, 9.8f);
        choose(R.id.selFrontSound, 1);
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        waitFor(() -> said(tts, "Raise the left side"));
        click(R.id.imgFrontVol);
        // When muted, the spinner background becomes the voldown drawable.
        assertEquals(R.drawable.voldown, ((ShadowDrawable) shadowOf(view(R.id.selFrontSound).getBackground())).getCreatedFromResId());
        tts.clearLastSpokenText();
        // Waiting 3.5 s, longer than the gap between prompts, shows that nothing was spoken while
        // muted.
        sleep(3500);
        idle();
        assertNull(tts.getLastSpokenText());
        click(R.id.imgFrontVol);
        waitFor(() -> tts.getLastSpokenText() != null && tts.getLastSpokenText().startsWith("Raise the left side"));
    }
}
