/*
 * Reads one audio asset's tags in the background: doInBackground points a MediaMetadataRetriever
 * at the descriptor's slice of the asset file and builds a TrackInfo, and onPostExecute gives it,
 * or null on failure, to the listener on the main thread.
 */
package com.velsatia.JustinBieber10000Hours;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset file and closes the file.
 */
class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements MetadataLoader {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The descriptor is closed on every path, and an empty argument array also ends in null,
        // since its exception is caught below.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.from(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onGetTrackInfo(trackInfo);
    }
}
