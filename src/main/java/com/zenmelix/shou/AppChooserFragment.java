/*
 * Lets the user pick one launchable app from a dialog list. When the view is created, loadApps
 * runs on an RxJava io thread: it queries launcher activities, keeps one entry per package, marks
 * whitelist matches and the previously saved package, sorts the list and hands it to fetchList.
 * Each row's icon is loaded on a two-thread pool and posted back to its ImageView only if the
 * view's tag still names the same sourceDir. A click passes the package and label to the listener
 * given to setOnFragmentInteractionListener.
 */
package com.zenmelix.shou;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.base.DialogListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class AppChooserFragment extends DialogListFragment<AppChooserFragment.AppInfo> implements AdapterView.OnItemClickListener {

    PackageManager packageManager;
    private SharedPreferences preferences;
    private List<String> packageWhitelist;

    /**
     * Two worker threads load row icons; onDestroy shuts the pool down, and after that loadIcon
     * stops submitting work.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    private OnFragmentInteractionListener listener;

    private void loadIcon(ImageView icon, String packageName, String sourceDir) {
        // After shutdownNow, submit would throw RejectedExecutionException, so rows bound after
        // destroy keep whatever icon they already have.
        if (executor.isShutdown()) {
            return;
        }
        // A row whose tag already matches and that already has a drawable is left alone. Otherwise
        // the old icon is cleared at once, so a recycled view does not keep showing another app's
        // icon during the load, and the new tag lets LoadIconTask drop a result meant for an
        // earlier binding.
        if (!sourceDir.equals(icon.getTag()) || icon.getDrawable() == null) {
            icon.setImageDrawable(null);
            icon.setTag(sourceDir);
            executor.submit(new LoadIconTask(this, packageName, sourceDir, icon));
        }
    }

    private boolean isWhitelisted(String packageName) {
        // Exact matches are checked first, but every entry also works as a prefix: an entry "a.b"
        // matches both "a.b" and "a.bc.d".
        if (packageWhitelist.contains(packageName)) {
            return true;
        }
        for (int i = 0, count = packageWhitelist.size(); i < count; ++i) {
            if (packageName.startsWith(packageWhitelist.get(i))) {
                return true;
            }
        }
        return false;
    }

    final ArrayList<AppInfo> loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> activities = packageManager.queryIntentActivities(mainIntent, 0);
        ArrayList<AppInfo> apps = new ArrayList<>(activities.size());
        // A package with several launcher activities appears once per activity in the query
        // result; this set keeps only the first.
        HashSet<String> packageNames = new HashSet<>(activities.size());

        AppInfo preferredApp = null;

        // The package chosen earlier; when nothing is saved, the empty default makes
        // havePreferredPackage false and no entry is selected.
        String preferredPackage = preferences.getString("preference_key_package_name", "");
        boolean havePreferredPackage = !TextUtils.isEmpty(preferredPackage);

        for (int i = 0, count = activities.size(); i < count; ++i) {
            ResolveInfo activity = activities.get(i);
            String packageName = activity.activityInfo.packageName;

            if (!packageNames.contains(packageName)) {
                packageNames.add(packageName);

                AppInfo appInfo = new AppInfo();
                appInfo.packageName = packageName;
                appInfo.label = packageManager.getApplicationLabel(activity.activityInfo.applicationInfo).toString().trim();
                appInfo.sourceDir = activity.activityInfo.applicationInfo.sourceDir;
                appInfo.whitelisted = isWhitelisted(packageName);

                // Every app goes into the sortable list except the first one whose package equals
                // the saved one; that entry is marked selected and held back.
                if (!havePreferredPackage || preferredApp != null ||
                        !TextUtils.equals(packageName, preferredPackage)) {
                    apps.add(appInfo);
                } else {
                    appInfo.selected = true;
                    preferredApp = appInfo;
                }
            }
        }

        // Whitelisted apps come first, and each group is ordered by label ignoring case: a
        // whitelisted "Zeta" comes before a plain "Alpha".
        Collections.sort(apps, new WhitelistFirstComparator(this));

        // The previously chosen app is listed first
        if (preferredApp != null) {
            // Inserted after sorting, so the sort cannot move it.
            apps.add(0, preferredApp);
        }

        return apps;
    }

    public void setOnFragmentInteractionListener(OnFragmentInteractionListener l) {
        listener = l;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Rows are recycled; a new one is inflated only when the list passes no convertView.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_app_chooser, parent, false);
        }

        ImageView icon = findAdapterViewById(convertView, R.id.icon);
        TextView name = findAdapterViewById(convertView, R.id.name);
        CheckedTextView checkMark = findAdapterViewById(convertView, R.id.checked);

        AppInfo appInfo = getItem(i);
        name.setText(appInfo.label);
        // Runs on every bind; loadIcon itself skips the load when the view already shows this
        // app's icon.
        loadIcon(icon, appInfo.packageName, appInfo.sourceDir);

        checkMark.setChecked(appInfo.selected);

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = getActivity().getPackageManager();
        preferences = getActivity().getSharedPreferences("games", 0);
        // Arrays.asList gives a fixed-size list backed by the resource array; isWhitelisted reads
        // it on the io thread during loadApps.
        packageWhitelist = Arrays.asList(getResources().getStringArray(R.array.package_name_whitelist));
        // A DialogFragment's style must be set before its dialog is created, hence this call in
        // onCreate.
        if (getShowsDialog()) {
            setStyle(DialogFragment.STYLE_NORMAL, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The icon threads end with the fragment.
        executor.shutdownNow();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppInfo app = getItem(position);
        listener.onAppSelected(app.packageName, app.label);
        ShouApplication.logEvent(getActivity(), "Content saving sharing", "Broadcast game selected", app.label);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(R.string.title_app_chooser);
        getDialog().setCanceledOnTouchOutside(true);
        listView.setOnItemClickListener(this);

        // A new Observable is built on each view creation, so the package query runs again
        // whenever the view is recreated.
        fetchList(Observable.create(new LoadAppsOnSubscribe(this)).subscribeOn(Schedulers.io()));

        showActions();
    }

    public interface OnFragmentInteractionListener {
        void onAppSelected(String packageName, String label);
    }

    /**
     * One launchable app in the game picker.
     */
    public static class AppInfo {
        public String packageName;
        public String label;
        public String sourceDir;
        public boolean whitelisted;
        public boolean selected;
    }

    /**
     * Emits the launchable apps once; subscribed on an io thread, since the package manager query
     * is slow.
     */
    static class LoadAppsOnSubscribe implements Observable.OnSubscribe<List<AppInfo>> {
        final AppChooserFragment fragment;

        LoadAppsOnSubscribe(AppChooserFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void call(Subscriber<? super List<AppInfo>> subscriber) {
            try {
                // Emits once, then completes; a RuntimeException from the package query or the
                // preferences goes to onError instead of escaping on the io thread.
                subscriber.onNext(fragment.loadApps());
                subscriber.onCompleted();
            } catch (RuntimeException e) {
                subscriber.onError(e);
            }
        }
    }

    /**
     * Whitelisted packages (known games) first, then by label.
     */
    static class WhitelistFirstComparator implements Comparator<AppInfo> {
        final AppChooserFragment fragment;

        WhitelistFirstComparator(AppChooserFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            if (lhs.whitelisted != rhs.whitelisted) {
                // Across the two groups only the flag decides, whatever the labels are.
                return lhs.whitelisted ? -1 : 1;
            }
            // Labels were trimmed in loadApps, so leading spaces do not affect the order.
            return lhs.label.compareToIgnoreCase(rhs.label);
        }
    }

    /**
     * Loads an app icon off the main thread. The icon is set only if the view still shows the same
     * app (its tag is still this sourceDir) when the load ends.
     */
    static class LoadIconTask implements Runnable {
        final AppChooserFragment fragment;
        final String packageName;
        final String sourceDir;
        final ImageView icon;

        LoadIconTask(AppChooserFragment fragment, String packageName, String sourceDir, ImageView icon) {
            this.fragment = fragment;
            this.packageName = packageName;
            this.sourceDir = sourceDir;
            this.icon = icon;
        }

        @Override
        public void run() {
            final Drawable drawable;
            try {
                // Runs on a pool thread; if the app was removed after the list was built, the
                // lookup fails and the icon stays empty.
                drawable = fragment.packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            // The tag check and setImageDrawable run on the view's UI thread through post, since
            // views may only be touched there.
            icon.post(new Runnable() {
                @Override
                public void run() {
                    if (sourceDir.equals(icon.getTag())) {
                        icon.setImageDrawable(drawable);
                    }
                }
            });
        }
    }
}
