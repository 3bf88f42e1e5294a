/*
 * Holds one app's flags for notifications, location updates, the GPS provider and statistics, plus
 * two icon resource ids, and copies them to and from SharedPreferences. load reads each value
 * under a fixed key name with a suffix appended. A missing key falls back to the same default the
 * field starts with. save writes the same keys back and commits. The suffix lets several settings
 * sets share one preferences file, but the two icon keys take no suffix, so every set shares one
 * pair of icons.
 */
package com.ralnevan.android.sdk;

import android.content.SharedPreferences;

class AppSettings {
    /**
     * These starting values equal the fallbacks passed to getBoolean and getInt in load, so a new
     * object and one loaded from empty preferences hold the same values; change both places
     * together.
     */
    private boolean deliverNotifications = true;
    private boolean doLocationUpdates = true;
    private int locationFrequency = 5;
    private boolean useGpsProvider = false;
    private int gpsFrequency = 20;
    private boolean sendStatistics = true;
    private int notificationIcon = android.R.drawable.ic_menu_myplaces;
    private int notificationDetailsIcon = android.R.drawable.sym_def_app_icon;

    /**
     * Builds the key by appending the suffix, e.g. suffix "0" reads DELIVER_NOTIFICATIONS0 and
     * LOCATION_UPDATES_FREQUENCY0. Any absent key yields the default given here, and a new object
     * is always returned.
     */
    public static AppSettings load(SharedPreferences preferences, String suffix) {
        boolean deliverNotifications = preferences.getBoolean("DELIVER_NOTIFICATIONS" + suffix, true);
        boolean doLocationUpdates = preferences.getBoolean("DO_LOCATION_UPDATES" + suffix, true);
        int locationFrequency = preferences.getInt("LOCATION_UPDATES_FREQUENCY" + suffix, 5);
        boolean useGpsProvider = preferences.getBoolean("USE_GPS_PROVIDER" + suffix, false);
        int gpsFrequency = preferences.getInt("GPS_PROVIDER_FREQUENCY" + suffix, 20);
        boolean sendStatistics = preferences.getBoolean("SEND_APP_STATISTICS" + suffix, true);
        // The icon keys carry no suffix, so every settings set loaded from one preferences file
        // gets the same two icons.
        int notificationIcon = preferences.getInt("NOTIFICATION_ICON", android.R.drawable.ic_menu_myplaces);
        int notificationDetailsIcon = preferences.getInt("NOTIFICATION_DETAILS_ICON", android.R.drawable.sym_def_app_icon);

        AppSettings settings = new AppSettings();

        settings.setDeliverNotifications(deliverNotifications);
        settings.setDoLocationUpdates(doLocationUpdates);
        settings.setLocationFrequency(locationFrequency);
        settings.setUseGpsProvider(useGpsProvider);
        settings.setGpsFrequency(gpsFrequency);
        settings.setSendStatistics(sendStatistics);
        settings.setNotificationIcon(notificationIcon);
        settings.setNotificationDetailsIcon(notificationDetailsIcon);

        return settings;
    }

    public void setLocationFrequency(int locationFrequency) {
        this.locationFrequency = locationFrequency;
    }

    /**
     * Uses exactly the keys load reads, so a save followed by a load with the same suffix
     * round-trips every field. commit writes synchronously before returning.
     */
    public void save(SharedPreferences.Editor editor, String suffix) {
        editor.putBoolean("DELIVER_NOTIFICATIONS" + suffix, deliverNotifications);
        editor.putBoolean("DO_LOCATION_UPDATES" + suffix, doLocationUpdates);
        editor.putInt("LOCATION_UPDATES_FREQUENCY" + suffix, locationFrequency);
        editor.putBoolean("USE_GPS_PROVIDER" + suffix, useGpsProvider);
        editor.putInt("GPS_PROVIDER_FREQUENCY" + suffix, gpsFrequency);
        editor.putBoolean("SEND_APP_STATISTICS" + suffix, sendStatistics);
        // Unsuffixed, so saving any one set overwrites the icons seen by all the others.
        editor.putInt("NOTIFICATION_ICON", notificationIcon);
        editor.putInt("NOTIFICATION_DETAILS_ICON", notificationDetailsIcon);
        editor.commit();
    }

    public void setDeliverNotifications(boolean deliverNotifications) {
        this.deliverNotifications = deliverNotifications;
    }

    public boolean isDeliverNotifications() {
        return deliverNotifications;
    }

    public void setGpsFrequency(int gpsFrequency) {
        this.gpsFrequency = gpsFrequency;
    }

    void setDoLocationUpdates(boolean doLocationUpdates) {
        this.doLocationUpdates = doLocationUpdates;
    }

	boolean isDoLocationUpdates() {
        return doLocationUpdates;
    }

    public int getLocationFrequency() {
        return locationFrequency;
    }

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    void setUseGpsProvider(boolean useGpsProvider) {
        this.useGpsProvider = useGpsProvider;
    }

    public void setNotificationDetailsIcon(int notificationDetailsIcon) {
        this.notificationDetailsIcon = notificationDetailsIcon;
    }

    public void setSendStatistics(boolean sendStatistics) {
        this.sendStatistics = sendStatistics;
    }

    boolean isUseGpsProvider() {
        return useGpsProvider;
    }

    public int getGpsFrequency() {
        return gpsFrequency;
    }

    public boolean isSendStatistics() {
        return sendStatistics;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public int getNotificationDetailsIcon() {
        return notificationDetailsIcon;
    }

    /**
     * Same value as isDeliverNotifications; the location and statistics flags play no part.
     */
    public boolean isNotifying() {
        return isDeliverNotifications();
    }

    /**
     * True when notifications or location updates are on, e.g. notifications off and location on
     * gives true; the GPS and statistics flags are ignored.
     */
    public boolean isActive() {
        return isDeliverNotifications() || isDoLocationUpdates();
    }
}
