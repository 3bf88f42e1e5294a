package com.dorrevel.clubdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/**
 * Shows a Flickr user's public photos, each scaled, tilted and framed, one under another. Views are
 * built in code; photos are fetched on a background thread and added as each one arrives.
 */
public class PhotostreamActivity extends Activity {
	private static final String EXTRA_USER_ID = "userId";
	/**
	 * Each photo is fitted inside this square, in pixels, before it is framed.
	 */
	private static final int PHOTO_SIZE = 240;
	private String LOG_NAME = "PhotostreamActivity";
	private Handler handler = new Handler();
	private LinearLayout photos;

	public static void show(Context context, Flickr.User user) {
		Intent intent = new Intent(context, PhotostreamActivity.class);
		intent.putExtra(EXTRA_USER_ID, user.getId());
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photos = new LinearLayout(this);
		photos.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(photos);
		setContentView(scrollView);

		final Flickr.User user = Flickr.User.fromId(getIntent().getStringExtra(EXTRA_USER_ID));
		new Thread() {
			public void run() {
				List<String> urls;
				try {
					urls = Flickr.getPublicPhotoUrls(user);
				} catch (Exception e) {
					Log.i(LOG_NAME, "Photostream error> " + e);
					return;
				}
				// A photo that fails to load is logged and skipped; the others still show.
				for (String url : urls) {
					try {
						Bitmap bitmap = Flickr.loadPhoto(url);
						final Bitmap framed = ImageUtilities.rotateAndFrame(ImageUtilities.scaleAndFrame(bitmap, PHOTO_SIZE, PHOTO_SIZE));
						handler.post(new Runnable() {
							public void run() {
								ImageView imageView = new ImageView(PhotostreamActivity.this);
								imageView.setImageBitmap(framed);
								photos.addView(imageView);
							}
						});
					} catch (Exception e) {
						Log.i(LOG_NAME, "Photo error> " + url + " " + e);
					}
				}
			}
		}.start();
	}
}
