/*
 * Opens the SDK's details activity with chosen extras. It checks when the info button shows and
 * what it starts, and how the ad markers in the details text are read. show() builds the launch
 * intent with a fixed ID, CP ID and title, adds the name/value pairs, and runs the activity
 * through setup().
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The details screen's branches: the info button's target and the ad markers' fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDetailsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen as Notifier does, with the details and extra name/value pairs. */
    private NotificationDetailsActivity show(String details, String... extras) {
        Intent intent = new Intent(app, NotificationDetailsActivity.class).putExtra("NOTIFICATION_ID", "N1")
                .putExtra("NOTIFICATION_CP_ID", app.getPackageName()).putExtra("NOTIFICATION_TITLE", "Party")
                .putExtra("NOTIFICATION_DETAILS", details);
        // Pairs are read name then value; an odd count throws on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(NotificationDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void infoButtonOpensTheActionElseTheUrlAndHidesWhenNothingHandlesThem() {
        // With no URL, or with a URL that nothing here resolves, the info button is gone.
        assertEquals(View.GONE, show("no url").findViewById(1921059).getVisibility());
        assertEquals(View.GONE, show("url", "NOTIFICATION_URL", "http://www.clubs.example/")
                .findViewById(1921059).getVisibility());

        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "org.dialer";
        dialer.activityInfo.name = "org.dialer.Dialer";
        // Registering a handler for the dial intent makes the action resolvable. The button then
        // shows the action label and starts that intent on click.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        Button info = show("call", "NOTIFICATION_URL", "http://www.clubs.example/", "NOTIFICATION_ACTION_NAME",
                Intent.ACTION_DIAL, "NOTIFICATION_ACTION_DATA", "tel:5551234", "NOTIFICATION_ACTION_LABEL", "Call")
                .findViewById(1921059);
        assertEquals("Call", info.getText().toString());
        info.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // filterEquals compares action, data, type, package, component and categories, and ignores
        // extras.
        assertTrue(dial.filterEquals(started));
    }

    @Test
    public void adFallsBackToTheDefaultColorDialsWithoutSpacesAndIsLeftOutInLandscape() {
        // Ad, color and action sections are marked @name@ and #name#. "pinkish" is not a color, so
        // the ad falls back to the default background.
        String details = "Doors at 9@ad@Call us#ad#@color@pinkish#color#@action@tel:555 1234#action#";
        View adLink = (View) show(details).findViewById(1921065).getParent();
        assertEquals(0xff8cb5af, ((ColorDrawable) adLink.getBackground()).getColor());
        adLink.performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        // The tel: action becomes a dial intent with the space removed: "tel:555 1234" becomes
        // "tel:5551234".
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        ((View) show("@ad@Web#ad#@action@https://www.clubs.example/#action#").findViewById(1921065).getParent()).performClick();
        assertEquals("https://www.clubs.example/", shadowOf(app).getNextStartedActivity().getDataString());

        // The qualifier stays in force for the rest of this test. In landscape the title still
        // shows, but no ad view is added.
        RuntimeEnvironment.setQualifiers("+land");
        NotificationDetailsActivity landscape = show(details);
        assertEquals("Party", ((TextView) landscape.findViewById(1921051)).getText().toString());
        assertNull(landscape.findViewById(1921065));
    }
}
