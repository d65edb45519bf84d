/*
 * Drives the screen from which the user starts a live screen broadcast or a recording, and follows
 * the worker service's progress through system broadcasts. Pressing the share button asks the
 * server API for an address in the chosen region, appends device, settings, title and app query
 * parameters, and hands the resulting URL with the account's username to ScreenWorkerService. The
 * service reports back on the STATUS_CHANGED action, whose receiver is registered from onAttach to
 * onDetach and passes the status to onStatusChanged, which either swaps in StreamingFragment or
 * re-arms the share button. The title and picked app label live in two SharedPreferences files
 * opened in onCreate, so onCreate has to run before the views are bound.
 */
package com.zenmelix.shou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.ServerAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Server;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseEventFragment;
import com.zenmelix.shou.event.LiveChangedEvent;
import com.zenmelix.shou.service.ScreenWorkerService;
import com.squareup.otto.Subscribe;

import io.vec.util.DeviceUtils;
import io.vec.util.GAUtils;
import io.vec.util.NetworkUtils;
import io.vec.util.ToastUtils;
import io.vec.util.widget.CircleImageButton;
import io.vec.util.widget.SingleCardView;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class LiveFragment extends BaseEventFragment {

    /**
     * Created anew by each showProgress call; it is dismissed on a server-address failure, on
     * status 4 or 5, or when the view is destroyed.
     */
    ProgressDialog progressDialog;
    /**
     * Starts as an empty subscription so onDestroyView can unsubscribe even when no server request
     * was ever made; each share press overwrites it with the new request.
     */
    Subscription subscription = Subscriptions.empty();
    TextView statusText;
    CircleImageButton shareButton;
    EditText titleInput;
    private EditText labelInput;
    private SingleCardView shareCard;
    /**
     * The label field acts as a button that opens GamePickerActivity; the label is reread from the
     * games preferences in onResume.
     */
    private View.OnClickListener labelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), GamePickerActivity.class);
            startActivity(intent);
        }
    };
    private MirrorFragment mirrorFragment;
    private UserAPI userApi;
    ServerAPI serverApi;
    User user;
    /**
     * Holds the broadcast title under the key TITLE; opened in onCreate.
     */
    SharedPreferences nativeDaemonPrefs;
    /**
     * Holds the picked app's package name and label, read by loadLabel and appParams.
     */
    SharedPreferences gamesPrefs;
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checks for a network first, then falls back to the region "auto" when no region is
            // set.
            if (NetworkUtils.isOffline(getActivity())) {
                ToastUtils.showToast(getActivity(), 0, getString(R.string.msg_no_network), Toast.LENGTH_LONG);
            } else {
                String serverRegion = Settings.getServerRegion(getActivity());
                if (TextUtils.isEmpty(serverRegion)) {
                    serverRegion = "auto";
                }
                ShouApplication.logEvent(getActivity(), "Content saving sharing", "Broadcast",
                        serverRegion);

                // Detaching the listener blocks a second server request while this one is in
                // flight; it is reattached on each failure path below, or by onStatusChanged when
                // the service reports status 4 or 5.
                shareButton.setOnClickListener(null);

                statusText.setText(R.string.msg_getting_server_address);
                showProgress(R.string.msg_getting_server_address);
                // bindFragment ties delivery to this fragment's lifecycle, and the Subscription is
                // kept so onDestroyView can cancel it.
                subscription = AppObservable.bindFragment(LiveFragment.this, serverApi
                        .getServerAddress(serverRegion))
                        .subscribe(new Action1<Server>() {
                            @Override
                            public void call(Server server) {
                                // A missing address or a null user is handled like a request
                                // error: the dialog closes, the error text shows and the button is
                                // armed again.
                                if (server == null || TextUtils.isEmpty(server.address) || user == null) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    statusText.setText(R.string.msg_server_address_error);
                                    shareButton.setOnClickListener(shareClickListener);
                                    return;
                                }
                                // The parameters are concatenated straight after server.address;
                                // for example a title "My run" and a picked app end the URL with
                                // &title=My%20run&app_package_name=...&app_label=... On success
                                // the progress dialog stays up until status 4 or 5 arrives or the
                                // view is destroyed.
                                String liveUrl = server.address + DeviceUtils.toQueryString(getActivity()) +
                                        Settings.buildQueryString(getActivity()) + titleParam() + appParams();
                                ScreenWorkerService.startLiveStream(getActivity(),
                                        user.username, liveUrl);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable e) {
                                // The UI is reset before the error is passed to
                                // BaseAPI.handlerError.
                                statusText.setText(R.string.msg_server_address_error);
                                shareButton.setOnClickListener(shareClickListener);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                BaseAPI.handlerError(e, getActivity());
                            }
                        });
            }
        }
    };

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to 0 when absent, a status onStatusChanged ignores.
            int type = intent.getIntExtra("type", 0);
            int status = intent.getIntExtra("status", 0);
            onStatusChanged(type, status);
        }
    };

    public static LiveFragment newInstance() {
        LiveFragment fragment = new LiveFragment();
        return fragment;
    }

    private void showProgress(int message) {
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so only code can close it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(message));
        progressDialog.show();
    }

    final void loadLabel() {
        // A missing label passes null, which the EditText shows as empty text.
        labelInput.setText(gamesPrefs.getString("preference_key_label", null));
    }


    @SuppressLint("HandlerLeak")
    private void setupTitleWatchers() {
        // Saves the title shortly after the user stops editing it
        final Handler saveHandler = new Handler() {

            public void handleMessage(android.os.Message msg) {
                SharedPreferences.Editor editor = nativeDaemonPrefs.edit();
                editor.putString("TITLE", titleInput.getText().toString());
                editor.apply();
            }
        };

        // Any editor action schedules the save and hides the keyboard; returning true consumes the
        // action.
        titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                Message msg = Message.obtain(saveHandler, 1);
                // Removing the pending message 1 before queuing the new one restarts the
                // one-second delay, so a burst of edits ends in a single write.
                saveHandler.removeMessages(1);
                saveHandler.sendMessageDelayed(msg, 1000);
                hideKeyboard();
                return true;
            }
        });
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each text change restarts the same one-second timer used by the editor action.
                Message msg = Message.obtain(saveHandler, 1);
                saveHandler.removeMessages(1);
                saveHandler.sendMessageDelayed(msg, 1000);
            }
        });
    }

    final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Returns an empty string for an empty title; otherwise logs the title and returns it
     * URL-encoded behind &title=, so "My run" gives "&title=My%20run".
     */
    final String titleParam() {
        String titleParam = "";
        String title = titleInput.getText().toString();
        if (!TextUtils.isEmpty(title)) {
            ShouApplication.logEvent(getActivity(), "Content saving sharing", "Title added",
                    title);
            titleParam = "&title=" + Uri.encode(title);
        }
        return titleParam;
    }

    /**
     * Both package name and label must be non-empty; if either is missing no app parameters are
     * added. Only the label is encoded, the package name goes in as stored.
     */
    final String appParams() {
        String params = "";
        String appPackageName = gamesPrefs.getString("preference_key_package_name", "");
        String appLabel = gamesPrefs.getString("preference_key_label", "");
        if (!(TextUtils.isEmpty(appPackageName) || TextUtils.isEmpty(appLabel))) {
            params = "&app_package_name=" + appPackageName + "&app_label=" + Uri.encode(appLabel);
        }
        return params;
    }

    /**
     * Status 4 and 5 end a share: the dialog closes, the share button is armed again and the
     * finished message shows; any other value besides 2 does nothing.
     */
    public void onStatusChanged(int type, int status) {
        switch (status) {
            // Status 2 swaps this screen for StreamingFragment in the container that holds it.
            case 2:
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, StreamingFragment.newInstance());
                // commitAllowingStateLoss lets the swap happen even if the broadcast arrives after
                // state was saved, and the replaced screen is not kept on the back stack.
                fragmentTransaction.disallowAddToBackStack().commitAllowingStateLoss();
                break;
            case 4:
            case 5:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                shareButton.setOnClickListener(shareClickListener);
                statusText.setText(R.string.msg_finished_sharing);
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindViews(View view) {
        titleInput = (EditText) view.findViewById(R.id.share_title);
        labelInput = (EditText) view.findViewById(R.id.label_input);
        shareButton = (CircleImageButton) view.findViewById(R.id.btn_share);
        statusText = (TextView) view.findViewById(R.id.status_text);
        // The saved title is restored before setupTitleWatchers attaches its listeners, so
        // restoring it does not schedule a save.
        titleInput.setText(nativeDaemonPrefs.getString("TITLE", ""));
        // The account is read once here; if it is null, a later share press ends in the
        // server-address error.
        user = new UserAPI(getActivity()).getAccount();
        setupTitleWatchers();
        loadLabel();
        shareButton.setOnClickListener(shareClickListener);
        titleInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        labelInput.setOnClickListener(labelClickListener);
        labelInput.clearFocus();
    }

    public void addMirrorFragment() {
        mirrorFragment = MirrorFragment.newInstance();
        // Uses the child fragment manager, so the mirror preview is nested in this fragment's own
        // view under mirror_container.
        getChildFragmentManager().beginTransaction()
                .add(R.id.mirror_container, mirrorFragment)
                .commitAllowingStateLoss();
    }

    /**
     * The live settings (orientation, quality, server region) show under the share controls.
     */
    public void addSettingFragment() {
        // Goes through the activity's framework FragmentManager rather than this fragment's
        // support managers; replace keeps at most one settings fragment in the container when the
        // view is recreated.
        getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.live_settings_container, new LiveSettingFragment())
                .commitAllowingStateLoss();
    }

    public void bindShareCard(View view) {
        shareCard = (SingleCardView) view.findViewById(R.id.share_card_view);
        shareCard.setTitle(R.string.title_share_card);
        shareCard.setIcon(R.drawable.ic_share_hire);
        shareCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a plain recording rather than a live stream; the dialog it shows is
                // closed by status 4 or 5 or when the view is destroyed.
                ShouApplication.logEvent(getActivity(), "Content saving sharing", "Record", "");
                showProgress(R.string.msg_creating_recording);
                ScreenWorkerService.startDefault(getActivity());
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GAUtils.sendScreenView(getActivity(), "com.zenmelix.shou.LiveFragment");
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        IntentFilter filter = new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED");
        // Registered on the activity, so status updates arrive for the whole time the fragment is
        // attached, even while it has no view; onDetach unregisters it.
        activity.registerReceiver(statusReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userApi = new UserAPI(getActivity());
        serverApi = new ServerAPI(getActivity());
        // Mode 0 is Context.MODE_PRIVATE.
        nativeDaemonPrefs = getActivity().getSharedPreferences("native_daemon", 0);
        gamesPrefs = getActivity().getSharedPreferences("games", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live, container, false);
        // The views are bound on the inflated layout before the child fragments are added and the
        // view is returned.
        bindViews(view);
        bindShareCard(view);
        addMirrorFragment();
        addSettingFragment();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label may have been picked in GamePickerActivity meanwhile.
        loadLabel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels an in-flight server request so its callbacks stop reaching views that are gone;
        // the dialog is closed only if still showing.
        subscription.unsubscribe();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach.
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Subscribe
    public void onLiveChanged(LiveChangedEvent event) {
        if (isAdded() && !event.live && TextUtils.equals(userApi.getAccount().id, event.userId)) {
        }
    }
}
