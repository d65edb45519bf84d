/*
 * Hosts a FindFriendsFragment for one friend source, named by the "type" extra that start() sets
 * and onCreate reads for both the title and the fragment argument. The menu's skip item launches
 * ScreenActivity and finishes this activity, so pressing back from the next screen does not return
 * here.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmelix.shou.R;
import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.base.BaseActivity;

public class FindFriendsActivity extends BaseActivity {
	public static void start(Context context,String type){
		Intent intent = new Intent(context, FindFriendsActivity.class);
		intent.putExtra("type",type);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setContentView(R.layout.activity_find_friends);
        
		String type  = getIntent().getStringExtra("type");
		// find_friends_title is formatted with the type, so the title names the source being
		// searched.
		setTitle(getString(R.string.find_friends_title, type));
		// replace puts the fragment into the find_friends container and discards any fragment
		// already there.
		getSupportFragmentManager().beginTransaction().replace(R.id.find_friends,FindFriendsFragment.newInstance(type)).commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.find_friends_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.find_friends_skip:
			ScreenActivity.launch(this);
			finish();
			break;

		default:
			break;
		}
		// Skip is handled above, but the call still falls through to the base class for every
		// item.
		return super.onOptionsItemSelected(item);
	}
}
