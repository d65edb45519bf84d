/*
 * Hosts ShouCashFragment as its single fragment; start() opens it with the menu_charge string as
 * EXTRA_TITLE.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenmelix.shou.base.SingleFragmentActivity;

public class ShouCashActivity extends SingleFragmentActivity {
	private static String className = ShouCashActivity.class.getName();

	@Override
	protected Fragment createFragment() {
		return new ShouCashFragment();
	}

	public static void start(final Context context) {
		Intent mycash = new Intent(context, ShouCashActivity.class);
		mycash.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.menu_charge));
		context.startActivity(mycash);
	}

}
