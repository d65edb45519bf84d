package io.vec.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import org.msgpack.annotation.Message;

import java.util.ArrayList;
import java.util.List;

public class ContextUtils {

    /** An installed app: its label and package. Sent as msgpack stream metadata. */
    @Message
    public static class AppInfo {
        public String name;
        public String packageName;

        public AppInfo() {
        }
    }

    /** The e-mail addresses among the device's accounts, without repeats; never null. */
    public static String[] getAccountEmailArray(Context context) {
        List<String> emails = new ArrayList<String>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
                emails.add(account.name);
            }
        }
        return emails.toArray(new String[emails.size()]);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the app's launcher activity; does nothing when it has none. */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the app's page in the market app. Without a market app, storeUrl opens in the browser
     * (the Play web page when storeUrl is empty).
     */
    public static void openMarketPage(Context context, String packageName, String storeUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String url = TextUtils.isEmpty(storeUrl)
                    ? "https://play.google.com/store/apps/details?id=" + packageName : storeUrl;
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The app's label and package; the label is the package name when the app is not installed. */
    public static AppInfo getAppInfo(Context context, String packageName) {
        AppInfo info = new AppInfo();
        info.packageName = packageName;
        info.name = packageName;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            info.name = String.valueOf(pm.getApplicationLabel(ai));
        } catch (PackageManager.NameNotFoundException e) {
            // keeps the package name as label
        }
        return info;
    }

    /**
     * The app of the top task (visible to apps only before Lollipop), or null when it cannot be
     * seen. current is returned as is when it is still the foreground app.
     */
    public static AppInfo getForegroundAppInfo(Context context, AppInfo current) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        String packageName = tasks.get(0).topActivity.getPackageName();
        if (current != null && packageName.equals(current.packageName) && current.name != null) {
            return current;
        }
        return getAppInfo(context, packageName);
    }
}
