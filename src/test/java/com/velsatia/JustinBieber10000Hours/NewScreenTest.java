/*
 * Runs every test once for each of the two screen classes, named after the class by the parameter
 * pattern. Each test opens the screen through Screen on an AppHost, waits for its four track rows
 * to appear, then checks the title, row texts and saved playlist file, or taps a row and waits for
 * the player to prepare it. The host is destroyed after each run.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of the screens Audio596679 and Audio596680, tried as a user would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NewScreenTest {
    private final Class<? extends Activity> type;
    private final AppHost host = new AppHost();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio596679.class}, {Audio596680.class}});
    }

    public NewScreenTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void opensWithThePlaylistItsManagerExpands() {
        final Screen screen = new Screen(host, type).open();
        // Rows are filled asynchronously after the manager expands the playlist, so the test polls
        // until all four exist.
        host.waitUntil(() -> screen.rows().getChildCount() == 4);
        assertEquals(type == Audio596679.class ? "Audio 596679" : "Audio 596680", screen.activity.getTitle());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4"),
                Arrays.asList(screen.row(0), screen.row(1), screen.row(2), screen.row(3)));
        // The file is named from the screen's simple class name, the same name
        // PlaylistManagerTest's cycle saves to.
        assertTrue(host.app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
    }

    @Test
    public void tappedTrackPlays() {
        final Screen screen = new Screen(host, type).open();
        host.waitUntil(() -> screen.rows().getChildCount() == 4);
        screen.tap(2);
        // The uri is only checked once the player has prepared, as the tap starts playback
        // asynchronously; index 2 is track3.mp3.
        host.waitUntil(() -> screen.player().isPrepared());
        assertEquals("track3.mp3", screen.player().getCurrentItem().uri);
        assertTrue(screen.isCurrent(2) && !screen.isCurrent(0));
    }
}
