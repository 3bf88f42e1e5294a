/*
 * Supplies NotificationInbox's list rows from a list of NotiItem, one row per item in list order.
 * getView reuses a recycled row when it is given one, finding the row's text views through the
 * NotificationListItemParts stored as its tag. It also records the last view returned for each
 * position in listItems, so getItemView can hand that view back later.
 */
package com.dorrevel.clubdroid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

public class NotificationListAdapter extends BaseAdapter {

	private Vector<View> listItems = new Vector<View>();
	private LayoutInflater layoutInflater;
	private List<NotiItem> items;

	public NotificationListAdapter(LayoutInflater layoutInflater, List<NotiItem> items) {
		this.layoutInflater = layoutInflater;
		this.items = items;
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

	public List<NotiItem> getItems() {
		return items;
	}

	public View getItemView(int index) {
		// Gives null for an index past the recorded views, and also for an index inside the range
		// that was never rendered, since setSize pads with nulls.
		return index >= listItems.size() ? null : listItems.elementAt(index);
	}

	/**
	 * Returns the position itself, not the NotiItem; callers that need the item use getItems.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationListItemParts listItemParts;
		NotiItem item = items.get(position);
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.inbox_list_item, null);
			listItemParts = new NotificationListItemParts();
			listItemParts.title = (TextView) convertView.findViewById(R.id.title);
			listItemParts.description = (TextView) convertView.findViewById(R.id.dt);
			listItemParts.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
			// Set only when the row is first inflated, so on a recycled row it still names the
			// item that row was created for.
			listItemParts.notiItem = item;
			convertView.setTag(listItemParts);
		} else {
			listItemParts = (NotificationListItemParts) convertView.getTag();
		}
		listItemParts.title.setText(item.title);
		listItemParts.dateTime.setText(item.time);
		listItemParts.description.setText(item.details);
		listItemParts.dateTime.setVisibility(View.VISIBLE);
		// Grows the vector to the item count, padding with nulls, so setElementAt is in range for
		// any valid position.
		if (listItems.size() < getCount())
			listItems.setSize(getCount());
		listItems.setElementAt(convertView, position);
		return convertView;
	}
}
