/*
 * Holds one row's three text views and its item, attached as the row's tag by
 * NotificationListAdapter.
 */
package com.dorrevel.clubdroid;

import android.widget.TextView;

public class NotificationListItemParts {

	public TextView title;
	public TextView dateTime;
	public TextView description;
	public NotiItem notiItem;
}
