package com.dorrevel.clubdroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aetrion.flickr.REST;
import com.aetrion.flickr.photos.Photo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's read-only side of Flickr, through flickrapi with FlickrAPI's key and secret. Every
 * call goes to the network, so none may run on the UI thread.
 */
public class Flickr {

	/**
	 * A Flickr user known only by id (the NSID, such as 00000000@N00).
	 */
	public static class User {
		private String id;

		private User(String id) {
			this.id = id;
		}

		public static User fromId(String id) {
			return new User(id);
		}

		public String getId() {
			return id;
		}

		public String toString() {
			return id;
		}
	}

	/**
	 * Image URLs (the small, 240 pixel size) of the user's public photos, from the first page
	 * Flickr returns with its default page size.
	 */
	static List<String> getPublicPhotoUrls(User user) throws Exception {
		com.aetrion.flickr.Flickr flickr = new com.aetrion.flickr.Flickr(FlickrAPI.apiKey, FlickrAPI.apiSecret, new REST());
		List<String> urls = new ArrayList<String>();
		for (Object photo : flickr.getPeopleInterface().getPublicPhotos(user.getId(), 0, 0)) {
			urls.add(((Photo) photo).getSmallUrl());
		}
		return urls;
	}

	/**
	 * Downloads and decodes one image; throws IOException when the bytes are not an image.
	 */
	static Bitmap loadPhoto(String url) throws IOException {
		InputStream inputStream = new URL(url).openStream();
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			if (bitmap == null) {
				throw new IOException("Not an image");
			}
			return bitmap;
		} finally {
			inputStream.close();
		}
	}
}
