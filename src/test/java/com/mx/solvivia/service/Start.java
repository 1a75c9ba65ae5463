/*
 * Drives one Host through a scripted session and asserts nothing. Tracks go in before start, and
 * each step is echoed above the screen it leads to, so the output reads as a transcript.
 */
package com.mx.solvivia.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Starts the app with Robolectric as its host (not part of the normal test run):
 *   mvn test -Dtest=Start -Dtracks=examples/tracks.txt [-Dsteps="tap 0, btn_next, menu_settings"]
 * Puts the tracks ("title | artist | album | duration in ms" a line) into the device's media store,
 * launches MainActivity, grants its permissions, then does each step (see Host.act) and prints
 * what the top screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws IOException {
        Host host = new Host();
        host.addTracks(System.getProperty("tracks", "examples/tracks.txt"));
        host.start();
        System.out.print(host.screen());
        // With no steps given, split yields one empty string, which the blank check skips, as it
        // does entries from doubled commas; the step is trimmed only for the echo.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isBlank()) {
                host.act(step);
                System.out.print("> " + step.trim() + "\n" + host.screen());
            }
        }
    }
}
