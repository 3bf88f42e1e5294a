/*
 * Shows club-related news headlines in a tabbed list screen. Each tab is an index into parallel
 * per-page arrays (feed URL, URL type, button label, cache age), and `pageNo` holds the current
 * index. Feeds are downloaded and parsed on background threads, and results reach the views only
 * through runnables posted to `handler`. The last loaded page is saved in preferences and becomes
 * the start page on the next launch. The inbox and social screens are started for a result, and
 * `onActivityResult` restores the tab, reloads its feed or toggles the radio stream. Startup also
 * configures an ad banner, analytics tracking and the location/notification SDK.
 */
package com.dorrevel.clubdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.smaato.SOMA.SOMABanner;
import com.smaato.SOMA.SOMADialog;
import com.ralnevan.android.sdk.NotificationDetailsActivity;
import com.ralnevan.android.sdk.PersistentLocationManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * A `ListActivity` whose rows are `RssItem` objects shown through this project's `ListAdapter`;
 * `onListItemClick` reads the rows back from that adapter.
 */
public class MainActivity extends ListActivity {
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted from the
	 * download threads run there and may touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * One dialog shared by the tab clicks, `visitRSS` and `onActivityResult`; `loadUrl`'s
	 * `finally` block or `getRSSFeed`'s UI runnable dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Context handed to `MediaPlayer.create` in `playRadio`.
	 */
	private Context localContext = this;
	/**
	 * Preference key that records that the welcome dialog has been shown; `onPrepareDialog` sets
	 * it to true.
	 */
	private static final String USER_TIP_SHOWN = "USER_TIP_SHOWN";
	/**
	 * Dialog id passed to `showDialog` and matched in `onCreateDialog` and `onPrepareDialog`.
	 */
	private static final int USER_RALNEVAN_EXPLANATION = 127193;
	/**
	 * Used both as the preference key for the saved start page and as the intent extra that
	 * `onActivityResult` reads the returned page from.
	 */
	private static final String EXTRA_PAGE_NO = "pageNo";
	/**
	 * Request codes passed to `startActivityForResult`; the switch in `onActivityResult` matches
	 * these same values.
	 */
	private static final int SHOW_ALERTS = 1;
	private static final int SHOW_SOCIAL = 2;
	/**
	 * Null whenever no stream player exists; `playRadio` creates, stops and releases it, and
	 * `onDestroy` releases any that is left.
	 */
	private MediaPlayer player = null;
	/**
	 * Both handles use the private "other" preferences file; values put through the editor are
	 * written out when `commit` is called, as in `loadUrl` and `onPrepareDialog`.
	 */
	private SharedPreferences prefsRead;
	private SharedPreferences.Editor prefsWrite;
	// Define the Ralnevan Persistent Location Manager
	private PersistentLocationManager persistentLocationManager;
	/**
	 * Started in `onCreate` before any button can report a page view, and stopped in `onDestroy`.
	 */
	private GoogleAnalyticsTracker tracker;
	/**
	 * Auto refresh is switched on in `onResume` and off in `onPause`, so it runs only while the
	 * activity is in the foreground.
	 */
	private SOMABanner mBanner;

	private String LOG_NAME = "ClubDroid";
	/**
	 * Index into `connectString`, `urlType` and `buttonName`: 0 opens the inbox, and 1 to 3 are
	 * the radio, TV and news tabs. Defaults to 2 unless a saved page exists. Background threads
	 * read it when they run, not when they are started.
	 */
	private int pageNo = 2;
	/**
	 * Most recent feed page; used to return to a feed page after the inbox or the social screen.
	 */
	private int lastPageNo = 2;
	/**
	 * Set true only after a player has started, and false when `playRadio` stops it.
	 */
	private boolean radioPlaying = false;
	/**
	 * Text of the empty-list message saved by `setUpSocial` and put back by `onActivityResult`.
	 */
	private String saveMsg = "";
	/**
	 * List built by `getRSSFeed`'s thread and read by the runnable it posts to the UI thread.
	 */
	private List<RssItem> rssItemsThread = new ArrayList<RssItem>();
	/**
	 * Feed URL per page index. Entry 0 is empty because page 0 opens the inbox instead of loading
	 * a URL. Entry 1 is also the stream URI that `playRadio` plays.
	 */
	private String[] connectString = {
			"",
			"http://pipes.yahoo.com/pipes/pipe.run?_id=881a0eaec14e8040bb1c1cc4b69110a8&_render=rss",
			"http://pipes.yahoo.com/pipes/pipe.run?_id=479fdbbfe83ee51932ad78fd0710a6e0&_render=rss",
			"http://www.feeds.example/rss.php" };
	/**
	 * Chooses the branch taken in `loadUrl`: "RSS" parses feed items, "PList" parses plist XML,
	 * and "Web" opens a browser. Any other value is only logged.
	 */
	private String[] urlType = { "", "RSS", "RSS", "RSS" };
	/**
	 * Raw response text of each non-Web page, stored by `loadUrl` under its page index.
	 */
	private String[] inputStreamResults = new String[connectString.length];
	private String[] lastInputStream = new String[connectString.length];
	/**
	 * Filled by `setUpButtons` from string resources and used in the "Downloading … headlines"
	 * messages.
	 */
	private String[] buttonName = new String[connectString.length];
	/**
	 * The four tab buttons stay null until `setUpButtons` runs on the UI thread.
	 */
	private Button buttonParty = null;
	private Button buttonRadio = null;
	private Button buttonTV = null;
	private Button buttonNews = null;
	/**
	 * Parsed items cached per page number; `loadUrl` reuses a slot while its fetch time in `age`
	 * is under an hour old.
	 */
	private List<RssItem> rssItems1 = null;
	private List<RssItem> rssItems2 = null;
	private List<RssItem> rssItems3 = null;
	private List<RssItem> rssItems4 = null;
	private List<RssItem> rssItems5 = null;
	/**
	 * Fetch time in milliseconds, indexed by page number minus one. The initial 0 makes the first
	 * check for each page exceed one hour, so the first load always fetches.
	 */
	private long[] age = new long[connectString.length];
	/**
	 * Parser state for the plist branch of `loadUrl`; the event starts at -1, which matches no
	 * parser event type.
	 */
	private XmlPullParser parser = null;
	private int parserEvent = -1;

