package com.ralnevan.android.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Records "view" when a notification screen is created and "close" when it finishes, for the
 * notification named by the NOTIFICATION_ID and NOTIFICATION_CP_ID extras.
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addNotificationAction("view");
    }

    @Override
    public void finish() {
        addNotificationAction("close");
        super.finish();
    }

    private void addNotificationAction(String action) {
        PersistentLocationManager.addNotificationAction(
                this,
                getIntent().getStringExtra("NOTIFICATION_ID"),
                getIntent().getStringExtra("NOTIFICATION_CP_ID"),
                action,
                System.currentTimeMillis());
    }
}
