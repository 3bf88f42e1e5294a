package com.ralnevan.android.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import java.util.List;
import java.util.Map;

/**
 * Shows pushed notifications in the status bar and, as the receiver of NOTIFICATION_CLICKED,
 * opens NotificationDetailsActivity for the tapped one.
 */
public class Notifier extends BroadcastReceiver {
    private static final String CLICKED_ACTION = "com.ralnevan.android.sdk.NOTIFICATION_CLICKED";
    private static final String RECEIVED_ACTION = "com.ralnevan.android.sdk.NOTIFICATION_RECEIVED";
    private static final String CHANNEL_ID = "notifications";
    /** The notification keys carried as String extras when the status bar entry is tapped. */
    private static final String[] STRING_KEYS = {
            "NOTIFICATION_ID", "NOTIFICATION_TITLE", "NOTIFICATION_DETAILS", "NOTIFICATION_URL",
            "NOTIFICATION_CP_ID", "NOTIFICATION_TICKER", "NOTIFICATION_ACTION_COMPONENT",
            "NOTIFICATION_ACTION_LABEL", "NOTIFICATION_ACTION_NAME", "NOTIFICATION_ACTION_CATEGORIES",
            "NOTIFICATION_ACTION_DATA"};

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CLICKED_ACTION.equals(intent.getAction())) {
            Intent detailsIntent = new Intent(context, NotificationDetailsActivity.class);
            if (intent.getExtras() != null) {
                detailsIntent.putExtras(intent.getExtras());
            }
            detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(detailsIntent);
        }
    }

    /**
     * The text of an HTML fragment without markup; null gives "".
     */
    static String toPlainText(String html) {
        return html == null ? "" : Html.fromHtml(html).toString();
    }

    /**
     * Adds each comma-separated category, trimmed; null or blank parts add nothing.
     */
    static void addCategories(Intent intent, String commaSeparatedCategories) {
        if (commaSeparatedCategories != null) {
            for (String category : commaSeparatedCategories.split(",")) {
                if (category.trim().length() > 0) {
                    intent.addCategory(category.trim());
                }
            }
        }
    }

    /**
     * The class name of this package's activity that handles action with the categories and data,
     * or null. Data is given as the details screen wraps it: notif://notification.ralnevan.com/
     * followed by the encoded data; without data the bare notif://notification.ralnevan.com/ is
     * tried as well.
     */
    static String resolveClassName(Context context, String action, String categories, String data) {
        Intent intent = new Intent(action);
        addCategories(intent, categories);
        if (data != null && data.trim().length() > 0) {
            intent.setData(Uri.parse("notif://notification.ralnevan.com/" + Uri.encode(data)));
        }

        String className = findClassName(context, intent);
        if (className == null && intent.getData() == null) {
            intent.setData(Uri.parse("notif://notification.ralnevan.com/"));
            className = findClassName(context, intent);
        }

        return className;
    }

    private static String findClassName(Context context, Intent intent) {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo info : infos) {
            if (context.getPackageName().equals(info.activityInfo.packageName)) {
                return info.activityInfo.name;
            }
        }

        return null;
    }

    /**
     * Posts the notification to the status bar, its tap opening NotificationDetailsActivity with the
     * same typed extras an inbox row sends, and broadcasts NOTIFICATION_RECEIVED to the app with
     * every key as a String extra.
     */
    static void showNotification(Context context, Map<String, String> notification) {
        long time = System.currentTimeMillis();

        Intent clickIntent = new Intent(context, NotificationDetailsActivity.class);
        for (String key : STRING_KEYS) {
            clickIntent.putExtra(key, notification.get(key));
        }
        clickIntent.putExtra("NOTIFICATION_SHOW_THUMBS", Boolean.parseBoolean(notification.get("NOTIFICATION_SHOW_THUMBS")));
        clickIntent.putExtra("NOTIFICATION_LOCATION_LATITUDE", parseDouble(notification.get("NOTIFICATION_LOCATION_LATITUDE")));
        clickIntent.putExtra("NOTIFICATION_LOCATION_LONGITUDE", parseDouble(notification.get("NOTIFICATION_LOCATION_LONGITUDE")));
        // A unique uri keeps each notification's PendingIntent apart.
        clickIntent.setData(Uri.parse("notif://notification.ralnevan.com/" + notification.get("NOTIFICATION_CP_ID") + "/" + time));
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID,
                    StringResourceLookup.getString(context, "notificationChannelName", "Notifications"),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                .getInt("NOTIFICATION_ICON", android.R.drawable.ic_menu_myplaces);
        builder.setSmallIcon(icon)
                .setContentTitle(toPlainText(notification.get("NOTIFICATION_TITLE")))
                .setContentText(toPlainText(notification.get("NOTIFICATION_DETAILS")))
                .setTicker(notification.get("NOTIFICATION_TICKER"))
                .setWhen(time)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        notificationManager.notify((int) time, builder.build());

        Intent receivedIntent = new Intent(RECEIVED_ACTION);
        receivedIntent.setPackage(context.getPackageName());
        for (Map.Entry<String, String> entry : notification.entrySet()) {
            receivedIntent.putExtra(entry.getKey(), entry.getValue());
        }
        context.sendBroadcast(receivedIntent);
    }

    /**
     * A missing or malformed value gives 0, as in the app's NotificationReceiver.
     */
    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        }
        catch (Exception ex) {
            return 0;
        }
    }
}
