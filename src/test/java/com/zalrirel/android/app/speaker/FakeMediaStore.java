/*
 * Stands in for the MediaStore content provider. install writes an 8 x 8 PNG as album art,
 * registers this provider under the media authority, and tells Robolectric's media player that
 * songs 1 to 3 play for SONG_MILLIS. query then answers album lookups with two rows and every
 * other lookup with the same three songs. install must run before code queries media or prepares
 * one of these songs.
 */
package com.zalrirel.android.app.speaker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's MediaStore in the tests: three songs on two albums, each playable for 60 s; the
 * album Blue has its art in a file.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * 60000 ms, used both as each song's duration column and as the length given to the media
     * player.
     */
    public static final int SONG_MILLIS = 60000;
    private static File albumArt;

    public static void install(Context context) throws IOException {
        albumArt = new File(context.getCacheDir(), "blue.png");
        try (FileOutputStream out = new FileOutputStream(albumArt)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        for (long id = 1; id <= 3; id++) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            // MediaInfo takes the duration and a preparation delay of 0, so prepare on these URIs
            // completes without waiting.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, 0));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Values are placed by position. For albums the projection must name id and art path; for
        // songs it must name id, title, artist, album, album id and duration, in that order. A
        // projection with a different column count makes addRow throw.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Selection, arguments and sort order are ignored; only the word albums in the path
        // selects the album rows.
        if (uri.getPath().contains("albums")) {
            cursor.addRow(new Object[]{10L, albumArt.getPath()});
            // Album 11, Red, has no art path, so its songs have no art file.
            cursor.addRow(new Object[]{11L, null});
        } else {
            cursor.addRow(new Object[]{1L, "Alpha", "Nina", "Blue", 10L, SONG_MILLIS});
            cursor.addRow(new Object[]{2L, "Beta", "Nina", "Blue", 10L, SONG_MILLIS});
            cursor.addRow(new Object[]{3L, "Gamma", "Otto", "Red", 11L, SONG_MILLIS});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true marks the provider as loaded; the write methods below change nothing.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
