package com.zenmelix.shou.base;

import android.os.Bundle;

import com.zenmelix.shou.event.BusProvider;

/**
 * Activity that is registered on the event bus from onCreate to onDestroy, so its @Subscribe
 * methods hear events while it exists.
 */
public class BaseEventActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    BusProvider.getInstance().register(this);
  }

  @Override
  protected void onDestroy() {
    BusProvider.getInstance().unregister(this);

    super.onDestroy();
  }
}
