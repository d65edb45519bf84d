package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenmelix.shou.base.SingleFragmentActivity;

/**
 * Lists every stored push notification; a row opens that user's notifications.
 */
public class NotificationActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new NotificationDetailsFragment();
    }

    /**
     * Called from a notification's broadcast receiver, so it starts a new task.
     */
    public static void startNewTask(Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.title_notifications));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
