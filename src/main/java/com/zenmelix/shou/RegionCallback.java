/*
 * Receives the label and value of the server region picked in RegionDialog.
 */
package com.zenmelix.shou;

public interface RegionCallback {
    void onRegionSelected(String name, String value);
}
