/*
 * Shows a form that takes an email or username and asks AccountAPI to start a password recovery.
 * onActivityCreated builds the API object, and onCreateView wires the button, whose click handler
 * sends the request. The request's Subscription is kept in a field that onDestroy unsubscribes.
 * The button's progress value shows the state: 1 while waiting, 100 on success and -1 on failure.
 */
package com.zenmelix.shou.route.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.R;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.base.BaseFragment;

import io.vec.util.GAUtils;
import io.vec.util.ToastUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class RecoverPasswordFragment extends BaseFragment {

    /**
     * Null until the first valid click sends a request, which is why onDestroy checks it before
     * unsubscribing.
     */
    Subscription subscription;
    AccountAPI accountAPI;

    public RecoverPasswordFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GAUtils.sendScreenView(getActivity(), "com.zenmelix.shou.route.user.RecoverPasswordFragment");
        // This is set after onCreateView has run, which works because the click handler reads
        // accountAPI only at click time, not when the listener is created.
        accountAPI = new AccountAPI(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recover_password, container, false);

        final EditText identifyInput = (EditText) rootView.findViewById(R.id.recover_identify_input);

        final TextView statusLabel = (TextView) rootView.findViewById(R.id.status_label);

        final ActionProcessButton recoverButton = (ActionProcessButton) rootView.findViewById(R.id.recover_button);
        // ENDLESS mode makes setProgress(1) below show an ongoing animation rather than a 1% bar.
        recoverButton.setMode(ActionProcessButton.Mode.ENDLESS);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String identifyText = identifyInput.getText().toString();

                // An empty field never reaches the API: only a toast is shown and the button stays
                // enabled.
                if (TextUtils.isEmpty(identifyText)) {
                    ToastUtils.showToast(getActivity(), 0, getString(R.string.auth_input_email_or_username_error), Toast.LENGTH_SHORT);
                } else {
                    // Disabling the button blocks a second request while one is pending. Only the
                    // error path turns it back on, so after success it stays disabled.
                    v.setEnabled(false);

                    recoverButton.setProgress(1);

                    getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

                    // bindFragment ties delivery of the result to this fragment's lifecycle. The
                    // returned Subscription replaces any earlier one in the field.
                    subscription = AppObservable.bindFragment(RecoverPasswordFragment.this, accountAPI.recoverPassword(identifyText))
                            .subscribe(new Action1<Object>() {

                                @Override
                                public void call(Object result) {
                                    recoverButton.setProgress(100);
                                    getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                                    // Showing the status label is the only success feedback, since
                                    // no toast is shown on this path.
                                    statusLabel.setVisibility(View.VISIBLE);
                                }
                            }, new Action1<Throwable>() {

                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();

                                    // Every failure, whatever its cause, shows the same
                                    // input-error toast.
                                    ToastUtils.showToast(getActivity(), 0, getString(R.string.auth_input_email_or_username_error), Toast.LENGTH_SHORT);

                                    recoverButton.setProgress(-1);
                                    getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                                    v.setEnabled(true);
                                }
                            });
                }
            }
        });

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending request so that its callbacks do not run after the fragment is
        // destroyed.
        if (subscription != null) subscription.unsubscribe();
    }
}
