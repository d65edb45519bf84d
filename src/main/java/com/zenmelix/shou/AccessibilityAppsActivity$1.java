package com.zenmelix.shou;

import android.widget.CompoundButton;

/**
 * The protection switch: stores the flag ShouAccessibilityService reads and enables the app list
 * accordingly.
 */
class AccessibilityAppsActivity$1 implements CompoundButton.OnCheckedChangeListener {
    final AccessibilityAppsActivity this$0;

    AccessibilityAppsActivity$1(AccessibilityAppsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this$0.session.putBoolean("key_enable_protection", isChecked);
        if (this$0.appsFragment.getView() != null) {
            this$0.appsFragment.updateEnabled();
        }
    }
}
