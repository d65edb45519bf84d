// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.components): a part of a chart (axis, legend)
// that can be switched off. This stand-in draws no axis or legend, so only the switch is kept.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
