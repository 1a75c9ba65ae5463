package com.mx.solvivia.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app with Robolectric as its host (not part of the normal test run):
 *   mvn test -Dtest=Start -Dtracks=examples/tracks.txt [-Dsteps="tap 0; btn_next; menu_settings"]
 * Puts the tracks ("title | artist | album | duration in ms" a line) into the device's media store,
 * launches MainActivity, grants its permissions, then does each step (see Host.act) and prints
 * what the top screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws IOException {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("tracks", "examples/tracks.txt")))) {
            String[] fields = line.split("\\|");
            if (fields.length == 4) {
                host.addTrack(fields[0].trim(), fields[1].trim(), fields[2].trim(), Integer.parseInt(fields[3].trim()));
            }
        }
        host.start();
        System.out.print(host.screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                host.act(step);
                System.out.print("> " + step.trim() + "\n" + host.screen());
            }
        }
    }
}
