package com.ralnevan.android.sdk;

/**
 * Null-safe equality and the similarity test used for location fixes.
 */
class Comparer {

    interface Similar {
        public boolean isSimilar(Object other);
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
