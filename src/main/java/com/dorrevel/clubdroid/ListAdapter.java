/*
 * Feeds a list view from a list of RssItem and records the last view handed out for each position,
 * so getItemView can find it by index. getView fills a row from an item's drawable, title,
 * timestamp and short description, reusing a recycled row's tagged ListItemParts, and grows the
 * record to the item count with null slots.
 */
package com.dorrevel.clubdroid;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

public class ListAdapter extends BaseAdapter {
	private List<RssItem> items;
	private LayoutInflater layoutInflater;
	// track the order of item views so we can access by index quickly 
	private Vector<View> listItems = new	Vector<View>();

	public ListAdapter(LayoutInflater layoutInflater, List<RssItem> items) {
		this.layoutInflater = layoutInflater;
		this.items = items; 
		Log.i("ListAdaptor", "Initialized ListAdaptor - conversations size> "+items.size());
	}

	public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

	public int getCount() {
		return items.size();
	}
	
	public List<RssItem> getItems() {
		return items;
	}
	
	public View getItemView(int index) {
	    if(index >= listItems.size()) {
	        return null;
	    }
	    // Null for a position whose row was never built, since setSize fills new slots with null.
	    return listItems.elementAt(index);
	}

	/**
	 * Returns the position itself, not the RssItem; use getItems for the data.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RssItem item;
		ListItemParts listItemParts;
		Log.i("ListAdaptor", "position> "+position);
		item = items.get(position);
		// A null item is skipped in favor of the next, and position moves with it; with items A,
		// null, B, position 1 shows B and is recorded at index 2.
		while (item == null && position < items.size() - 1) {
			Log.i("ListAdaptor", "Conversation("+position+") is null - trying next - max is> "+items.size());
			item = items.get(++position);
	    }
		// If creating a new view:
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_item, null);
			listItemParts = new ListItemParts();
			listItemParts.source = (ImageView) convertView.findViewById(R.id.source);
			listItemParts.title = (TextView) convertView.findViewById(R.id.title);
			listItemParts.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
			listItemParts.description = (TextView) convertView.findViewById(R.id.description);

			// Set only when the row is inflated, so a recycled row keeps the item it was first
			// built for.
			listItemParts.rssItem = item;

			//Set the listItemParts as the tag for the convertView
			convertView.setTag(listItemParts);
		} else {
			listItemParts = (ListItemParts) convertView.getTag();
		}
		//Set the values for the View

		if (item.drawable != null) {
			listItemParts.source.setImageDrawable(item.drawable);
        }
		
		if (item.title != null) {
			listItemParts.title.setText(item.title);
		}

		if (item.timestamp != null && !item.timestamp.equals("")) {
			listItemParts.dateTime.setText(item.timestamp);
			// Undoes the collapse below on a recycled view.
			listItemParts.dateTime.setMinLines(0);
			listItemParts.dateTime.setMaxLines(Integer.MAX_VALUE);
		} else {
			// Fixes the row's height at 0 pixels, hiding the time for an item without one.
			listItemParts.dateTime.setHeight(0);
		}

		if (item.shortDescription != null) {
			listItemParts.description.setText(item.shortDescription);
		}
		
		if (listItems.size() < getCount()) {
			listItems.setSize(getCount());
		}
		
		// Views are recycled, so one View can be stored at several indexes; only the latest holds
		// its current content.
		listItems.setElementAt(convertView, position);
		
		return convertView;
	}
}
