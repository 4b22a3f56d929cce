/*
 * Checks the media-id format: path parts joined by '/', then '|' and the extras.
 */
package com.zalrirel.android.app.base.service.music2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MediaIdsTest {

    @Test
    public void buildsAndSplitsMediaIds() {
        String id = MediaIds.buildMediaIdWithParents("42", "__BY_ARTIST__", "Nina");
        assertEquals("__BY_ARTIST__/Nina|42", id);
        assertArrayEquals(new String[]{"__BY_ARTIST__", "Nina"}, MediaIds.splitMediaId(id));
        assertEquals("Nina", MediaIds.getMediaIdValue(id));
        assertEquals("42", MediaIds.getMediaIdExtras(id));
        assertEquals("__BY_ALBUM__/Blue", MediaIds.buildMediaId("__BY_ALBUM__", "Blue"));
    }

    @Test
    public void valueAndExtrasNeedTheirParts() {
        // A bare category has no value.
        assertNull(MediaIds.getMediaIdValue("__ALL__"));
        // a/b makes three path parts, so no single value is returned.
        assertNull(MediaIds.getMediaIdValue("__BY_ALBUM__/a/b|1"));
        // Without a '|' there are no extras.
        assertNull(MediaIds.getMediaIdExtras("__ALL__/all"));
        // Extras are everything after the first '|'.
        assertEquals("1|2", MediaIds.getMediaIdExtras("__ALL__/all|1|2"));
    }
}
