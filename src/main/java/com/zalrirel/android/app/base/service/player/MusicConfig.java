/*
 * Keeps the user's favourite songs in a private SharedPreferences file, using each song id as the
 * key and true as the value; the key's presence alone marks a favourite.
 */
package com.zalrirel.android.app.base.service.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MusicConfig {
    static private final String MUSIC_CONF_NAME = "music.conf";

    static public List<Long> getFavoriteIds(Context context) {
        List<Long> ids = new ArrayList<Long>();
        SharedPreferences preference = context.getSharedPreferences(MUSIC_CONF_NAME, Context.MODE_PRIVATE);
        Map<String, ?> all = preference.getAll();
        for (String key : all.keySet()) {
            // Every key must parse as a long, or this throws NumberFormatException; with no
            // favourites the list is empty.
            ids.add(Long.parseLong(key));
        }
        return ids;
    }

    static public boolean isFavorite(Context context, long id) {
        SharedPreferences preferences = context.getSharedPreferences(MUSIC_CONF_NAME, Context.MODE_PRIVATE);
        return preferences.contains(Long.toString(id));
    }

    // 切换某首歌的喜欢状态
    static public void toggleFavorite(Context context, long id) {
        SharedPreferences preferences = context.getSharedPreferences(MUSIC_CONF_NAME, Context.MODE_PRIVATE);
        String key = Long.toString(id);
        boolean contains = preferences.contains(key);
        SharedPreferences.Editor editor = preferences.edit();
        // Example: if id 7 is absent, "7" is stored as true; on the next call it is removed.
        if (contains) {
            editor.remove(key);
        } else {
            editor.putBoolean(key, true);
        }
        // commit writes synchronously before returning.
        editor.commit();
    }
}
