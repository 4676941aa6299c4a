/*
 * Downloads files for the audio cache on a pool of two threads, with one Download task per source
 * uri. Each task is started by a start intent whose extras name the source, the target path, a
 * timestamp and options. A task writes into a .part file beside the target, renames it into place
 * once complete, and broadcasts each stage with the request's extras copied in. A cancel intent
 * flags the matching task, which stops at its next read. When the last task finishes, the service
 * stops itself with the latest start id.
 */
package com.velsatia.JustinBieber10000Hours;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files for the audio cache over http(s), through a temporary file next to the
 * target, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts
 * that carry the request's extras.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.velsatia.JustinBieber10000Hours.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL = 500L;

    /**
     * Two downloads run at once, and further ones queue in the executor.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Holds the live tasks by source uri. A second request for the same uri replaces the entry
     * while the earlier task keeps running; finished removes an entry only while it still maps to
     * the finishing task.
     */
    private final ConcurrentHashMap<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * stopSelf(lastStartId) stops the service only if no newer start arrived since. volatile
     * because worker threads read it.
     */
    private volatile int lastStartId;

    private void broadcast(String name, Intent request, Intent extras) {
        // The request's extras go in first and the outcome's extras after them, so a receiver sees
        // the same fields it sent.
        final Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final long timestamp;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            // The time of the request: a cancel carrying an older timestamp leaves this task
            // running.
            timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        }

        /**
         * Takes effect at the next block of data.
         */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
            final File temp = new File(target.getPath() + ".part");
            try {
                // Without OVERWRITE, an existing target counts as downloaded at once, with no
                // network access.
                if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
                    broadcast("DOWNLOADED", request, null);
                    return;
                }
                if (!AudioItem.isNetworkUri(fromUri)) {
                    throw new IOException("Not an http(s) address: " + fromUri);
                }
                broadcast("DOWNLOADING", request, null);
                download(target, temp);
                // A cancel seen during the loop reports CANCELLED, and save has already deleted
                // the .part file.
                broadcast(cancelled ? "CANCELLED" : "DOWNLOADED", request, null);
            } catch (IOException | RuntimeException e) {
                // Any failure removes the partial file; a failure after a cancel reports CANCELLED
                // instead of ERROR.
                temp.delete();
                broadcast(cancelled ? "CANCELLED" : "ERROR", request,
                        new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
            } finally {
                // In finally, so it runs on every path, including the early DOWNLOADED return.
                finished(this);
            }
        }

        private void download(File target, File temp) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                save(connection, target, temp);
            } finally {
                connection.disconnect();
            }
        }

        private void save(HttpURLConnection connection, File target, File temp) throws IOException {
            // Allows 15 s to connect and 30 s between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Only 2xx answers are saved; any other code becomes an ERROR naming the code.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            // Reduced to the lower-case media type, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg" before the refused list is checked.
            final String type = connection.getContentType() != null
                    ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
            final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // An unknown length (-1) is reported as 0 total bytes.
            final long total = Math.max(connection.getContentLength(), 0);
            temp.getParentFile().mkdirs();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked before each 8 KiB read, and a read of -1 ends the
                // loop.
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // PROGRESS goes out at most every 500 ms. Because reported starts at 0, the
                    // first block always reports.
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL) {
                        reported = System.currentTimeMillis();
                        broadcast("PROGRESS", request, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                temp.delete();
                return;
            }
            // The old target is removed first, since renameTo may fail onto an existing file.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
        }
    }

    private void finished(Download download) {
        // The two-argument remove keeps a newer task registered for the same uri.
        downloads.remove(download.fromUri, download);
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for an unknown uri is answered with CANCELLED. A known task is cancelled
            // only when its timestamp is not newer than the cancel's; a cancel without a timestamp
            // counts as Long.MAX_VALUE and so cancels any task.
            final Download download = fromUri != null ? downloads.get(fromUri) : null;
            if (download == null) {
                broadcast("CANCELLED", intent, null);
            } else if (download.timestamp <= intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE)) {
                download.cancel();
            }
        } else if (fromUri != null) {
            final Download download = new Download(intent);
            downloads.put(fromUri, download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every task in the map is flagged. shutdown accepts no new work but lets started and
        // queued tasks run to their end.
        for (Download download : downloads.values()) {
            download.cancel();
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: returning null means clients cannot bind.
        return null;
    }
}
