package com.zenmelix.shou.base;

import android.os.Bundle;

import com.zenmelix.shou.event.BusProvider;

/**
 * Fragment that is registered on the event bus from onCreate to onDestroy, so its @Subscribe
 * methods hear events while it exists.
 */
public class BaseEventFragment extends BaseFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    BusProvider.getInstance().register(this);
  }

  @Override
  public void onDestroy() {
    BusProvider.getInstance().unregister(this);

    super.onDestroy();
  }
}
