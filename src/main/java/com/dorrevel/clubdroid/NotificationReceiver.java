/*
 * Appends each incoming notification broadcast to the list stored in the private file that
 * NotificationInbox reads. onReceive first loads the saved list into notiarray. It then builds a
 * Notification from the intent's extras, stamped with the current time, and rewrites the file with
 * the whole list. writeMsgsToFile relies on notiarray having been set by that earlier read.
 */
package com.dorrevel.clubdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotificationReceiver extends BroadcastReceiver {
	ArrayList<Notification> notiarray;
	/**
	 * Same file name NotificationInbox reads; the two must agree.
	 */
	private final String FILENAME = "CD_file";
	FileInputStream fis;
	/**
	 * Used by writeMsgsToFile; readMsgsArrayFromFile creates its own local instance instead.
	 */
	ObjectIO io = new ObjectIO();

	@Override
	public void onReceive(Context context, Intent intent) {
		readMsgsArrayFromFile(context);
		writeMsgsToFile(context, intent);
	}

	/**
	 * A missing file or contents that cannot be deserialized start a new empty list. Any other
	 * exception keeps notiarray as it was, which is null on a fresh receiver.
	 */
	void readMsgsArrayFromFile(Context context) {
		try {
			ObjectIO io = new ObjectIO();
			fis = context.openFileInput(FILENAME);
			if (io.read(fis)) {
				notiarray = io.getNotificationListArray();
			} else {
				notiarray = new ArrayList<Notification>();
			}
			fis.close();
		} catch (FileNotFoundException e) {
			notiarray = new ArrayList<Notification>();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void writeMsgsToFile(Context context, Intent intent) {
		FileOutputStream fos;
		try {
			Notification notif = new Notification();
			notif = setNotification(notif, intent);
			notiarray.add(notif);
			// MODE_PRIVATE overwrites the file with the full list, old entries plus the new one.
			fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			io.write(notiarray, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every extra is read as a string. Show-thumbs becomes false for a missing value or any value
	 * other than true. Latitude and longitude fall back to 0 when the extra is absent, since
	 * parseDouble throws on null, or when it is not a number.
	 */
	Notification setNotification(Notification noti, Intent intent) {
		// Written in the pattern NotificationInbox parses it with.
		noti.setDateAndTime(new SimpleDateFormat("MMMMMMMMM d, yyyy HH:mm:ss").format(new Date()));
		noti.setTitle(intent.getStringExtra("NOTIFICATION_TITLE"));
		noti.setDetails(intent.getStringExtra("NOTIFICATION_DETAILS"));
		noti.setUrl(intent.getStringExtra("NOTIFICATION_URL"));
		noti.setActionName(intent.getStringExtra("NOTIFICATION_ACTION_NAME"));
		noti.setActionCategories(intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES"));
		noti.setUrl(intent.getStringExtra("NOTIFICATION_URL"));
		noti.setID(intent.getStringExtra("NOTIFICATION_CP_ID"));
		noti.setTicker(intent.getStringExtra("NOTIFICATION_TICKER"));
		noti.setActionComponent(intent.getStringExtra("NOTIFICATION_ACTION_COMPONENT"));
		noti.setActionLable(intent.getStringExtra("NOTIFICATION_ACTION_LABEL"));
		noti.setActionName(intent.getStringExtra("NOTIFICATION_ACTION_NAME"));
		noti.setActionCategories(intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES"));
		noti.setActionData(intent.getStringExtra("NOTIFICATION_ACTION_DATA"));
		try {
			noti.setShowThumbs(Boolean.parseBoolean(intent.getStringExtra("NOTIFICATION_SHOW_THUMBS")));
		} catch (Exception ex) {
			noti.setShowThumbs(false);
		}
		try {
			noti.setLocationLatitude(Double.parseDouble(intent.getStringExtra("NOTIFICATION_LOCATION_LATITUDE")));
		} catch (Exception ex) {
			noti.setLocationLatitude(0);
		}
		try {
			noti.setLocationLongitude(Double.parseDouble(intent.getStringExtra("NOTIFICATION_LOCATION_LONGITUDE")));
		} catch (Exception ex) {
			noti.setLocationLongitude(0);
		}
		return noti;
	}

}
