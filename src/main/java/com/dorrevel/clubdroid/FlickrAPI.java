/*
 * Uploads one photo file to Flickr as a public picture with a title and description. The
 * constructor keeps the application context, makes an uploader from the static key and secret, and
 * hands the file to a worker thread. That thread builds a Flickr client, checks the static token,
 * puts the resulting auth on the request context, replaces the uploader, then opens and uploads
 * the file. Errors before the file is opened reach only the log.
 */
package com.dorrevel.clubdroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.uploader.UploadMetaData;
import com.aetrion.flickr.uploader.Uploader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The constructor with arguments starts one upload on a background thread and returns at once; the
 * empty constructor starts nothing. A failed upload is told to the user in a toast.
 */
public class FlickrAPI {
	String LOG_NAME = "FlickrAPI";
	/**
	 * Flickr stuff
	 */  
	static String 			apiKey = "YOUR_FLICKR_API_KEY";
	static String 			apiSecret =	"YOUR_FLICKR_API_SECRET";
	static String 			token = "YOUR_FLICKR_AUTH_TOKEN";
	static String	 		frob = null;
	static String 			sharedSecret;
	private Uploader 		flickrUploader;
	private Context			context;

	public FlickrAPI() throws ParserConfigurationException, IOException {
	}

	public FlickrAPI(Context context, String inFilename, String title, String description) throws ParserConfigurationException, IOException {

		// The application context outlives the calling screen, so a toast the worker shows later
		// still has a valid context.
		this.context = context.getApplicationContext();
		Log.i(LOG_NAME, "Now writing file> "+inFilename);
		flickrUploader = new Uploader(apiKey, apiSecret);

		UploadPhoto up = new UploadPhoto(inFilename, title, description);
		up.start(); 
	}
	
	/**
	 * Checks the stored token, then uploads the file. A failed token check is only logged, and the
	 * upload still runs; a missing file or a failed upload is shown to the user.
	 */
	private class UploadPhoto extends Thread {

		private Flickr 			flickr;
		
		private String 			filename;
		private String 			title;
		private String 			description;
		
		private RequestContext 	requestContext;

		private REST 			rest;
		private Properties 		properties = null;		


		public UploadPhoto(String inFilename, String title, String description) {
			this.filename = inFilename;
			this.title = title;
			this.description = description;
		}

		public void run() { 

			try {
				// If this fails, flickr stays null and the token check below throws into its
				// catch, so the failure shows only in the log.
				flickr = new Flickr(apiKey,apiSecret,new REST());
			} catch (Exception e) {
				Log.i(LOG_NAME, "Flickr Error> "+e);
				e.printStackTrace();
			}

			// These flags are static, so switching request and stream debugging off applies to
			// every Flickr client in the process.
			Flickr.debugRequest = false;
			Flickr.debugStream = false;
			requestContext = RequestContext.getRequestContext();

			try {
				AuthInterface authInterface = flickr.getAuthInterface();
				Auth auth = authInterface.checkToken(token);

				RequestContext.getRequestContext().setAuth(auth);

				Log.i(LOG_NAME, "Authentication success");

				Log.i(LOG_NAME, "nsid: " + auth.getUser().getId());
				Log.i(LOG_NAME, "Realname: " + auth.getUser().getRealName());			
				Log.i(LOG_NAME, "Username: " + auth.getUser().getUsername());
				Log.i(LOG_NAME, "Permission: " + auth.getPermission().getType());

				Log.i(LOG_NAME, "Now writing file> "+filename);

				// Replaces the constructor's uploader with an equal one, but only after a passed
				// token check; otherwise the upload uses the constructor's.
				flickrUploader = new Uploader(apiKey,apiSecret);

			} catch (Exception e) {
				Log.i(LOG_NAME, "Authentication failed> "+e);
				e.printStackTrace();
			}

			FileInputStream photo = null;
			try {
				photo = new FileInputStream(filename);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				showFailure();
				return;
			}

			try {
				UploadMetaData meta = new UploadMetaData();
				meta.setTitle(title);
				meta.setDescription(description);

				//There's means for asynchronous and synchronous uploads.
				meta.setAsync(true);
				meta.setPublicFlag(true);

				// The return value is ignored, so success means only that none of the caught
				// exceptions was thrown.
				flickrUploader.upload(photo,meta);
				return; // sent: nothing to tell
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (FlickrException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} finally {
				try {
					// The finally also runs before the return above, so the stream is closed on
					// success too; photo is not null here because a failed open returned earlier.
					photo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached only after one of the three caught upload exceptions.
			showFailure();
		}

		private void showFailure() {
			// A toast needs a looper thread and this worker has none, so it is posted to the main
			// thread's looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "Picture could not be sent to Club Droid 2.0 Library", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
