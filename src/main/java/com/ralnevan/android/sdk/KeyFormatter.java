package com.ralnevan.android.sdk;

/**
 * Builds the XML pieces sent to the server. The value is not escaped.
 */
class KeyFormatter {

    /**
     * For example format("cpId", "C") gives "<cpId>C</cpId>".
     */
    static String format(String key, Object value) {
        return "<" + key + ">" + value + "</" + key + ">";
    }
}
