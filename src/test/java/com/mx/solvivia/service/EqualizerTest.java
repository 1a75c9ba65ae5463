/*
 * Drives the Equalizer and Resampler screens through Host and checks them against Service's state.
 * Gains and the resampler mode must survive closing and reopening a screen, and the component
 * description must list the band centres. FFT data fed to the Visualizer shadow must reach the
 * meters through the shared band levels.
 */
package com.mx.solvivia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.mx.solvivia.mediaplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.IOException;

/** The Equalizer and Resampler screens, opened from the main screen's menu, with the one Service. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    private final Host host = new Host();

    @Before
    public void start() throws IOException {
        host.addTracks("examples/tracks.txt");
        host.start();
        host.act("menu_eq");
    }

    @Test
    public void slidersShowTheServiceEqualizerAndSetIt() {
        assertEquals("50", host.shows("bar03"));
        host.act("slide bar03 25");
        // A dialog pausing and resuming the screen must not lose the band just set.
        host.act("dialog");
        host.act("slide preamp 75");
        host.act("back");
        host.act("menu_eq");
        assertEquals("25", host.shows("bar03"));
        assertEquals("75", host.shows("preamp"));
        // An untouched band keeps its starting position.
        assertEquals("50", host.shows("bar04"));
    }

    @Test
    public void showsTheComponentDescription() {
        assertTrue(host.shows("text_desc").startsWith("17-band equalizer, half-octave bands at 55 Hz, 78 Hz, 110 Hz"));
    }

    @Test
    public void metersFollowTheBandLevelsOfWhatPlays() throws InterruptedException {
        // The Visualizer exists because opening the Equalizer screen led to a GET_EQ_FD.
        ShadowVisualizer visualizer = shadowOf(host.service.mVisualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getSamplingRate() {
                return 44100000;
            }

            @Override
            public int getFft(byte[] fft) {
                fft[14] = 30; // bin 7, 301 Hz: band 5, energy 900, meter ln 30 * 20
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        // Polls for up to 100 * 50 ms of real time until the screen has refreshed its meters from
        // the shared levels.
        for (int i = 0; i < 100 && !"0".equals(host.shows("dbar00")); i++) {
            Thread.sleep(50);
        }
        assertEquals("0", host.shows("dbar00"));
        assertEquals("68", host.shows("dbar05"));
    }

    @Test
    public void aClosedScreensMetersStop() throws InterruptedException {
        // Keeps a meter of a screen about to close; after back, nothing may overwrite the 100 set
        // on it.
        ProgressBar meter = host.top().findViewById(R.id.dbar00);
        host.act("back");
        meter.setProgress(100);
        Thread.sleep(200);
        assertEquals(100, meter.getProgress());
    }

    @Test
    public void resamplerShowsTheServiceModeAndSetsIt() {
        host.act("back");
        host.act("menu_resampler");
        assertTrue(host.screen().contains("(x) Zero-order hold\n( ) Linear\n( ) Cubic"));
        assertTrue(host.endsWithAd(R.id.layout_resampler));
        // Held across the close, so a later reply can be shown to reach only the new screen.
        RadioButton closedZoh = host.top().findViewById(R.id.opt_zoh);
        host.act("back");
        host.act("menu_resampler");
        host.act("opt_cubic");
        host.act("back");
        host.act("menu_resampler");
        assertTrue(host.screen().contains("( ) Zero-order hold\n( ) Linear\n(x) Cubic"));
        assertTrue(closedZoh.isChecked()); // a closed screen takes no replies
    }
}
