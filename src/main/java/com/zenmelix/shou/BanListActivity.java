/*
 * Hosts BanListFragment as this activity's single fragment, and offers two launchers that both
 * pass the ban-list title string as the intent's EXTRA_TITLE.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenmelix.shou.base.SingleFragmentActivity;

public class BanListActivity extends SingleFragmentActivity {
	@Override
	protected Fragment createFragment() {
		return new BanListFragment();
	}

	public static void start(final Context context) {
		Intent banlist = new Intent(context, BanListActivity.class);
		banlist.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.activity_banlist_title));
		context.startActivity(banlist);
	}

	/**
	 * Adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the caller is not an Activity, such
	 * as an application or service context.
	 */
	public static void startNewTask(final Context context) {
		Intent banlist = new Intent(context, BanListActivity.class);
		banlist.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.activity_banlist_title));
		banlist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(banlist);
	}
}
