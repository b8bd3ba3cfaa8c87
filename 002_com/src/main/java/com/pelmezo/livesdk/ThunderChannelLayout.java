/*
 * Holds one room's placement in a layout: id, owner flag, layout number and rectangle.
 */
package com.pelmezo.livesdk;

import android.graphics.Rect;

public class ThunderChannelLayout {
	public String roomId;
	public boolean owner;
	public int layoutNo;
	public Rect layout;
	
	public String toString() {
		return "{roomId=" + roomId + " owner=" + owner + " layoutNo=" + layoutNo + " layout=" +
				layout.toString() + "}";
	}
}
