/*
 * Plain holder of a title, details and time, all null until set.
 */
package com.dorrevel.clubdroid;

public class NotiItem {
	public NotiItem() {
	}
    public String details;
    public String title;
    public String time;
}
