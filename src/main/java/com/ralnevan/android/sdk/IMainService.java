package com.ralnevan.android.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * MainService's binder interface in the shape AIDL generates. The service runs in the app's own
 * process, so only the local binder is supported.
 */
interface IMainService extends IInterface {
    public void registerApp(String cpId, String packageName) throws RemoteException;

    public void addNotificationAction(String notificationId, String cpId, String action, long time) throws RemoteException;

    public void setAppSettings(String cpId, boolean deliverNotifications, boolean doLocationUpdates) throws RemoteException;

    public static abstract class Stub extends Binder implements IMainService {
        private static final String DESCRIPTOR = "com.ralnevan.android.sdk.IMainService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder or one that is not this process's Stub.
         */
        static IMainService asInterface(IBinder obj) {
            return obj == null ? null : (IMainService)obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
