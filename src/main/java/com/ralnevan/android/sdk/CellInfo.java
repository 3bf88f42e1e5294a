/*
 * Cell-based location record whose equality, similarity, identifier and text all come from
 * LocationInfo, behind a check that the other object is also a CellInfo. A CellInfo is never equal
 * or similar to an object of another class, even one that LocationInfo alone would match.
 */
package com.ralnevan.android.sdk;

class CellInfo extends LocationInfo implements Comparer.Similar, Identifiable {

    private boolean isSimilarCell(CellInfo other) {
        return super.isSimilar(other);
    }

    private boolean isSameCell(CellInfo other) {
        return super.equals(other);
    }

    public boolean equals(Object obj) {
        boolean equal;

        if (this == obj) {
            equal = true;
        }
        else if (!(obj instanceof CellInfo)) {
            equal = false;
        }
        else {
            equal = isSameCell((CellInfo)obj);
        }

        return equal;
    }

    public String getIdentifier() {
        return super.getIdentifier();
    }

    public boolean isSimilar(Object other) {
        boolean similar;

        if (this == other) {
            similar = true;
        }
        else {
            if (!(other instanceof CellInfo)) {
                similar = false;
            }
            else {
                similar = isSimilarCell((CellInfo)other);
            }
        }

        return similar;
    }

    public String toString() {
        return super.toString();
    }
}
