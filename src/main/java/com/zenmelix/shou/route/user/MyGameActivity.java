/*
 * Opens a screen that hosts GameFragment for a given user. start puts the id into the "userId"
 * extra, and onCreate hands it to GameFragment.newInstance and then sets the title.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.base.BaseActivity;

public class MyGameActivity extends BaseActivity {

    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, MyGameActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ShouApplication) getApplication()).getTracker(ShouApplication.GATrackerName.APP_TRACKER);
        getSupportActionBar().setDisplayOptions(12);

        setContentView(R.layout.activity_general);

        // setContentView must run first so the container view from the general layout exists.
        // replace then drops any fragment already in that container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, GameFragment.newInstance(getIntent().getStringExtra("userId"))).commit();
        getSupportActionBar().setTitle(R.string.my_game);
    }
}
