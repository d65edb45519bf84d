/*
 * Hosts NotificationDetailsFragment; start() passes the user id under the "user_id" extra and uses
 * the given name as EXTRA_TITLE.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenmelix.shou.base.SingleFragmentActivity;

public class NotificationDetailsActivity extends SingleFragmentActivity {
	@Override
	protected Fragment createFragment() {
		return new NotificationDetailsFragment();
	}

	public static void start(final Context context, final String userId, final String name) {
		Intent intent = new Intent(context, NotificationDetailsActivity.class);
		intent.putExtra("user_id", userId);
		intent.putExtra(Intent.EXTRA_TITLE, name);
		context.startActivity(intent);
	}
}
