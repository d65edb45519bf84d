/*
 * Lets the user choose a new password, using a reset token passed in through the fragment
 * arguments. newInstance stores the token, onCreate copies it into a field, and onActivityCreated
 * builds the AccountAPI. The click handler then sends the password and the token together. The
 * pending request's Subscription is kept so that onDestroy can cancel it. The button's progress
 * value shows the state: 1 while waiting, 100 when done and -1 on failure.
 */
package com.zenmelix.shou.route.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.R;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.base.BaseFragment;

import io.vec.util.GAUtils;
import io.vec.util.LogUtils;
import io.vec.util.ToastUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class ResetPasswordFragment extends BaseFragment {

    /**
     * Null until the first request is sent, which is why onDestroy checks it.
     */
    Subscription subscription;
    AccountAPI accountAPI;

    /**
     * Copied from the arguments in onCreate and sent unchanged with every attempt, so a retry
     * after an error reuses the same token.
     */
    String resetToken;

    /**
     * Create the fragment through this factory rather than the bare constructor. onCreate reads
     * the token from the arguments, and without them getArguments() returns null and onCreate
     * throws.
     */
    public static ResetPasswordFragment newInstance(String resetToken) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putString("reset_password_token", resetToken);
        fragment.setArguments(args);
        return fragment;
    }

    public ResetPasswordFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GAUtils.sendScreenView(getActivity(), "com.zenmelix.shou.route.user.ResetPasswordFragment");
        accountAPI = new AccountAPI(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment arguments are kept when the system re-creates the fragment, so the token is
        // restored here in that case as well.
        resetToken = getArguments().getString("reset_password_token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);

        final EditText passwordInput = (EditText) rootView.findViewById(R.id.auth_password_input);

        final ActionProcessButton recoverButton = (ActionProcessButton) rootView.findViewById(R.id.recover_button);
        recoverButton.setMode(ActionProcessButton.Mode.ENDLESS);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String passwordText = passwordInput.getText().toString();

                if (TextUtils.isEmpty(passwordText)) {
                    ToastUtils.showToast(getActivity(), 0, getString(R.string.auth_input_password_error), Toast.LENGTH_SHORT);
                } else {
                    // Disabled while the request runs, so that a double tap cannot send two
                    // resets. Only the error path enables it again.
                    v.setEnabled(false);

                    recoverButton.setProgress(1);

                    getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

                    // The token read in onCreate goes along with the password. bindFragment ties
                    // delivery of the result to this fragment's lifecycle.
                    subscription = AppObservable.bindFragment(ResetPasswordFragment.this, accountAPI.resetPassword(passwordText, resetToken))
                            .subscribe(new Action1<Object>() {
                                @Override
                                public void call(Object result) {
                                    // Success only completes the button animation: the fragment
                                    // stays on screen and the button stays disabled.
                                    recoverButton.setProgress(100);
                                    getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Every failure, whatever its type, is logged here and then
                                    // reported with the same password-input toast.
                                    LogUtils.logError("com.zenmelix.shou.route.user.ResetPasswordFragment", throwable);

                                    ToastUtils.showToast(getActivity(), 0, getString(R.string.auth_input_password_error), Toast.LENGTH_SHORT);

                                    // -1 puts the button into its error state, and re-enabling the
                                    // view below allows another try.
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
        // Cancels a pending reset so that its callbacks do not run after the fragment is
        // destroyed.
        if (subscription != null) subscription.unsubscribe();
    }
}
