/*
 * Callback for objects told of an integer status change.
 */
package com.dorrevel.clubdroid;

public interface HttpFilePosterObserver {
	public void statusUpdated(int stat);
}
