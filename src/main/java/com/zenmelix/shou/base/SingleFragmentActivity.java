/*
 * Hosts the single fragment returned by createFragment in root_container under the tag
 * "single_pane", passing it the intent extras as arguments. It forwards activity results and back
 * presses to that fragment. When the activity is recreated, the fragment manager restores the
 * fragment, so it is found by tag rather than created again.
 */
package com.zenmelix.shou.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenmelix.shou.R;

public abstract class SingleFragmentActivity extends BaseActivity {
  private Fragment fragment;

  protected abstract Fragment createFragment();

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The tagged fragment gets the result first, then the default handling runs.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
    if (fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data);
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
    // The default back action runs only when no BaseFragment is found or its onBackPressed returns
    // false.
    if (fragment == null || !(fragment instanceof BaseFragment) || !((BaseFragment) fragment).onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_container);

    String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
    // A title passed as the EXTRA_TITLE extra overrides the activity's own title.
    getSupportActionBar().setTitle(title == null ? getTitle() : title);

    // A null bundle means first creation; otherwise a new fragment would be added on top of the
    // restored one.
    if (savedInstanceState == null) {
      fragment = createFragment();

      if (getIntent() != null && getIntent().getExtras() != null) {
        fragment.setArguments(getIntent().getExtras());
      }

      FragmentManager fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction()
          .add(R.id.root_container, fragment, "single_pane")
          .commit();
    } else {
      fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
    }
  }
}
