/*
 * Drives the camera, posting and photostream screens under Robolectric. Shadows replace Camera
 * either to return a real JPEG or to refuse parameters, and image builds blank pictures of a
 * chosen size. WebStandIn receives Flickr uploads, whose background threads joinUploads waits for.
 * The tests set up surfaces and click buttons, then check the saved files, started intents, toasts
 * and shown bitmaps.
 */
package com.dorrevel.clubdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Robolectric's camera hands pictures over as empty arrays; this one gives a 64x48 JPEG and, as a
	 * device does, hands over the camera and stops its preview after the shot.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The shadowed Camera, passed to onPictureTaken as the device's camera would be.
		 */
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Stopping first means the test's later isPreviewing check proves that the activity
			// restarted the preview.
			stopPreview();
			jpeg.onPictureTaken(image("jpg", 64, 48), camera);
		}
	}

	/** A camera that refuses the preview's parameters. */
	@Implements(Camera.class)
	public static class RefusingCamera extends ShadowCamera {
		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Thrown from setParameters, so the preview setup run by surfaceChanged fails.
			throw new RuntimeException("setParameters failed");
		}
	}

	static byte[] image(String format, int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A black image of the given size, encoded in the given format (for example jpg at 64
			// by 48), whose size the app's decoders can read back.
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		} catch (IOException e) {
			// Writing to memory should not fail; if it does, the test fails outright.
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	private static Bitmap shown(View imageView) {
		// Assumes the view is an ImageView showing a BitmapDrawable; any other drawable fails the
		// cast.
		return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
	}

	/** Waits for FlickrAPI's upload threads to end. */
	private static void joinUploads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Matched by class name, since the thread class is nested in FlickrAPI and not
			// referenced here. Each join waits at most 20 seconds.
			if (t.getClass().getName().endsWith("FlickrAPI$UploadPhoto")) {
				t.join(20000);
			}
		}
	}

	private static void assertUploadFailed() throws InterruptedException {
		joinUploads();
		// Runs what is queued on the main looper after the threads end, so the toast exists before
		// its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Picture could not be sent to Club Droid 2.0 Library", ShadowToast.getTextOfLatestToast());
	}

	private SocialMedia social(String subject, String text) {
		// Each call builds a fresh activity with the given subject and text, and setup takes it
		// through resume.
		SocialMedia s = Robolectric.buildActivity(SocialMedia.class).setup().get();
		((EditText) s.findViewById(R.id.SocialPostSubject)).setText(subject);
		((EditText) s.findViewById(R.id.SocialPostText)).setText(text);
		return s;
	}

	@Before
	public void mountStorage() {
		// Runs before each test, so every activity sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void snapShotPreviewsTakesSavesAndOpensPost() throws Exception {
		SnapShot a = Robolectric.buildActivity(SnapShot.class).setup().get();
		CameraSurfaceView view = a.findViewById(R.id.CameraView01);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The holder's callbacks are called by hand to create the surface; surfaceChanged at 320
		// by 240 then starts the preview.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 320, 240);
		assertTrue(shadowOf(view.camera).isPreviewing());
		assertSame(holder, shadowOf(view.camera).getPreviewDisplay());
		// The view is expected to set a 90 degree picture rotation on its parameters.
		assertEquals(90, view.camera.getParameters().getInt("rotation"));

		// Stands in for the gallery's stream of the first inserted image: under the host a real one
		// cannot be closed (java.base does not open java.io to Robolectric).
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// Must be registered before the click, when the activity inserts and writes the picture.
		shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
		a.findViewById(R.id.Button01).performClick();
		// previewing again, ready for a retake
		assertTrue(shadowOf(view.camera).isPreviewing());
		// 64 and 48 match the JpegCamera image and are checked in the shown bitmap, the saved file
		// and the gallery copy.
		assertEquals(64, shown(a.findViewById(R.id.ImageView01)).getWidth());
		File saved = a.calculateFileName();
		assertEquals("clubdroid.jpg", saved.getName());
		assertEquals(48, BitmapFactory.decodeFile(saved.getPath()).getHeight());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
		assertEquals(64, BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size()).getWidth());
		// The saved file is also announced through a media scanner broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
		// After a shot, Button01 becomes retake and Button02 becomes post.
		assertEquals(R.drawable.retakebutton, shadowOf(a.findViewById(R.id.Button01).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.postbutton, shadowOf(a.findViewById(R.id.Button02).getBackground()).getCreatedFromResId());

		a.findViewById(R.id.Button02).performClick();
		assertEquals(SocialMedia.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(shadows = RefusingCamera.class)
	public void refusedPreviewReleasesTheCamera() {
		SnapShot a = Robolectric.buildActivity(SnapShot.class).setup().get();
		CameraSurfaceView view = a.findViewById(R.id.CameraView01);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// surfaceCreated is called directly, and camera is kept before surfaceChanged because the
		// view clears its field when setParameters fails.
		view.surfaceCreated(holder);
		Camera camera = view.camera;
		holder.emitSurfaceChanged(0, 320, 240);
		assertNull(view.camera);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void socialMediaUploadsToFlickrAndSendsMail() throws Exception {
		WebStandIn web = new WebStandIn();
		web.start();
		// This one file is compared later, so calculateFileName is expected to give the same path
		// for every instance.
		SocialMedia first = social("", "");
		File picture = first.calculateFileName();
		try {
			// No picture taken yet
			first.findViewById(R.id.PostPictureButton).performClick();
			assertUploadFailed();
			// A 32 by 32 JPEG now exists, but without a token the second post still fails and
			// nothing reaches WebStandIn.
			Files.write(picture.toPath(), image("jpg", 32, 32));
			social("Subject", "Text").findViewById(R.id.PostPictureButton).performClick();
			assertUploadFailed();
			assertTrue(web.uploads().isEmpty());
			// Only after giveToken does the post upload and finish the activity.
			web.giveToken("YOUR_FLICKR_AUTH_TOKEN");
			SocialMedia s = social("Subject", "Text");
			s.findViewById(R.id.PostPictureButton).performClick();
			assertTrue(s.isFinishing());
			joinUploads();
			assertEquals(1, web.uploads().size());
			WebStandIn.Upload up = web.uploads().get(0);
			assertEquals("Subject", up.title());
			assertEquals("Text", up.description());
			byte[] bytes = Files.readAllBytes(picture.toPath());
			// Only the first bytes.length bytes are compared: copyOf trims up.bytes() to the
			// file's length, or pads it with zeros if it is shorter.
			assertArrayEquals(bytes, Arrays.copyOf(up.bytes(), bytes.length));
		} finally {
			web.stop();
		}

		// The mail post runs after WebStandIn has stopped.
		SocialMedia s = social("Subject", "Text");
		s.findViewById(R.id.PostSocialButton).performClick();
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent, which carries the picture as EXTRA_STREAM
		// along with the subject, the text and one recipient.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/jpeg", mail.getType());
		assertEquals(Uri.fromFile(picture), mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] { "uploads@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void pictureIntentShowsTheCameraAppsFile() throws Exception {
		PictureIntent a = Robolectric.buildActivity(PictureIntent.class).setup().get();
		a.findViewById(R.id.Button01).performClick();
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
		// Writes a 30 by 20 PNG where the camera app would, then delivers RESULT_OK with no data
		// intent.
		Files.write(new File(output.getPath()).toPath(), image("png", 30, 20));
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
		Bitmap bitmap = shown(a.findViewById(R.id.ImageView01));
		assertEquals(30, bitmap.getWidth());
		assertEquals(20, bitmap.getHeight());
		// The camera app wrote no file this time, and a device's decoder gives null.
		Files.delete(new File(output.getPath()).toPath());
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// No assertion follows: the test passes if handling the missing file does not throw.
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
	}

	@Test
	public void viewShowsTheClubsPhotostreamFramed() throws Exception {
		File picture = new File(app.getFilesDir(), "p.jpg");
		// An 80 by 60 JPEG is uploaded through FlickrAPI with a token, so the photostream has one
		// photo to show.
		Files.write(picture.toPath(), image("jpg", 80, 60));
		WebStandIn web = new WebStandIn();
		web.start();
		try {
			web.giveToken("YOUR_FLICKR_AUTH_TOKEN");
			// The constructor starts the upload thread that is joined next.
			new FlickrAPI(app, picture.getPath(), "t", "d");
			joinUploads();
			// SnapShot's View button opens the club's photostream.
			SnapShot snapShot = Robolectric.buildActivity(SnapShot.class).setup().get();
			snapShot.findViewById(R.id.Button03).performClick();
			Intent stream = shadowOf(snapShot).getNextStartedActivity();
			assertEquals(PhotostreamActivity.class.getName(), stream.getComponent().getClassName());
			Activity a = Robolectric.buildActivity(PhotostreamActivity.class, stream).setup().get();
			// The content view's first child holds the list as its own first child.
			ViewGroup photos = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
			ViewGroup list = (ViewGroup) photos.getChildAt(0);
			// Polls for up to 20 seconds until the one photo has been added.
			assertTrue(Host.runUntil(() -> list.getChildCount() == 1, 20000));
			// Scaled to 240x180, then tilted inside a white border: the frame is larger than the photo.
			Bitmap framed = shown(list.getChildAt(0));
			assertTrue(framed.getWidth() > 240 && framed.getHeight() > 180);
		} finally {
			web.stop();
		}
	}
}
