/*
 * Turns null strings into empty ones for the map plugin's result fields.
 */
package com.ixmeto.mapview.hanzo_mapview;

class HanzoMapHelper {

    public static String blankIfNull(String value) {
        return value == null ? "" : value;
    }
}
