package com.dorrevel.clubdroid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Form for a subject and text. It posts the saved picture either through FlickrAPI or through any
 * app that accepts a send intent.
 */
public class SocialMedia extends Activity {
	
	private String LOG_NAME = "SocialMedia";

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.social);
		
		Button picturePostButton = (Button) findViewById(R.id.PostPictureButton);
		// Inside the listeners "this" is the listener, so the Activity is kept here for Toast and
		// startActivity.
		final SocialMedia media = this;
		picturePostButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.i(LOG_NAME,"Clicked on Post Picture Button");
			    
			    // Get the text from the form
			    String Subject, Comment;
			    EditText editSub = (EditText) findViewById(R.id.SocialPostSubject);
			    Subject = editSub.getText().toString() + "";
			    EditText editText = (EditText) findViewById(R.id.SocialPostText);
			    Comment = editText.getText().toString() + "";
			    
			    // Pass the filename and text to a method
			    try {
			      Toast t = Toast.makeText(media, "Sending Picture to Club Droid 2.0 Library", Toast.LENGTH_LONG);
			      t.show();
			      // The constructor starts the upload on its own thread, which tells the user when it
			      // fails; the screen closes below.
			      new FlickrAPI(media,calculateFileName().getAbsolutePath(),Subject,Comment); // This does the work for us
			    } catch(Exception e) {
			      Log.i(LOG_NAME, "Error with FlickrAPI> "+e);
			    }
			    finish();// Return to the previous screen
			}
		
		});
		
		Button socialPostButton = (Button) findViewById(R.id.PostSocialButton);
		socialPostButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(LOG_NAME,"Clicked on Post Social Button");
				/* Create the Intent */
			    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			    String[] to = { "uploads@mail.example" };
			    
			    // Get the text from the form
			    String Subject, Comment;
			    EditText editSub = (EditText) findViewById(R.id.SocialPostSubject);
			    Subject = editSub.getText().toString() + "";
			    EditText editText = (EditText) findViewById(R.id.SocialPostText);
			    Comment = editText.getText().toString() + "";
	
			    /* Fill it with Data */
			    emailIntent.setType("image/jpeg");
			    // The path depends on storage state at click time. If that state changed since the
			    // capture, this points to a different file.
			    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(calculateFileName()));
			    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
			    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
			    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Comment);
	
			    /* Send it off to the Activity-Chooser */
			    media.startActivity(Intent.createChooser(emailIntent, "Social Post via..."));
			    finish();// Return to the previous screen
			}
		
		});
	}
	
	// Same as in SnapShot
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
	
		       if (mExternalStorageAvailable && mExternalStorageWriteable) {
		           outFile = new File(Environment.getExternalStorageDirectory()
		           .getAbsolutePath()+ "/" + filename);
		       } else {
		           outFile = new File("/data/data/com.dorrevel.clubdroid/files/"+filename);
		       }
		       
		       Log.i(LOG_NAME,"filename> "+outFile.getAbsolutePath());
		       
		       return outFile;
		}
	
	
}
