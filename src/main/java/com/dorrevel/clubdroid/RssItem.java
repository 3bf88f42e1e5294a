package com.dorrevel.clubdroid;

import android.graphics.drawable.Drawable;

/**
 * Plain holder of one feed row; all fields start null.
 */
public class RssItem {
	public RssItem() {
	}
	public Drawable drawable;
	public String title;
	public String timestamp;
	public String shortDescription;
	public String url;
}
