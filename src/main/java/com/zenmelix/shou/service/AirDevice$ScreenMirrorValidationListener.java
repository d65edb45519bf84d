package com.zenmelix.shou.service;

/**
 * Told, on the main thread, whether the screen can be sent to the device now.
 */
public interface AirDevice$ScreenMirrorValidationListener {
    void onScreenMirrorValidated(AirDevice device, boolean valid);
}
