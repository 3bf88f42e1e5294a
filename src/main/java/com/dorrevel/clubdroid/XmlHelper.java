package com.dorrevel.clubdroid;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parsers over XML held in memory.
 */
public class XmlHelper {

	/**
	 * Returns a namespace-unaware parser positioned at START_DOCUMENT of data.
	 */
	public static XmlPullParser loadData(String data) throws XmlPullParserException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(data));
		return parser;
	}
}
