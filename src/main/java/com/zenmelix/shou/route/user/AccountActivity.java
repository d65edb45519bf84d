/*
 * Hosts the account screens: sign up, sign in, account edit, password recovery and password reset.
 * onCreate picks one from an int "type" extra set by the open* helpers, or forces it to the reset
 * screen when the activity is opened with a link that carries a token. Fragments use the static
 * helpers as well. signOut wipes the local cache, the preferences and the GCM registration, then
 * restarts at LandingActivity. openImagePicker offers a gallery or any camera app, and
 * returnToScreen goes on to ScreenActivity. onStart and onStop report to Google Analytics.
 */
package com.zenmelix.shou.route.user;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenmelix.shou.LandingActivity;
import com.zenmelix.shou.R;
import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.base.BaseActivity;

import io.vec.util.kv.Session;
import io.vec.util.kv.SessionProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountActivity extends BaseActivity {

    /*
     * Static helpers
     */
    public static void signOut(final Activity activity) {
        // The accessibility flag is read before anything is cleared and written back at the end,
        // so it is the one setting that survives sign out. The apps blacklist is reset to the
        // R.array.apps list, joined with commas.
        Session session = new Session(activity);
        boolean isAccessibilityEnabled = session.getBoolean("key_accessibility_enable", false);

        // clear session data providers
        activity.getContentResolver().delete(SessionProvider.contentUri, null, null);
        // Deleting from an empty table only makes APIProvider log an error, so these calls do not
        // stop sign out.
        activity.getContentResolver().delete(APIProvider.castsUri, null, null);
        activity.getContentResolver().delete(APIProvider.followingUri, null, null);
        activity.getContentResolver().delete(APIProvider.usersUri, null, null);

        LandingActivity.onSignOut();

        // clear preferences
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .edit()
                .clear()
                .commit();

        ScreenActivity.onSignOut(activity);

        session.putBoolean("key_accessibility_enable", isAccessibilityEnabled);
        session.putString("key_apps_blacklist",
                TextUtils.join(",", activity.getResources().getStringArray(R.array.apps)));

        // unregister from GCM
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging.getInstance(activity).unregister();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // clear task stack and starts LandingActivity
        Intent intent = new Intent(activity, LandingActivity.class);
        // CLEAR_TASK together with NEW_TASK starts LandingActivity as the root of a fresh task, so
        // Back cannot return to screens from the signed-in session.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Each open* helper passes a code from 0 to 4, and onCreate maps that code to a fragment and a
     * title. The two must stay in step.
     */
    public static void openSignUp(Context context){
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 0);
        context.startActivity(intent);
    }

    public static void openSignIn(Context context){
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 1);
        context.startActivity(intent);
    }

    public static void openAccountEdit(Context context){
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 2);
        context.startActivity(intent);
    }

    public static void openRecoverPassword(Context context){
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 3);
        context.startActivity(intent);
    }

    public static void openResetPassword(Context context, String resetPasswordToken){
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 4);
        intent.putExtra("reset_password_token", resetPasswordToken);
        context.startActivity(intent);
    }

    protected static void openImagePicker(Fragment fragment, Uri fileuri){
        // One explicit capture intent is built for each camera activity found, and each one writes
        // its photo to fileuri through EXTRA_OUTPUT. The chooser shows them next to the gallery
        // picker, which is the main intent. With no camera installed, only the gallery is offered.
        // The result reaches the fragment with request code 1.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = fragment.getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

        for (ResolveInfo res : listCam){
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName,
                    res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileuri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent chooserIntent = Intent.createChooser(galleryIntent,
                fragment.getString(R.string.btn_choose_image));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[]{}));

        fragment.startActivityForResult(chooserIntent, 1);
    }

    protected static void returnToScreen(Activity activity) {

        // No clearing flags are set, so ScreenActivity is started on top of the existing task, and
        // this activity closes itself.
        Intent intent = new Intent(activity, ScreenActivity.class);

        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Google Analytics
        ((ShouApplication) getApplication()).getTracker(
                ShouApplication.GATrackerName.APP_TRACKER);

        // navigation actionbar
        getSupportActionBar().setDisplayOptions(12);

        setContentView(R.layout.activity_account);

        // The recovery mail's link (a VIEW intent) opens the reset screen with the token it carries.
        if (getIntent().getData() != null) {
            getIntent().putExtra("type", 4)
                    .putExtra("reset_password_token", getIntent().getData().getQueryParameter("token"));
        }

        // getExtras() is null when no extra was set, so this activity must be started through the
        // open* helpers or the reset link. A type outside 0 to 4 leaves the container empty.
        if (getIntent().getExtras().getInt("type") == 0){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_account_container, new SignUpFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.title_activity_sign_up);
        } else if (getIntent().getExtras().getInt("type") == 1) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_account_container, new SignInFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.title_activity_sign_in);
        } else if (getIntent().getExtras().getInt("type") == 2) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_account_container, new AccountEditFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.my_account);
        } else if (getIntent().getExtras().getInt("type") == 3) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_account_container, new RecoverPasswordFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_recover_password);
        } else if (getIntent().getExtras().getInt("type") == 4) {
            // getQueryParameter returns null when the link has no token parameter, so the reset
            // fragment can receive a null token.
            String resetPasswordToken = getIntent().getStringExtra("reset_password_token");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_account_container, ResetPasswordFragment.newInstance(resetPasswordToken))
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_reset_password);
        }

    }

    ////* Overrides *////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();

        // The action bar's home button closes this activity and handles no other item.
        if (android.R.id.home == itemId) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return (result);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so that analytics records when the screen is
        // visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
