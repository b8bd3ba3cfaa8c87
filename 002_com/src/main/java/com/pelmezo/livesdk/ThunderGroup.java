/*
 * Identifies a group by app id and name; equality compares both.
 */
package com.pelmezo.livesdk;

public class ThunderGroup {
    public long appId;
    public String groupName;
    
    public boolean isEqualToGroup(ThunderGroup group) {
        return this.appId == group.appId && this.groupName.equals(group.groupName);
    }
}
