/*
 * Reads a file's tags off the main thread: doInBackground opens the first address with a
 * MediaMetadataRetriever and turns its tags into a TrackInfo, and onPostExecute hands that result,
 * which may be null, to the listener on the main thread.
 */
package com.velsatia.JustinBieber10000Hours;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote file (an http(s) address) or of a local file path.
 */
class StreamMetadataTask extends AsyncTask<String, Void, TrackInfo> implements MetadataLoader {
    private final TrackInfoListener listener;

    StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network addresses use the overload that takes request headers, here an empty map;
            // any other string is opened as a file path.
            if (AudioItem.isNetworkUri(uris[0])) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open or read yields null, the same value the listener
            // gets for a file without tags.
            return null;
        } finally {
            // Runs on success and on failure alike.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onGetTrackInfo(trackInfo);
    }
}
