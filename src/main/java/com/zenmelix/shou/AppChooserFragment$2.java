package com.zenmelix.shou;

import java.util.Comparator;

/**
 * Whitelisted packages (known games) first, then by label.
 */
class AppChooserFragment$2 implements Comparator<AppChooserFragment$AppInfo> {
    final AppChooserFragment this$0;

    AppChooserFragment$2(AppChooserFragment fragment) {
        this.this$0 = fragment;
    }

    @Override
    public int compare(AppChooserFragment$AppInfo lhs, AppChooserFragment$AppInfo rhs) {
        if (lhs.whitelisted != rhs.whitelisted) {
            return lhs.whitelisted ? -1 : 1;
        }
        return lhs.label.compareToIgnoreCase(rhs.label);
    }
}
