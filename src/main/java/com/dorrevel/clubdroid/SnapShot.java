/*
 * Takes a photo through the embedded camera view, shows it, and saves it as a JPEG at a fixed path
 * that SocialMedia works out the same way, so that screen can post the picture. The picture button
 * calls capture with this activity as the callback, and the shot comes back later in
 * onPictureTaken. Two other buttons open the posting screen and the club's Flickr photostream.
 * statusUpdated turns upload status codes into toasts.
 */
package com.dorrevel.clubdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SnapShot extends Activity implements View.OnClickListener,Camera.PictureCallback,HttpFilePosterObserver {
	
	String LOG_NAME = "SnapShot";
	ImageView imv;
	CameraSurfaceView cameraView;
	HttpFilePoster poster;
	/**
	 * Holds this activity so the anonymous listeners can pass a Context to
	 * PhotostreamActivity.show.
	 */
	public Context cntx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.camera);
	   
	    Button pictureButton = (Button) findViewById(R.id.Button01);
	    Button socialButton = (Button) findViewById(R.id.Button02);
	    Button viewButton = (Button) findViewById(R.id.Button03);
	    imv = (ImageView) findViewById(R.id.ImageView01);
	    cameraView = (CameraSurfaceView) findViewById(R.id.CameraView01);
	    
	    pictureButton.setOnClickListener(this);
	    
	    // Must be set before any click can reach the view button's listener, which reads it.
	    cntx = this;
	    
	    socialButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Send the image to the social media page for posting
				Intent i = new Intent(SnapShot.this,SocialMedia.class); 
				startActivity(i);
			}
	    	
	    });
	    
	    viewButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// View the club's photostream at Flickr
				Flickr.User user = Flickr.User.fromId("00000000@N00");
				Log.i(LOG_NAME,"Flickr user> "+user.getId()+" string> "+user.toString());
				PhotostreamActivity.show(cntx, user);
			}
	    	
	    });
	}
	
	@Override
	public void onClick(View v) {
		// Returns at once; the result arrives asynchronously in onPictureTaken, because this
		// activity is the PictureCallback.
		cameraView.capture(this);
	}
	
	public void onPictureTaken(byte[] data, Camera camera) {
		// The camera stops its preview after a shot; a retake needs it running again.
		camera.startPreview();
		// The decoded bitmap is both shown and re-encoded below, so the saved file is a
		// recompressed copy, not the camera's own bytes.
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		imv.setImageBitmap(bmp);
		
		// Change the send and post buttons to see where images are
		Button pictureButton = (Button) findViewById(R.id.Button01);
		pictureButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.retakebutton));
		Button socialButton = (Button) findViewById(R.id.Button02);
		socialButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.postbutton));
		
		// The name never changes, so each shot overwrites the last one, and SocialMedia reads
		// whatever was saved most recently.
		File pictureFile = calculateFileName();
		try {
			FileOutputStream pfos = new FileOutputStream(pictureFile);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, pfos);
				pfos.flush();
			} finally {
				// Closing in finally releases the stream even when compress or flush throws.
				pfos.close();
			}
			
			// Define add to media content, if you look in Gallery you will see pics there
			String fileUrl = MediaStore.Images.Media.insertImage(getContentResolver(), 
					bmp, "Club Droid Image", "Image Taken by Club Droid");
			// insertImage stores a separate copy in the media store and returns its content URI as
			// a string, or null on failure; the broadcast then asks the media scanner to index
			// that URI.
			if(fileUrl == null) {
				Log.d(LOG_NAME,"Image insert failed.");
			} else {
				Uri picUrl = Uri.parse(fileUrl);
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,picUrl));
				Log.d(LOG_NAME,"Image inserted> "+picUrl);
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.d(LOG_NAME,"Error writing file"+e);
		}
		

	}
	
	/**
	 * Uses the external storage root only when the state is MEDIA_MOUNTED. For example,
	 * MEDIA_MOUNTED_READ_ONLY sets available but not writeable, so the app's private files path is
	 * used, as with any other state. No directory is created here.
	 */
	public File calculateFileName() {
	       String state = Environment.getExternalStorageState();
	       String filename = "clubdroid.jpg";
	       boolean mExternalStorageAvailable = false;
	       boolean mExternalStorageWriteable = false;
	       File outFile;

	       if (Environment.MEDIA_MOUNTED.equals(state)) {
	           // We can read and write the media
	           mExternalStorageAvailable = mExternalStorageWriteable = true;
	       } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	           // We can only read the media
	           mExternalStorageAvailable = true;
	           mExternalStorageWriteable = false;
	       } else {
	           // Something else is wrong. It may be one of many other states, but all we need
	           //  to know is we can neither read nor write
	           mExternalStorageAvailable = mExternalStorageWriteable = false;
	       }

	       // Only the MEDIA_MOUNTED branch leaves both flags true.
	       if (mExternalStorageAvailable && mExternalStorageWriteable) {
	           outFile = new File(Environment.getExternalStorageDirectory()
	           .getAbsolutePath()+ "/" + filename);
	       } else {
	           outFile = new File("/data/data/com.dorrevel.clubdroid/files/"+filename);
	       }
	       
	       Log.i(LOG_NAME,"filename> "+outFile.getAbsolutePath());
	       
	       return outFile;
	}

	@Override
	public void statusUpdated(int stat) {
		// Code 1 means started, 2 complete and 3 error, which appends the poster's server
		// response; any other value shows nothing.
		if(stat == 2) {
		  Toast t = Toast.makeText(this, "Upload Complete", Toast.LENGTH_LONG);
		  t.show();
		} else if(stat == 3) {
		  Toast t = Toast.makeText(this, "Upload Error "+poster.getServerResponse(), Toast.LENGTH_LONG);
		  t.show();
		} else if(stat == 1) {
		  Toast t = Toast.makeText(this, "Upload Started", Toast.LENGTH_LONG);
		  t.show();
		}
	}
}
