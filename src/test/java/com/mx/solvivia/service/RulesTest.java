/*
 * Checks, under Robolectric, three rules the jobs rest on. The random state must replay its
 * history in both directions. Library filters saved in preferences must decide which media-store
 * tracks the querier parses. FFT bins must be summed into their bands. Each filter check writes
 * its own filter set and then rescans, so no check depends on an earlier one.
 */
package com.mx.solvivia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mx.solvivia.base.MediaFile;
import com.mx.solvivia.base.MediaStoreQuerier;
import com.mx.solvivia.base.PsuedoRandomState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void randomStateStepsBackThroughItsHistoryAndReplaysIt() {
        PsuedoRandomState random = new PsuedoRandomState();
        int a = random.getNextInt();
        int b = random.getNextInt();
        int c = random.getNextInt();
        // Stepping back from c gives the value before it, not c itself; stepping forward again
        // replays b and c instead of drawing new numbers.
        assertEquals(b, random.getPrevInt());
        assertEquals(a, random.getPrevInt());
        assertEquals(b, random.getNextInt());
        assertEquals(c, random.getNextInt());
        // This fresh draw goes past the end of the history, and stepping back from it gives c.
        random.getNextInt();
        assertEquals(c, random.getPrevInt());
    }

    private int libraryWithFilters(Host host, String... filters) {
        // commit writes synchronously, so the querier below already sees this set; calling with no
        // filters stores an empty set.
        host.app.getSharedPreferences("com.mx.solvivia", Context.MODE_PRIVATE).edit()
                .putStringSet("filters", new HashSet<>(Arrays.asList(filters))).commit();
        ArrayList<MediaFile> files = new ArrayList<>();
        new MediaStoreQuerier(host.app).parseAllAudio(files);
        return files.size();
    }

    @Test
    public void libraryFiltersExpandPlaceholdersAndMatchPathPrefixes() {
        Host host = new Host();
        host.addTrack("Harbour Lights", "Wren Avenue", "Low Tide", 1000);
        host.addTrack("Copper Sky", "Delta Nine", "Static Fields", 1000);
        assertEquals(2, libraryWithFilters(host));
        assertEquals(2, libraryWithFilters(host, "${MUSIC_DIR}", "${EXT_DIR}/Music"));
        assertEquals(1, libraryWithFilters(host, "${EXT_DIR}/Music/Copper"));
        // A bare /Music is not the start of any track's path, so it matches nothing, and neither
        // do directories no track is under.
        assertEquals(0, libraryWithFilters(host, "${PODCASTS_DIR}", "${DOWNLOADS_DIR}", "/Music"));
    }

    @Test
    public void fftBinsFallIntoTheirHalfOctaveBand() {
        byte[] fft = new byte[1024]; // 44.1 kHz: 43 Hz a bin
        fft[0] = fft[1] = 100; // DC and Nyquist
        fft[2] = 5; // 43 Hz: below band 0
        fft[4] = 2; // 86 Hz: band 1
        fft[14] = 3; // 301 Hz: band 5
        fft[15] = 4;
        fft[2 * 389] = 6; // 16.75 kHz: above band 16
        fft[2 * 388] = 7; // 16.71 kHz: band 16
        // A bin's energy is re² + im²: 2² = 4 in band 1, 3² + 4² = 25 for the 301 Hz bin, 7² = 49
        // in band 16. DC, Nyquist and the out-of-band bins add nothing.
        float[] expected = new float[Service.EQ_BAND_COUNT];
        expected[1] = 4;
        expected[5] = 25;
        expected[16] = 49;
        // The rate is in millihertz, as Android's Visualizer reports it, so 44100000 is 44.1 kHz.
        assertArrayEquals(expected, Service.bandEnergies(fft, 44100000), 0);
    }
}