	/**
	 * Shown from the "Profile" menu item.
	 */
	private void showSOMADialog() {

		SOMADialog d = new SOMADialog(this);

		d.show();

	}

	/**
	 * Layout is set before any `findViewById` call. Preferences are opened before `pageNo` is
	 * read. The progress dialog is built before `startRss`, because the load thread's `finally`
	 * block dismisses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mBanner = (SOMABanner) findViewById(R.id.BannerView);

		mBanner.setPubID("YOUR_PUBLISHER_ID");
		mBanner.setAdID("YOUR_AD_SPACE_ID");
		mBanner.setDefaultLocation(true);
		mBanner.nextAd(30);
		mBanner.setAnimationOn(true);
		mBanner.setAnimationType(0);
		mBanner.setKeywordSearch("urban,bar,clubs");
		mBanner.setQuerySearch("bars,entertainment");
		mBanner.setAge(35);
		mBanner.setGender("male");
		prefsRead = getSharedPreferences("other", MODE_PRIVATE);
		prefsWrite = prefsRead.edit();
		// Google Analytics Reporting Tool
		tracker = GoogleAnalyticsTracker.getInstance();
		// Started here so every later `trackPageView` call goes to a running tracker.
		tracker.start("UA-XXXXXXX-X", 60, this);
		// check preference for which tab to start up on next bootup
		pageNo = prefsRead.getInt(EXTRA_PAGE_NO, pageNo);
		// Must exist before `startRss` below, since `loadUrl` on another thread dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(true);
		// Retry hides itself and repeats the connection check on the UI thread with the current
		// `pageNo`; page 0 opens the inbox, and any other page starts a new download thread.
		final Button retryConnectionButton = (Button) findViewById(R.id.retryConnectionButton);
		retryConnectionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.retryConnectionButton).setVisibility(
						View.INVISIBLE);
				onDataConnectionPresent(connectString, urlType, pageNo);
			}
		});
		// already been shown? Don't show again
		if (!prefsRead.getBoolean(USER_TIP_SHOWN, false)) {
			// The first call builds the dialog in `onCreateDialog`, then `onPrepareDialog` stores
			// the flag, so later launches skip it.
			showDialog(USER_RALNEVAN_EXPLANATION);
		}
		// The feed load and the SDK setup run on two separate threads at the same time; neither
		// waits for the other.
		startRss();
		startRalnevan(this);
	}

	/**
	 * Pairs with `onPause` so the banner refreshes only while the screen is visible.
	 */
	protected void onResume() {
		super.onResume();
		mBanner.setAutoRefresh(true);
	}

	protected void onPause() {
		super.onPause();
		mBanner.setAutoRefresh(false);
	}

