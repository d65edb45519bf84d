/*
 * Shows a small untitled dialog that offers the cash feature, with a buy action and a close
 * button, and sizes its window to its own content. onCreateView inflates the layout, binds the two
 * views through ButterKnife, measures the layout and stores its width and height; onResume, which
 * the lifecycle runs later, applies that size to the dialog window. Tapping buy checks for Google
 * Play services: if they are unavailable a toast is shown, otherwise a ShouCashFragment dialog is
 * opened. Either way this dialog then closes, and tapping close only dismisses it.
 */
package com.zenmelix.shou;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import butterknife.Bind;
import butterknife.ButterKnife;
import io.vec.util.ToastUtils;

public class ShouCashAlertFragment extends DialogFragment {

    @Bind(R.id.dialog_buy_shou_cash) TextView mBuyShouCash;
    @Bind(R.id.dialog_close) ImageButton btnClose;

    /**
     * Measured content size in pixels, written in onCreateView and read in onResume.
     */
    private int dialogWidth;
    private int dialogHeight;

    public static ShouCashAlertFragment newInstance() {
        return new ShouCashAlertFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content view is set, which is why it is
        // called here rather than after the view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background removes the default dialog frame behind the layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onResume() {
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_shoucash, container, false);
        ButterKnife.bind(this, view);
        // Measure the content so the dialog window can be sized to it in onResume.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        dialogWidth = view.getMeasuredWidth();
        dialogHeight = view.getMeasuredHeight();

        mBuyShouCash.setOnClickListener(new BuyClickListener(this));

        btnClose.setOnClickListener(new CloseClickListener(this));
        return view;
    }

    final void showShouCashDialog() {
        if (getActivity() != null || isAdded()) {
            // Any result other than SUCCESS, including one that asks for an update, shows the
            // toast instead of opening the purchase dialog.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
                ToastUtils.showToast(getActivity(), 0, getString(R.string.toast_shou_cash_google_play_service_not_found), 1);
            } else {
                FragmentManager fm = getFragmentManager();
                ShouCashFragment shouCashFragment = ShouCashFragment.newInstance();
                shouCashFragment.show(fm, "shoucashFragmentTAG");
            }

        }
    }

    static class BuyClickListener implements View.OnClickListener {
        BuyClickListener(ShouCashAlertFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            this.fragment.showShouCashDialog();
            // The new dialog is shown through this fragment's manager before this one is
            // dismissed.
            this.fragment.dismiss();
        }

        final ShouCashAlertFragment fragment;
    }

    static class CloseClickListener implements View.OnClickListener {
        CloseClickListener(ShouCashAlertFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            this.fragment.dismiss();
        }

        final ShouCashAlertFragment fragment;
    }
}
