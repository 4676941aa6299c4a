/*
 * Produces the text for the track info dialog and fills its views. stats turns a stream server's
 * status into five lines of text. The public fill sets the title, passes each of the five optional
 * texts to the private fill to show or hide its row, and then restores the scroll offset.
 */
package com.velsatia.JustinBieber10000Hours;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Fills the track info dialog (R.layout.audio_track_info) of the screens Audio596679 and
 * Audio596680.
 */
final class TrackInfoViews {
    private TrackInfoViews() {
    }

    /**
     * The stream server's status, one line each.
     */
    static String stats(Context context, TrackMetadata metadata) {
        // The platform line separator joins the five lines: online state, current and unique
        // listeners, peak, maximum, and bitrate.
        final String separator = System.getProperty("line.separator");
        // Any non-zero onlineStatus counts as online, not only 1.
        return context.getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator + context.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + separator + context.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + separator + context.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + separator + context.getString(R.string.metadata_bitrate, metadata.bitrate);
    }

    /**
     * Shows the texts in the dialog's rows; a row without text is hidden with its heading and
     * line. The view then scrolls to the given offset.
     */
    static void fill(View view, String title, String artist, String album, String year, String shoutcast,
                     String description, final int scrollY) {
        ((TextView) view.findViewById(R.id.title_text)).setText(title == null || title.length() == 0
                ? view.getContext().getString(R.string.track_has_no_title) : title);
        fill(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        fill(view, R.id.album_heading, R.id.album_line, R.id.album_text, album);
        fill(view, R.id.year_heading, R.id.year_line, R.id.year_text, year);
        fill(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        fill(view, R.id.description_heading, R.id.description_line, R.id.description_text, description);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        // The scroll is posted rather than done at once because the rows have just changed
        // visibility and have not been laid out again, so an immediate scrollTo would work against
        // the old content height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });
    }

    private static void fill(View view, int heading, int line, int text, String value) {
        // Both null and "" hide the row; the text is set either way, so a hidden row holds no
        // older value.
        final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(heading).setVisibility(visibility);
        view.findViewById(line).setVisibility(visibility);
        ((TextView) view.findViewById(text)).setText(value);
        view.findViewById(text).setVisibility(visibility);
    }
}
