package com.zenmelix.shou.base;

import android.view.animation.Animation;

/**
 * AnimationListener with empty bodies; subclasses override the callbacks they need.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
