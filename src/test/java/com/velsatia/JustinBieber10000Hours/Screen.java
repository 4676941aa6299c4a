/*
 * Drives one activity through Robolectric the way a user would: finding rows of its list, reading
 * views, tapping, using the options menu and row context menus, and reading toasts. The
 * constructor prepares the AppHost and builds the activity without creating it. So open(), or a
 * test's own controller.setup, must run before any view method. Each action ends in settle() so
 * the host gets a turn before the next check. savePlaylist writes a playlist file under the name
 * ScreenTest checks for, built from three item types.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the app as a user sees and touches it, with the host's part done by an AppHost.
 */
final class Screen {
    final AppHost host;
    final ActivityController<? extends Activity> controller;
    /**
     * Set by open(), or directly by a test that restores the activity from a Bundle.
     */
    Activity activity;

    Screen(AppHost host, Class<? extends Activity> type) {
        this.host = host;
        AudioServiceTest.registerMedia();
        host.serveBinds();
        // Only built here. Creating and resuming it is left to open() so a test can pass saved
        // state to setup instead.
        controller = Robolectric.buildActivity(type);
    }

    /** Opens the screen and waits for its list. */
    Screen open() {
        activity = controller.setup().get();
        host.waitUntil(() -> rows().getChildCount() > 0);
        return this;
    }

    /** Saves the screen's playlist file with an asset, a remote file and a live stream of the server. */
    static void savePlaylist(AppHost host, Class<? extends Activity> type, LocalServer server) throws IOException {
        final Playlist list = new Playlist("saved", "Saved");
        list.add(new AudioItem("track1.mp3", "Track 1", "First track", AudioItem.Type.ASSET));
        list.add(new AudioItem(server.url("/remote.mp3"), "Remote", "A remote file", AudioItem.Type.REMOTE));
        list.add(new AudioItem(server.url("/live"), "Live", "", AudioItem.Type.STREAM));
        list.timestamp = System.currentTimeMillis();
        // The file name joins the activity class's simple name with _playlist.json, giving one
        // file per screen class.
        new Playlist.PlaylistLoader(list).save(host.app, type.getSimpleName() + "_playlist.json");
    }

    ViewGroup rows() {
        // The rows are the children of the first child of the recycler view, so every row index
        // here counts within that inner group.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    String row(int index) {
        return ((TextView) rows().getChildAt(index).findViewById(R.id.audio_row_title)).getText().toString();
    }

    boolean isCurrent(int index) {
        final TextView title = (TextView) rows().getChildAt(index).findViewById(R.id.audio_row_title);
        // The current row is shown in bold. That may come from fake bold on the paint or from a
        // bold typeface, so both are checked.
        return title.getPaint().isFakeBoldText() || (title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(int row) {
        rows().getChildAt(row).performClick();
        settle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** Long-presses a row and returns the titles of its context menu. */
    List<String> rowMenu(int row) {
        final List<String> titles = new ArrayList<>();
        // The long press opens the context menu as an AlertDialog whose list adapter yields
        // MenuItems.
        final ListAdapter entries = longPress(row).getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        }
        // Dismissed so that the next long press finds its own dialog as the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    /** Long-presses a row and chooses the context menu entry with that title. */
    void rowMenu(int row, String title) {
        final AlertDialog dialog = longPress(row);
        final ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(title)) {
                dialog.getListView().performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        // If no entry has exactly that title, the test fails at once.
        throw new AssertionError("No entry " + title);
    }

    private AlertDialog longPress(int row) {
        rows().getChildAt(row).performLongClick();
        // Relies on the long click having opened a new dialog. The cast fails if the latest dialog
        // is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    void settle() {
        // The condition is true from the start, so this waits on nothing of its own; it only
        // passes through waitUntil after an action.
        host.waitUntil(() -> true);
    }
}
