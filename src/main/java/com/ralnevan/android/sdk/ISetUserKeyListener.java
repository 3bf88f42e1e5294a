package com.ralnevan.android.sdk;

import android.os.RemoteException;

/**
 * Told when a user key request is sent and when its registration ends.
 */
interface ISetUserKeyListener {
    public void onUserKeySet(String userKey) throws RemoteException;

    public void onUserKeyRegistered(String userKey, boolean success, String errorMessage) throws RemoteException;
}
