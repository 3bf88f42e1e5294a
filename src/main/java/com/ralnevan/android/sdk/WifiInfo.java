/*
 * Wi-Fi location record that adds an access point id to LocationInfo. Equality requires both the
 * LocationInfo fields and the wifiId to match, while similarity uses only the LocationInfo check;
 * both reject objects that are not WifiInfo. The identifier wraps the parent identifier plus an
 * "APId" key in a "wifi" key.
 */
package com.ralnevan.android.sdk;

class WifiInfo extends LocationInfo implements Comparer.Similar, Identifiable {
    private String wifiId;

    public WifiInfo() {
    }

    private boolean isSimilarWifi(WifiInfo other) {
        return super.isSimilar(other);
    }

    private boolean isSameWifi(WifiInfo other) {
        // Both the parent fields and the access point id must match, so two records at one spot
        // with different access points are unequal but can still be similar.
        return super.equals(other) && Comparer.areEqual(getWifiId(), other.getWifiId());
    }

    public String getWifiId() {
        return wifiId;
    }

    public void setWifiId(String wifiId) {
        this.wifiId = wifiId;
    }

    public boolean equals(Object obj) {
        boolean equal;

        if (this == obj) {
            equal = true;
        }
        else if (!(obj instanceof WifiInfo)) {
            equal = false;
        }
        else {
            equal = isSameWifi((WifiInfo)obj);
        }

        return equal;
    }

    public String getIdentifier() {
        return KeyFormatter.format(
                "wifi",
                super.getIdentifier() + KeyFormatter.format("APId", wifiId));
    }

    public boolean isSimilar(Object other) {
        boolean similar;

        if (this == other) {
            similar = true;
        }
        else {
            if (!(other instanceof WifiInfo)) {
                similar = false;
            }
            else {
                similar = isSimilarWifi((WifiInfo)other);
            }
        }

        return similar;
    }

    public String toString() {
        String parentString = super.toString();

        // A null or empty parent string is left out, giving only "wifiId: " and the id, which
        // prints as null when unset.
        return (
                (parentString == null || parentString.length() < 1 ? "":parentString + ", ") +
                "wifiId: " + wifiId);
    }
}
