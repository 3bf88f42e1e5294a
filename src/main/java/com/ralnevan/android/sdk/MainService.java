package com.ralnevan.android.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import org.jivesoftware.smack.provider.ProviderManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the push connection, registers the apps that use the SDK, tracks notification actions and
 * sends location fixes. Binder calls, pushed messages and fixes are all handled on the task queue.
 */
public class MainService extends Service {

    /**
     * Runs posted tasks in order on one background thread.
     */
    static class TaskQueue {
        private final HandlerThread thread = new HandlerThread("MainService");
        private final Handler handler;

        TaskQueue() {
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        void post(Runnable task) {
            handler.post(task);
        }

        /**
         * Tasks already posted still run; later posts are dropped.
         */
        void quit() {
            thread.quitSafely();
        }
    }

    /**
     * Any change re-applies the merged location settings.
     */
    class SettingsNotifier {
        void onLocationSettingsChanged(String cpId, boolean enabled, int frequency) {
            taskQueue.post(applyLocationSettings);
        }

        void onNotificationSettingsChanged(String cpId, boolean enabled) {
        }
    }

    /**
     * Sends each expired entry as statistics when its app sends statistics.
     */
    class ExpiredEntryHandler {
        void onEntriesExpired(List<CpEntry> entries) {
            for (CpEntry entry : entries) {
                SdkApp app = appStore.findAppByCpId(entry.getCpId());

                if (app != null && app.getSettings().isSendStatistics()) {
                    xmppManager.sendStatistics(entry);
                }
            }
        }
    }

    private TaskQueue taskQueue;
    private SdkAppStore appStore;
    private XmppManager xmppManager;
    private Handler registrarHandler;
    private UserKeyRegistrar userKeyRegistrar;
    private NotificationTracker tracker;
    private SettingsNotifier settingsNotifier = new SettingsNotifier();
    private ExpiredEntryHandler expiredEntryHandler = new ExpiredEntryHandler();
    private LocationManager locationManager;
    private WifiManager wifiManager;
    /**
     * The user key every app of this install registers with, kept in "SdkPreferences".
     */
    private String installUserKey;
    private LocationInfo lastSentLocation;

