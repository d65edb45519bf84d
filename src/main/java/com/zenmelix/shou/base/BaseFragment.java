package com.zenmelix.shou.base;

import android.support.v4.app.Fragment;

/**
 * Base for the app's fragments. The hosting activity offers the back key to the fragment first.
 */
public class BaseFragment extends Fragment {

  /**
   * @return true if the fragment consumed the back key.
   */
  public boolean onBackPressed() {
    return false;
  }
}
