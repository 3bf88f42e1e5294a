/*
 * Saves and loads the whole notification list as one serialized ArrayList. read keeps the loaded
 * list in a field, so getNotificationListArray returns null until a read has returned true. Both
 * methods print and swallow any exception and return false. write closes the output stream it is
 * given, while read leaves closing the input to the caller.
 */
package com.dorrevel.clubdroid;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ObjectIO {
	private ArrayList<Notification> notificationListArray;

	public ArrayList<Notification> getNotificationListArray() {
		return notificationListArray;
	}

	Boolean write(ArrayList<Notification> notificationListArray, FileOutputStream fos) {
		ObjectOutputStream oos;
		Boolean success = false;
		try {
			oos = new ObjectOutputStream(fos);
			oos.writeObject(notificationListArray);
			fos.close();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	Boolean read(FileInputStream input) {
		ObjectInputStream ois;
		Boolean success = false;
		try {
			ois = new ObjectInputStream(input);
			notificationListArray = (ArrayList<Notification>) ois.readObject();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
}
