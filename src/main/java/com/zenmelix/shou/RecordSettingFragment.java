/*
 * Builds the recording settings screen from preference_nest_record and keeps the summaries of four
 * list preferences showing their selected labels.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

public class RecordSettingFragment extends io.vec.util.BasePreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_nest_record);
		bindPreferences();

	}

	private void bindPreferences() {
		final String[] keys = {
				"pref_key_video_output_format",
				"pref_key_video_orientation",
				"pref_key_record_video_resolution",
				"pref_key_record_video_bitrate",
		};
		// Each summary starts as the current entry's label. On change, the new value's index in
		// the entries picks the label to show, and returning true lets the value be saved.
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
	}
}
