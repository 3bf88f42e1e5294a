/*
 * Represents one registered app: its cpId, whether that cpId is valid, its package name, its
 * accepted and pending user keys, and its AppSettings. load and save map these to
 * SharedPreferences keys ending in a suffix, and pass the same suffix to AppSettings, so one
 * preferences file can hold several apps. Identity rests only on cpId: equals and hashCode ignore
 * every other field.
 */
package com.ralnevan.android.sdk;

import android.content.SharedPreferences;

/**
 * Stores the cpId and its enable status
 */
class SdkApp {
    /**
     * Every string default is null, so a key missing from the preferences loads as null.
     */
    private static final String DEFAULT_CP_ID = null;
    private static final String DEFAULT_PACKAGE_NAME = null;
    private static final String DEFAULT_USER_KEY = null;
    private static final String DEFAULT_PENDING_USER_KEY = null;

    private String cpId = DEFAULT_CP_ID;
    /**
     * Starts true, so a new app counts as valid until something marks it otherwise.
     */
    private boolean cpIdValid = true;
    private String packageName = DEFAULT_PACKAGE_NAME;
    private String userKey = DEFAULT_USER_KEY;
    private String pendingUserKey = DEFAULT_PENDING_USER_KEY;
    private AppSettings settings;

    public SdkApp() {
        settings = new AppSettings();
    }

    /**
     * Settings are read with the same suffix, e.g. suffix "2" reads CP_ID2 and
     * DELIVER_NOTIFICATIONS2. A new SdkApp is always returned, never null.
     */
    public static SdkApp load(SharedPreferences preferences, String suffix) {
        AppSettings settings = AppSettings.load(preferences, suffix);

        String cpId = preferences.getString("CP_ID" + suffix, DEFAULT_CP_ID);
        boolean cpIdValid = preferences.getBoolean("CP_ID_IS_VALID" + suffix, true);
        String packageName = preferences.getString("PACKAGE_NAME" + suffix, DEFAULT_PACKAGE_NAME);
        String userKey = preferences.getString("USER_KEY" + suffix, DEFAULT_USER_KEY);
        String pendingUserKey = preferences.getString("PENDING_USER_KEY" + suffix, DEFAULT_PENDING_USER_KEY);

        SdkApp app = new SdkApp();

        app.setCpId(cpId);
        app.setCpIdValid(cpIdValid);
        app.setPackageName(packageName);
        app.setUserKey(userKey);
        app.setPendingUserKey(pendingUserKey);
        app.setSettings(settings);

        return app;
    }

    public String getCpId() {
        return cpId;
    }

    /**
     * Writes this app's keys and then the settings under the same suffix. AppSettings.save commits
     * as well, so the editor commits twice.
     */
    public void save(SharedPreferences.Editor editor, String suffix) {
        editor.putString("CP_ID" + suffix, cpId);
        editor.putBoolean("CP_ID_IS_VALID" + suffix, cpIdValid);
        editor.putString("PACKAGE_NAME" + suffix, packageName);
        editor.putString("USER_KEY" + suffix, userKey);
        editor.putString("PENDING_USER_KEY" + suffix, pendingUserKey);
        getSettings().save(editor, suffix);
        editor.commit();
    }

    public void setSettings(AppSettings settings) {
        this.settings = settings;
    }

    public void setCpId(String cpId) {
        this.cpId = cpId;
    }

    public void setCpIdValid(boolean cpIdValid) {
        this.cpIdValid = cpIdValid;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isCpIdValid() {
        return cpIdValid;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setPendingUserKey(String pendingUserKey) {
        this.pendingUserKey = pendingUserKey;
    }

    public String getPendingUserKey() {
        return pendingUserKey;
    }

    public boolean equals(Object obj) {
        boolean equal = false;

        if (this == obj) {
            equal = true;
        }
        else if (!(obj instanceof SdkApp)) {
            equal = false;
        }
        else if (getCpId() == null) {
            // Two apps whose cpIds are both null count as equal.
            equal = ((SdkApp) obj).getCpId() == null;
        }
        else {
            equal = getCpId().equals(((SdkApp) obj).getCpId());
        }

        return equal;
    }

    public AppSettings getSettings() {
        return settings;
    }

    /**
     * Uses only cpId, matching equals; a null cpId gives 1 * 31 + 0 = 31.
     */
    public int hashCode() {
        return 1 * 31 + (getCpId() == null ? 0 : getCpId().hashCode());
    }
}
