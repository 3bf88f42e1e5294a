/*
 * Keeps the list of SdkApps and persists it in the private SdkPreferences file. App N is stored
 * under keys ending in N, and SDK_APPS_COUNT holds the count. The constructor loads all apps.
 * addApp appends an app not yet listed, and saveApp posts a write to the task queue using the
 * app's list index as suffix. initializeSettings merges the apps' settings into one effective
 * AppSettings, while the HAS_APPS_SETTINGS flag records that a first-run loader has run.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

class SdkAppStore {
    private List<SdkApp> apps;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Static, so all store instances share this flag; each constructor overwrites it from the
     * stored value.
     */
    private static boolean appsSettingsInitialized = false;
    private MainService.TaskQueue taskQueue;

    public SdkAppStore(Context context, MainService.TaskQueue taskQueue) {
        apps = new ArrayList<SdkApp>();
        preferences = context.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        apps = loadApps(preferences);
        // The current static value is the fallback, so when the key is absent, whatever an earlier
        // instance set is kept.
        appsSettingsInitialized = preferences.getBoolean("HAS_APPS_SETTINGS", appsSettingsInitialized);
        this.taskQueue = taskQueue;
    }

    private List<SdkApp> loadApps(SharedPreferences preferences) {
        int count = preferences.getInt("SDK_APPS_COUNT", 0);
        List<SdkApp> apps = new ArrayList<SdkApp>();

        // Suffixes run from 0 to count - 1, the same suffixes saveApp writes; SdkApp.load always
        // returns an object, so every index adds an app.
        for (int index = 0; index < count; index++) {
            SdkApp app = SdkApp.load(preferences, Integer.toString(index));

            if (app != null) {
                apps.add(app);
            }
        }

        return apps;
    }

    SdkApp findAppByCpId(String cpId) {
        return findApp(cpId, 0);
    }

    /**
     * A null or empty key returns null without searching, and the first match wins. Any type other
     * than 0 or 1 leaves toTestKey as "", which a non-empty key never equals, so nothing is found.
     */
    SdkApp findApp(String key, int type) {
        // Search for the application by cpId (type 0) or package name (type 1)
        SdkApp foundApp = null;

        if (key != null && key.length() > 0) {
            for (SdkApp app : apps) {
                String toTestKey = "";
                if (type == 0) {
                    toTestKey = app.getCpId();
                }
                else if (type == 1) {
                    toTestKey = app.getPackageName();
                }

                if (key.equals(toTestKey)) {
                    foundApp = app;
                    break;
                }
            }
        }

        return foundApp;
    }

    /**
     * On the first run it only runs loadSettings and sets the flag, returning every flag false and
     * both frequencies at Integer.MAX_VALUE. If loadSettings is null, the flag stays unset. When
     * no apps are listed, the same all-off result comes back.
     */
    public AppSettings initializeSettings(Runnable loadSettings) {
        AppSettings effectiveSettings = new AppSettings();
        boolean isNotifying = false;
        int freq = Integer.MAX_VALUE;
        int gpsFreq = Integer.MAX_VALUE;
        boolean useGpsProvider = false;
        boolean isLocating = false;
        boolean isTracking = false;

        if (!appsSettingsInitialized) {
            if (loadSettings != null) {
                loadSettings.run();
                appsSettingsInitialized = true;
                editor.putBoolean("HAS_APPS_SETTINGS", true);
                editor.commit();
            }
        }
        else if (apps != null && apps.size() > 0) {
            for (SdkApp app : apps) {
                AppSettings settings = app.getSettings();

                // An app with an invalid cpId contributes nothing; each merged flag is on if any
                // valid app has it on.
                isNotifying = isNotifying || (app.isCpIdValid() && settings.isDeliverNotifications());
                isLocating = isLocating || (app.isCpIdValid() && settings.isDoLocationUpdates());

                if (app.isCpIdValid() && app.getSettings().isDoLocationUpdates()) {
                    // The smallest frequency among valid locating apps wins, e.g. 5 and 3 give 3.
                    // gpsFreq takes the minimum only over those apps that also use GPS.
                    freq = Math.min(freq, app.getSettings().getLocationFrequency());
                    useGpsProvider = useGpsProvider || app.getSettings().isUseGpsProvider();
                    if (app.getSettings().isUseGpsProvider()) {
                        gpsFreq = Math.min(gpsFreq, app.getSettings().getGpsFrequency());
                    }
                }

                isTracking = isTracking || (app.isCpIdValid() && settings.isSendStatistics());
            }

            // If no valid app does location updates, or none uses GPS, that frequency falls back
            // to 5.
            if (freq == Integer.MAX_VALUE) {
                freq = 5;
            }
            if (gpsFreq == Integer.MAX_VALUE) {
                gpsFreq = 5;
            }
        }

        // Icons are not merged, so the result keeps the AppSettings default icons.
        effectiveSettings.setDeliverNotifications(isNotifying);
        effectiveSettings.setDoLocationUpdates(isLocating);
        effectiveSettings.setLocationFrequency(freq);
        effectiveSettings.setUseGpsProvider(useGpsProvider);
        effectiveSettings.setGpsFrequency(gpsFreq);
        effectiveSettings.setSendStatistics(isTracking);

        return effectiveSettings;
    }

    public List<SdkApp> getApps() {
        return apps;
    }

    public boolean addApp(SdkApp app) {
        boolean added = false;

        // contains relies on SdkApp.equals, so an app whose cpId is already listed is neither
        // added nor saved.
        if (!apps.contains(app)) {
            added = apps.add(app);
            saveApp(app);
        }

        return added;
    }

    public List<String> getEnabledCpIds() {
        List<String> enabledCpIds = new ArrayList<String>();

        for (SdkApp app : apps) {
            // Checks only the location flag, not whether the cpId is valid.
            if (app.getSettings().isDoLocationUpdates()) {
                enabledCpIds.add(app.getCpId());
            }
        }

        return enabledCpIds;
    }

    public void saveApp(final SdkApp app) {
        taskQueue.post(
            new Runnable() {
                public void run() {
                    // The index and the count are read when the task runs, not when it is posted.
                    // indexOf matches by cpId through equals.
                    app.save(editor, Integer.toString(apps.indexOf(app)));
                    editor.putInt("SDK_APPS_COUNT", apps.size());
                    editor.commit();
                }
            }

        );
    }
}
