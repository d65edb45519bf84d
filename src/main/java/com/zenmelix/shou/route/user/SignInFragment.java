/*
 * Signs a user in with an email or username and a password, saves the returned User, then leaves
 * through AccountActivity. onCreateView fills in the identity field from the device's account
 * emails and wires the sign-in button to AccountAPI.loginByIdentify. It also links the
 * forgot-password label to the recovery screen. The click handler keeps the request's Subscription
 * in a field that onDestroy unsubscribes. Its error path picks a toast by exception type and then
 * resets the button.
 */
package com.zenmelix.shou.route.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;

import io.vec.util.ContextUtils;
import io.vec.util.GAUtils;
import io.vec.util.LogUtils;
import io.vec.util.ToastUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class SignInFragment extends BaseFragment {

    /**
     * Starts as an empty subscription, so onDestroy can unsubscribe without a null check even if
     * no sign-in was ever attempted.
     */
    Subscription subscription = Subscriptions.empty();
    UserAPI userAPI;
    AccountAPI accountAPI;

    public SignInFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GAUtils.sendScreenView(getActivity(), "com.zenmelix.shou.route.user.SignInFragment");
        // Both API objects are created after onCreateView has wired the listeners, which works
        // because the click handlers read them only when clicked.
        userAPI = new UserAPI(getActivity());
        accountAPI = new AccountAPI(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);

        final AutoCompleteTextView identifyInput = (AutoCompleteTextView) rootView.findViewById(R.id.auth_identify_input);
        // With no account emails, the field is left empty and gets no suggestion list.
        final String[] accountEmails = ContextUtils.getAccountEmailArray(getActivity());
        if (accountEmails.length > 0) {
            ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, accountEmails);
            // The first email is filled in, and all of them, including that one, are offered as
            // completions. For example, two accounts give the first as the default and both in the
            // dropdown.
            identifyInput.setText(accountEmails[0]);
            identifyInput.setAdapter(arrayAdapter);
        }

        final EditText passwordInput = (EditText) rootView.findViewById(R.id.auth_password_input);

        final ActionProcessButton signInButton = (ActionProcessButton) rootView.findViewById(R.id.sign_in_button);
        // ENDLESS mode makes setProgress(1) below show an ongoing animation rather than a 1% bar.
        signInButton.setMode(ActionProcessButton.Mode.ENDLESS);
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final String identifyText = identifyInput.getText().toString();
                final String passwordText = passwordInput.getText().toString();

                // Both fields must be non-empty. Otherwise only a toast is shown, no request is
                // made and the button stays enabled.
                if (TextUtils.isEmpty(identifyText) || TextUtils.isEmpty(passwordText)) {
                    ToastUtils.showToast(getActivity(), 0, getString(R.string.auth_input_fill_error), Toast.LENGTH_SHORT);

                } else {
                    // Disabled while the request runs so that a second login cannot be sent. Only
                    // the error path enables it again, since success leaves the screen.
                    v.setEnabled(false);

                    signInButton.setProgress(1);

                    getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

                    // bindFragment ties delivery of the result to this fragment's lifecycle. The
                    // new Subscription replaces the empty one set on the field.
                    subscription = AppObservable.bindFragment(SignInFragment.this, accountAPI.loginByIdentify(identifyText, passwordText))
                            .subscribe(new Action1<User>() {

                                @Override
                                public void call(User user) {
                                    // The user is saved before returnToScreen runs, so the account
                                    // is already stored by the time this screen is left.
                                    userAPI.saveAccount(user);
                                    signInButton.setProgress(100);

                                    AccountActivity.returnToScreen(getActivity());
                                }

                            }, new Action1<Throwable>() {

                                @Override
                                public void call(Throwable throwable) {
                                    LogUtils.logError("SignInFragment", throwable);

                                    // The checks run in order, and the first matching exception
                                    // type picks the message. Only a not-found error gets the long
                                    // toast, and any type not listed falls back to the fill-in
                                    // error.
                                    if ((throwable instanceof BaseAPI.NoConnectionException)) {
                                        ToastUtils.showToast(getActivity(), 0, getString(R.string.all_api_connection_error), Toast.LENGTH_SHORT);
                                    } else if ((throwable instanceof BaseAPI.ConnectionTimeoutException)) {
                                        ToastUtils.showToast(getActivity(), 0, getString(R.string.all_api_connection_timeout_error), Toast.LENGTH_SHORT);
                                    } else if ((throwable instanceof BaseAPI.NotFoundException)) {
                                        ToastUtils.showToast(getActivity(), 0, getString(R.string.auth_sign_in_error), Toast.LENGTH_LONG);
                                    } else if ((throwable instanceof BaseAPI.ServerErrorException)) {
                                        ToastUtils.showToast(getActivity(), 0, getString(R.string.all_api_server_error), Toast.LENGTH_SHORT);
                                    } else {
                                        ToastUtils.showToast(getActivity(), 0, getString(R.string.auth_input_fill_error), Toast.LENGTH_SHORT);
                                    }

                                    // Whatever the message, the button shows its error state, the
                                    // activity spinner stops and the button becomes clickable
                                    // again for a retry.
                                    signInButton.setProgress(-1);
                                    getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                                    v.setEnabled(true);

                                }
                            });
                }
            }
        });

        TextView forgotPassword = (TextView) rootView.findViewById(R.id.forgot_password_label);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged before the recovery screen is opened from the sign-in
                // screen.
                ShouApplication.logEvent(getActivity(), "User status", "Forgot password", "SIGN_IN");
                AccountActivity.openRecoverPassword(getActivity());
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing before super.onDestroy stops a pending login from calling back after the
        // fragment is destroyed.
        subscription.unsubscribe();
        super.onDestroy();
    }
}
