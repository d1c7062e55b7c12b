package com.dalrovio.rvlevel;

import android.media.AudioTrack;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

// Robolectric's AudioTrack drops 16-bit samples written as shorts (and so a static track is never
// ready to play); this shadow takes them as the speaker would, and notes each tone's pitch and length.
@Implements(AudioTrack.class)
public class ToneRecorder extends ShadowAudioTrack {
    /** Each tone written: {time written (ms), pitch (Hz), length (ms)}. */
    static final List<long[]> tones = new CopyOnWriteArrayList<>();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int changes = 0;
        // Samples are taken as two-channel frames. Stepping by 2 compares samples of the same
        // channel, and a change of sign marks half a cycle.
        for (int i = offset + 2; i < offset + size; i += 2) {
            if ((data[i - 2] < 0) != (data[i] < 0)) changes++;
        }
        long frames = size / 2;
        // At 44100 frames/s, 441 frames of a 1000 Hz tone give about 20 sign changes: 20 × 44100 /
        // 441 / 2 = 1000 Hz, lasting 441 × 1000 / 44100 = 10 ms.
        tones.add(new long[] {System.currentTimeMillis(), changes * 44100L / frames / 2, frames * 1000 / 44100});
        // Reports every sample as written.
        return size;
    }
}
