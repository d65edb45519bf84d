package io.vec.util;

import android.preference.PreferenceFragment;

/** Common base of the app's settings screens. */
public class BasePreferenceFragment extends PreferenceFragment {
}
