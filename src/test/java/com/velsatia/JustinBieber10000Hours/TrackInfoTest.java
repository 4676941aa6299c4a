/*
 * Runs one Robolectric test per listed activity class, checking the track-info dialog that a row's
 * context menu opens. Each run passes the LocalServer to Screen.savePlaylist and makes the server
 * and the metadata shadows answer for a status page, an asset and a remote URL. It then opens the
 * dialog for rows 2, 0 and 1 in turn and reads the dialog's text views. The AppHost field is
 * shared by every step and destroyed after each run.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * The track info of a row, from its context menu, in every screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Activity class under test in this run, taken from the parameter list.
     */
    private final Class<? extends Activity> type;
    private final AppHost host = new AppHost();

    /**
     * Gives one run per activity class, and {0} names each run after its class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio596658.class}, {Audio596679.class}, {Audio596680.class}, {Audio596684.class}});
    }

    public TrackInfoTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private View infoRow(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Gives an empty string both when the latest dialog lacks the view and when the view is not
     * VISIBLE, so assertEquals with "" covers a hidden field as well as an absent one.
     */
    private String info(int id) {
        final TextView text = (TextView) infoRow(id);
        return text != null && text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void showsTrackInfoOfAssetsRemoteFilesAndLiveStreams() throws IOException {
        try (LocalServer server = new LocalServer()) {
            Screen.savePlaylist(host, type, server);
            server.reply("/7.html", 200, "text/html", "<html><body>5,1,9,50,4,128,On Air</body></html>".getBytes());
            MetadataTaskTest.registerTags(host.app.getAssets().openFd("track1.mp3"), "Artist 1", "Album 1", "2001");
            ShadowMediaMetadataRetriever.addMetadata(server.url("/remote.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            final Screen screen = new Screen(host, type).open();
            // The info dialog of the live stream comes first: Robolectric prepares a managed
            // dialog only when it creates it, where Android prepares it each time it is shown.
            screen.rowMenu(2, "Track info");
            // The fields are filled in after the dialog opens, so each section waits on one field
            // before asserting the others.
            host.waitUntil(() -> info(R.id.shoutcast_text).startsWith("Online"));
            assertTrue(info(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
            assertEquals("Live\n\nOn Air", info(R.id.title_text));
            assertEquals("", info(R.id.artist_text));
            screen.rowMenu(0, "Track info");
            host.waitUntil(() -> "Artist 1".equals(info(R.id.artist_text)));
            assertEquals("2001", info(R.id.year_text));
            assertEquals("First track", info(R.id.description_text));
            assertEquals("", info(R.id.shoutcast_text));
            screen.rowMenu(1, "Track info");
            host.waitUntil(() -> "Band".equals(info(R.id.artist_text)));
            assertEquals("", info(R.id.album_text));

            // Opening dialog 3 directly, with no row picked from a menu, is expected to end in the
            // failure toast.
            screen.activity.showDialog(3);
            screen.settle();
            assertEquals("Unable to get track info", screen.toast());
        }
    }
}
