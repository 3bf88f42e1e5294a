/*
 * Builds a vertical list of two check boxes from the saved AppSettings. Whenever either box is
 * toggled, it writes the current state of both boxes back through PersistentLocationManager.
 */
package com.ralnevan.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Lets the user turn this app's notification delivery and location updates on or off. Views are
 * built in code; each change is saved through the main service.
 */
public class NotificationSettingsActivity extends Activity {
    private PersistentLocationManager persistentLocationManager;
    private CheckBox deliverNotificationsCheckBox;
    private CheckBox locationUpdatesCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made before the settings are read, and kept in a field because every check box listener
        // saves through it.
        persistentLocationManager = new PersistentLocationManager(this);
        AppSettings settings = persistentLocationManager.getAppSettings();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);
        // The fixed ids let Android save and restore each box's checked state when the activity is
        // recreated.
        deliverNotificationsCheckBox = addCheckBox(layout, 1921070,
                StringResourceLookup.getString(this, "deliverNotificationsLabel", "Deliver notifications"),
                settings.isDeliverNotifications());
        locationUpdatesCheckBox = addCheckBox(layout, 1921071,
                StringResourceLookup.getString(this, "locationUpdatesLabel", "Location updates"),
                settings.isDoLocationUpdates());
        setContentView(layout);
    }

    /**
     * The listener is set after the initial state, so only user changes are saved.
     */
    private CheckBox addCheckBox(LinearLayout layout, int id, String label, boolean checked) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setId(id);
        checkBox.setText(label);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both boxes are read and saved together, so one change never overwrites the other
                // setting. Both fields are assigned before onCreate returns, so they are set
                // before any click can reach this listener.
                persistentLocationManager.saveAppSettings(
                        deliverNotificationsCheckBox.isChecked(),
                        locationUpdatesCheckBox.isChecked());
            }
        });
        layout.addView(checkBox);

        return checkBox;
    }
}
