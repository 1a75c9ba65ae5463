/*
 * Checks the main screen and Settings end to end through Host. It covers permissions and the
 * artist-sorted library, playing a tapped row, the pause and shuffle modes against Service's
 * state, and next and previous in order and in shuffle. It also covers search, fast scrolling,
 * exit, and how the sort and path preferences reshape the playlist.
 */
package com.mx.solvivia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mx.solvivia.mediaplayer.MainActivity;
import com.mx.solvivia.mediaplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's jobs and Settings, through MainActivity and the one Service. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Host host = new Host();
    private MainActivity main;

    @Before
    public void start() throws IOException {
        host.addTracks("examples/tracks.txt");
        main = host.start();
    }

    /** Asks the Service for its state, as the screen does after each click. */
    private String pauseIcon() {
        // Needed because a track's end changes Service's state without any click that would
        // refresh the icon.
        main.startService(new Intent(main, Service.class).putExtra("op", Service.IntentOperation.GET_STATE));
        host.run();
        return host.shows("btn_pause");
    }

    @Test
    public void opensWithPermissionsAndListsTheLibrarySortedByArtist() {
        // RECORD_AUDIO is requested because the Visualizer behind the meters needs it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
        // Rows read title | artist | album, in the default artist order.
        assertEquals(Arrays.asList("Northbound | Aster Lane | Static Fields", "Copper Sky | Delta Nine | Static Fields",
                "Quiet Engine | Marlow | Low Tide", "Paper Moons | Marlow | Night Shift",
                "Harbour Lights | Wren Avenue | Low Tide"), host.rows());
        assertTrue(host.endsWithAd(R.id.layout_main_content));
        MainActivity again = host.start();
        assertNull(shadowOf(again).getLastRequestedPermission()); // granted: asked once
        assertEquals(5, host.rows().size());
    }

    @Test
    public void tappedRowPlaysAndShowsArtistAndTitle() {
        assertEquals("ic_play", host.shows("btn_pause"));
        host.act("tap 2");
        assertEquals("Marlow - Quiet Engine", host.shows("text_status"));
        assertEquals("ic_pause", host.shows("btn_pause"));
    }

    @Test
    public void refreshListsANewTrackAndOneWithNoArtistShowsItsTitleAlone() {
        // An empty artist sorts before every other artist, so the new track becomes row 0.
        host.addTrack("Untagged", "", "", 1000);
        host.act("menu_refresh");
        assertEquals("Untagged |  |", host.rows().get(0));
        host.act("tap 0");
        assertEquals("Untagged", host.shows("text_status"));
    }

    @Test
    public void pauseButtonFollowsTheServiceState() {
        host.act("btn_pause");
        assertEquals("ic_play", host.shows("btn_pause")); // nothing open: RESUME does nothing
        host.act("tap 0");
        host.act("btn_pause");
        assertEquals("ic_play", host.shows("btn_pause"));
        host.act("wait 200000");
        assertEquals("Aster Lane - Northbound", host.shows("text_status")); // paused: no end
        host.act("btn_pause");
        assertEquals("ic_pause", host.shows("btn_pause"));
    }

    @Test
    public void nextAndPreviousGoInOrderOrThroughTheShuffleHistory() {
        // Clicking twice moves from SHUFFLE through REPEAT to NONE.
        host.act("btn_shuffle");
        host.act("btn_shuffle"); // NONE
        // From the last row, next wraps to row 0, and two previous steps wrap back to row 4 and
        // then row 3.
        host.act("tap 4");
        host.act("btn_next");
        assertEquals("Aster Lane - Northbound", host.shows("text_status"));
        host.act("btn_previous");
        host.act("btn_previous");
        assertEquals("Marlow - Paper Moons", host.shows("text_status"));

        host.act("btn_shuffle"); // SHUFFLE
        // In shuffle, previous walks back through earlier draws, and next after that replays the
        // draw it left.
        host.act("btn_next");
        String first = host.shows("text_status");
        host.act("btn_next");
        String second = host.shows("text_status");
        host.act("btn_next");
        host.act("btn_previous");
        assertEquals(second, host.shows("text_status"));
        host.act("btn_previous");
        assertEquals(first, host.shows("text_status"));
        host.act("btn_next");
        assertEquals(second, host.shows("text_status"));
    }

    @Test
    public void shuffleButtonCyclesAndTheServiceFollowsAtATracksEnd() {
        host.act("btn_shuffle");
        assertEquals("ic_repeat", host.shows("btn_shuffle"));
        host.act("tap 0");
        // In REPEAT the end of row 0 opens row 0 again, and playback continues.
        host.act("wait 177000");
        assertEquals("Aster Lane - Northbound", host.shows("text_status"));
        assertEquals("ic_pause", pauseIcon());

        host.act("btn_shuffle");
        assertEquals("ic_none", host.shows("btn_shuffle"));
        // In NONE the end moves on to row 1; at row 4, the last, the end stops playback instead.
        host.act("wait 177000");
        assertEquals("Delta Nine - Copper Sky", host.shows("text_status"));
        host.act("tap 4");
        host.act("wait 186000");
        assertEquals("Wren Avenue - Harbour Lights", host.shows("text_status"));
        assertEquals("ic_play", pauseIcon()); // stopped after the last

        host.act("btn_shuffle");
        assertEquals("ic_shuffle", host.shows("btn_shuffle"));
        host.act("tap 0");
        host.act("wait 177000");
        assertEquals("ic_pause", pauseIcon()); // went on with a drawn track
    }

    @Test
    public void searchFiltersByTitleOrArtist() {
        assertNull(host.shows("edt_search"));
        host.act("menu_search");
        host.act("type edt_search MOON");
        assertEquals(Arrays.asList("Paper Moons | Marlow | Night Shift"), host.rows());
        host.act("type edt_search artist:marl");
        assertEquals(2, host.rows().size());
        host.act("type edt_search artist");
        assertEquals(0, host.rows().size());
        host.act("menu_search");
        assertNull(host.shows("edt_search"));
    }

    @Test
    public void fastScrollerMovesTheListAndShowsTheInitial() {
        for (int i = 0; i < 20; i++) {
            // Artists Z0 to Z19 sort after the five tracks, giving 25 rows, enough that the list
            // must scroll.
            host.addTrack("Track " + i, "Z" + i, "", 1000);
        }
        host.act("menu_refresh");
        // Dragging the fast scroller to the bottom must reach the last row, index 24, and show its
        // artist's initial.
        host.act("drag fastscroll 1");
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertEquals(24, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        assertTrue(host.screen().contains("\nZ\n"));
    }

    @Test
    public void exitShutsTheServiceDownAndCloses() {
        host.act("tap 0");
        host.act("menu_exit");
        assertTrue(main.isFinishing());
        // Service stopped itself, which shutdown does after releasing the player.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void settingsSortOrderReachesThePlaylist() {
        host.act("menu_settings");
        assertTrue(host.screen().contains("(x) Artist"));
        host.act("opt_sort_album");
        host.act("back");
        assertEquals(Arrays.asList("Harbour Lights", "Quiet Engine", "Paper Moons", "Copper Sky", "Northbound"),
                titles());
        host.act("menu_settings");
        host.act("opt_sort_path");
        host.act("back");
        assertEquals(Arrays.asList("Copper Sky", "Harbour Lights", "Northbound", "Paper Moons", "Quiet Engine"),
                titles());
    }

    @Test
    public void settingsPathFiltersAreSplitSavedAndReachThePlaylist() {
        host.act("menu_settings");
        assertTrue(host.endsWithAd(R.id.layout_settings));
        // Entry 2 of the spinner inserts the ${MUSIC_DIR} placeholder into the filter field.
        host.act("pick consts_spinner 2");
        assertEquals("${MUSIC_DIR}", host.shows("edt_filter"));
        // Entries split on ';'. The blank entry is dropped and the duplicate kept once, so only
        // tracks under the two prefixes remain.
        host.act("type edt_filter ${MUSIC_DIR}/Paper; ;${MUSIC_DIR}/Q;${MUSIC_DIR}/Q");
        host.act("back");
        assertEquals(Arrays.asList("Quiet Engine", "Paper Moons"), titles());
        host.act("menu_settings");
        String shown = host.shows("edt_filter");
        // The entries are saved without a fixed order, so either order is accepted, each entry
        // ending in ';'.
        assertTrue(shown, shown.equals("${MUSIC_DIR}/Paper;${MUSIC_DIR}/Q;") || shown.equals("${MUSIC_DIR}/Q;${MUSIC_DIR}/Paper;"));
        host.act("pick consts_spinner 1");
        // Entry 1 appends ';' and ${EXT_DIR} after what the field already holds.
        assertTrue(host.shows("edt_filter").endsWith(";${EXT_DIR}"));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (String row : host.rows()) {
            // The title is everything before the first " |".
            titles.add(row.substring(0, row.indexOf(" |")));
        }
        return titles;
    }
}
