package com.pelmezo.livesdk;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * What ThunderAPI keeps for one transcoding task.
 */
public class LiveTranscodingParams {
    public String transcodingCofig;
    public HashSet<String> transcodingStreamUrls;
    public ArrayList<LiveTranscoding.TranscodingUser> usersLayout;

    /**
     * The layout's users as "[uid@roomId, ...]", for the log.
     */
    public String userToString() {
        ArrayList<String> users = new ArrayList<String>();
        if (usersLayout != null) {
            for (LiveTranscoding.TranscodingUser user : usersLayout) {
                users.add(user.uid + "@" + user.roomId);
            }
        }
        return users.toString();
    }
}
