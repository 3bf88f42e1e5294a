/*
 * Checks SDK parts one at a time, without a running service. SdkApp is saved and loaded under key
 * suffixes, and SdkAppStore merges, saves and looks up apps through a TaskQueue subclass whose
 * posts the test captures. NotificationTracker groups events per notification and expires them,
 * RegistrationIQProvider parses results from an XML pull parser, CellInfo and WifiInfo compare
 * fixes, and PersistentLocationManager's connection runs pending tasks, unbinds and binds again.
 * Each test builds its own objects.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Joins every app field, a bar, then every settings field into one string, so a single
     * assertEquals compares them all.
     */
    private static String text(SdkApp a) {
        AppSettings s = a.getSettings();
        return a.getCpId() + "," + a.isCpIdValid() + "," + a.getPackageName() + "," + a.getUserKey() + "," + a.getPendingUserKey()
                + "|" + s.isDeliverNotifications() + "," + s.isDoLocationUpdates() + "," + s.getLocationFrequency() + ","
                + s.isUseGpsProvider() + "," + s.getGpsFrequency() + "," + s.isSendStatistics() + ","
                + s.getNotificationIcon() + "," + s.getNotificationDetailsIcon();
    }

    /**
     * The package name is "p" plus the cp id, so "B" gives "pB", which the findApp lookups below
     * rely on.
     */
    private static SdkApp sdkApp(String cpId, boolean valid, boolean deliver, boolean locate, int freq, boolean gps, int gpsFreq, boolean stats) {
        SdkApp a = new SdkApp();
        AppSettings s = a.getSettings();
        a.setCpId(cpId);
        a.setPackageName("p" + cpId);
        a.setCpIdValid(valid);
        s.setDeliverNotifications(deliver);
        s.setDoLocationUpdates(locate);
        s.setLocationFrequency(freq);
        s.setUseGpsProvider(gps);
        s.setGpsFrequency(gpsFreq);
        s.setSendStatistics(stats);
        return a;
    }

    @Test
    public void appKeysRoundTripWithSuffixAndMissingKeysGiveDefaults() {
        SharedPreferences p = app.getSharedPreferences("SdkPreferences", 0);
        SdkApp a = sdkApp("C", false, false, false, 7, true, 9, false);
        a.setUserKey("u");
        a.setPendingUserKey("v");
        a.getSettings().setNotificationIcon(11);
        a.getSettings().setNotificationDetailsIcon(12);
        // Saved under suffix "3", so loading "3" returns every field, while suffix "4" finds
        // nothing and gives a null cp id.
        a.save(p.edit(), "3");
        assertEquals("C,false,pC,u,v|false,false,7,true,9,false,11,12", text(SdkApp.load(p, "3")));
        assertNull(SdkApp.load(p, "4").getCpId());
        // An empty file gives the defaults: valid, delivery and location on, frequency 5, GPS off
        // with frequency 20, statistics on, and platform icons.
        assertEquals("null,true,null,null,null|true,true,5,false,20,true," + android.R.drawable.ic_menu_myplaces + ","
                + android.R.drawable.sym_def_app_icon, text(SdkApp.load(app.getSharedPreferences("Empty", 0), "0")));
    }

    @Test
    public void storeMergesValidAppsFindsAndRejectsDuplicates() {
        // The store's static first-run flag falls back to its last value, so state the fresh install.
        app.getSharedPreferences("SdkPreferences", 0).edit().putBoolean("HAS_APPS_SETTINGS", false).commit();
        List<Runnable> posted = new ArrayList<>();
        // Posts are collected rather than run, so nothing reaches the preferences until the test
        // runs them.
        MainService.TaskQueue queue = new MainService.TaskQueue() {
            void post(Runnable task) {
                posted.add(task);
            }
        };
        queue.quit();
        SdkAppStore store = new SdkAppStore(app, queue);
        int[] loads = {0};
        // On the fresh install with no apps, the callback runs once and every merged flag is
        // false.
        AppSettings first = store.initializeSettings(() -> loads[0]++);
        assertEquals(1, loads[0]);
        assertFalse(first.isDeliverNotifications() || first.isDoLocationUpdates() || first.isUseGpsProvider() || first.isSendStatistics());

        SdkApp a = sdkApp("A", true, false, true, 10, true, 30, false);
        SdkApp b = sdkApp("B", true, false, true, 3, false, 1, true);
        assertTrue(store.addApp(a));
        assertTrue(store.addApp(b));
        assertTrue(store.addApp(sdkApp("C", false, true, true, 1, true, 2, true)));
        // A second app with cp id A is rejected; the three accepted adds each posted one task.
        assertFalse(store.addApp(sdkApp("A", true, true, true, 1, true, 1, true)));
        assertEquals(3, posted.size());
        AppSettings merged = store.initializeSettings(() -> loads[0]++);
        // The second call doesn't invoke the callback again.
        assertEquals(1, loads[0]);
        // Only the valid apps A and B merge; invalid C's true delivery and frequency 1 are
        // ignored. Delivery is false because both are off, frequency is the lowest (min of 10 and
        // 3 is 3), GPS is on through A, the GPS frequency is A's 30 because B doesn't use GPS, and
        // statistics are on through B.
        assertEquals("false,true,3,true,30,true", merged.isDeliverNotifications() + "," + merged.isDoLocationUpdates() + ","
                + merged.getLocationFrequency() + "," + merged.isUseGpsProvider() + "," + merged.getGpsFrequency() + "," + merged.isSendStatistics());
        a.getSettings().setDoLocationUpdates(false);
        b.getSettings().setDoLocationUpdates(false);
        // With location off in every valid app, both frequencies fall back to 5 and GPS is off;
        // here the callback is null.
        merged = store.initializeSettings(null);
        assertEquals("false,5,false,5", merged.isDoLocationUpdates() + "," + merged.getLocationFrequency() + ","
                + merged.isUseGpsProvider() + "," + merged.getGpsFrequency());

        SdkApp noPackage = new SdkApp();
        noPackage.setCpId("D");
        store.addApp(noPackage);
        // Running the captured posts saves the apps, so the new store below reads them back from
        // preferences.
        posted.forEach(Runnable::run);
        SdkAppStore reloaded = new SdkAppStore(app, queue);
        assertNull(reloaded.findApp("pX", 1));
        assertEquals("B", reloaded.findApp("pB", 1).getCpId());
        assertEquals("pC", reloaded.findAppByCpId("C").getPackageName());
        assertNull(reloaded.findAppByCpId("X"));
        assertNull(reloaded.findAppByCpId(null));
        assertNull(reloaded.findApp("", 1));
    }

    @Test
    public void trackerNestsAndExpiresEntries() {
        List<String> expired = new ArrayList<>();
        // Flattens each expired entry into its cp id, notification id, nesting and then each
        // event's name and time.
        MainService.ExpiredEntryHandler handler = new MainService().new ExpiredEntryHandler() {
            void onEntriesExpired(List<CpEntry> entries) {
                StringBuilder s = new StringBuilder();
                for (CpEntry e : entries) {
                    s.append(e.getCpId()).append(e.getNotificationId()).append(':').append(e.getNesting());
                    e.getEvents().forEach(ev -> s.append(',').append(ev.getName()).append(ev.getTime()));
                }
                expired.add(s.toString());
            }
        };
        NotificationTracker t = new NotificationTracker();
        // Each entry opens with a view and closes when the closes match the views, or at once on
        // reboot. A1 ends at close 1, A3 at reboot 6, and A2 (two views) only at its second close,
        // time 7.
        String[][] events = {{"A1", "view"}, {"A1", "close"}, {"A2", "view"}, {"A2", "view"}, {"A2", "close"},
                {"A3", "view"}, {"A3", "reboot"}, {"A2", "close"}, {"A4", "view"}, {"A5", "view"}, {"A5", "view"}, {"B6", "view"}};
        long time = 0;
        for (String[] e : events) {
            t.addEvent(e[0].substring(0, 1), e[0].substring(1), new TimedEvent(e[1], time++), handler);
        }
        assertEquals(Arrays.asList("A1:0,view0,close1", "A3:0,view5,reboot6", "A2:0,view2,view3,close4,close7"), expired);
        expired.clear();
        // A dispatch to cp A closes every open A entry: A4 (one view) expires, while A5 (two
        // views) stays open. The null cp reaches no entry, since B6 later shows no close 21.
        t.dispatchEvent("A", new TimedEvent("close", 20), handler);
        t.dispatchEvent(null, new TimedEvent("close", 21), handler);
        assertEquals(Arrays.asList("A4:0,view8,close20"), expired);
        // The reboot ends A5 with both closes and the reboot, and B6's own close ends it.
        t.dispatchEvent("A", new TimedEvent("reboot", 22), handler);
        t.addEvent("B", "6", new TimedEvent("close", 23), handler);
        assertEquals(Arrays.asList("A4:0,view8,close20", "A5:0,view9,view10,close20,reboot22", "B6:0,view11,close23"), expired);
    }

    /**
     * Wraps the XML in iq with a trailing next tag, and the two next calls move onto the
     * registration element. The check on next afterwards proves the provider consumed exactly up
     * to the registration's end tag.
     */
    private static RegistrationResult parse(String xml) throws Exception {
        XmlPullParser parser = new MXParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<iq>" + xml + "<next/></iq>"));
        parser.next();
        parser.next();
        RegistrationResult result = (RegistrationResult) new RegistrationIQProvider().parseIQ(parser);
        assertEquals("next", parser.nextTag() == XmlPullParser.START_TAG ? parser.getName() : null);
        return result;
    }

    @Test
    public void providerParsesRegistrationResults() throws Exception {
        String ns = "<registration xmlns=\"" + XmppManager.NS + "\">";
        RegistrationResult ok = parse(ns + "<registrationSuccesful>true</registrationSuccesful><errorCode>0</errorCode>"
                + "<errorMessage> \n </errorMessage></registration>");
        assertTrue(ok.isRegistrationSuccessful());
        assertEquals(0, ok.getErrorCode());
        // An error message of only whitespace is read as null.
        assertNull(ok.getErrorMessage());
        RegistrationResult sent = new RegistrationResult();
        sent.setErrorCode(2003);
        sent.setErrorMessage("Unknown cpId");
        // A result built with only an error code and message serializes and parses back with
        // successful false.
        RegistrationResult error = parse(sent.getChildElementXML());
        assertEquals("false,2003,Unknown cpId", error.isRegistrationSuccessful() + "," + error.getErrorCode() + "," + error.getErrorMessage());
        // A non-numeric error code fails with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> parse(ns + "<errorCode>x1</errorCode></registration>"));
    }

    private static <T extends LocationInfo> T fix(T info, double lat, double lon, float accuracy) {
        Location l = new Location("network");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        info.setLocation(l);
        return info;
    }

    private static WifiInfo wifi(String id) {
        WifiInfo w = new WifiInfo();
        w.setWifiId(id);
        return w;
    }

    @Test
    public void cellAndWifiInfoCompareAndDescribeFixes() {
        CellInfo cell = fix(new CellInfo(), 1, 2, 30);
        assertEquals(cell, fix(new CellInfo(), 1, 2, 30));
        assertEquals(cell.hashCode(), fix(new CellInfo(), 1, 2, 30).hashCode());
        // Equality includes accuracy, so 30 and 31 differ.
        assertNotEquals(cell, fix(new CellInfo(), 1, 2, 31));
        // 0.0001 degrees of latitude is about 11 m.
        CellInfo near = fix(new CellInfo(), 1.0001, 2, 5);
        // 11 m apart counts as similar when either fix has 20 m accuracy, in both directions, but
        // not when the accuracies are 5 and 10.
        assertTrue(near.isSimilar(fix(new CellInfo(), 1, 2, 20)) && fix(new CellInfo(), 1, 2, 20).isSimilar(near));
        assertFalse(near.isSimilar(fix(new CellInfo(), 1, 2, 10)));
        WifiInfo w = fix(wifi("ap1"), 1, 2, 30);
        assertEquals(w, fix(wifi("ap1"), 1, 2, 30));
        assertNotEquals(w, fix(wifi("ap2"), 1, 2, 30));
        // Similarity ignores the access point id, while equality does not.
        assertTrue(w.isSimilar(fix(wifi("ap2"), 1.0001, 2, 30)));
        // A wifi fix and a cell fix are never equal or similar, in either direction.
        assertFalse(w.equals(cell) || cell.equals(w) || w.isSimilar(cell) || cell.isSimilar(w));
        String base = "<latitude>1.0</latitude><longitude>2.0</longitude><accuracy>30.0</accuracy>";
        assertEquals(base, cell.getIdentifier());
        assertEquals("<wifi>" + base + "<APId>ap1</APId></wifi>", w.getIdentifier());
        assertEquals("latitude: 1.0, longitude: 2.0, accuracy: 30.0", cell.toString());
        assertEquals("latitude: 1.0, longitude: 2.0, accuracy: 30.0, wifiId: ap1", w.toString());
        // Without a location the description is empty, and a wifi entry then shows only its id.
        assertEquals("", new CellInfo().toString());
        assertEquals("wifiId: ap1", wifi("ap1").toString());
    }

    @Test
    public void connectionDrainsTasksThenUnbindsAndRebindsAfterDisconnect() throws Exception {
        PersistentLocationManager m = new PersistentLocationManager(app);
        IMainService.Stub binder = new IMainService.Stub() {
            public void registerApp(String cpId, String packageName) {
            }

            public void addNotificationAction(String notificationId, String cpId, String action, long time) {
            }

            public void setAppSettings(String cpId, boolean deliverNotifications, boolean doLocationUpdates) {
            }
        };
        List<String> ran = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            // Each task records its name and whether service already held the binder when the task
            // ran.
            m.pendingTasks.add(() -> ran.add(name + (m.service == binder)));
        }
        ComponentName name = new ComponentName(app, MainService.class);
        m.connection.onServiceConnected(name, binder);
        // Waiting on an empty task submitted afterwards lets the assertions see the work that the
        // callback queued on the executor.
        PersistentLocationManager.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("atrue", "btrue", "ctrue"), ran);
        // Once its tasks are drained, the connection is unbound.
        assertEquals(Arrays.asList(m.connection), shadowOf(app).getUnboundServiceConnections());

        m.connection.onServiceDisconnected(name);
        PersistentLocationManager.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertNull(m.service);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // A pending task makes the next disconnect bind again rather than run the task: d never
        // runs, so three entries remain.
        m.pendingTasks.add(() -> ran.add("d"));
        m.connection.onServiceDisconnected(name);
        PersistentLocationManager.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(m.connection), shadowOf(app).getBoundServiceConnections());
        assertEquals(3, ran.size());
    }
}
