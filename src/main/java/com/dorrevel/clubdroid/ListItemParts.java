/*
 * One list row's views and item, kept as the row's tag.
 */
package com.dorrevel.clubdroid;

import android.widget.ImageView;
import android.widget.TextView;

public class ListItemParts {
		public RssItem rssItem;
		public ImageView source;
		public TextView title, dateTime, description;
}
