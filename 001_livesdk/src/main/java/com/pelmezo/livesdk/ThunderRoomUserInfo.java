/*
 * Holds one room user's uid, role, name and attribute as public fields with no checks.
 */
package com.pelmezo.livesdk;

/**
  房间用户信息
 */
public class ThunderRoomUserInfo {
    public String uid;
    public int role;

    public String userName;

    public String attribute;

}
