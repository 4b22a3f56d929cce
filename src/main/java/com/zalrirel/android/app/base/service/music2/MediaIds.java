package com.zalrirel.android.app.base.service.music2;

public class MediaIds {
    /**
     * Create a String value that represents a browsable category.
     * The MediaID created has the format: category/categoryValue
     */
    public static String buildMediaId(String category, String categoryValue) {
        return category + "/" + categoryValue;
    }

    /**
     * Create a String value that represents a playable media item.
     *
     * Encode the current browsing hierarchy up to a playable media item.
     * The MediaID created has the format:
     * hierarchy[0]/hierarchy[1]/...[|leaf]
     */
    public static String buildMediaIdWithParents(String leaf,
                                                 String... hierarchy) {
        StringBuilder sb = new StringBuilder();
        // For example, ("42", "__ALL__", "all") gives "__ALL__/all|42". A null leaf leaves out the
        // '|' part.
        if (hierarchy != null && hierarchy.length > 0) {
            sb.append(hierarchy[0]);
            for (int i = 1; i < hierarchy.length; i++) {
                sb.append('/');
                sb.append(hierarchy[i]);
            }
        }
        if (leaf != null) {
            sb.append('|');
            sb.append(leaf);
        }
        return sb.toString();
    }

    public static String[] splitMediaId(String mediaID) {
        final char categoryValue = '/';
        int index = mediaID.indexOf('|');
        if (index >= 0) {
            mediaID = mediaID.substring(0, index);
        }
        // Everything after the first '|' is dropped before splitting. For example,
        // "__ALL__/all|42" gives ["__ALL__", "all"]. split drops trailing empty parts, so
        // "__ALL__/" gives ["__ALL__"].
        return mediaID.split(String.valueOf(categoryValue));
    }

    public static String getMediaIdValue(String mediaId) {
        String[] elements = splitMediaId(mediaId);
        // Only a category plus exactly one value qualifies. A bare root, or a value that itself
        // contains '/', yields null.
        if( null != elements && elements.length == 2) {
            return elements[1];
        }
        return null;
    }

    public static String getMediaIdExtras(String mediaID) {
        int index = mediaID.indexOf('|');
        // Uses the first '|', so a leaf may contain '|' but hierarchy values must not. There is no
        // leaf when the ID has no '|'.
        return index >= 0 ? mediaID.substring(index + 1) : null;
    }
}
