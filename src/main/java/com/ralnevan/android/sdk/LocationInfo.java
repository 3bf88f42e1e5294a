/*
 * Holds one location fix: setLocation copies it, equals and hashCode compare exact values,
 * isSimilar compares by distance, and getIdentifier builds the XML pieces.
 */
package com.ralnevan.android.sdk;

import android.location.Location;

/**
 * Latitude, longitude and accuracy (meters) of one fix. Two fixes are similar when their distance
 * is within the larger of the two accuracies.
 */
class LocationInfo {
    /**
     * Only toString reads this flag, so a cleared fix equals, and gives the same identifier as, a
     * real fix at 0,0 with accuracy 0.
     */
    private boolean hasFix = false;
    private double latitude;
    private double longitude;
    private float accuracy;

    /**
     * A null location clears the fix.
     */
    void setLocation(Location location) {
        hasFix = location != null;
        latitude = hasFix ? location.getLatitude() : 0;
        longitude = hasFix ? location.getLongitude() : 0;
        accuracy = hasFix ? location.getAccuracy() : 0;
    }

    public boolean equals(Object obj) {
        boolean equal;

        if (this == obj) {
            equal = true;
        }
        else if (!(obj instanceof LocationInfo)) {
            equal = false;
        }
        else {
            LocationInfo other = (LocationInfo)obj;

            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
            // the per-field hashes in hashCode.
            equal = Double.compare(latitude, other.latitude) == 0 &&
                    Double.compare(longitude, other.longitude) == 0 &&
                    Float.compare(accuracy, other.accuracy) == 0;
        }

        return equal;
    }

    public int hashCode() {
        int hash = Double.hashCode(latitude);

        hash = hash * 31 + Double.hashCode(longitude);
        return hash * 31 + Float.hashCode(accuracy);
    }

    /**
     * Any object that is not a LocationInfo, null included, gives false.
     */
    public boolean isSimilar(Object other) {
        boolean similar = false;

        if (other instanceof LocationInfo) {
            LocationInfo info = (LocationInfo)other;
            float[] distance = new float[1];

            Location.distanceBetween(latitude, longitude, info.latitude, info.longitude, distance);
            // For example, fixes 50 m apart with accuracies 30 and 80 are similar, since 50 <= 80;
            // with accuracies 30 and 40 they are not.
            similar = distance[0] <= Math.max(accuracy, info.accuracy);
        }

        return similar;
    }

    /**
     * For example "<latitude>1.0</latitude><longitude>2.0</longitude><accuracy>30.0</accuracy>".
     */
    public String getIdentifier() {
        return KeyFormatter.format("latitude", latitude) +
                KeyFormatter.format("longitude", longitude) +
                KeyFormatter.format("accuracy", accuracy);
    }

    public String toString() {
        return hasFix ? "latitude: " + latitude + ", longitude: " + longitude + ", accuracy: " + accuracy : "";
    }
}
