package com.zenmelix.shou;

/**
 * One launchable app in the game picker.
 */
public class AppChooserFragment$AppInfo {
    public String packageName;
    public String label;
    public String sourceDir;
    public boolean whitelisted;
    public boolean selected;
}
