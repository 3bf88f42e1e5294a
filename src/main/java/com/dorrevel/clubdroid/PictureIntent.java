/*
 * Takes a photo with the device's camera app and shows it on screen. The button sends
 * ACTION_IMAGE_CAPTURE, asking the camera to save the picture to a fixed file on external storage.
 * onActivityResult, on RESULT_OK for that request, decodes the same file into the ImageView and
 * logs its size.
 */
package com.dorrevel.clubdroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

public class PictureIntent extends Activity {

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	public final int CAMERA_RESULT = 0;
	Button aButton;
	ImageView ourImageView;
	String imageFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);

		// Every capture writes to this same path, so a new photo replaces the previous one.
		imageFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/tmp_image.jpg";
		Log.v("IMAGE FILE", imageFilePath);

		aButton = (Button) findViewById(R.id.Button01);
		aButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				File imageFile = new File(imageFilePath);
				Uri imageFileUri = Uri.fromFile(imageFile);

				Intent i = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);

				// This method starts up the ACTION_IMAGE_CAPTURE intent:
				startActivityForResult(i, CAMERA_RESULT);
			}
		});

		ourImageView = (ImageView) findViewById(R.id.ImageView01);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case (CAMERA_RESULT): {
			// A cancelled or failed capture leaves the ImageView showing whatever it already had.
			if (resultCode == Activity.RESULT_OK) {
				Log.v("RESULTS", "HERE");
				// decodeFile returns null when the file is missing or is not an image, and
				// setImageBitmap(null) then clears the view.
				Bitmap bmp = BitmapFactory.decodeFile(imageFilePath);
				ourImageView.setImageBitmap(bmp);

				// null when the file is missing or is not an image
				if (bmp != null) {
					Log.v("RESULTS", "Image Width: " + bmp.getWidth());
					Log.v("RESULTS", "Image Height: " + bmp.getHeight());
				}
			}// end of if

		}// end of case

		}// end of switch
	}// end of onActivityResult method
}
