package com.velsatia.JustinBieber10000Hours;

import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page (/7.html) of a live stream's server: one line of current listeners,
 * stream status, peak, max and unique listeners, bitrate and song title. A failure is reported
 * through onHtmlError with the stream's uri and a code: -1 when the server has no such page,
 * -2 when it cannot be reached, -3 when the page is not a status line. The lookup always ends
 * with onGetTrackMetadata, given TrackMetadata.empty() after a failure.
 */
class HttpMetadataTask extends AsyncTask<String, Void, TrackMetadata> implements MetadataLoader {

    interface Listener {
        void onGetTrackMetadata(TrackMetadata metadata);

        void onHtmlError(String html, int statusCode);
    }

    private static final int MAX_PAGE = 16384;
    private final Listener listener;
    private String uri;
    private int errorCode;

    HttpMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(uri);
            // Only the stream's protocol, host and port are kept, so its path and query never
            // reach the status request. A port of -1 means the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Without a browser's name the server answers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Reading the content type opens the connection. Without a text/ type the body is
            // treated as no status page, not as a bad status line.
            final String type = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/")) {
                return failed(-1);
            }
            final byte[] page = new byte[MAX_PAGE];
            int length = 0;
            try (InputStream in = connection.getInputStream()) {
                // At most MAX_PAGE bytes are kept. A longer page is cut at 16384, and the end of
                // the title may be cut with it.
                for (int count; length < MAX_PAGE && (count = in.read(page, length, MAX_PAGE - length)) > 0; ) {
                    length += count;
                }
            }
            // ISO-8859-1 maps every byte to a char, so decoding never fails. The limit of 7 keeps
            // commas inside the title: "12,1,40,100,9,128,A, B" gives a last field of "A, B".
            final String[] fields = new String(page, 0, length, StandardCharsets.ISO_8859_1)
                    .replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return failed(-3);
            }
            final TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.onlineStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = Html.fromHtml(fields[6].trim()).toString();
            return metadata;
        } catch (NumberFormatException e) {
            return failed(-3);
        } catch (MalformedURLException | ClassCastException e) {
            return failed(-1);
        } catch (IOException e) {
            return failed(-2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Set once per task; an AsyncTask runs only once, so the code is never reset.
     */
    private TrackMetadata failed(int code) {
        errorCode = code;
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // The error comes before the metadata, so a listener sees the code before the empty
        // result.
        if (errorCode != 0) {
            listener.onHtmlError(uri, errorCode);
        }
        listener.onGetTrackMetadata(metadata);
    }
}
