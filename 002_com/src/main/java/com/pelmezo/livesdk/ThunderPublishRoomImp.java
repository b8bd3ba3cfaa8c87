/*
 * Implements ThunderPublishRoom with no members or state of its own.
 */
package com.pelmezo.livesdk;

public class ThunderPublishRoomImp implements ThunderPublishRoom {
}
