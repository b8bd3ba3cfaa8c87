/*
 * Holds the engine's notification types. StreamsNotify pairs a room id with its streams, both set
 * once in the constructor, and getStreams returns that same list rather than a copy.
 */
package com.pelmezo.livesdk;

import java.util.ArrayList;

public class ThunderNotification {

    /**
     * The streams the engine reports for a room.
     */
    public static class StreamsNotify {
        private final String roomId;
        private final ArrayList<ThunderStream> streams;

        public StreamsNotify(String roomId, ArrayList<ThunderStream> streams) {
            this.roomId = roomId;
            this.streams = streams;
        }

        public String getRoomId() {
            return roomId;
        }

        public ArrayList<ThunderStream> getStreams() {
            return streams;
        }
    }
}
