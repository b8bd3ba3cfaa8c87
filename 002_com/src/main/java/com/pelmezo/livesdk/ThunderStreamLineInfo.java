/*
 * Plain data holder grouping ThunderStreamInfo entries with a line sequence and CDN flag.
 */
package com.pelmezo.livesdk;

import java.util.ArrayList;

public class ThunderStreamLineInfo {
    public int lineSeq;
    public boolean isCdn;
    /**
     * Starts as an empty list, not null.
     */
    public ArrayList<ThunderStreamInfo> streamInfo = new ArrayList<>();
}
