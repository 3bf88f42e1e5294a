/*
 * Lists the notifications that NotificationReceiver saves, newest first, and lets the user open,
 * delete or clear them. The whole list lives in one private file that is read and written with
 * ObjectIO. onCreate either overwrites that file with an empty list, when started with the CLEAR
 * extra, or loads it through refreshInbox and LoadNoti. Deleting or clearing rewrites the file and
 * then restarts this activity, so the list is rebuilt from disk. Tapping a row maps its position
 * back to the stored list and broadcasts that notification's fields to the SDK's Notifier
 * receiver.
 */
package com.dorrevel.clubdroid;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevan.android.sdk.Notifier;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationInbox extends ListActivity {
	private static final String EXTRA_PAGE_NO = "pageNo";
	/**
	 * Menu.FIRST, used both as the Delete Alert context item id and as the result code that
	 * onBackPressed returns.
	 */
	private static final int SHOW_ALERTS = Menu.FIRST;
	private ProgressDialog progressDialog;
	private Context mContext;

	Notification selectedNotification;
	FileInputStream fis;
	/**
	 * Kept in stored order, oldest first, because NotificationReceiver appends to it; the screen
	 * shows it reversed, so row position p is index size - p - 1 here. refreshInbox replaces this
	 * list with the one read from the file.
	 */
	ArrayList<Notification> notifications = new ArrayList<Notification>();
	ObjectInputStream ois;
	/**
	 * Must match the file name NotificationReceiver writes to, or the inbox would read a different
	 * file.
	 */
	String FILENAME = "CD_file";
	/**
	 * Parses the timestamp NotificationReceiver stores with the same pattern; dateFormatOut keeps
	 * only the date for display.
	 */
	private static final DateFormat dateFormatIn = new SimpleDateFormat("MMMMMMMMM d, yyyy HH:mm:ss");
	private static final DateFormat dateFormatOut = new SimpleDateFormat("MMMMMMMMM d, yyyy");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox);
		mContext = this;

		registerForContextMenu(getListView());

		// Set to CLEAR by the options menu's Clear item, which restarts this activity so the file
		// gets wiped here.
		String extras = getIntent().getStringExtra("c");

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(true);

		if (extras != null && extras.equals("CLEAR")) {
			notifications = new ArrayList<Notification>();
			ObjectIO io = new ObjectIO();
			FileOutputStream fos;
			try {
				// MODE_PRIVATE replaces the whole file, so the file now holds an empty list
				// rather than being removed.
				fos = mContext.openFileOutput(FILENAME, MODE_PRIVATE);
				io.write(notifications, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			noNotificationMsg();
		} else {
			LoadNoti();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.add(1, SHOW_ALERTS, 1, "Delete Alert");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case SHOW_ALERTS:
			int revpos;
			// Rows are shown newest first: with 5 stored items, row 0 gives revpos 5 and removes
			// index 4, the newest; row 4 removes index 0.
			int size = notifications.size();
			int infopostion = info.position;
			revpos = size - infopostion;
			notifications.remove(revpos - 1);
			ObjectIO io = new ObjectIO();
			FileOutputStream fos;
			try {
				fos = mContext.openFileOutput(FILENAME, MODE_PRIVATE);
				io.write(notifications, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Restarting rereads the file, so the list on screen matches what was just written
			// instead of the adapter being patched in place.
			Intent intent = new Intent(this, NotificationInbox.class);
			startActivity(intent);
			finish();
			break;
		}
		return true;
	}

	/**
	 * Builds display rows from the file contents, walking the stored list from its end so the
	 * newest notification becomes row 0. A new adapter is set after every added row, so the last
	 * one holds all rows. If refreshInbox reports nothing, or adapter setup throws, the
	 * empty-inbox message is shown instead.
	 */
	private void LoadNoti() {
		List<Notification> NotiEntries;
		List<NotiItem> BigNotiItems = new ArrayList<NotiItem>();
		if (refreshInbox()) {
			NotiEntries = notifications;
			for (int i = NotiEntries.size() - 1; i >= 0; i--) {
				Notification notification = NotiEntries.get(i);
				NotiItem notiItem = new NotiItem();
				notiItem.title = Html.fromHtml(notification.getTitle()).toString();
				try {
					// A timestamp that does not match dateFormatIn leaves the row's time unset
					// rather than dropping the row.
					Date timestamp = dateFormatIn.parse(notification.getDateAndTime());
					notiItem.time = dateFormatOut.format(timestamp);
				} catch (ParseException e) {}
				// HTML markup is stripped from the title and details before display, and the
				// details are cut to at most 128 characters.
				notiItem.details = getDescriptionTrim(Html.fromHtml(notification.getDetails()).toString());

				try {
					BigNotiItems.add(notiItem);
					NotificationListAdapter adapter = new NotificationListAdapter(LayoutInflater.from(mContext), BigNotiItems);
					setListAdapter(adapter);
					getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					getListView().setCacheColorHint(Color.TRANSPARENT); // Clear cache so scroll
														// is not unpleasant
					getListView().setTextFilterEnabled(false);
				} catch (Exception e) {
					noNotificationMsg();
				}
			}
		} else {
			noNotificationMsg();
		}

	}

	void noNotificationMsg() {
		TextView EmptyListMessage = (TextView) findViewById(R.id.emptyListMessage);
		EmptyListMessage.setText("Alert Inbox Empty");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// the list shows the stored notifications newest first
		int revpos;
		// Same reversal as Delete Alert: with size 3, tapping row 0 gives revpos 3, so index 2,
		// the newest, is sent.
		int size = notifications.size();
		int infopostion = position;
		revpos = size - infopostion;
		selectedNotification = notifications.get(revpos - 1);

		// Every field of the stored notification is copied into extras, so Notifier gets the same
		// data the receiver saved.
		Intent intent = new Intent("com.ralnevan.android.sdk.NOTIFICATION_CLICKED");

		// Set extras
		intent.putExtra("NOTIFICATION_TITLE", selectedNotification.getTitle());
		intent.putExtra("NOTIFICATION_DETAILS", selectedNotification.getDetails());
		intent.putExtra("NOTIFICATION_URL", selectedNotification.getUrl());
		intent.putExtra("NOTIFICATION_CP_ID", selectedNotification.getID());
		intent.putExtra("NOTIFICATION_TICKER", selectedNotification.getTicker());
		intent.putExtra("NOTIFICATION_ACTION_COMPONENT", selectedNotification.getActionComponent());
		intent.putExtra("NOTIFICATION_ACTION_LABEL", selectedNotification.getActionLable());
		intent.putExtra("NOTIFICATION_ACTION_NAME", selectedNotification.getActionName());
		intent.putExtra("NOTIFICATION_ACTION_CATEGORIES", selectedNotification.getActionCategories());
		intent.putExtra("NOTIFICATION_ACTION_DATA", selectedNotification.getActionData());
		intent.putExtra("NOTIFICATION_SHOW_THUMBS", selectedNotification.isShowThumbs());
		intent.putExtra("NOTIFICATION_LOCATION_LATITUDE", selectedNotification.getLocationLatitude());
		intent.putExtra("NOTIFICATION_LOCATION_LONGITUDE", selectedNotification.getLocationLongitude());

		// The uri should be unique to distinguish between a new Notification
		// action and an existing action.
		intent.setData(Uri.parse("notif://notification.ralnevan.com/" + selectedNotification.getID() + "/" + System.currentTimeMillis()));

		// Addressed to the SDK's receiver: an implicit broadcast reaches no manifest receiver.
		intent.setClass(this, Notifier.class);
		sendBroadcast(intent);
	}

	/**
	 * Returns true only when the file opens, deserializes and holds at least one notification; a
	 * missing file, a failed read or an empty list all give false. When the read fails,
	 * notifications keeps whatever it held before.
	 */
	Boolean refreshInbox() {
		Boolean returns = false;
		try {
			fis = mContext.openFileInput(FILENAME);
			ObjectIO io = new ObjectIO();
			if (io.read(fis)) {
				notifications = io.getNotificationListArray();
				if (notifications.size() == 0) {
					returns = false;
				} else {
					returns = true;
				}
			} else {
				returns = false;
			}
		} catch (Exception e) {
			returns = false;
		}

		return returns;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, "Clear");
		menu.add(0, 1, 0, "Post Events");
		menu.findItem(0).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.findItem(1).setIcon(android.R.drawable.ic_menu_share);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returns = false;
		switch (item.getItemId()) {
		// Clear does not touch the file here; it restarts the inbox with extra c set to CLEAR, and
		// onCreate does the wipe.
		case 0:
			Intent intent = new Intent(this, NotificationInbox.class);
			intent.putExtra("c", "CLEAR");
			startActivity(intent);
			finish();
			returns = true;
			break;
		case 1:
			// Post Events opens a chooser for an ACTION_SEND message with a fixed recipient and
			// subject.
			Intent emailIntent =
				new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"events@mail.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Post Events");
				startActivity(Intent.createChooser(emailIntent, "Post Event..."));
			returns = true;
			break;
		}
		return returns;
	}

	/**
	 * Leaving the inbox hands MainActivity result code SHOW_ALERTS. No EXTRA_PAGE_NO is put, so
	 * MainActivity keeps the page it set before opening the inbox. Clear and Delete Alert restart
	 * the inbox with a plain finish(), which returns no result.
	 */
	@Override
	public void onBackPressed() {
		setResult(SHOW_ALERTS, new Intent());
		super.onBackPressed();
	}

	/**
	 * Text longer than 128 characters becomes its first 125 characters plus three dots, 128 in
	 * all: a 200-character text gives 128, and a 128-character text stays unchanged.
	 */
	private String getDescriptionTrim(String description) {
		String desc = description;
		if (desc.length() > 128) {
			desc = desc.substring(0, 125) + "...";
		}
		return desc;
	}
}
