/*
 * Checks that the launcher intent resolves to MainActivity and that the first launch shows the
 * welcome dialog once events load. It then checks that a second launch shows no further dialog.
 */
package com.dorrevel.clubdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startsFromTheLauncherIntentAndWelcomesOnlyOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WebStandIn web = new WebStandIn();
		web.start();
		try {
			// Must run before the launch, since the test then waits on the first event title.
			Host.serveSampleWeb(web);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
			Activity first = MainActivityTest.launch(launch);
			assertTrue(launch.filterEquals(first.getIntent()));
			// Waiting for the first title lets the welcome dialog appear before it is looked up.
			MainActivityTest.waitFirstTitle(first, "Opening Night at the Roof Bar");
			AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(welcome.isShowing());
			assertEquals("Welcome to Club Droid!", shadowOf(welcome).getTitle().toString());
			// Counting all shown dialogs, not just the latest, lets the second launch prove that
			// it added none.
			int shown = ShadowDialog.getShownDialogs().size();

			Activity second = MainActivityTest.launch(launch);
			MainActivityTest.waitFirstTitle(second, "Opening Night at the Roof Bar");
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
		} finally {
			// Placed in finally so WebStandIn stops even when an assertion fails.
			web.stop();
		}
	}
}
