/*
 * Gives an object a string identifier, as CellInfo and WifiInfo implement.
 */
package com.ralnevan.android.sdk;

interface Identifiable {
    public String getIdentifier();
}
