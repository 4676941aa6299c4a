package com.velsatia.JustinBieber10000Hours;

import android.content.Context;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records by track uri, as kept in one cache file. Downloaded tracks are files
 * in one cache folder, named after a hash of their uri. Changes are reported to the status
 * listener. A null or empty uri names no track.
 */
public class AudioCacheMap {

    public interface ItemDeleteListener {
        void onItemDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A map that stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Marks the file format; load rejects a file that does not start with this value.
     */
    private static final int MAGIC = 0x41434d31;
    /**
     * One lock object per file name, kept for the life of the process.
     */
    private static final ConcurrentHashMap<String, Object> FILE_LOCKS = new ConcurrentHashMap<>();
    /**
     * Must be set through setDirectory before any path is built. Volatile so the services' worker
     * threads see the value set elsewhere.
     */
    private static volatile File directory;

    AudioCacheApi.StatusListener statusListener;
    ItemDeleteListener deleteListener;
    /**
     * Concurrent because getItem and hasItem read without the map's monitor while the setters hold
     * it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(ItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the folder that holds the downloaded tracks.
     */
    static void setDirectory(File folder) {
        directory = folder;
    }

    /**
     * The lock that the services writing a cache file hold while they read and write it.
     */
    static Object fileLock(String name) {
        final Object lock = new Object();
        // When two threads race on a new name, the loser's object is dropped and both use the one
        // stored first.
        final Object known = FILE_LOCKS.putIfAbsent(name, lock);
        return known != null ? known : lock;
    }

    private static boolean isKey(String uri) {
        return uri != null && uri.length() > 0;
    }

    /**
     * A hash of the uri, with the extension of its last path segment when it has a short one.
     */
    static String fileNameForUri(String uri) {
        String extension = "";
        final String path = uri.replaceAll("[?#].*$", "");
        final int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/') && path.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = path.substring(dot);
        }
        try {
            // The hash covers the whole uri, query included, so two query strings give two files.
            // MD5 gives 128 bits, and %032x keeps the leading zeros BigInteger drops, so every
            // name has 32 hex digits.
            final byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public CacheItem getItem(String uri) {
        final CacheItem item = isKey(uri) ? items.get(uri) : null;
        // Never null: an unknown or invalid uri gives the empty item.
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        return isKey(uri) && items.containsKey(uri);
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * Callers hold this map's monitor and pass a valid key. Every change stamps modified, which
     * mergeFrom uses to pick the newer record.
     */
    private CacheItem itemToChange(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            item.fileName = fileNameForUri(uri);
            items.put(uri, item);
        }
        item.modified = System.currentTimeMillis();
        return item;
    }

    /**
     * Called after the monitor is released, so the listener does not run under the map's lock.
     */
    private void changed(String uri, CacheItem.CacheState state) {
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        if (this == EMPTY || !isKey(uri) || state == null) {
            return;
        }
        synchronized (this) {
            // An unchanged value neither restamps the record nor notifies.
            if (hasItem(uri) && getItem(uri).state == state) {
                return;
            }
            itemToChange(uri).state = state;
        }
        changed(uri, state);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        if (this == EMPTY || !isKey(uri)) {
            return;
        }
        final CacheItem item;
        synchronized (this) {
            if (hasItem(uri) && getItem(uri).downloaded == downloaded) {
                return;
            }
            item = itemToChange(uri);
            item.downloaded = downloaded;
        }
        changed(uri, item.state);
    }

    /**
     * Stores the playback position; resetting an unknown track to 0 leaves it unknown.
     */
    public void setProgress(String uri, int progress) {
        if (this == EMPTY || !isKey(uri) || (progress == 0 && !hasItem(uri))) {
            return;
        }
        final CacheItem item;
        synchronized (this) {
            if (getItem(uri).progress == progress) {
                return;
            }
            item = itemToChange(uri);
            item.progress = progress;
        }
        changed(uri, item.state);
    }

    public void setTempPath(String uri, String path) {
        if (this != EMPTY && isKey(uri)) {
            synchronized (this) {
                itemToChange(uri).tempPath = path;
            }
        }
    }

    /**
     * Where a download of the track is written until it is complete.
     */
    public String getTempPath(String uri) {
        // Derived from the final path: ".../abc.mp3" downloads into ".../abc.mp3.part".
        return getFilePath(uri) + ".part";
    }

    /**
     * The path of a track's file, given its uri or the file's name in the cache folder.
     */
    public String getFilePath(String key) {
        if (!isKey(key)) {
            return "";
        }
        if (key.startsWith("/")) {
            return key;
        }
        final CacheItem item = items.get(key);
        if (item != null && item.fileName.length() > 0) {
            return getDirectory() + "/" + item.fileName;
        }
        if (!key.contains("/") && !key.contains(":") && !key.contains("?")) {
            return getDirectory() + "/" + key;
        }
        return getDirectory() + "/" + fileNameForUri(key);
    }

    public String getDirectory() {
        return directory.getAbsolutePath();
    }

    /**
     * Takes the other map's records; where both have a track, the newer record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (this == EMPTY || other == null) {
            return;
        }
        synchronized (this) {
            // The records come from the other map's snapshot, so after the merge the two maps
            // share no CacheItem objects.
            for (CacheItem theirs : other.snapshot()) {
                final CacheItem ours = items.get(theirs.uri);
                // On equal timestamps the other map's record wins.
                if (ours == null || theirs.modified >= ours.modified) {
                    items.put(theirs.uri, theirs);
                }
            }
        }
    }

    /**
     * Copies are made under the monitor, so a save writes one consistent state and callers can
     * read the list without the lock.
     */
    synchronized List<CacheItem> snapshot() {
        final List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    /**
     * Writes the records to the named file in the app's files folder, whole or not at all.
     */
    void save(Context context, String name) throws IOException {
        // AtomicFile writes a new file and swaps it in on finishWrite. failWrite drops the new
        // file, so the previous one stays readable.
        final AtomicFile file = new AtomicFile(context.getFileStreamPath(name));
        final FileOutputStream stream = file.startWrite();
        try {
            final DataOutputStream out = new DataOutputStream(stream);
            final List<CacheItem> copies = snapshot();
            // The field order here must match the order in which load reads them.
            out.writeInt(MAGIC);
            out.writeInt(copies.size());
            for (CacheItem item : copies) {
                out.writeUTF(item.uri);
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeUTF(item.tempPath);
                out.writeLong(item.modified);
            }
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    /**
     * Reads the named file; a download that was running when it was saved is queued again.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        final File file = context.getFileStreamPath(name);
        // A missing file raises FileNotFoundException, which the loader reports as FILE_NOT_FOUND
        // and the updater replaces with a new map.
        if (!file.isFile()) {
            throw new FileNotFoundException(name);
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not an audio cache file: " + name);
            }
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                item.uri = in.readUTF();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                final String state = in.readUTF();
                for (CacheItem.CacheState known : CacheItem.CacheState.values()) {
                    if (known.name().equals(state)) {
                        // No download runs for a freshly read map, so an interrupted one is queued
                        // again. An unknown state name leaves the record's default state.
                        item.state = known == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : known;
                    }
                }
                item.progress = in.readInt();
                item.tempPath = in.readUTF();
                item.modified = in.readLong();
                // The record keeps its saved modified time, so later merges compare against the
                // time of the last change.
                map.items.put(item.uri, item);
            }
        }
        return map;
    }
}
