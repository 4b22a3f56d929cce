/*
 * Loads the device's music from MediaStore off the main thread and serves it afterwards from
 * in-memory indexes. The constructor starts the load; loadSongs runs on a worker thread, and
 * onLoaded, posted to the main looper, swaps in the song list, an id map and two sorted groupings
 * before answering the waiting whenReady callbacks. loading stops a second load from starting
 * while one runs, and initialized, once set, is never cleared. Until the first load succeeds,
 * every query sees empty collections.
 */
package com.zalrirel.android.app.base.service.music2;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;

import com.zalrirel.android.app.base.service.player.MusicConfig;
import com.zalrirel.android.util.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The phone's songs from MediaStore's audio table, loaded on a background thread. The media id of
 * a song is its MediaStore id. Favourites are kept through MusicConfig.
 */
public class MusicLibrary {

    public interface LibraryReadyCallback {
        void onReady(boolean isDone);
    }

    private static final String TAG = "MusicLibrary";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LibraryReadyCallback> callbacks = new ArrayList<>();
    private boolean initialized;
    /**
     * True from startLoading until onLoaded, so a second startLoading before the result arrives
     * does nothing.
     */
    private boolean loading;

    /**
     * These start empty so the getters work before loading; onLoaded replaces each one with a
     * fresh instance rather than clearing it.
     */
    private List<MediaMetadataCompat> songs = new ArrayList<>();
    private Map<String, MediaMetadataCompat> songsById = new HashMap<>();
    private TreeMap<String, List<MediaMetadataCompat>> songsByArtist = new TreeMap<>();
    private TreeMap<String, List<MediaMetadataCompat>> songsByAlbum = new TreeMap<>();

    public MusicLibrary(Context context) {
        this.context = context;
        startLoading();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Calls back on the main thread once the songs are loaded; a failed load (false) is tried
     * again by the next call.
     */
    public void whenReady(LibraryReadyCallback callback) {
        // Already loaded: the callback runs at once on the caller's thread and is not posted.
        if (initialized) {
            callback.onReady(true);
        } else {
            // Every queued callback gets the outcome of the next finished load; startLoading is a
            // no-op when a load is already running.
            callbacks.add(callback);
            startLoading();
        }
    }

    private void startLoading() {
        if (loading) {
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the result, null on failure, is handed to the main
                // thread.
                final List<MediaMetadataCompat> loaded = loadSongs();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(loaded);
                    }
                });
            }
        }, TAG).start();
    }

    private List<MediaMetadataCompat> loadSongs() {
        Map<Long, String> albumArts = new HashMap<>();
        List<MediaMetadataCompat> loaded = new ArrayList<>();
        // Both queries sit in one try-with-resources, so both cursors are closed on return and on
        // an exception. Songs keep only rows whose IS_MUSIC is not 0, and they come sorted by
        // title.
        try (Cursor albums = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART}, null, null, null);
             Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, MediaStore.Audio.Media.TITLE)) {
            // Maps album id to album art path; a null album cursor leaves the map empty, and every
            // song then gets a null art URI.
            while (albums != null && albums.moveToNext()) {
                albumArts.put(albums.getLong(0), albums.getString(1));
            }
            while (cursor.moveToNext()) {
                // Columns are read by their position in the projection above: 0 id, 1 title, 2
                // artist, 3 album, 4 album id, 5 duration. Row id 42 becomes the media id "42".
                loaded.add(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Long.toString(cursor.getLong(0)))
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, cursor.getString(1))
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, cursor.getString(2))
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, cursor.getString(3))
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArts.get(cursor.getLong(4)))
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(5))
                        .build());
            }
            return loaded;
        } catch (RuntimeException e) {
            AppLogger.warnError(TAG, "loading the songs failed", e);
            return null;
        }
    }

    private void onLoaded(List<MediaMetadataCompat> loaded) {
        // Cleared before the callbacks run, so a callback that calls whenReady after a failure can
        // start a new load. On failure the previous collections and initialized stay as they were.
        loading = false;
        if (loaded != null) {
            songs = loaded;
            songsById = new HashMap<>();
            songsByArtist = new TreeMap<>();
            songsByAlbum = new TreeMap<>();
            for (MediaMetadataCompat song : loaded) {
                songsById.put(song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), song);
                group(songsByArtist, song.getString(MediaMetadataCompat.METADATA_KEY_ARTIST), song);
                group(songsByAlbum, song.getString(MediaMetadataCompat.METADATA_KEY_ALBUM), song);
            }
            initialized = true;
        }
        // Iterates a copy and clears first: callbacks queued while these run wait for the next
        // load instead of being answered with this result.
        List<LibraryReadyCallback> ready = new ArrayList<>(callbacks);
        callbacks.clear();
        for (LibraryReadyCallback callback : ready) {
            callback.onReady(loaded != null);
        }
    }

    private static void group(Map<String, List<MediaMetadataCompat>> groups, String key, MediaMetadataCompat song) {
        List<MediaMetadataCompat> group = groups.get(key);
        if (group == null) {
            group = new ArrayList<>();
            groups.put(key, group);
        }
        group.add(song);
    }

    /**
     * These are TreeMap keys, so names come in case-sensitive String order: "Zed" sorts before
     * "abba".
     */
    public Iterable<String> getArtists() {
        return songsByArtist.keySet();
    }

    public Iterable<String> getAlbums() {
        return songsByAlbum.keySet();
    }

    public List<MediaMetadataCompat> getAllSongs() {
        return songs;
    }

    /**
     * Returns the library's own group list, not a copy; an unknown name gives an immutable empty
     * list.
     */
    public List<MediaMetadataCompat> getSongsByArtist(String artist) {
        List<MediaMetadataCompat> found = songsByArtist.get(artist);
        return found != null ? found : Collections.<MediaMetadataCompat>emptyList();
    }

    public List<MediaMetadataCompat> getSongsByAlbum(String album) {
        List<MediaMetadataCompat> found = songsByAlbum.get(album);
        return found != null ? found : Collections.<MediaMetadataCompat>emptyList();
    }

    /**
     * Scans every song and asks MusicConfig about each id, keeping the title order of songs.
     */
    public List<MediaMetadataCompat> getFavorites() {
        List<MediaMetadataCompat> favorites = new ArrayList<>();
        for (MediaMetadataCompat song : songs) {
            if (isFavorite(song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                favorites.add(song);
            }
        }
        return favorites;
    }

    /**
     * Null for an unknown id.
     */
    public MediaMetadataCompat getMetadataById(String mediaId) {
        return songsById.get(mediaId);
    }

    public boolean isFavorite(String mediaId) {
        // The media id must be a decimal number, as loadSongs builds it; anything else throws
        // NumberFormatException.
        return MusicConfig.isFavorite(context, Long.parseLong(mediaId));
    }

    public void setFavorite(String mediaId, boolean favorite) {
        // Only a toggle is available, so it flips the value just when the stored one differs:
        // setting true on a song that is already a favourite changes nothing.
        if (isFavorite(mediaId) != favorite) {
            MusicConfig.toggleFavorite(context, Long.parseLong(mediaId));
        }
    }
}
