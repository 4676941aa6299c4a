/*
 * Runs every test once for each of the two activity classes, with a fresh AppHost per test that
 * tearDown destroys. Each test opens a Screen and acts through it. Some tests use the playlist the
 * screen loads on its own: four tracks titled Track 1 to Track 4. Others first save a playlist
 * with Screen.savePlaylist against a LocalServer, so rows 0, 1 and 2 are an asset, a remote file
 * and a live stream. Checks then look at the player and cache services, started intents, dialogs
 * and toasts, using host.waitUntil wherever a result comes after work that is not done at once.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * Each job of the two full screens, tried as a user would; the track info of every screen is
 * tried in TrackInfoTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private final Class<? extends Activity> type;
    private final AppHost host = new AppHost();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The name pattern {0} puts the activity class in each test's name.
        return Arrays.asList(new Object[][]{{Audio596658.class}, {Audio596684.class}});
    }

    public ScreenTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysTheFirstTrack() {
        final Screen screen = new Screen(host, type).open();
        // The list and the player arrive separately, so the test waits for both four rows and a
        // prepared player.
        host.waitUntil(() -> screen.rows().getChildCount() == 4 && screen.player().isPrepared());
        assertEquals(screen.activity.getString(type == Audio596658.class ? R.string.Audio596658_activity_title
                : R.string.Audio596684_activity_title), screen.activity.getTitle());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4"),
                Arrays.asList(screen.row(0), screen.row(1), screen.row(2), screen.row(3)));
        assertTrue(screen.isCurrent(0) && !screen.isCurrent(1));
        assertEquals("Track 1", screen.text(R.id.track_title));
        // Opening the screen leaves a playlist file under the screen's name.
        assertTrue(host.app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
    }

    @Test
    public void playsFromTheListAndTheMusicBar() {
        final Screen screen = new Screen(host, type).open();
        host.waitUntil(() -> screen.rows().getChildCount() == 4);
        screen.tap(1);
        // Tapping row 1 plays Track 2, whose total time reads 0:10. The test waits for the clock
        // to reach 0:02 to know it is really playing.
        host.waitUntil(() -> "Track 2".equals(screen.text(R.id.track_title)) && screen.player().isPrepared());
        assertTrue(screen.isCurrent(1));
        assertEquals("0:10", screen.text(R.id.time_total));
        host.waitUntil(() -> screen.text(R.id.time_current).equals("0:02"));
        assertTrue(screen.shown(R.id.pause) && !screen.shown(R.id.play));

        screen.click(R.id.pause);
        assertTrue(screen.player().isPaused() && screen.shown(R.id.play));
        final View time = screen.activity.findViewById(R.id.time_current);
        // While paused, the current time is expected to blink, so the view must go invisible and
        // then visible again.
        host.waitUntil(() -> time.getVisibility() == View.INVISIBLE);
        host.waitUntil(() -> time.getVisibility() == View.VISIBLE);
        screen.click(R.id.play);
        assertTrue(screen.player().isPlaying());

        screen.click(R.id.next);
        host.waitUntil(() -> "Track 3".equals(screen.text(R.id.track_title)));
        assertTrue(screen.isCurrent(2));
        // Previous from Track 3 returns to index 1 in the service's own playlist.
        screen.click(R.id.prev);
        host.waitUntil(() -> "Track 2".equals(screen.text(R.id.track_title)));
        assertEquals(1, screen.player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void aNewLaunchLeavesTheTrackThatPlays() {
        final Screen screen = new Screen(host, type).open();
        host.waitUntil(() -> screen.rows().getChildCount() == 4);
        screen.tap(1);
        host.waitUntil(() -> screen.player().isPrepared());
        // On a device, the new screen's connection to the player may come after its playlist.
        shadowOf(host.app).declareActionUnbindable("com.velsatia.JustinBieber10000Hours.audio.action.START");
        // Counted before the second screen opens, so the connection at index bound is the one the
        // new screen makes.
        final int bound = shadowOf(host.app).getBoundServiceConnections().size();
        final Screen again = new Screen(host, type).open();
        host.waitUntil(() -> again.rows().getChildCount() == 4);
        // The connection is delivered by hand, after the new list is shown, with the binder of the
        // service that is already playing.
        shadowOf(host.app).getBoundServiceConnections().get(bound).onServiceConnected(
                new ComponentName(host.app, AudioService.class), screen.player().onBind(new Intent()));
        again.settle();
        // The later connection must not restart the list: track2.mp3 keeps playing and row 1 stays
        // current.
        assertEquals("track2.mp3", again.player().getCurrentItem().uri);
        assertTrue(again.player().isPlaying() && again.isCurrent(1));
    }

    @Test
    public void aTrackInfoLookupRestoredBeforeThePlaylistGoesOn() {
        final Screen screen = new Screen(host, type);
        final Bundle saved = new Bundle();
        // The Bundle holds the item under the key from which the screen restores a pending track
        // info lookup.
        saved.putParcelable("GettingTrackInfo", new AudioItem("track1.mp3", "Track 1", "First track", AudioItem.Type.ASSET));
        // setup with saved state takes the place of open(), so the Screen's activity field is set
        // by hand.
        screen.activity = screen.controller.setup(saved).get();
        // Android shows the restored progress dialog again, before the playlist is loaded.
        screen.activity.showDialog(3);
        host.waitUntil(() -> {
            final View text = ShadowDialog.getLatestDialog().findViewById(R.id.description_text);
            return text != null && "First track".equals(((TextView) text).getText().toString());
        });
        // The list must still load after the dialog has shown the restored item's description.
        host.waitUntil(() -> screen.rows().getChildCount() > 0);
    }

    @Test
    public void shuffleAndRepeatComeBackAfterARestart() {
        final Screen screen = new Screen(host, type).open();
        // Each indicator click steps one mode and shows a toast: first shuffle on, then repeat of
        // one track.
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", screen.toast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", screen.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player().getRepeatMode());
        // The options menu then sets repeat of all tracks and turns shuffle off. One more
        // indicator click turns shuffle back on before the restart.
        screen.menu(R.id.repeat_mode_all);
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player().getShuffleMode());
        screen.click(R.id.indicator_shuffle);

        // The first activity is destroyed, so the modes checked below must come through the
        // restart and not from the first activity's views.
        screen.controller.pause().stop().destroy();
        final Screen again = new Screen(host, type).open();
        // The options menu is rebuilt so its checked items reflect the modes the new screen has.
        again.activity.invalidateOptionsMenu();
        again.settle();
        final Menu menu = shadowOf(again.activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, again.player().getShuffleMode());
    }

    @Test
    public void setsSoundsAfterTheUserAllowsItAndRefusesWhatCannotBeSet() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        final AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write settings starts denied, so confirming a notification sound must first send the
        // user to the system's write settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        try (LocalServer server = new LocalServer()) {
            Screen.savePlaylist(host, type, server);
            final Screen screen = new Screen(host, type).open();
            screen.rowMenu(0, "Set as notification sound");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            screen.settle();
            final ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The permission is allowed before the result comes back. The screen then asks for
            // external storage permission, and granting it lets the notification sound be set.
            shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.activity.onRequestPermissionsResult(shadowOf(screen.activity).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            host.waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

            // Row 2 is the live stream, which the screen refuses with a toast.
            screen.rowMenu(2, "Set as alarm sound");
            assertEquals("A live stream cannot be set as the alarm sound", screen.toast());
            // With storage removed the ringtone is refused with a toast. With no phone type, the
            // entry disappears from the row menu.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            screen.rowMenu(0, "Set as ringtone");
            assertEquals("No external storage to save the ringtone", screen.toast());
            shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertFalse(screen.rowMenu(0).contains("Set as ringtone"));
        }
    }

    @Test
    public void sharesARowOrWhatIsPlaying() throws IOException {
        try (LocalServer server = new LocalServer()) {
            Screen.savePlaylist(host, type, server);
            final Screen screen = new Screen(host, type).open();
            host.waitUntil(() -> screen.player().isPrepared());
            screen.rowMenu(1, "Share");
            // A row's share text names the row's title and its URL. The menu's share describes the
            // current track instead, here the asset Track 1 with no URL.
            assertEquals("Listening to Remote " + server.url("/remote.mp3"),
                    shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            screen.menu(R.id.share);
            final Intent share = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void refreshesStopsAndLooksForTheCurrentTrack() {
        final Screen screen = new Screen(host, type).open();
        host.waitUntil(() -> screen.rows().getChildCount() == 4 && screen.player().isPrepared());
        // The file is deleted first, so its reappearance shows that the refresh saved again.
        host.app.deleteFile(type.getSimpleName() + "_playlist.json");
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        // While the refresh runs, its menu item carries an action view, which is removed once the
        // file is written.
        assertTrue(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh).getActionView() != null);
        host.waitUntil(() -> host.app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
        assertEquals(null, shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(4, screen.rows().getChildCount());

        // After stop there is no current track, both in the title and for the menu's go-to entry.
        screen.menu(R.id.stop);
        assertTrue(screen.player().isStopped());
        assertEquals("No track", screen.text(R.id.track_title));
        screen.menu(R.id.goto_current_track);
        assertEquals("No current track", screen.toast());
    }

    @Test
    public void downloadsPlaysAndControlsARowFromItsMenu() throws IOException {
        try (LocalServer server = new LocalServer()) {
            Screen.savePlaylist(host, type, server);
            final CountDownLatch hold = new CountDownLatch(1);
            // hold goes to the server with the remote file's reply and is released only after the
            // cancel below.
            server.reply("/remote.mp3", 200, "audio/mpeg", new byte[30000], 10000, hold);
            final Screen screen = new Screen(host, type).open();
            final AudioCacheService cache = host.service(AudioCacheService.class);
            final String remote = server.url("/remote.mp3");
            // A remote row that is not yet downloaded offers the download and play entries.
            assertTrue(screen.rowMenu(1).containsAll(Arrays.asList("Download and play", "Download", "Play")));

            screen.rowMenu(1, "Download");
            host.waitUntil(() -> cache.getItem(remote).state == CacheItem.CacheState.DOWNLOADING);
            // Cancelling while DOWNLOADING, then releasing hold, must leave the item CANCELLED.
            screen.rowMenu(1, "Cancel download");
            hold.countDown();
            host.waitUntil(() -> cache.getItem(remote).state == CacheItem.CacheState.CANCELLED);
            // The second download runs with hold already released, so it can finish.
            screen.rowMenu(1, "Download");
            host.waitUntil(() -> cache.isDownloaded(remote));
            screen.rowMenu(1, "Delete download");
            // Deleting must clear both the cache state and the file on disk.
            host.waitUntil(() -> !cache.isDownloaded(remote) && !new File(cache.getFilePath(remote)).exists());

            screen.rowMenu(1, "Download and play");
            host.waitUntil(() -> screen.player().isPrepared() && remote.equals(screen.player().getCurrentItem().uri));
            // Once the row is playing, its menu offers playback entries and deletion instead.
            assertTrue(screen.rowMenu(1).containsAll(Arrays.asList("Pause", "Stop", "Restart", "Delete download")));
            // The player first passes 2000 ms, so a position under 1000 after Restart shows it
            // went back.
            host.waitUntil(() -> screen.player().getCurrentPosition() >= 2000);
            screen.rowMenu(1, "Restart");
            assertTrue(screen.player().getCurrentPosition() < 1000);
            screen.rowMenu(1, "Pause");
            assertTrue(screen.player().isPaused());
            screen.rowMenu(1, "Stop");
            assertTrue(screen.player().isStopped());
        }
    }
}