	/**
	 * A player that was already released and nulled in `playRadio` is skipped by the null check.
	 */
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
		// The stream stops with the activity.
		if (player != null) {
			player.release();
		}
	}

	/**
	 * The connectivity check and the start of the load run off the UI thread;
	 * `onDataConnectionPresent` posts its view changes back through `handler`.
	 */
	private void startRss() {
		Thread rssThread = new Thread(new Runnable() {
			public void run() {
				onDataConnectionPresent(connectString, urlType, pageNo);
			}
		});
		rssThread.start();
	}

	/**
	 * Ralnevan setup runs on its own thread. The location service starts only when the SDK is already
	 * tracking location or delivering notifications.
	 */
	private void startRalnevan(final Context context) {
		// `persistentLocationManager` is assigned on this thread, not on the UI thread.
		Thread ralnevanThread = new Thread(new Runnable() {
			public void run() {
				// instantiate Ralnevan Manager to track Location
				persistentLocationManager = new PersistentLocationManager(
						context);
				// set the notification icon (OPTIONAL)
				persistentLocationManager
						.setNotificationIcon(R.drawable.notification);
				// set the notification-details activity icon (OPTIONAL)
				persistentLocationManager
						.setNotificationDetailsIcon(R.drawable.details_icon);
				// check to see if Ralnevan SDK is already tracking location
				// programmatically or using notifications
				boolean trackLocation = persistentLocationManager
						.isTrackingLocation();
				boolean deliverNotifications = persistentLocationManager
						.isDeliveringNotifications();
				// if Ralnevan is using the SDK (trackLocation) or tracking
				// (deliverNotifications) start tracking location in the
				// background
				if (trackLocation || deliverNotifications)
					persistentLocationManager.startService();
				// change the look and feel of the notification activity layout
				NotificationDetailsActivity.setBackgroundDrawable(context,
						android.R.color.black);
				NotificationDetailsActivity.setMessageBodyDrawable(context,
						R.drawable.box);
				NotificationDetailsActivity.setMessageBodyTextColor(context,
						Color.WHITE);
				NotificationDetailsActivity.setMessageSubjectColor(context,
						Color.WHITE);
				NotificationDetailsActivity.setThumbsTextColor(context,
						Color.WHITE);
				NotificationDetailsActivity.setSettingsButtonTextColor(context,
						0xff40a0ff);
			}
		});
		ralnevanThread.start();
	}

	/**
	 * Loads the start page only when the active network is CONNECTED; otherwise it shows the retry
	 * button and a no-connection message. The photos button and the tabs are wired on both paths,
	 * on the UI thread. Page 0 opens the inbox; any other page is loaded with loadUrl.
	 */
	private void onDataConnectionPresent(final String[] urlToLoad,
			final String[] urlToLoadType, final int currentPageNo) {
		// check network connection
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// `getActiveNetworkInfo` returns null when no network is active, so it is tested first.
		// Only the CONNECTED state counts, so a network that is still connecting takes the
		// no-connection path.
		if (connMgr.getActiveNetworkInfo() != null && NetworkInfo.State.CONNECTED.equals(connMgr
				.getActiveNetworkInfo().getState())) {
			// Posted because this method also runs on the startup thread, and views may only be
			// changed on the UI thread.
			handler.post(new Runnable() {
				public void run() {
					final Button photosButton = (Button) findViewById(R.id.photosButton);
					photosButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							setUpSocial();
						}
					});
					setUpButtons();
					findViewById(R.id.retryConnectionButton).setVisibility(
							View.GONE);
					TextView emptyListMessage = (TextView) findViewById(R.id.emptyListMessage);
					// `buttonName` is filled by `setUpButtons` just above in the same runnable, so
					// the label exists here.
					emptyListMessage.setText("Downloading "
							+ buttonName[pageNo] + " headlines...");
				}
			});
			// Page 0 has no URL; the inbox runs for a result, and `onActivityResult` picks the
			// page to show afterward.
			if (currentPageNo == 0) {
				Intent intent = new Intent(this, NotificationInbox.class);
				startActivityForResult(intent, SHOW_ALERTS);
			} else {
				lastPageNo = pageNo;
				loadUrl();
			}
		} else {
			// The no-connection path still wires the photos button and the tabs, so they respond
			// once a connection returns; a tab click goes straight to `loadUrl`.
			handler.post(new Runnable() {
				public void run() {
					((TextView) findViewById(R.id.emptyListMessage))
							.setText("Could not find a data connection.");
					findViewById(R.id.retryConnectionButton).setVisibility(
							View.VISIBLE);
					final Button photosButton = (Button) findViewById(R.id.photosButton);
					photosButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							setUpSocial();
						}
					});
					setUpButtons();
				}
			});
		}
	}

	/**
	 * Runs on each connection check, including retries. Each run looks the buttons up again,
	 * replaces their listeners and reloads their labels. Only the tab equal to `pageNo` at that
	 * moment gets its highlighted drawable.
	 */
	private void setUpButtons() {
		buttonParty = (Button) findViewById(R.id.partiesButton);
		buttonName[0] = getString(R.string.partiesButtonText);
		buttonParty.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// `pageNo` is set to 0 only so the message shows the parties label. The posted
				// runnable sets it back to `lastPageNo` before opening the inbox. For example, on
				// page 3 a click shows the parties text, then `pageNo` returns to 3 and the inbox
				// opens.
				pageNo = 0;
				tracker.trackPageView("/partyButton");
				TextView emptyListMessage = (TextView) findViewById(R.id.emptyListMessage);
				String msgText = "Downloading " + buttonName[pageNo]
						+ " headlines...";
				emptyListMessage.setText(msgText);
				handler.post(new Runnable() {
					public void run() {
						// Only puts the value in the editor; nothing here calls `commit`.
						prefsWrite.putInt(EXTRA_PAGE_NO, 0);
						pageNo = lastPageNo;
						Intent intent = new Intent(MainActivity.this,
								NotificationInbox.class);
						startActivityForResult(intent, SHOW_ALERTS);
					}
				});
			}
		});
		buttonRadio = (Button) findViewById(R.id.radioButton);
		// The radio tab always starts in its plain look; highlighting comes from `listRadio` or
		// `playRadio`.
		buttonRadio.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.radiobutton));
		buttonName[1] = getString(R.string.radioButtonText);
		buttonRadio.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listRadio();
			}
		});
		buttonTV = (Button) findViewById(R.id.tvButton);
		buttonName[2] = getString(R.string.tvButtonText);
		// The TV tab starts highlighted only when page 2 is current at setup; the news tab below
		// follows the same rule for page 3.
		if (pageNo == 2) {
			buttonTV.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tvbuttonhl));
		}
		buttonTV.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// `pageNo` is set before `loadUrl` is posted, because the download thread reads it
				// when it runs. All four tab drawables are reset so only TV is highlighted.
				pageNo = 2;
				tracker.trackPageView("/tvButton");
				buttonParty.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.partiesbutton));
				buttonRadio.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.radiobutton));
				buttonTV.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tvbuttonhl));
				buttonNews.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.newsbutton));
				TextView emptyListMessage = (TextView) findViewById(R.id.emptyListMessage);
				String msgText = "Downloading " + buttonName[pageNo]
						+ " headlines...";
				emptyListMessage.setText(msgText);
				progressDialog.setMessage(msgText);
				// Shown until `loadUrl`'s `finally` block dismisses it, whether the download
				// succeeds or fails.
				progressDialog.show();
				handler.post(new Runnable() {
					public void run() {
						loadUrl();
					}
				});
			}
		});
		buttonNews = (Button) findViewById(R.id.newsButton);
		buttonName[3] = getString(R.string.newsButtonText);
		if (pageNo == 3) {
			buttonNews.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.newsbuttonhl));
		}
		buttonNews.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pageNo = 3;
				tracker.trackPageView("/newsButton");
				buttonParty.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.partiesbutton));
				buttonRadio.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.radiobutton));
				buttonTV.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tvbutton));
				buttonNews.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.newsbuttonhl));
				TextView emptyListMessage = (TextView) findViewById(R.id.emptyListMessage);
				String msgText = "Downloading " + buttonName[pageNo]
						+ " headlines...";
				emptyListMessage.setText(msgText);
				progressDialog.setMessage(msgText);
				progressDialog.show();
				handler.post(new Runnable() {
					public void run() {
						loadUrl();
					}
				});
			}
		});
	}

	/**
	 * Selects page 1 and loads its feed through `loadUrl`, with the same highlight and progress
	 * steps as the other tabs.
	 */
	private void listRadio() {
		pageNo = 1;
		tracker.trackPageView("/radioButton");
		buttonParty.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.partiesbutton));
		buttonRadio.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.radiobuttonhl));
		buttonTV.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.tvbutton));
		buttonNews.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.newsbutton));
		TextView emptyListMessage = (TextView) findViewById(R.id.emptyListMessage);
		String msgText = "Downloading Radio Stations...";
		emptyListMessage.setText(msgText);
		progressDialog.setMessage(msgText);
		progressDialog.show();
		handler.post(new Runnable() {
			public void run() {
				loadUrl();
			}
		});
		// Runs at once, before the posted `loadUrl` starts its thread, so the empty list shows
		// this text until an adapter replaces it.
		emptyListMessage.setText("No Stations Found...");
	}

	/**
	 * Works as a toggle. When a stream is playing, it is stopped, released and set to null.
	 * Otherwise a new player is created from `connectString[1]` and started.
	 */
	private void playRadio() {
		if (player != null && player.isPlaying()) {
			tracker.trackPageView("/stopRadio");
			radioPlaying = false;
			player.stop();
			player.release();
			player = null;
			buttonRadio.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.radiobutton));
		} else {
			tracker.trackPageView("/startRadio");
			buttonRadio.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.radiobuttonhl));
			// A stream that ended by itself still holds its player.
			if (player != null) {
				player.release();
			}
			// `MediaPlayer.create` prepares the player before returning and returns null if
			// creation fails. In that case the button keeps its plain highlight and `radioPlaying`
			// stays false.
			player = MediaPlayer.create(localContext,
					Uri.parse(connectString[1]));
			if (player != null) {
				player.start();
				buttonRadio.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.radiobuttonon2));
				radioPlaying = true;
			}
		}
	}

	/**
	 * Saves the current message in `saveMsg` so `onActivityResult` can restore it. The posted
	 * runnable resets `pageNo` to the last feed page before starting the social screen for a
	 * result.
	 */
	private void setUpSocial() {
		tracker.trackPageView("/takePicture");
		TextView emptyListMessage = (TextView) findViewById(R.id.emptyListMessage);
		String msgText = "Loading Club Droid Social";
		saveMsg = emptyListMessage.getText().toString();
		emptyListMessage.setText(msgText);
		handler.post(new Runnable() {
			public void run() {
				prefsWrite.putInt(EXTRA_PAGE_NO, 0);
				pageNo = lastPageNo;
				Intent intent = new Intent(MainActivity.this, SnapShot.class);
				startActivityForResult(intent, SHOW_SOCIAL);
			}
		});
	}

	/**
	 * Starts a new thread each call. The thread reads pageNo when it runs, not when loadUrl is
	 * called, so callers set pageNo first. For non-Web types the whole response is read into
	 * content and inputStreamResults; for Web, content stays null. The page is saved as the start
	 * page and as lastPageNo, the page Back from the inbox returns to.
	 */
	private void loadUrl() {
		// We get a webpage, read the input stream data and print it to
		// the screen
		Thread t = new Thread() {
			public void run() {
				prefsWrite.putInt(EXTRA_PAGE_NO, pageNo);
				prefsWrite.commit();
				lastPageNo = pageNo;
				InputStream inputStream = null;
				try {
					StringBuilder content = null;
					// Every type except "Web" is downloaded here first. The plist branch parses
					// this text. The RSS branch keeps it in `inputStreamResults` but gets its
					// items from `RssProcessor.parse` using the URL.
					if (!urlType[pageNo].equals("Web")) {
						URL url = new URL(connectString[pageNo]);
						inputStream = url.openStream();
						content = new StringBuilder();
						byte[] buffer = new byte[1024];
						// Reads in 1024-byte chunks. An interrupt between chunks throws
						// `InterruptedException`, which the outer catch logs, and the `finally`
						// block still runs.
						for (int n; (n = inputStream.read(buffer)) != -1;) {
							if (Thread.interrupted()) {
								throw new InterruptedException(
										"The RSS data download was interrupted.");
							}
							content.append(new String(buffer, 0, n));
						}
						inputStreamResults[pageNo] = content.toString();
					}
					if (urlType[pageNo].equals("RSS")) {
						List<RssItem> rssItems = new ArrayList<RssItem>();
						long newAge = new Date().getTime();
						boolean agedOut = false;
						// Milliseconds since this page was last fetched. For example, a fetch at
						// time T reloaded at T+1,800,000 gives 1,800,000, which is not over
						// 3,600,000, so the cached list is used. At T+3,600,001 the page is
						// fetched again.
						long ageOfCache = newAge - age[pageNo - 1];
						// time out after 1 hour
						Log.i("BDB", "Cache Age> " + ageOfCache);
						if (ageOfCache > 3600000l) {
							agedOut = true;
						}
						// A cached slot is used only when it is not aged out and is non-null;
						// otherwise the else branch fetches and parses.
						if (!agedOut && pageNo == 1 && rssItems1 != null) {
							rssItems = rssItems1;
						} else if (!agedOut && pageNo == 2 && rssItems2 != null) {
							rssItems = rssItems2;
						} else if (!agedOut && pageNo == 3 && rssItems3 != null) {
							rssItems = rssItems3;
						} else if (!agedOut && pageNo == 4 && rssItems4 != null) {
							rssItems = rssItems4;
						} else if (!agedOut && pageNo == 5 && rssItems5 != null) {
							rssItems = rssItems5;
						} else {
							// The time is stored before parsing, so the hour counts from the start
							// of this fetch.
							age[pageNo - 1] = new Date().getTime();
							List<RssData> syndFeedEntries = RssProcessor
									.parse(connectString[pageNo]);
							for (int i = 0; i < syndFeedEntries.size(); i++) {
								RssData syndEntry = syndFeedEntries.get(i);
								RssItem rssItem = new RssItem();
								try {
									// The image is the first `img src` inside the description,
									// with the feed thumbnail as a fallback. `getDrawableFromUrl`
									// returns null for a null or empty URL. A failed download is
									// caught per item, so the item is still added with no
									// drawable.
									rssItem.drawable = getDrawableFromUrl(getImageUrlFromDescription(syndEntry
											.getDescription()));
									if (rssItem.drawable == null)
										rssItem.drawable = getDrawableFromUrl(syndEntry
												.getThumbnail());
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								rssItem.title = syndEntry.getTitle();
								rssItem.timestamp = syndEntry
										.getPublishedDate();
								rssItem.shortDescription = getDescriptionTrim(syndEntry
										.getDescription());
								rssItem.url = syndEntry.getLink();
								rssItems.add(rssItem);
							}
							// Stores the new list in the cache slot for this page number, so the
							// next load within the hour skips the network.
							if (pageNo == 1) {
								rssItems1 = rssItems;
							} else if (pageNo == 2) {
								rssItems2 = rssItems;
							} else if (pageNo == 3) {
								rssItems3 = rssItems;
							} else if (pageNo == 4) {
								rssItems4 = rssItems;
							} else if (pageNo == 5) {
								rssItems5 = rssItems;
							}
						}
						// A final copy is needed to hand the list to the posted runnable.
						final List<RssItem> rssItemsFinal = rssItems;
						// The adapter is replaced on the UI thread; each load swaps in a new
						// adapter instead of changing the old one.
						handler.post(new Runnable() {
							public void run() {
								ListAdapter adapter = new ListAdapter(
										LayoutInflater
												.from(getApplicationContext()),
										rssItemsFinal);
								setListAdapter(adapter);
								getListView().setChoiceMode(
										ListView.CHOICE_MODE_SINGLE);
								final ListView listView = getListView();
								// disable filtering
								listView.setTextFilterEnabled(false);
							}
						});
					} else if (urlType[pageNo].equals("PList")) {
						String pListData = content.toString();
						Log.i(LOG_NAME, "We have a pList> " + urlType[pageNo]
								+ " pList> " + pListData);
						final List<RssItem> rssItems = new ArrayList<RssItem>();
						String fieldName = "";
						String keyName = "";
						String value = "";
						RssItem rssItem = null;
						boolean processedLast = false;
						try {
							parser = XmlHelper.loadData(pListData);
							parserEvent = parser.getEventType();
						} catch (Exception e) {
							Log.e(LOG_NAME, "Bad XML parse> " + e);
						}
						// Walks the plist events. A `dict` start tag begins a new item, and a
						// `dict` end tag adds it and sets `processedLast`. If a new `dict` starts
						// before the previous one's end tag was seen, the previous item is added
						// first. Text values are assigned according to the most recent `key` text.
						while (parserEvent != XmlPullParser.END_DOCUMENT) {
							switch (parserEvent) {
							case XmlPullParser.START_TAG:
								// Keeps the latest start tag name so the TEXT case knows whether
								// the text belongs to a `key` or a `string`.
								fieldName = parser.getName();
								Log.i(LOG_NAME, "New tag> " + fieldName);
								if (fieldName.compareTo("dict") == 0) {
									Log.i(LOG_NAME, "New plist item...");
									if (!processedLast) {
										rssItems.add(rssItem);
									}
									rssItem = new RssItem();
									processedLast = false;
								}
								break;
							case XmlPullParser.END_TAG:
								fieldName = parser.getName();
								Log.i(LOG_NAME, "End of tag> " + fieldName);
								if (fieldName.compareTo("dict") == 0) {
									rssItems.add(rssItem);
									processedLast = true;
								}
								break;
							case XmlPullParser.TEXT:
								value = parser.getText();
								// Whitespace-only text between tags is skipped, so indentation
								// cannot overwrite `keyName`.
								if (value != null && value.trim().length() != 0) {
									// A `key` sets which field the next `string` fills. For
									// example, `<key>Title</key><string>Party</string>` sets the
									// title to "Party".
									if (fieldName.compareTo("key") == 0) {
										Log.i(LOG_NAME, "key> " + value);
										keyName = value;
									} else if (fieldName.compareTo("string") == 0) {
										Log.i(LOG_NAME, "string> " + value);
										if (keyName.equals("Title")) {
											rssItem.title = value;
										} else if (keyName.equals("Thumbnail")) {
											// The thumbnail is downloaded right here on the load
											// thread while parsing continues.
											rssItem.drawable = getDrawableFromUrl(value);
										} else if (keyName.equals("Author")) {
											Log.i(LOG_NAME,
													"We skip the author - value> "
															+ value);
										} else if (keyName.equals("Src")) {
											rssItem.url = value;
										} else if (keyName.equals("Description")) {
											rssItem.shortDescription = value;
										} else {
											Log.i(LOG_NAME, "unknown key> "
													+ keyName + " value> "
													+ value);
										}
									} else {
										Log.i(LOG_NAME, "unknown field> "
												+ fieldName + " value> " + value);
									}
								}
								break;
							default:
								break;
							}
							try {
								// A failure to advance is logged, and the loop tests `parserEvent`
								// again.
								parserEvent = parser.next();
							} catch (Exception e) {
								Log.e(LOG_NAME, "Bad next> " + e);
							}
						}
						Log.i(LOG_NAME, "Loaded up " + rssItems.size()
								+ " records");
						handler.post(new Runnable() {
							public void run() {
								ListAdapter adapter = new ListAdapter(
										LayoutInflater
												.from(getApplicationContext()),
										rssItems);
								setListAdapter(adapter);
								getListView().setChoiceMode(
										ListView.CHOICE_MODE_SINGLE);
								final ListView listView = getListView();
								listView.setTextFilterEnabled(false);
							}
						});
					} else if (urlType[pageNo].equals("Web")) {
						// open a web page in a browser
						Log.i(LOG_NAME,
								"Branching to " + urlType[pageNo] + "> "
										+ connectString[pageNo]);
						// Starts a browser activity from this background thread; no list is built
						// for this type.
						visitWebsite2(connectString[pageNo]);
					} else {
						Log.e(LOG_NAME, "Unknown URL Type> "
								+ connectString[pageNo]);
					}
				} catch (MalformedURLException e4) {
					e4.printStackTrace();
				} catch (IllegalArgumentException e5) {
					e5.printStackTrace();
				} catch (IOException e6) {
					e6.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Runs for every outcome, success or any caught exception, so the dialog never
					// stays up after a load thread ends.
					progressDialog.dismiss();
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e7) {
							// ignore
						}
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Returns the quoted value after the first `img src="`. For example, `<img src="a.png">` gives
	 * "a.png". The result is null when the marker is missing, when nothing follows it, or when no
	 * closing quote follows.
	 */
	private String getImageUrlFromDescription(String description) {
		String result = null;
		int startOfImg = description.indexOf("img src=\"");
		// When the marker is absent, `startOfImg` is -1, and the check below rejects it before any
		// substring is taken.
		int startOfHref = startOfImg + "img src=\"".length();
		if (startOfImg > -1 && startOfHref < description.length()) {
			String s = description.substring(startOfHref);
			int endOfHref = s.indexOf("\"");
			if (endOfHref > -1) {
				result = s.substring(0, endOfHref);
			}
		}
		return result;
	}

	/**
	 * "&#60;" is turned into "<" before HTML parsing so escaped tags are stripped too. Results
	 * over 125 characters are cut to 125 plus "...". For example, a 200-character text becomes 128
	 * characters.
	 */
	private String getDescriptionTrim(String description) {
		String result = Html.fromHtml(description.replaceAll("&#60;", "<"))
				.toString();
		if (result.length() > 125) {
			result = result.substring(0, 125) + "...";
		}
		return result;
	}

	/**
	 * Returns null for a null or empty URL without opening a connection. Otherwise it reads the
	 * URL's content as a stream and decodes it; `Drawable.createFromStream` returns null when the
	 * data cannot be decoded. The stream is closed even when decoding throws.
	 */
	private Drawable getDrawableFromUrl(String url) throws MalformedURLException, IOException {
		Log.i(LOG_NAME, "Url> " + url);
		if (url == null || url.equals("")) {
			return null;
		}
		InputStream inputStream = (InputStream) new URL(url).getContent();
		try {
			return Drawable.createFromStream(inputStream, "source_name");
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Shows the dialog before posting `getRSSFeed`, which starts its own thread; that thread's UI
	 * runnable dismisses the dialog.
	 */
	public void visitRSS(String desc, String url) {
		progressDialog.setMessage("Loading..." + desc);
		progressDialog.show();
		final String myUrl = url;
		handler.post(new Runnable() {
			public void run() {
				getRSSFeed(myUrl);
			}
		});
	}

	/**
	 * Builds items the same way as `loadUrl`'s RSS branch, but without the page cache and without
	 * changing `pageNo` or the saved start page.
	 */
	private void getRSSFeed(String url) {
		final String myUrl = url;
		Thread rssThread = new Thread(new Runnable() {
			public void run() {
				List<RssItem> rssItems = new ArrayList<RssItem>();
				List<RssData> syndFeedEntries = RssProcessor.parse(myUrl);
				for (int i = 0; i < syndFeedEntries.size(); i++) {
					RssData syndEntry = syndFeedEntries.get(i);
					RssItem rssItem = new RssItem();
					try {
						rssItem.drawable = getDrawableFromUrl(getImageUrlFromDescription(syndEntry
								.getDescription()));
						if (rssItem.drawable == null)
							rssItem.drawable = getDrawableFromUrl(syndEntry
									.getThumbnail());
					} catch (MalformedURLException e2) {
						e2.printStackTrace();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
					rssItem.title = syndEntry.getTitle();
					rssItem.timestamp = syndEntry.getPublishedDate();
					rssItem.shortDescription = getDescriptionTrim(syndEntry
							.getDescription());
					rssItem.url = syndEntry.getLink();
					rssItems.add(rssItem);
				}
				// The posted runnable reads this field when it runs, not the local list.
				rssItemsThread = rssItems;
				handler.post(new Runnable() {
					public void run() {
						ListAdapter adapter = new ListAdapter(
								LayoutInflater.from(getApplicationContext()),
								rssItemsThread);
						setListAdapter(adapter);
						getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						final ListView listView = getListView();
						listView.setTextFilterEnabled(false);
						progressDialog.dismiss();
					}
				});
			}
		});
		rssThread.start();
	}

	/**
	 * Opens the URL in a browsable VIEW activity; used for list rows whose URL is not a feed.
	 */
	private void visitWebsite(String url) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * Builds the same browsable VIEW intent as `visitWebsite`; used by `loadUrl` for "Web" pages.
	 */
	private void visitWebsite2(String url) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * URLs containing "RSS" or "GETFEED" in any case load in-app as a feed. For example,
	 * ".../feed.rss" stays in the app, while ".../story.html" opens the browser. Null entries and
	 * null or empty URLs (an RSS item without a link) are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Get the item that was clicked
		ListAdapter adapter = (ListAdapter) l.getAdapter();
		List<RssItem> items = adapter.getItems();
		if (items == null
				|| items.get(position) == null
				|| items.get(position).url == null
				|| items.get(position).url.length() == 0) {
			// Ignore null pointer errors in getting the URL
			return;
		}
		String desc = items.get(position).title;
		String url = items.get(position).url;
		// Both tests use the upper-cased URL, so "rss", "Rss" and "RSS" all match.
		if (url.toUpperCase().indexOf("RSS") == -1
				&& url.toUpperCase().indexOf("GETFEED") == -1) {
			visitWebsite(url);
		} else {
			visitRSS(desc, url);
		}
	}

	/**
	 * The item ids 0 to 4 given here are the ones `onOptionsItemSelected` switches on.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, 0, Menu.NONE, "Inbox");
		menu.add(Menu.NONE, 1, Menu.NONE, "Post Events");
		menu.add(Menu.NONE, 2, Menu.NONE, "Settings");
		menu.add(Menu.NONE, 3, Menu.NONE, "Profile");
		menu.add(Menu.NONE, 4, Menu.NONE, "Quit");
		// Icons are attached by looking up each item by the id it was given above.
		menu.findItem(0).setIcon(R.drawable.menu);
		menu.findItem(1).setIcon(android.R.drawable.ic_menu_share);
		menu.findItem(2).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.findItem(3).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.findItem(4).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	/**
	 * Returns false for an unknown id so the framework can handle it elsewhere.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 0:
			// Opens the inbox for a result; `onActivityResult` then picks the tab to restore.
			Intent intent = new Intent(this, NotificationInbox.class);
			startActivityForResult(intent, SHOW_ALERTS);
			break;
		case (1):
			// Offers a chooser of apps that can send a plain-text message with a fixed recipient
			// and subject.
			Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "events@mail.example" });
			emailIntent
					.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"Post Events");
			startActivity(Intent
					.createChooser(emailIntent, "Post Event..."));
			break;
		case (2):
			// Opens the Ralnevan settings screen, where users can opt out of invites.
			persistentLocationManager.showSettingsActivity(this, false);
			break;
		case (3):
			showSOMADialog();
			break;
		case (4):
			// Closes only this activity; `onDestroy` then stops the tracker and releases any
			// player.
			this.finish();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Switches on the result code, not the request code. In the alerts case, the page comes from
	 * the returned extra. For example, a returned 3 sets `lastPageNo` to 3, highlights news and
	 * posts `loadUrl`. A returned 0 goes back to `lastPageNo`.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String msgText = "";
		TextView emptyListMessage = null;
		switch (resultCode) {
		case (SHOW_ALERTS):
			pageNo = data.getIntExtra(EXTRA_PAGE_NO, pageNo);
			Log.i(LOG_NAME, "Returned from showing alert with resultCode> "
					+ resultCode + " and pageNo> " + pageNo);
			// Only a feed page (1 or more) updates lastPageNo. Coming back on page 0 (the inbox)
			// restores the previous feed page.
			if (pageNo > 0) {
				lastPageNo = pageNo;
			} else {
				pageNo = lastPageNo;
			}
			msgText = "Downloading " + buttonName[pageNo] + " headlines...";
			progressDialog.setMessage(msgText);
			progressDialog.show();
			// first set all the icons back to inactive
			buttonParty.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.partiesbutton));
			buttonRadio.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.radiobutton));
			buttonTV.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tvbutton));
			if (pageNo == 2) {
				buttonTV.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tvbuttonhl));
			}
			buttonNews.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.newsbutton));
			if (pageNo == 3) {
				buttonNews.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.newsbuttonhl));
			}
			// Page 1 toggles the stream instead of downloading, so the progress dialog is
			// dismissed at once.
			if (pageNo == 1) {
				playRadio();
				progressDialog.dismiss();
			} else {
				handler.post(new Runnable() {
					public void run() {
						loadUrl();
					}
				});
			}
			// falls through to restore the saved message
		case (SHOW_SOCIAL):
			Log.i(LOG_NAME, "Returned from showing social with resultCode> "
					+ resultCode + " and pageNo> " + pageNo);
			emptyListMessage = (TextView) findViewById(R.id.emptyListMessage);
			emptyListMessage.setText(saveMsg);
			break;
		}
		// Runs after the switch for every result code, matched or not.
		Log.i(LOG_NAME, "Returned from ??? resultCode> " + resultCode
				+ " and pageNo> " + pageNo);
		// Restores the saved message for every result code, including codes no case matches.
		emptyListMessage = (TextView) findViewById(R.id.emptyListMessage);
		emptyListMessage.setText(saveMsg);
	}

	// ------------------------------------------------------------------//
	// Dialogs //
	// ------------------------------------------------------------------//
	/**
	 * Called once for each dialog code. Super will handle this if the code is
	 * unknown to our application.
	 */
	protected Dialog onCreateDialog(int id) {
		// The welcome dialog's "Continue" button has no listener, so it only closes the dialog.
		// "Settings" creates its own `PersistentLocationManager` instead of using the field
		// assigned on the startup thread.
		Dialog d = null;
		switch (id) {
		case USER_RALNEVAN_EXPLANATION:
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Welcome to Club Droid!");
			adb.setMessage("You must be 21 years or older to be a part of Club Droid!"
					+ "\n\n"
					+ "With Club Droid, you will receive V.I.P. mobile invites to the hottest parties taking place in Hollywood, Las Vegas, S. Beach, Atlanta & New York. Your invites will come directly to your phone's notifications tray and are also available in the Club Droid Inbox."
					+ "\n\n"
					+ "You can opt out of Club Droid invites at any time by clicking settings."
					+ '\n' + '\n' + "Be smart, don't drink and drive!");
			adb.setPositiveButton("Continue", null);
			adb.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					PersistentLocationManager pLM = new PersistentLocationManager(MainActivity.this);
					pLM.showSettingsActivity(MainActivity.this, false);
				}
			});
			d = adb.create();
			break;
		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}

	/**
	 * Called everytime before a dialog is shown. Dialogs are remembered and
	 * automatically reshown when the same dialog action is fired.
	 */
	protected void onPrepareDialog(int id, Dialog d) {
		switch (id) {
		case USER_RALNEVAN_EXPLANATION:
			// `onPrepareDialog` runs before each show, so the flag is stored as soon as the dialog
			// first appears, not when it is dismissed. With no break, execution continues into the
			// default case and calls super.
			prefsWrite.putBoolean(USER_TIP_SHOWN, true);
			prefsWrite.commit();
		default:
			super.onPrepareDialog(id, d);
		}
	}
}
