package com.dorrevel.clubdroid;

/**
 * One RSS item as read by RssProcessor. Every value starts as "" and stays so when the item lacks
 * that element.
 */
public class RssData {
	String title = "";
	String link = "";
	String description = "";
	String publishedDate = "";
	String thumbnail = "";

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The pubDate text as given, not parsed.
	 */
	public String getPublishedDate() {
		return publishedDate;
	}

	/**
	 * The url of the item's media:thumbnail, else of its enclosure.
	 */
	public String getThumbnail() {
		return thumbnail;
	}
}
