package com.zenmelix.shou;

import android.view.View;

class ShouCashAlertFragment$1 implements View.OnClickListener {
  ShouCashAlertFragment$1(ShouCashAlertFragment fragment) {
    this.fragment = fragment;
  }

  public void onClick(View view) {
    // Runs before dismiss, while the fragment still has its activity and fragment manager.
    this.fragment.showShouCashDialog();
    this.fragment.dismiss();
  }

  final ShouCashAlertFragment fragment;
}
