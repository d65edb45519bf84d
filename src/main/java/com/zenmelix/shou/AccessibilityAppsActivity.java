/*
 * Shows the per-app accessibility list in a fragment, under an action bar that carries a
 * protection on/off switch. onCreate creates the session, then the switch, then the fragment, so
 * all three exist before any switch callback reads them. Each time the screen returns to the
 * front, onResume re-reads two session flags and hides the switch unless the accessibility flag is
 * set. Toggling the switch writes the protection flag back to the session and, once the fragment
 * has a view, asks the fragment to refresh its enabled state.
 */
package com.zenmelix.shou;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.zenmelix.shou.base.BaseActivity;

import io.vec.util.ConvertUtils;
import io.vec.util.kv.Session;

public class AccessibilityAppsActivity extends BaseActivity implements AccessibilityAppsFragment.OnSwitchChangeListener {

    SwitchCompat accessibilitySwitch;

    AccessibilityAppsFragment appsFragment;

    Session session;

    private void setupSwitch() {
        // The switch is built in code and placed as the action bar's custom view, which appears
        // only because onCreate includes DISPLAY_SHOW_CUSTOM in the display options.
        accessibilitySwitch = new SwitchCompat(this);
        accessibilitySwitch.setThumbResource(R.drawable.selector_thumb);
        accessibilitySwitch.setTrackResource(R.drawable.selector_track);
        accessibilitySwitch.setSwitchTextAppearance(this, R.style.TextAppearance_Shou_Caption);
        accessibilitySwitch.setPadding(0, 0, ConvertUtils.dpToPx(this, 6.0F), 0);
        // Starts checked; when accessibility is enabled, updateSwitchState in onResume replaces
        // this with the stored value.
        accessibilitySwitch.setChecked(true);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        // setMarginEnd exists only from API 17 (JELLY_BEAN_MR1), so older devices get no end
        // margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginEnd(10);
        }
        getSupportActionBar().setCustomView(accessibilitySwitch, params);

        // The listener is attached after the initial setChecked(true), so that first check writes
        // nothing; the later setChecked in updateSwitchState does fire it when the state changes,
        // and it writes back the same stored value.
        accessibilitySwitch.setOnCheckedChangeListener(new ProtectionSwitchListener(this));
    }

    final void updateSwitchState() {
        // The two keys have different defaults: with nothing stored the switch is hidden, and once
        // it is shown it starts on.
        if (session.getBoolean("key_accessibility_enable", false)) {
            accessibilitySwitch.setVisibility(View.VISIBLE);
            boolean isEnable = session.getBoolean("key_enable_protection", true);
            accessibilitySwitch.setChecked(isEnable);
            return;
        }
        accessibilitySwitch.setVisibility(View.GONE);
    }

    @Override
    public SwitchCompat getSwitch() {
        return accessibilitySwitch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        setContentView(R.layout.activity_accessibility_apps);

        // Created before setupSwitch and the fragment, because the switch listener and
        // updateSwitchState both read it.
        session = new Session(this);

        setupSwitch();

        appsFragment = new AccessibilityAppsFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.apps_frame, appsFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHome = android.R.id.home == item.getItemId();
        if (isHome) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSwitchState();
    }

    /**
     * The protection switch: stores the flag ShouAccessibilityService reads and enables the app
     * list accordingly.
     */
    static class ProtectionSwitchListener implements CompoundButton.OnCheckedChangeListener {
        final AccessibilityAppsActivity activity;

        ProtectionSwitchListener(AccessibilityAppsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            activity.session.putBoolean("key_enable_protection", isChecked);
            // commit() in onCreate only schedules the fragment transaction, so the fragment may
            // have no view yet; the flag is still stored either way.
            if (activity.appsFragment.getView() != null) {
                activity.appsFragment.updateEnabled();
            }
        }
    }
}
