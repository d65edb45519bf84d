package com.zenmelix.shou;

import android.support.v7.widget.SwitchCompat;

/**
 * The host's protection switch, which enables the app list.
 */
public interface AccessibilityAppsFragment$OnSwitchChangeLisener {
    SwitchCompat getSwitch();
}
