package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's handle on the SDK. Calls to MainService are queued as tasks; queuing into an empty
 * queue binds the service, and MainServiceConnection runs the tasks on the executor once bound.
 */
public class PersistentLocationManager {
    final Context context;
    IMainService service;
    /**
     * Shared, so the managers made by addNotificationAction do not each leave a thread behind.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Object lock = new Object();
    final Queue<Runnable> pendingTasks = new LinkedList<Runnable>();
    final MainServiceConnection connection = new MainServiceConnection(this);

    /**
     * Keeps the application context, so a binding outlives the activity that asked for it.
     */
    public PersistentLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setNotificationIcon(int resId) {
        context.getSharedPreferences("AppPreferences", 0).edit().putInt("NOTIFICATION_ICON", resId).commit();
    }

    public void setNotificationDetailsIcon(int resId) {
        context.getSharedPreferences("AppPreferences", 0).edit().putInt("NOTIFICATION_DETAILS_ICON", resId).commit();
    }

    public boolean isTrackingLocation() {
        return getAppSettings().isDoLocationUpdates();
    }

    public boolean isDeliveringNotifications() {
        return getAppSettings().isDeliverNotifications();
    }

    public void startService() {
        final String packageName = context.getPackageName();

        context.startService(new Intent(context, MainService.class));
        queueTask(
            new Runnable() {
                public void run() {
                    try {
                        service.registerApp(getCpId(), packageName);
                    }
                    catch (RemoteException e) {
                    }
                }
            }

        );
    }

    public void showSettingsActivity(Context context, boolean newTask) {
        Intent intent = new Intent(context, NotificationSettingsActivity.class);

        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void addNotificationAction(Context context, final String notificationId, final String cpId, final String action, final long time) {
        final PersistentLocationManager manager = new PersistentLocationManager(context);

        manager.queueTask(
            new Runnable() {
                public void run() {
                    try {
                        manager.service.addNotificationAction(notificationId, cpId, action, time);
                    }
                    catch (RemoteException e) {
                    }
                }
            }

        );
    }

    /**
     * This app's settings as last stored by the service, or the defaults while it is not stored.
     */
    AppSettings getAppSettings() {
        SdkApp app = new SdkAppStore(context, null).findAppByCpId(getCpId());

        return app == null ? new AppSettings() : app.getSettings();
    }

    void saveAppSettings(final boolean deliverNotifications, final boolean doLocationUpdates) {
        queueTask(
            new Runnable() {
                public void run() {
                    try {
                        service.setAppSettings(getCpId(), deliverNotifications, doLocationUpdates);
                    }
                    catch (RemoteException e) {
                    }
                }
            }

        );
    }

    String getCpId() {
        return StringResourceLookup.getString(context, "cpId", context.getPackageName());
    }

    void bindMainService(Context context) {
        context.bindService(new Intent(context, MainService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Tasks run with service set, on the executor, under lock.
     */
    private void queueTask(Runnable task) {
        synchronized (lock) {
            pendingTasks.offer(task);
            if (pendingTasks.size() == 1) {
                bindMainService(context);
            }
        }
    }
}
