package com.zenmelix.shou;

import android.view.View;

class ShouCashAlertFragment$2 implements View.OnClickListener {
  ShouCashAlertFragment$2(ShouCashAlertFragment fragment) {
    this.fragment = fragment;
  }

  public void onClick(View view) {
    // The close button only dismisses; nothing else is shown.
    this.fragment.dismiss();
  }

  final ShouCashAlertFragment fragment;
}
