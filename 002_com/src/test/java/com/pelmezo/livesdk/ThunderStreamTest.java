/*
 * Checks that streams compare by appId and streamName alone, ignoring width, through both
 * isEqualToStream and equals, and that equals answers false for a non-stream. It also checks that
 * hashCode agrees with equals, and that groups compare by appId and groupName through
 * isEqualToGroup.
 */
package com.pelmezo.livesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class ThunderStreamTest {

    private static ThunderStream stream(long appId, String name, int width) {
        ThunderStream stream = new ThunderStream();
        stream.appId = appId;
        stream.streamName = name;
        stream.width = width;
        return stream;
    }

    private static ThunderGroup group(long appId, String name) {
        ThunderGroup group = new ThunderGroup();
        group.appId = appId;
        group.groupName = name;
        return group;
    }

    @Test
    public void streamsAndGroupsMatchOnAppIdAndName() {
        assertTrue(stream(1, "s", 10).isEqualToStream(stream(1, "s", 20)));
        assertTrue(stream(1, "s", 10).equals(stream(1, "s", 20)));
        assertFalse(stream(1, "s", 10).isEqualToStream(stream(2, "s", 10)));
        assertFalse(stream(1, "s", 10).equals(stream(1, "t", 10)));
        assertFalse(stream(1, "s", 10).equals("s"));
        // This lookup fails if hashCode depends on width, because the set hashes before it calls
        // equals.
        assertTrue(new HashSet<>(Arrays.asList(stream(1, "s", 10))).contains(stream(1, "s", 20)));

        assertTrue(group(1, "g").isEqualToGroup(group(1, "g")));
        assertFalse(group(1, "g").isEqualToGroup(group(2, "g")));
        assertFalse(group(1, "g").isEqualToGroup(group(1, "h")));
    }
}
