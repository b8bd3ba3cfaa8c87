package com.pelmezo.livesdk;

import java.util.Objects;

public class ThunderStream {
    public int lineSeq = -1;
    /* The stream owner's appid */
    public long appId;
    /* stream name */
    public String streamName;
    /* videoWidth */
    public int width = -1;
    /* videoHeight */
    public int height = -1;
    /* Boolean value for video and audio stream */
    public boolean bVideo;
    /* Speaker uid of video and audio stream */
    public long speakerUid;
    /* startSubscribeTime of video and audio stream */
    public long startSubscribeTime = 0;
    /* video view object. Used for rending remote view*/
    public Object toView;
    /* scale model for video stream rending*/
    public int scaleMode;
    /* Speaker strUid of video and audio stream */
    public String strUid = "";

    /**
     * Streams match on appId and streamName alone; size, view, uid and time fields are ignored.
     * Both other and this.streamName must be non-null, or a NullPointerException is thrown.
     */
    public boolean isEqualToStream(ThunderStream other) {
        if (appId==other.appId && streamName.equals(other.streamName)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Same identity rule as isEqualToStream; a null or non-ThunderStream argument gives false.
        if (!(obj instanceof ThunderStream)) return false;
        ThunderStream other = (ThunderStream)obj;
        if (this.appId==other.appId && streamName.equals(other.streamName)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hash(appId, streamName);
    }

}
