package com.dorrevel.clubdroid;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the <item>s of an RSS 2.0 feed. The parser is namespace-unaware, so prefixed names such as
 * media:thumbnail are matched as written.
 */
public class RssProcessor {
	private static final String LOG_NAME = "RssProcessor";

	/**
	 * Fetches url and returns its items in feed order. A fetch or parse error is logged and the
	 * items read before it are returned, so the list is empty when nothing could be read.
	 */
	public static List<RssData> parse(String url) {
		List<RssData> items = new ArrayList<RssData>();
		InputStream inputStream = null;
		try {
			inputStream = new URL(url).openStream();
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(inputStream, null);
			RssData item = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("item")) {
						item = new RssData();
						items.add(item);
					} else if (item != null) {
						// Elements outside an item (the channel's own) are skipped.
						if (name.equals("title")) {
							item.title = parser.nextText();
						} else if (name.equals("link")) {
							item.link = parser.nextText();
						} else if (name.equals("description")) {
							item.description = parser.nextText();
						} else if (name.equals("pubDate")) {
							item.publishedDate = parser.nextText();
						} else if (name.equals("media:thumbnail")
								|| (name.equals("enclosure") && item.thumbnail.equals(""))) {
							// A media:thumbnail wins over an enclosure, whichever comes first.
							String thumbnail = parser.getAttributeValue(null, "url");
							if (thumbnail != null) {
								item.thumbnail = thumbnail;
							}
						}
					}
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
					item = null;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_NAME, "Error reading feed " + url + "> " + e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return items;
	}
}
