/*
 * Exercises the notification inbox end to end under Robolectric. receive() broadcasts
 * notifications the way the SDK does, and the app's receiver appends each one to the CD_file
 * store. stored() reads that store back through ObjectIO so assertions can compare it with what
 * the inbox activity shows. The store keeps append order (oldest first) while the inbox lists
 * newest first, so row p is matched against stored index 2 - p. The tests also drive row clicks,
 * the context menu and the options menu, and check how garbled storage and unreadable extra values
 * fall back.
 */
package com.dorrevel.clubdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevan.android.sdk.NotificationDetailsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Sends NOTIFICATION_RECEIVED as the SDK does: string extras, key/value pairs after title and details. */
	private void receive(String title, String details, String... extras) {
		Intent i = new Intent("com.ralnevan.android.sdk.NOTIFICATION_RECEIVED").setPackage(app.getPackageName())
				.putExtra("NOTIFICATION_TITLE", title).putExtra("NOTIFICATION_DETAILS", details);
		// Extras are read two at a time, as name then value. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		app.sendBroadcast(i);
		// Broadcasts are delivered on the main looper, so idling it runs the receiver before the
		// caller reads CD_file.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> stored() throws Exception {
		ObjectIO io = new ObjectIO();
		// Fails the test when the store cannot be read, instead of returning an empty list.
		assertTrue(io.read(app.openFileInput("CD_file")));
		return io.getNotificationListArray();
	}

	private NotificationInbox inbox(Intent intent) {
		// setup() drives the activity through create, start and resume so its list is filled. A
		// null intent gives the plain launch.
		return Robolectric.buildActivity(NotificationInbox.class, intent).setup().get();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void inboxListsNewestFirstAndDeletesClearsPostsAndOpens() throws Exception {
		// Before anything is received, the inbox shows the empty message instead of rows.
		assertEquals("Alert Inbox Empty", text(inbox(null).getWindow().getDecorView(), R.id.emptyListMessage));
		// Title and details carry HTML. Every extra is sent as a string, even where the click
		// intent later holds a boolean or a double.
		receive("<i>A</i>", "<b>a</b>", "NOTIFICATION_URL", "http://u.example/a", "NOTIFICATION_CP_ID", "cp",
				"NOTIFICATION_SHOW_THUMBS", "true", "NOTIFICATION_LOCATION_LATITUDE", "1.5");
		receive("B", "b".repeat(200));
		receive("C", "c".repeat(128));
		// Rows show the receive date with the month written out, so all three rows match today's
		// date.
		String today = new SimpleDateFormat("MMMMMMMMM d, yyyy").format(new Date());
		NotificationInbox a = inbox(null);
		ListView list = a.getListView();
		// Expected row text, newest first: C's 128 characters show whole, B's 200 are cut to the
		// first 125 plus "...", and A's HTML renders to plain "a".
		String[] details = { "c".repeat(128), "b".repeat(125) + "...", "a" };
		assertEquals(3, list.getAdapter().getCount());
		for (int p = 0; p < 3; p++) {
			View row = list.getChildAt(p);
			assertEquals("CBA".substring(p, p + 1), text(row, R.id.title));
			assertEquals(today, text(row, R.id.dateTime));
			assertEquals(details[p], text(row, R.id.dt));
			// The click is checked as a broadcast first; the details activity only starts once the
			// looper is idled below.
			shadowOf(list).performItemClick(p);
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			Intent clicked = sent.get(sent.size() - 1);
			assertEquals("com.ralnevan.android.sdk.NOTIFICATION_CLICKED", clicked.getAction());
			assertEquals("notif", clicked.getScheme());
			// Storage is oldest first, so row p maps to stored index 2 - p. Row 0 (C) is stored
			// index 2.
			assertEquals(stored().get(2 - p).getTitle(), clicked.getStringExtra("NOTIFICATION_TITLE"));
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(NotificationDetailsActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(stored().get(2 - p).getTitle(), opened.getStringExtra("NOTIFICATION_TITLE"));
			// The details screen gets the stored text, not the shortened or rendered row text.
			assertEquals(stored().get(2 - p).getDetails(), opened.getStringExtra("NOTIFICATION_DETAILS"));
		}
		// After the loop, the last click is row 2, notification A. Its string extras come back
		// typed: "true" as a boolean and "1.5" as a double.
		Intent clicked = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("<b>a</b>", clicked.getStringExtra("NOTIFICATION_DETAILS"));
		assertEquals("http://u.example/a", clicked.getStringExtra("NOTIFICATION_URL"));
		assertEquals("cp", clicked.getStringExtra("NOTIFICATION_CP_ID"));
		assertTrue(clicked.getBooleanExtra("NOTIFICATION_SHOW_THUMBS", false));
		assertEquals(1.5, clicked.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", 0), 0);

		// Menu item 1 opens the post-events mail chooser.
		shadowOf(a).clickMenuItem(1);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "events@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// Delete Alert through the list's real context menu on the top row (the newest, C).
		assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
		// The context menu appears as an AlertDialog whose first entry is the delete action.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Delete Alert", menu.getAdapter().getItem(0).toString());
		shadowOf(menu).performItemClick(0);
		// Deleting C leaves A and B in stored order, so B sits at index 1.
		assertEquals(2, stored().size());
		assertEquals("B", stored().get(1).getTitle());
		// The inbox refreshes by finishing and starting itself again; building that started intent
		// gives the new list with B on top.
		assertTrue(a.isFinishing());
		a = inbox(shadowOf(a).getNextStartedActivity());
		assertEquals("B", text(a.getListView().getChildAt(0), R.id.title));

		// Menu item 0 restarts the inbox with extra c set to CLEAR. Opening that intent empties
		// both the list and the store.
		shadowOf(a).clickMenuItem(0);
		Intent clear = shadowOf(a).getNextStartedActivity();
		assertEquals("CLEAR", clear.getStringExtra("c"));
		assertEquals("Alert Inbox Empty", text(inbox(clear).getWindow().getDecorView(), R.id.emptyListMessage));
		assertTrue(stored().isEmpty());
	}

	@Test
	public void receiverAppendsEachBroadcastAndInboxShowsIt() throws Exception {
		// SHOW_THUMBS is upper case here and still reads as true. Latitude and longitude are
		// parsed from their strings.
		receive("First", "one", "NOTIFICATION_CP_ID", "cp1", "NOTIFICATION_TICKER", "t", "NOTIFICATION_ACTION_DATA", "d",
				"NOTIFICATION_SHOW_THUMBS", "TRUE", "NOTIFICATION_LOCATION_LATITUDE", "1.5",
				"NOTIFICATION_LOCATION_LONGITUDE", "-2.25");
		receive("Second", "two");
		// The receiver appends, so the first broadcast is stored first while the inbox shows the
		// second on top.
		List<Notification> s = stored();
		assertEquals(2, s.size());
		Notification first = s.get(0);
		assertEquals("First", first.getTitle());
		assertEquals("one", first.getDetails());
		assertEquals("cp1", first.getID());
		assertEquals("t", first.getTicker());
		assertEquals("d", first.getActionData());
		assertTrue(first.isShowThumbs());
		assertEquals(1.5, first.getLocationLatitude(), 0);
		assertEquals(-2.25, first.getLocationLongitude(), 0);
		assertEquals("Second", s.get(1).getTitle());
		ListView list = inbox(null).getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Second", text(list.getChildAt(0), R.id.title));
	}

	@Test
	public void storageReceiverFallbacksAndAdapterRules() throws Exception {
		File file = new File(app.getFilesDir(), "io");
		ObjectIO io = new ObjectIO();
		ArrayList<Notification> list = new ArrayList<>();
		list.add(new Notification());
		list.get(0).setTitle("kept");
		// Round-trips a one-item list through a file.
		assertTrue(io.write(list, new FileOutputStream(file)));
		assertTrue(io.read(new FileInputStream(file)));
		assertEquals("kept", io.getNotificationListArray().get(0).getTitle());
		// An empty file and a garbled file both make read() return false. The list from the last
		// good read stays available afterwards.
		Files.write(file.toPath(), new byte[0]);
		assertFalse(io.read(new FileInputStream(file)));
		Files.write(file.toPath(), "garbled".getBytes());
		assertFalse(io.read(new FileInputStream(file)));
		assertEquals("kept", io.getNotificationListArray().get(0).getTitle());

		// A garbled inbox file: the inbox shows it empty, the receiver starts a new list.
		Files.write(new File(app.getFilesDir(), "CD_file").toPath(), "garbled".getBytes());
		assertEquals("Alert Inbox Empty", text(inbox(null).getWindow().getDecorView(), R.id.emptyListMessage));
		receive("x", "y");
		// "yes", "north" and an empty string are not accepted, so every stored entry falls back to
		// false and 0.
		receive("x", "y", "NOTIFICATION_SHOW_THUMBS", "yes", "NOTIFICATION_LOCATION_LATITUDE", "north",
				"NOTIFICATION_LOCATION_LONGITUDE", "");
		// Two entries means the receiver dropped the garbled content and began a fresh list.
		assertEquals(2, stored().size());
		for (Notification n : stored()) {
			assertFalse(n.isShowThumbs());
			assertEquals(0, n.getLocationLatitude(), 0);
			assertEquals(0, n.getLocationLongitude(), 0);
		}

		List<NotiItem> items = new ArrayList<>();
		for (String s : new String[] { "1", "2" }) {
			NotiItem item = new NotiItem();
			item.title = "title" + s;
			item.time = "time" + s;
			item.details = "details" + s;
			items.add(item);
		}
		NotificationListAdapter adapter = new NotificationListAdapter(LayoutInflater.from(app), items);
		View row = adapter.getView(0, null, null);
		// Passing the row back as convertView reuses it: the same view is returned, rebound to
		// item 1's text.
		assertSame(row, adapter.getView(1, row, null));
		assertEquals("title2", text(row, R.id.title));
		assertEquals("time2", text(row, R.id.dateTime));
		assertEquals("details2", text(row, R.id.dt));
	}
}
