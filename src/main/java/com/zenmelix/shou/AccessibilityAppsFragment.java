/*
 * Builds a multiple-choice list of launchable apps, one row per package and sorted by label, and
 * keeps its checked rows in step with the blacklist string stored in the Session. onCreateView
 * loads the stored string, falling back to the R.array.apps defaults joined by commas, checks the
 * rows whose package is in the set and enables the list according to the host's switch.
 * onItemClick adds or removes the tapped package and writes the whole set back at once. The host
 * activity must implement OnSwitchChangeListener, because onAttach casts it and updateEnabled
 * reads its switch.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.vec.util.kv.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The privacy blacklist: the launchable apps, checked when the capture is hidden while they are in
 * front. The list is the Session's "key_apps_blacklist" (package names joined by commas), which
 * ShouAccessibilityService reads.
 */
public class AccessibilityAppsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * The host activity cast in onAttach; a host that does not implement the interface throws
     * ClassCastException there.
     */
    private OnSwitchChangeListener listener;
    private Session session;
    private ListView listView;
    /**
     * Row index to package name, kept parallel to the adapter's labels, so the position passed to
     * onItemClick indexes it directly.
     */
    private final List<String> packages = new ArrayList<String>();
    /**
     * A LinkedHashSet drops duplicate packages and keeps insertion order, so the saved string
     * lists packages in the order they were added.
     */
    private Set<String> blacklist;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnSwitchChangeListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accessibility_apps, container, false);
        listView = (ListView) view.findViewById(R.id.apps_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);

        session = new Session(getActivity());
        String defaults = TextUtils.join(",", getResources().getStringArray(R.array.apps));
        // A stored "a,b" becomes the set {a, b}; an empty stored string splits to a single empty
        // entry, which the next line removes, leaving an empty set.
        blacklist = new LinkedHashSet<String>(Arrays.asList(session.getString("key_apps_blacklist", defaults).split(",")));
        blacklist.remove("");

        final PackageManager pm = getActivity().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = pm.queryIntentActivities(main, 0);
        // Sorting before the dedupe loop means that each package's row takes the label of its
        // first launcher activity in label order.
        Collections.sort(activities, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                return lhs.loadLabel(pm).toString().compareToIgnoreCase(rhs.loadLabel(pm).toString());
            }
        });
        List<String> labels = new ArrayList<String>();
        for (ResolveInfo info : activities) {
            String packageName = info.activityInfo.packageName;
            // A package with several launcher activities gets only one row, so packages and labels
            // stay the same length.
            if (!packages.contains(packageName)) {
                packages.add(packageName);
                labels.add(info.loadLabel(pm).toString());
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, labels));
        // Checked states are set after the adapter exists, matching row i to packages.get(i).
        for (int i = 0; i < packages.size(); i++) {
            listView.setItemChecked(i, blacklist.contains(packages.get(i)));
        }
        // Safe to read the listener here because onAttach runs before onCreateView.
        updateEnabled();
        return view;
    }

    /**
     * The list can be changed only while protection is switched on.
     */
    final void updateEnabled() {
        // With the host switch off the list ignores taps and is drawn at half opacity.
        boolean enabled = listener.getSwitch().isChecked();
        listView.setEnabled(enabled);
        listView.setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String packageName = packages.get(position);
        // In CHOICE_MODE_MULTIPLE the list toggles the row's checked state before calling
        // onItemClick, so isItemChecked already gives the new state.
        if (listView.isItemChecked(position)) {
            blacklist.add(packageName);
        } else {
            blacklist.remove(packageName);
        }
        // The full set is rewritten on every tap; an empty set is stored as an empty string.
        session.putString("key_apps_blacklist", TextUtils.join(",", blacklist));
    }

    /**
     * The host's protection switch, which enables the app list.
     */
    public interface OnSwitchChangeListener {
        SwitchCompat getSwitch();
    }
}
