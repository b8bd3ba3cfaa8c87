package com.pelmezo.livesdk;

import java.util.ArrayList;

/**
 * A transcoding task as an app sets it: the mode, whose config the engine gives, and the users
 * whose streams it mixes.
 */
public class LiveTranscoding {

    public static class TranscodingUser {
        public String uid;
        public String roomId;
    }

    private int transCodingMode;
    private ArrayList<TranscodingUser> users = new ArrayList<TranscodingUser>();

    public int getTransCodingMode() {
        return transCodingMode;
    }

    public void setTransCodingMode(int mode) {
        transCodingMode = mode;
    }

    public ArrayList<TranscodingUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<TranscodingUser> users) {
        this.users = users;
    }
}
