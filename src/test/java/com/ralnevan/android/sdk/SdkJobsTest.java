/*
 * Runs the SDK end to end under Robolectric against a local push server. Each test calls serve or
 * start to bind MainService to that server, drives the app side through PersistentLocationManager,
 * MainActivity or the SDK's activities, and then waits with await for the effects. It checks those
 * effects in saved preferences, in Android shadows and in the traffic the server records. The
 * helpers make simulated network fixes, write notification records to a temp file for the server
 * to push, and read back status bar notifications and started activities. The push, sdk and web
 * fields belong to one test and are torn down in stop.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevel.clubdroid.MainActivity;
import com.dorrevel.clubdroid.NotificationInbox;
import com.dorrevel.clubdroid.NotificationListAdapter;
import com.dorrevel.clubdroid.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.Host;
import stubs.PushStandIn;
import stubs.WebStandIn;

/** The SDK's jobs, run through the SDK as the app joins it, against the push stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    /**
     * The Robolectric application; its preferences, system services and shadow are what every
     * assertion reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The package name also serves as the cp id the app registers with, so serve(cpId) makes this
     * app's id the one the server accepts.
     */
    private final String cpId = app.getPackageName();
    /**
     * The SDK saves per-app state here under keys ending in the app's index, such as USER_KEY0 and
     * CP_ID_IS_VALID0 for the first app.
     */
    private final SharedPreferences sdkPreferences = app.getSharedPreferences("SdkPreferences", 0);
    /**
     * Used both to feed simulated fixes to the service and to inspect which providers, intervals
     * and listeners the service has asked for.
     */
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private PushStandIn push;
    private ServiceController<MainService> sdk;
    private WebStandIn web;
    /**
     * Counts the fixes made so far, so each fix gets a later elapsed-realtime stamp than the one
     * before.
     */
    private long fixes;

    /**
     * Each step is guarded because a test can fail, or never start the part, before the field is
     * set.
     */
    @After
    public void stop() throws Exception {
        if (sdk != null) {
            sdk.destroy();
        }
        if (push != null) {
            push.stop();
        }
        if (web != null) {
            web.stop();
        }
    }

    /**
     * Starts a push server that accepts only the given cp ids and binds the SDK service to
     * whatever push.start() returns. With no ids, as in the invalid-app test, every registration
     * is refused.
     */
    private void serve(String... validCpIds) throws Exception {
        push = new PushStandIn(validCpIds);
        sdk = Host.bindSdkService(app, push.start());
    }

    /**
     * The SDK start of MainActivity.startRalnevan, up to the saved confirmation of the app's user key, which the
     * service's task queue runs after every task queued before the registration went out.
     */
    private PersistentLocationManager start(String... validCpIds) throws Exception {
        serve(validCpIds);
        PersistentLocationManager manager = new PersistentLocationManager(app);
        manager.setNotificationIcon(R.drawable.notification);
        manager.setNotificationDetailsIcon(R.drawable.details_icon);
        manager.startService();
        // The key is saved after the registration has gone out, so once the wait ends the service
        // holds the registered app and its location requests.
        await(() -> sdkPreferences.getString("USER_KEY0", null) != null);
        return manager;
    }

    /**
     * Starts the web server with sample content before the activity is built from the launch
     * intent, then waits for the activity's list adapter so callers see it after its start-up has
     * run.
     */
    private void launchMainActivity() throws Exception {
        web = new WebStandIn();
        web.start();
        Host.serveSampleWeb(web);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(cpId)).setup().get();
        await(() -> activity.getListAdapter() != null);
    }

    /**
     * Hands the condition and a 20000 ms bound to Host.runUntil and fails the test if that returns
     * false.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws Exception {
        assertTrue(Host.runUntil(condition, 20000));
    }

    /**
     * Peeks first so that waiting doesn't consume the intent, then takes it. Consecutive calls
     * therefore return consecutive started activities, matching consecutive clicks.
     */
    private Intent startedActivity() throws Exception {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds a network-provider fix with 30 m accuracy at the current wall time.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis());
        // 10 minutes apart, past the 5 minute interval the service asks for
        location.setElapsedRealtimeNanos(++fixes * 600_000_000_000L);
        locations.simulateLocation(location);
    }

    private static String notification(String id, String cpId, String title, String details) {
        return "NOTIFICATION_ID=" + id + "\nNOTIFICATION_CP_ID=" + cpId + "\nNOTIFICATION_TITLE=" + title
                + "\nNOTIFICATION_DETAILS=" + details + "\nNOTIFICATION_URL=http://www.clubs.example/" + id
                + "\nNOTIFICATION_SHOW_THUMBS=true\n";
    }

    /**
     * Records are joined with a newline after each one's own trailing newline, so a blank line
     * separates them. The assertion requires the server to report one pushed notification per
     * record.
     */
    private void push(String... notifications) throws Exception {
        File file = File.createTempFile("push", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), String.join("\n", notifications));
        assertEquals(notifications.length, push.push(file));
    }

    private List<Notification> statusBar() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * A set, so equal titles collapse. The tests expect markup already stripped, so "Party
     * <b>tonight</b>" reads as "Party tonight".
     */
    private Set<String> statusBarTitles() {
        return statusBar().stream().map(shown -> shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
                .collect(Collectors.toSet());
    }

    @Test
    public void startRegistersTheAppWithTheInstallUserKey() throws Exception {
        PersistentLocationManager fresh = new PersistentLocationManager(app);
        // Before any start, a new manager reports both tracking and delivery on.
        assertTrue(fresh.isTrackingLocation() && fresh.isDeliveringNotifications());
        serve(cpId);
        launchMainActivity();
        // The "?" default keeps the comparison false until INSTALL_USER_KEY is saved, because
        // USER_KEY0 is then either null or a real key.
        await(() -> sdkPreferences.getString("INSTALL_USER_KEY", "?").equals(sdkPreferences.getString("USER_KEY0", null)));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        SharedPreferences appPreferences = app.getSharedPreferences("AppPreferences", 0);
        assertEquals(R.drawable.notification, appPreferences.getInt("NOTIFICATION_ICON", 0));
        assertEquals(R.drawable.details_icon, appPreferences.getInt("NOTIFICATION_DETAILS_ICON", 0));
        assertEquals(cpId, sdkPreferences.getString("CP_ID0", null));
        assertTrue(sdkPreferences.getBoolean("CP_ID_IS_VALID0", false));
        // The server received exactly one registration, for this app's cp id.
        assertEquals(List.of(cpId), push.registeredCpIds());
    }

    @Test
    public void startWithACpIdTheServerRefusesMarksTheAppInvalid() throws Exception {
        // No id is valid, so the server refuses this app's registration.
        serve();
        new PersistentLocationManager(app).startService();
        // The default of true keeps the wait going until false is actually saved.
        await(() -> !sdkPreferences.getBoolean("CP_ID_IS_VALID0", true));
        assertNull(sdkPreferences.getString("USER_KEY0", null));
        // an invalid app asks for no locations
        await(() -> locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void newFixesGoToTheServerUnlessSimilarToTheLastSent() throws Exception {
        start(cpId);
        // Only the network provider is requested, every 5 minutes (300000 ms); GPS stays unused.
        assertEquals(5 * 60000, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        fix(40, -73);
        await(() -> push.locations().size() == 1);
        // Every location payload ends with the list of cp ids it is sent for.
        String cpIds = "<cpIds><cpId>" + cpId + "</cpId></cpIds>";
        assertEquals("<latitude>40.0</latitude><longitude>-73.0</longitude><accuracy>30.0</accuracy>" + cpIds,
                push.locations().get(0));

        // Connects Wi-Fi with a BSSID, so fixes from here on are sent as wifi entries carrying it
        // as APId.
        android.net.wifi.WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Same coordinates as the first fix, yet it is sent again because a wifi entry never
        // counts as similar to a cell one.
        fix(40, -73);
        fix(40.0001, -73); // 11 m from the last sent, within its accuracy
        // A whole degree of latitude (about 111 km) away from the last sent fix, so it is sent.
        fix(41, -73);
        // The wait ends at three or more, and the exact list that follows then proves the 11 m fix
        // was dropped.
        await(() -> push.locations().size() >= 3);
        assertEquals(List.of(push.locations().get(0),
                "<wifi><latitude>40.0</latitude><longitude>-73.0</longitude><accuracy>30.0</accuracy>"
                        + "<APId>00:11:22:33:44:55</APId></wifi>" + cpIds,
                "<wifi><latitude>41.0</latitude><longitude>-73.0</longitude><accuracy>30.0</accuracy>"
                        + "<APId>00:11:22:33:44:55</APId></wifi>" + cpIds),
                push.locations());
    }

    @Test
    public void pushedNotificationShowsAndReachesTheInboxUnlessDeliveryIsOff() throws Exception {
        // "other" is accepted too, so the second app registered later in this test succeeds.
        PersistentLocationManager manager = start(cpId, "other");
        push(notification("N1", cpId, "Party <b>tonight</b>", "Doors at 9"));
        await(() -> statusBar().size() == 1);
        Notification shown = statusBar().get(0);
        assertEquals(R.drawable.notification, shown.getSmallIcon().getResId());
        assertEquals(Set.of("Party tonight"), statusBarTitles());
        // The inbox reads CD_file, so it is built only after the SDK has written that file.
        await(() -> app.getFileStreamPath("CD_file").exists());
        NotificationInbox inbox = Robolectric.buildActivity(NotificationInbox.class).setup().get();
        assertEquals("Party tonight",
                ((NotificationListAdapter) inbox.getListAdapter()).getItems().get(0).title);

        // Passing false first turns delivery off, as the saved DELIVER_NOTIFICATIONS0 then shows.
        manager.saveAppSettings(false, true);
        await(() -> !sdkPreferences.getBoolean("DELIVER_NOTIFICATIONS0", true));
        // Another app on the same connection: its notification comes after this app's one.
        IMainService.Stub.asInterface(sdk.get().onBind(null)).registerApp("other", "org.other");
        await(() -> push.registeredCpIds().contains("other"));
        // N3 follows N2, so once two notifications show, N2 has already been handled and its
        // absence from the titles is final.
        push(notification("N2", cpId, "Hidden", "off"), notification("N3", "other", "Other", "on"));
        await(() -> statusBar().size() == 2);
        assertEquals(Set.of("Party tonight", "Other"), statusBarTitles());
    }

    @Test
    public void detailsScreenShowsTheNotificationAndItsActionsGoToTheServer() throws Exception {
        PersistentLocationManager manager = start(cpId);
        manager.setNotificationDetailsIcon(R.drawable.menu); // not the app icon, the fallback
        // These static setters store colours and a background on the application, and the details
        // screen built below reads them.
        NotificationDetailsActivity.setMessageSubjectColor(app, Color.YELLOW);
        NotificationDetailsActivity.setSettingsButtonTextColor(app, Color.GREEN);
        NotificationDetailsActivity.setButtonTextColor(app, Color.RED);
        NotificationDetailsActivity.setBackgroundDrawable(app, android.R.color.black);
        // The markers split the details: text before @ad@ goes to the main web view, the ad body
        // to the ad web view, the @color@ value to the ad link's background, and the @action@ URL
        // is opened when the ad is clicked.
        String details = "<p>Doors at 9</p>@ad@<b>Free entry</b>#ad#@color@#112233#color#@action@http://ads.example/vip#action#";
        push(notification("N4", cpId, "<i>VIP</i> night", details));
        await(() -> statusBar().size() == 1);
        // the browser that opens the notification's URL
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Browser";
        Uri url = Uri.parse("http://www.clubs.example/N4");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE), browser);

        // Sending the notification's content intent starts the details screen, which is then built
        // from that very intent.
        statusBar().get(0).contentIntent.send();
        Intent intent = startedActivity();
        assertEquals(NotificationDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NotificationDetailsActivity> screen =
                Robolectric.buildActivity(NotificationDetailsActivity.class, intent).setup();
        Activity activity = screen.get();
        TextView title = activity.findViewById(1921051);
        // Markup is stripped from the title here, while the inbox below passes the raw title.
        assertEquals("VIP night", title.getText().toString());
        assertEquals(Color.YELLOW, title.getCurrentTextColor());
        assertEquals("<p>Doors at 9</p>", shadowOf((WebView) activity.findViewById(1921052)).getLastLoadDataWithBaseURL().data);
        WebView ad = activity.findViewById(1921065);
        assertEquals("<b>Free entry</b>", shadowOf(ad).getLastLoadDataWithBaseURL().data);
        View adLink = (View) ad.getParent();
        // The @color@ value #112233 parses to 0xff112233, fully opaque.
        assertEquals(0xff112233, ((ColorDrawable) adLink.getBackground()).getColor());
        TextView settings = activity.findViewById(1921050);
        assertEquals(Color.GREEN, settings.getCurrentTextColor());
        assertEquals(Color.BLACK, ((ColorDrawable) ((View) settings.getParent()).getBackground()).getColor());
        ImageView icon = activity.findViewById(1921053);
        // The icon set just after start replaces the one set inside start.
        assertEquals(R.drawable.menu, shadowOf(icon.getDrawable()).getCreatedFromResId());
        adLink.performClick();
        assertEquals("http://ads.example/vip", startedActivity().getDataString());

        ThumbVoteView thumbUp = activity.findViewById(1921055);
        thumbUp.performClick();
        // One click leaves the thumb view in state 1.
        assertEquals(1, thumbUp.getState());
        TextView info = activity.findViewById(1921059);
        assertEquals(Color.RED, info.getCurrentTextColor());
        info.performClick();
        assertEquals(url, startedActivity().getData());
        activity.findViewById(1921060).performClick();
        assertEquals(Intent.ACTION_CHOOSER, startedActivity().getAction());
        settings.performClick();
        assertEquals(NotificationSettingsActivity.class.getName(), startedActivity().getComponent().getClassName());
        // Finishing the screen adds the close event and lets the statistics go to the server as
        // one report.
        activity.finish();
        await(() -> push.statistics().size() == 1);
        // Events arrive in the order of the clicks, with view first and close last; their times
        // are removed by the regex because they vary from run to run.
        assertEquals("<cpId>" + cpId + "</cpId><notificationId>N4</notificationId><events>"
                + "<event><name>view</name></event><event><name>thumb up</name></event><event><name>info</name></event>"
                + "<event><name>share</name></event><event><name>settings</name></event><event><name>close</name></event>"
                + "</events>", push.statistics().get(0).replaceAll("<time>\\d+</time>", ""));

        NotificationInbox inbox = Robolectric.buildActivity(NotificationInbox.class).setup().get();
        // Clicking the first inbox row reopens the details screen with the title still carrying
        // its tags.
        inbox.getListView().performItemClick(null, 0, 0);
        intent = startedActivity();
        assertEquals(NotificationDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("<i>VIP</i> night", intent.getStringExtra("NOTIFICATION_TITLE"));
    }

    @Test
    public void settingsTurnDeliveryAndLocationOffAndTheNextStartLeavesTheServiceStopped() throws Exception {
        PersistentLocationManager manager = start(cpId);
        // After start the service is listening for locations.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        manager.showSettingsActivity(app, true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup().get();
        CheckBox deliver = settings.findViewById(1921070);
        CheckBox location = settings.findViewById(1921071);
        assertTrue(deliver.isChecked() && location.isChecked());
        deliver.performClick();
        await(() -> !sdkPreferences.getBoolean("DELIVER_NOTIFICATIONS0", true));
        // Turning delivery off leaves location updates on.
        assertTrue(sdkPreferences.getBoolean("DO_LOCATION_UPDATES0", false));
        location.performClick();
        // With location off, the service also removes its location listeners.
        await(() -> !sdkPreferences.getBoolean("DO_LOCATION_UPDATES0", true)
                && locations.getLocationUpdateListeners().isEmpty());

        // Clears earlier service starts so the check at the end sees only what the relaunch does.
        shadowOf(app).clearStartedServices();
        SharedPreferences appPreferences = app.getSharedPreferences("AppPreferences", 0);
        // Cleared so the wait below can end only when the relaunch itself saves
        // SETTINGS_BUTTON_TEXT_COLOR, not on a value left from the first start.
        appPreferences.edit().clear().commit();
        launchMainActivity();
        // the start-up thread's last step
        await(() -> appPreferences.contains("SETTINGS_BUTTON_TEXT_COLOR"));
        // The only app has both delivery and location off, so the relaunch starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
