/*
 * Builds the live-streaming settings screen from preference_nest_live and keeps each listed
 * choice's summary showing its selected label. The server entry opens a RegionDialog, and the
 * chosen region's label and value are written back to shared preferences.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

public class LiveSettingFragment extends io.vec.util.BasePreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_nest_live);
		bindPreferences();
	}

	private void bindPreferences() {
		final String[] keys = {
				"pref_key_video_orientation",
				"pref_key_video_quality",
				"pref_key_video_orientation"};
		// Each summary starts as the current entry's label. On change, the new value's index in
		// the entries picks the label to show, and returning true lets the value be stored.
		for (final String key : keys) {
			ListPreference pref = (ListPreference) findPreference(key);
			pref.setSummary(pref.getEntry());
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					ListPreference pref = (ListPreference) preference;
					pref.setSummary(pref.getEntries()[pref.findIndexOfValue((String) newValue)]);
					return true;
				}
			});
		}
		final Activity activity = getActivity();
		final Preference preference = findPreference("pref_key_misc_server");
		// The summary is replaced by the saved label only when a region has been stored; otherwise
		// it is left as it was.
		if (!TextUtils.isEmpty(Settings.getServerRegion(activity))) {
			preference.setSummary(Settings.getServerLabel(activity));
		}
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final RegionDialog dialog = new RegionDialog();
				dialog.setCallback(new RegionCallback() {
					@Override
					public void onRegionSelected(String region_name, String region_value) {

						preference.setSummary(region_name);
						preference.getEditor().putString("pref_key_misc_server_label", region_name).putString("pref_key_misc_server_region", region_value).apply();
						dialog.dismiss();
					}
				});
				dialog.show(getFragmentManager(), null);

				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs after the dialog is shown.
				return false;
			}
		});
	}
}