    private final Runnable applyLocationSettings = new Runnable() {
        public void run() {
            applyLocationSettings();
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
            taskQueue.post(
                new Runnable() {
                    public void run() {
                        sendLocation(location);
                    }
                }

            );
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    private final IMainService.Stub binder = new IMainService.Stub() {
        public void registerApp(final String cpId, final String packageName) throws RemoteException {
            taskQueue.post(
                new Runnable() {
                    public void run() {
                        MainService.this.registerApp(cpId, packageName);
                    }
                }

            );
        }

        public void addNotificationAction(final String notificationId, final String cpId, final String action, final long time) throws RemoteException {
            taskQueue.post(
                new Runnable() {
                    public void run() {
                        tracker.addEvent(cpId, notificationId, new TimedEvent(action, time), expiredEntryHandler);
                    }
                }

            );
        }

        public void setAppSettings(final String cpId, final boolean deliverNotifications, final boolean doLocationUpdates) throws RemoteException {
            taskQueue.post(
                new Runnable() {
                    public void run() {
                        MainService.this.setAppSettings(cpId, deliverNotifications, doLocationUpdates);
                    }
                }

            );
        }
    };

    public void onCreate() {
        super.onCreate();

        SharedPreferences preferences = getSharedPreferences("SdkPreferences", 0);

        installUserKey = preferences.getString("INSTALL_USER_KEY", null);
        if (installUserKey == null) {
            installUserKey = UUID.randomUUID().toString();
            preferences.edit().putString("INSTALL_USER_KEY", installUserKey).commit();
        }

        taskQueue = new TaskQueue();
        appStore = new SdkAppStore(this, taskQueue);
        xmppManager = new XmppManager(
                this,
                new XmppManager.NotificationListener() {
                    public void onNotificationReceived(final Map<String, String> notification) {
                        taskQueue.post(
                            new Runnable() {
                                public void run() {
                                    showNotification(notification);
                                }
                            }

                        );
                    }
                });
        registrarHandler = new Handler(Looper.getMainLooper());
        userKeyRegistrar = new UserKeyRegistrar(xmppManager, appStore, getPackageName(), registrarHandler, settingsNotifier);
        tracker = new NotificationTracker();
        ProviderManager.getInstance().addIQProvider("registration", XmppManager.NS, new RegistrationIQProvider());
        locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Connecting first means later tasks, such as registerApp, find the connection up when the
        // server is reachable. Each new connection registers every stored app again, since the
        // server ties registrations to the connection.
        taskQueue.post(
            new Runnable() {
                public void run() {
                    xmppManager.connect(userKeyRegistrar);
                    for (SdkApp app : appStore.getApps()) {
                        setUserKey(app.getCpId());
                    }
                }
            }

        );
        taskQueue.post(applyLocationSettings);
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The last task stops location updates, disconnects and drops the registrar's pending retries
     * and timeouts; tasks posted after it are dropped.
     */
    public void onDestroy() {
        taskQueue.post(
            new Runnable() {
                public void run() {
                    locationManager.removeUpdates(locationListener);
                    xmppManager.disconnect();
                    registrarHandler.removeCallbacksAndMessages(null);
                }
            }

        );
        taskQueue.quit();
        super.onDestroy();
    }

    /**
     * Adds the app when it is new, then registers it with the install's user key.
     */
    private void registerApp(String cpId, String packageName) {
        if (appStore.findAppByCpId(cpId) == null) {
            SdkApp app = new SdkApp();

            app.setCpId(cpId);
            app.setPackageName(packageName);
            appStore.addApp(app);
        }
        setUserKey(cpId);
        applyLocationSettings();
    }

    private void setUserKey(String cpId) {
        try {
            userKeyRegistrar.setUserKey(cpId, installUserKey, false, null);
        }
        catch (RemoteException e) {
        }
    }

    private void setAppSettings(String cpId, boolean deliverNotifications, boolean doLocationUpdates) {
        SdkApp app = appStore.findAppByCpId(cpId);

        if (app != null) {
            app.getSettings().setDeliverNotifications(deliverNotifications);
            app.getSettings().setDoLocationUpdates(doLocationUpdates);
            appStore.saveApp(app);
            settingsNotifier.onLocationSettingsChanged(cpId, doLocationUpdates, app.getSettings().getLocationFrequency());
            settingsNotifier.onNotificationSettingsChanged(cpId, deliverNotifications);
        }
    }

    /**
     * Requests network fixes every locationFrequency minutes and, when asked for, GPS fixes every
     * gpsFrequency minutes; removes both when no app wants locations. The very first merge only
     * loads the settings and reports everything off, so it queues another pass.
     */
    private void applyLocationSettings() {
        AppSettings settings = appStore.initializeSettings(
            new Runnable() {
                public void run() {
                    taskQueue.post(applyLocationSettings);
                }
            }

        );

        locationManager.removeUpdates(locationListener);
        if (settings.isDoLocationUpdates()) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        settings.getLocationFrequency() * 60000L, 0, locationListener, Looper.getMainLooper());
                if (settings.isUseGpsProvider()) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            settings.getGpsFrequency() * 60000L, 0, locationListener, Looper.getMainLooper());
                }
            }
            catch (SecurityException | IllegalArgumentException e) {
                // No location permission, or the device lacks the provider.
            }
        }
    }

    /**
     * A fix taken while connected to an access point is a WifiInfo with its BSSID, else a CellInfo.
     * It is sent only when it is not similar to the last one sent.
     */
    private void sendLocation(Location location) {
        android.net.wifi.WifiInfo connectionInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String bssid = connectionInfo == null ? null : connectionInfo.getBSSID();
        LocationInfo info;

        if (bssid != null) {
            WifiInfo wifiInfo = new WifiInfo();

            wifiInfo.setWifiId(bssid);
            info = wifiInfo;
        }
        else {
            info = new CellInfo();
        }
        info.setLocation(location);

        if (lastSentLocation == null || !info.isSimilar(lastSentLocation)) {
            if (xmppManager.sendLocation(info.getIdentifier(), appStore.getEnabledCpIds())) {
                lastSentLocation = info;
            }
        }
    }

    private void showNotification(Map<String, String> notification) {
        SdkApp app = appStore.findAppByCpId(notification.get("NOTIFICATION_CP_ID"));

        if (app != null && app.isCpIdValid() && app.getSettings().isDeliverNotifications()) {
            Notifier.showNotification(this, notification);
        }
    }
}
