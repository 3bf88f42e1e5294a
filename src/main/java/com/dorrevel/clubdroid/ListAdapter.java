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

/**
 * Adapter over a list of RssItem. It also remembers the last view bound at each position, for
 * getItemView.
 */
public class ListAdapter extends BaseAdapter {
	private List<RssItem> conversations;
	private LayoutInflater layoutInflater;
	// track the order of item views so we can access by index quickly 
	private Vector<View> listItems = new	Vector<View>();

	public ListAdapter(LayoutInflater layoutInflater, List<RssItem> conversations) {
		this.layoutInflater = layoutInflater;
		this.conversations = conversations; 
		Log.i("ListAdaptor", "Initialized ListAdaptor - conversations size> "+conversations.size());
	}

	public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

	public int getCount() {
		return conversations.size();
	}
	
	public List<RssItem> getConversations() {
		return conversations;
	}
	
	/**
	 * Returns null for positions never bound or beyond the list.
	 */
	public View getItemView(int index) {
	    if(index >= listItems.size()) {
	        return null;
	    }
	    return listItems.elementAt(index);
	}

	/**
	 * Returns the position itself, not the RssItem; use getConversations for the data.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RssItem conversation;
		ListItemParts listItemParts;
		Log.i("ListAdaptor", "position> "+position);
		conversation = conversations.get(position);
		while (conversation == null && position < conversations.size() - 1) {
			Log.i("ListAdaptor", "Conversation("+position+") is null - trying next - max is> "+conversations.size());
			conversation = conversations.get(++position);
	    }
		// If creating a new view:
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_item, null);
			listItemParts = new ListItemParts();
			listItemParts.source = (ImageView) convertView.findViewById(R.id.source);
			listItemParts.title = (TextView) convertView.findViewById(R.id.title);
			listItemParts.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
			listItemParts.description = (TextView) convertView.findViewById(R.id.description);

			// The tag keeps the item that was bound when the view was inflated; a recycled view is
			// not updated.
			listItemParts.rssItem = conversation;

			//Set the listItemParts as the tag for the convertView
			convertView.setTag(listItemParts);
		} else {
			listItemParts = (ListItemParts) convertView.getTag();
		}
		//Set the values for the View

		if (conversation.drawable != null) {
			listItemParts.source.setImageDrawable(conversation.drawable);
        }
		
		if (conversation.title != null) {
			listItemParts.title.setText(conversation.title);
		}

		if (conversation.timestamp != null && !conversation.timestamp.equals("")) {
			listItemParts.dateTime.setText(conversation.timestamp);
			// Undoes the collapse below on a recycled view.
			listItemParts.dateTime.setMinLines(0);
			listItemParts.dateTime.setMaxLines(Integer.MAX_VALUE);
		} else {
			// A null or empty timestamp collapses the date row to zero height.
			listItemParts.dateTime.setHeight(0);
		}

		if (conversation.shortDescription != null) {
			listItemParts.description.setText(conversation.shortDescription);
		}
		
		// Grows the vector, padding with nulls, so that setElementAt at this position stays in
		// range.
		if (listItems.size() < getCount()) {
			listItems.setSize(getCount());
		}
		
		listItems.setElementAt(convertView, position);
		
		return convertView;
	}
}
