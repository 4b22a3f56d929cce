/*
 * Splits the media id into its hierarchy and picks the MusicLibrary list for the category in the
 * first part, using the value that MediaIds extracts. Each song is then wrapped as a QueueItem.
 * Every song's media id is rebuilt with the same hierarchy in front, so items can be matched back
 * to the queue by exact string.
 */
package com.zalrirel.android.app.base.service.music2;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the playing queue for a playable media id such as "__BY_ARTIST__/Name|42": every song of
 * the same category and value, each with a media id of the same shape.
 */
public class QueueHelper {

    /**
     * Empty for an unknown category.
     */
    public static List<MediaSessionCompat.QueueItem> getPlayingQueue(String mediaId, MusicLibrary musicLibrary) {
        String[] hierarchy = MediaIds.splitMediaId(mediaId);
        // The first element is the category; the full array is reused as the parents of every
        // song's id.
        String category = hierarchy[0];
        String value = MediaIds.getMediaIdValue(mediaId);
        Iterable<MediaMetadataCompat> songs;
        if ("__BY_ARTIST__".equals(category)) {
            songs = musicLibrary.getSongsByArtist(value);
        } else if ("__BY_ALBUM__".equals(category)) {
            songs = musicLibrary.getSongsByAlbum(value);
        } else if ("__ALL__".equals(category)) {
            songs = musicLibrary.getAllSongs();
        } else if ("__FAVORITE__".equals(category)) {
            songs = musicLibrary.getFavorites();
        } else {
            songs = Collections.emptyList();
        }

        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (MediaMetadataCompat song : songs) {
            // Artist, album and art URI go into the description extras, since a description has no
            // fields of its own for them.
            Bundle extras = new Bundle();
            extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
            extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIds.buildMediaIdWithParents(song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), hierarchy))
                    .setTitle(song.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setSubtitle(song.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    .setExtras(extras)
                    .build();
            // Queue ids are positions counted from 0, taken as the size before adding, so the
            // third song gets id 2.
            queue.add(new MediaSessionCompat.QueueItem(description, queue.size()));
        }
        return queue;
    }

    /**
     * -1 when no queue item has this media id.
     */
    public static int getMusicIndexOnQueue(List<MediaSessionCompat.QueueItem> queue, String mediaId) {
        // Matches the full media id exactly, so the same song reached through another category
        // does not match; the first match wins.
        for (int index = 0; index < queue.size(); index++) {
            if (mediaId.equals(queue.get(index).getDescription().getMediaId())) {
                return index;
            }
        }
        return -1;
    }

    public static boolean isIndexPlayable(int index, List<MediaSessionCompat.QueueItem> queue) {
        // A null queue is never playable, and index 3 on a three-item queue is out of range.
        return queue != null && index >= 0 && index < queue.size();
    }
}
