/*
 * Drives MainActivity against RSS and plist responses registered on the web object before every
 * test. launch() starts the app and waits for the SDK start-up to finish, and helpers read rows
 * from the app's ListAdapter by building fresh row views. Tests cover the tabs and their
 * highlighted backgrounds, the offline retry, feed caching, and row taps that either load a nested
 * feed in place or open the browser. They also cover the radio stream toggled on returns from the
 * inbox, the options menu, and RssProcessor's parsing rules. A return from the inbox is simulated
 * by building NotificationInbox from the started intent and feeding its result back.
 */
package com.dorrevel.clubdroid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smaato.SOMA.SOMADialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.Host;
import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Feed URLs for the radio and TV pages, answered by the web object set up in serve().
	 */
	static final String RADIO = "http://pipes.yahoo.com/pipes/pipe.run?_id=881a0eaec14e8040bb1c1cc4b69110a8&_render=rss";
	static final String TV = "http://pipes.yahoo.com/pipes/pipe.run?_id=479fdbbfe83ee51932ad78fd0710a6e0&_render=rss";
	static final String NEWS = "http://www.feeds.example/rss.php";
	static final String SITE = "http://www.feeds.example/";
	/**
	 * 27 characters repeated six times, 162 in all, long enough to force the row's description to
	 * be cut.
	 */
	static final String LONG = "Live DJ set until sunrise. ".repeat(6);
	/**
	 * Exactly 125 characters, the longest description shown uncut (compare the Roof row).
	 */
	static final String EXACT = "y".repeat(125);
	private WebStandIn web;

	@Before
	public void serve() throws Exception {
		web = new WebStandIn();
		web.start();
		Host.serveSampleWeb(web);
		// The TV items cover the cases rows must handle. Roof has an escaped img tag before LONG,
		// plus a date and a thumbnail. Weekly links to another feed. Notice has neither link nor
		// description. Bold's description is escaped twice, so it decodes to a b element around
		// EXACT.
		serve(TV, item("Roof", SITE + "roof.html", "<description>&lt;img src=\"" + SITE + "img/roof.png\"/&gt;" + LONG
				+ "</description><pubDate>Fri, 11 Dec</pubDate><media:thumbnail url=\"" + SITE + "img/none.png\"/>")
				+ item("Weekly", SITE + "weekly.rss", "<description>This week.</description><pubDate>Sat, 12 Dec</pubDate>"
						+ "<media:thumbnail url=\"" + SITE + "img/weekly.png\"/>")
				+ item("Notice", null, "")
				+ item("Bold", null, "<description>&amp;#60;b&gt;" + EXACT + "&amp;#60;/b&gt;</description>"));
		// Weekly's feed links on to a third feed, so row taps can be followed two levels deep.
		serve(SITE + "weekly.rss", item("Warehouse", SITE + "warehouse.html", "") + item("More", SITE + "app?GetFeed=2", ""));
		serve(SITE + "app?GetFeed=2", item("Extra", null, ""));
		serve(RADIO, item("Station One", null, ""));
	}

	@After
	public void stop() {
		web.stop();
	}

	private void serve(String url, String items) {
		web.serve(url, ("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>C</title>"
				+ items + "</channel></rss>").getBytes(UTF_8), "application/rss+xml");
	}

	private static String item(String title, String link, String more) {
		// A null link leaves out the link element entirely rather than writing an empty one.
		return "<item><title>" + title + "</title>" + (link == null ? "" : "<link>" + link + "</link>") + more + "</item>";
	}

	/** Starts the app as the launcher does and waits for its SDK start-up thread to finish. */
	static Activity launch(Intent intent) throws Exception {
		// The SDK preferences are cleared first, so the wait below cannot be met by a key left
		// from an earlier launch.
		SharedPreferences sdk = RuntimeEnvironment.getApplication().getSharedPreferences("AppPreferences", 0);
		sdk.edit().clear().commit();
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		// SETTINGS_BUTTON_TEXT_COLOR appears once the SDK start-up thread is done; up to 20
		// seconds are allowed.
		assertTrue(Host.runUntil(() -> sdk.contains("SETTINGS_BUTTON_TEXT_COLOR"), 20000));
		return a;
	}

	private static MainActivity start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return (MainActivity) launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
	}

	static ListAdapter adapter(Activity a) {
		// The app's own ListAdapter, which is null until a page has loaded.
		return (ListAdapter) ((ListView) a.findViewById(android.R.id.list)).getAdapter();
	}

	private static View row(Activity a, int i) {
		// A null convertView makes the adapter build a new row on each call, so reads never see a
		// reused view.
		return adapter(a).getView(i, null, a.findViewById(android.R.id.list));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void waitFirstTitle(Activity a, String title) throws Exception {
		assertTrue(title, Host.runUntil(() -> adapter(a) != null && adapter(a).getCount() > 0
				&& title.equals(text(row(a, 0), R.id.title)), 20000));
	}

	private static void assertRow(Activity a, int i, String title, String date, String description, boolean image) {
		View row = row(a, i);
		assertEquals(title, text(row, R.id.title));
		assertEquals(date, text(row, R.id.dateTime));
		assertEquals(description, text(row, R.id.description));
		assertEquals(image, ((ImageView) row.findViewById(R.id.source)).getDrawable() != null);
		// An empty date collapses the date view to a max height of 0; a present date leaves it
		// taller.
		assertEquals(date.isEmpty(), ((TextView) row.findViewById(R.id.dateTime)).getMaxHeight() == 0);
	}

	private static void tap(Activity a, int i) {
		ListView list = a.findViewById(android.R.id.list);
		// The position is also passed as the row id.
		list.performItemClick(row(a, i), i, i);
	}

	private static void assertBackground(Activity a, int buttonId, int drawableId) {
		// Compares the resource the background was created from, which tells highlighted drawables
		// from plain ones.
		assertEquals(drawableId, shadowOf(a.findViewById(buttonId).getBackground()).getCreatedFromResId());
	}

	/** Opens the inbox from the Parties tab or else the menu, leaves it with Back and hands its result to MainActivity. */
	private static void leaveInbox(MainActivity a, boolean parties) {
		if (parties) {
			a.findViewById(R.id.partiesButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			shadowOf(a).clickMenuItem(0);
		}
		leaveOpenInbox(a);
	}

	private static void leaveOpenInbox(MainActivity a) {
		// The inbox is started for a result, so its intent comes from that queue rather than from
		// plain starts.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		NotificationInbox inbox = Robolectric.buildActivity(NotificationInbox.class, intent).setup().get();
		inbox.onBackPressed();
		// Hands the inbox's result back to MainActivity, as a real return would.
		shadowOf(a).receiveResult(intent, shadowOf(inbox).getResultCode(), shadowOf(inbox).getResultIntent());
	}

	@Test
	public void feedPageRetriesWithoutConnectionListsRowsAndCachesWithinTheHour() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the activity shows the retry button and the no-connection
		// message, and sets no adapter.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity a = start();
		View retry = a.findViewById(R.id.retryConnectionButton);
		assertTrue(Host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 5000));
		assertEquals("Could not find a data connection.", text(a.getWindow().getDecorView(), R.id.emptyListMessage));
		assertNull(adapter(a));
		// Inbox and Back while offline: the tabs are wired, and the page is loaded again.
		leaveInbox(a, false);
		waitFirstTitle(a, "Roof");

		shadowOf(cm).setActiveNetworkInfo(network);
		ListAdapter offline = adapter(a);
		retry.performClick();
		assertTrue(Host.runUntil(() -> adapter(a) != offline, 20000));
		// The img tag renders as one U+FFFC character ahead of LONG, 163 characters in all, so the
		// row shows the first 125 plus "...". The Bold row's decoded text is exactly 125
		// characters and stays whole.
		assertRow(a, 0, "Roof", "Fri, 11 Dec", ("\uFFFC" + LONG).substring(0, 125) + "...", true);
		assertRow(a, 1, "Weekly", "Sat, 12 Dec", "This week.", true);
		// Notice has no date, so its date view collapses, and it has no image.
		assertRow(a, 2, "Notice", "", "", false);
		assertRow(a, 3, "Bold", "", EXACT, false);

		// Changing the served TV feed has no effect within the hour. The tab builds a new adapter
		// from the cached rows: still four, led by Roof.
		serve(TV, item("Changed", null, ""));
		ListAdapter before = adapter(a);
		a.findViewById(R.id.tvButton).performClick();
		assertTrue(Host.runUntil(() -> adapter(a) != before, 20000));
		assertEquals(4, adapter(a).getCount());
		assertEquals("Roof", text(row(a, 0), R.id.title));
	}

	@Test
	public void tabsSwitchPageHighlightAndLoad() throws Exception {
		MainActivity a = start();
		waitFirstTitle(a, "Roof");
		// No News feed is served yet: the failed download still takes the spinner down.
		a.findViewById(R.id.newsButton).performClick();
		// The progress spinner shows as soon as the tab is pressed.
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertTrue(Host.runUntil(() -> !spinner.isShowing(), 20000));
		serve(NEWS, item("Headline", null, ""));
		a.findViewById(R.id.newsButton).performClick();
		waitFirstTitle(a, "Headline");
		assertBackground(a, R.id.newsButton, R.drawable.newsbuttonhl);
		assertBackground(a, R.id.tvButton, R.drawable.tvbutton);
		// News is now the start page, and Parties then Back returns to it.
		MainActivity again = start();
		waitFirstTitle(again, "Headline");
		assertBackground(again, R.id.newsButton, R.drawable.newsbuttonhl);
		ListAdapter news = adapter(a);
		leaveInbox(a, true);
		// Coming back from the inbox reloads the current page, giving a new adapter with the same
		// rows.
		assertTrue(Host.runUntil(() -> adapter(a) != news, 20000));
		assertEquals("Headline", text(row(a, 0), R.id.title));
		a.findViewById(R.id.tvButton).performClick();
		waitFirstTitle(a, "Roof");
		assertBackground(a, R.id.tvButton, R.drawable.tvbuttonhl);
		assertBackground(a, R.id.newsButton, R.drawable.newsbutton);

		a.findViewById(R.id.radioButton).performClick();
		// The radio page shows its empty message at once, before the station list arrives.
		assertEquals("No Stations Found...", text(a.getWindow().getDecorView(), R.id.emptyListMessage));
		waitFirstTitle(a, "Station One");
		assertBackground(a, R.id.radioButton, R.drawable.radiobuttonhl);
		assertBackground(a, R.id.tvButton, R.drawable.tvbutton);

		a.findViewById(R.id.partiesButton).performClick();
		assertTrue(Host.runUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 5000));
		ShadowActivity.IntentForResult inbox = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(NotificationInbox.class.getName(), inbox.intent.getComponent().getClassName());
		// Parties opens the inbox for a result with request code 1, the code that leaveOpenInbox
		// feeds back.
		assertEquals(1, inbox.requestCode);
	}

	@Test
	public void startOnTheInboxPageAndBackLoadsTheLastFeedPage() throws Exception {
		// pageNo 0 in the "other" preferences makes the app open on the inbox page at launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("other", 0).edit().putInt("pageNo", 0).commit();
		MainActivity a = start();
		assertTrue(Host.runUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 5000));
		leaveOpenInbox(a);
		// Back from the inbox loads the TV page and highlights its tab.
		waitFirstTitle(a, "Roof");
		assertBackground(a, R.id.tvButton, R.drawable.tvbuttonhl);
	}

	@Test
	public void rowTapLoadsFeedUrlsOpensOthersAndIgnoresRowsWithoutUrl() throws Exception {
		MainActivity a = start();
		waitFirstTitle(a, "Roof");
		// Row 2, Notice, has no link: tapping it starts nothing and shows no spinner.
		tap(a, 2);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// Weekly links to an .rss file, which is loaded into the list in place of the TV rows.
		tap(a, 1);
		waitFirstTitle(a, "Warehouse");
		tap(a, 0);
		// Warehouse links to an HTML page, which is handed out with ACTION_VIEW.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(SITE + "warehouse.html"), view.getData());
		// More's link carries GetFeed. It is loaded in place like a feed and starts no activity.
		tap(a, 1);
		waitFirstTitle(a, "Extra");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void leavingTheInboxOnTheRadioPageTogglesTheStream() throws Exception {
		// Registers the radio URL with a 60-second duration and no preparation delay, so the
		// player can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(RADIO)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity a = start();
		waitFirstTitle(a, "Roof");
		a.findViewById(R.id.radioButton).performClick();
		waitFirstTitle(a, "Station One");
		leaveInbox(a, true);
		// The first return from the inbox on the radio page starts the stream, shown by the
		// radiobuttonon2 background with no dialog left open. The next return stops it.
		assertBackground(a, R.id.radioButton, R.drawable.radiobuttonon2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		leaveInbox(a, true);
		assertBackground(a, R.id.radioButton, R.drawable.radiobutton);
		// Playing again, the stream ends with the activity.
		leaveInbox(a, true);
		// The player field is private, so reflection reads it to check that onDestroy moves it to
		// the END state.
		Field player = MainActivity.class.getDeclaredField("player");
		player.setAccessible(true);
		MediaPlayer playing = (MediaPlayer) player.get(a);
		a.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
	}

	@Test
	public void menuOpensInboxPostEventsSettingsProfileAndQuits() throws Exception {
		MainActivity a = start();
		waitFirstTitle(a, "Roof");
		// A RoboMenu filled by onCreateOptionsMenu lets items be picked by title instead of
		// position.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		ShadowActivity s = shadowOf(a);
		a.onOptionsItemSelected(pick(menu, "Inbox"));
		ShadowActivity.IntentForResult inbox = s.getNextStartedActivityForResult();
		assertEquals(NotificationInbox.class.getName(), inbox.intent.getComponent().getClassName());
		assertEquals(1, inbox.requestCode);

		a.onOptionsItemSelected(pick(menu, "Post Events"));
		Intent chooser = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "events@mail.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

		a.onOptionsItemSelected(pick(menu, "Settings"));
		assertEquals("com.ralnevan.android.sdk.NotificationSettingsActivity",
				s.getNextStartedActivity().getComponent().getClassName());
		a.onOptionsItemSelected(pick(menu, "Profile"));
		// Profile shows a dialog of the imported ad dialog type.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof SOMADialog);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		a.onOptionsItemSelected(pick(menu, "Quit"));
		assertTrue(a.isFinishing());
	}

	private static MenuItem pick(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		// A missing title fails the test with that title as the message.
		throw new AssertionError(title);
	}

	@Test
	public void rssReadingGivesEmptyTextForMissingElementsAndPrefersMediaThumbnail() {
		// Four items: one with no optional elements, one with only an enclosure, and two with both
		// thumbnail kinds in opposite orders.
		serve(NEWS, item("Bare", null, "") + item("Enclosure", null, "<enclosure url=\"E1\"/>")
				+ item("Both", null, "<enclosure url=\"E2\"/><media:thumbnail url=\"M2\"/>")
				+ item("Media first", null, "<media:thumbnail url=\"M3\"/><enclosure url=\"E3\"/>"));
		List<RssData> items = RssProcessor.parse(NEWS);
		assertEquals(4, items.size());
		RssData bare = items.get(0);
		assertEquals("Bare", bare.getTitle());
		// Missing elements read as empty strings, not null.
		assertArrayEquals(new String[] { "", "", "", "" }, new String[] { bare.getLink(), bare.getDescription(),
				bare.getPublishedDate(), bare.getThumbnail() });
		assertEquals("E1", items.get(1).getThumbnail());
		// A media:thumbnail wins over an enclosure in either order; the enclosure is used only
		// when it is alone.
		assertEquals("M2", items.get(2).getThumbnail());
		assertEquals("M3", items.get(3).getThumbnail());
		// A URL with no served feed gives an empty list.
		assertTrue(RssProcessor.parse(SITE + "missing.rss").isEmpty());
	}

	@Test
	public void plistPageAddsALeadingNullEntryThatTheListSkips() throws Exception {
		// Two plist dicts: P1 with a source and a thumbnail, P2 with an author and a description
		// but no source.
		web.serve(NEWS, ("<plist version=\"1.0\"><array><dict><key>Title</key><string>P1</string>"
				+ "<key>Src</key><string>" + SITE + "p1.html</string><key>Thumbnail</key><string>" + SITE
				+ "img/roof.png</string></dict>\n<dict><key>Title</key><string>P2</string><key>Author</key><string>A</string>"
				+ "<key>Description</key><string>D2</string></dict></array></plist>").getBytes(UTF_8), "application/xml");
		MainActivity a = start();
		waitFirstTitle(a, "Roof");
		// No page of the app is a PList page and nothing sets urlType, so the branch is reached only this way.
		Field urlType = MainActivity.class.getDeclaredField("urlType");
		urlType.setAccessible(true);
		((String[]) urlType.get(a))[3] = "PList";
		a.findViewById(R.id.newsButton).performClick();
		waitFirstTitle(a, "P1");

		ListAdapter adapter = adapter(a);
		// Two items plus the leading null entry make 3. getItemView past the end returns null.
		assertEquals(3, adapter.getCount());
		assertNull(adapter.getItems().get(0));
		assertNull(adapter.getItemView(3));
		View p2 = row(a, 2);
		// The adapter keeps the view it last built for each position, so getItemView(2) returns
		// the row just built.
		assertSame(p2, adapter.getItemView(2));
		assertRow(a, 2, "P2", "", "D2", false);
		// Each row carries a ListItemParts tag that points back at its item.
		assertSame(adapter.getItems().get(1), ((ListItemParts) row(a, 1).getTag()).rssItem);
		assertTrue(((ImageView) row(a, 1).findViewById(R.id.source)).getDrawable() != null);

		// Taps on the null entry and on P2, which has no source, start nothing. P1 opens its
		// source page.
		tap(a, 0);
		tap(a, 2);
		assertNull(shadowOf(a).getNextStartedActivity());
		tap(a, 1);
		assertEquals(Uri.parse(SITE + "p1.html"), shadowOf(a).getNextStartedActivity().getData());
		// A page of one item: its leading null entry shows that item.
		RssItem only = new RssItem();
		only.title = "Only";
		// With [null, only], position 0 still shows the one real item.
		assertEquals("Only", text(new ListAdapter(LayoutInflater.from(a), Arrays.asList(null, only)).getView(0, null, null), R.id.title));
	}
}
