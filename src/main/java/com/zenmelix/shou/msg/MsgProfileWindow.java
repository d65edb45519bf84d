/*
 * Shows a popup for the author of a chat message, with actions to open their profile, ban or unban
 * them, or close the popup. show() stores the message, anchors the popup below a view, then asks
 * the account API for the user's ban status. While any request is in flight, a progress view
 * replaces the ban button. Every ban, unban and status callback, whether it succeeds or fails,
 * ends in updateBanStatus(), which hides the progress view and labels the button from the last
 * known ban. show() must run before any click, because the click handlers read the stored
 * message's user.
 */
package com.zenmelix.shou.msg;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenmelix.shou.R;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.model.Ban;
import com.zenmelix.shou.route.user.ProfileActivity;

import io.vec.util.widget.MsgListWindow;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MsgProfileWindow implements View.OnClickListener, MsgListWindow.OnWindowListener {

    private PopupWindow mPopupWindow;
    private LinearLayout mRootView;
    private TextView mUserBanText;
    private View mProgressView;
    private Msg mMsg;
    private Context mContext;
    private AccountAPI mAccountAPI;
    private boolean mProfileNewTask;
    /**
     * Last ban result from the server: null until a check or toggle succeeds, and left unchanged
     * when a request fails.
     */
    Ban mBan;

    @SuppressLint("InflateParams")
    public MsgProfileWindow(Context context, boolean profileNewTask) {
        mContext = context;
        mProfileNewTask = profileNewTask;
        mAccountAPI = new AccountAPI(context);
        // Inflated with no parent, since the popup window holds the view.
        mRootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_msg_user, null);
        mUserBanText = (TextView) mRootView.findViewById(R.id.buttonBanOrUnban);
        mProgressView = mRootView.findViewById(android.R.id.progress);
        mRootView.findViewById(R.id.buttonCancel).setOnClickListener(this);
        mRootView.findViewById(R.id.buttonProfile).setOnClickListener(this);
        mUserBanText.setOnClickListener(this);
        mPopupWindow = new PopupWindow(mRootView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background));
    }

    /**
     * Toggles from the cached result: a known ban is lifted; otherwise, including when no status
     * is known yet, the user is banned. For example, mBan.status true calls unban(), and mBan null
     * calls ban().
     */
    private void banUser() {
        mProgressView.setVisibility(View.VISIBLE);
        mUserBanText.setVisibility(View.INVISIBLE);

        if (mBan != null && mBan.status) {
            mAccountAPI.unban(mMsg.user_id, new Callback<Ban>() {
                @Override
                public void success(Ban ban, Response response) {
                    mBan = ban;
                    updateBanStatus();
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure mBan keeps its old value, so the button returns to its previous
                    // label.
                    updateBanStatus();
                }
            });
        } else {
            mAccountAPI.ban(mMsg.user_id, new Callback<Ban>() {
                @Override
                public void success(Ban ban, Response response) {
                    mBan = ban;
                    updateBanStatus();
                }

                @Override
                public void failure(RetrofitError error) {
                    updateBanStatus();
                }
            });
        }
    }

    private void checkBanStatus() {
        mProgressView.setVisibility(View.VISIBLE);
        mUserBanText.setVisibility(View.INVISIBLE);

        mAccountAPI.checkBanStatus(mMsg.user_id, new Callback<Ban>() {
            @Override
            public void success(Ban ban, Response response) {
                mBan = ban;
                updateBanStatus();
            }

            @Override
            public void failure(RetrofitError error) {
                updateBanStatus();
            }
        });
    }

    /**
     * Shows action_unban only when the known status is banned; a false or unknown status shows
     * action_ban.
     */
    final void updateBanStatus() {
        mProgressView.setVisibility(View.GONE);
        mUserBanText.setVisibility(View.VISIBLE);

        if (mBan != null) {
            if (mBan.status) {
                mUserBanText.setText(R.string.action_unban);
            } else {
                mUserBanText.setText(R.string.action_ban);
            }
        } else {
            mUserBanText.setText(R.string.action_ban);
        }
    }

    public void hide() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonBanOrUnban:
                banUser();
                break;
            case R.id.buttonCancel:
                hide();
                break;
            case R.id.buttonProfile:
                if (mProfileNewTask) {
                    ProfileActivity.startNewTask(mContext, mMsg.user_id, mMsg.user_name, mMsg.user_display_name);
                } else {
                    ProfileActivity.start(mContext, mMsg.user_id, mMsg.user_name, mMsg.user_display_name);
                }
                // The popup is hidden after starting the profile, as with Cancel.
                hide();
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void show(View anchorView, Msg msg) {
        mMsg = msg;
        mPopupWindow.setFocusable(true);

        int[] location = new int[2];
        anchorView.getLocationInWindow(location);

        mPopupWindow.setClippingEnabled(true);
        mPopupWindow.showAsDropDown(anchorView);

        // Checked on every show(), since the reused window may now belong to a different user. The
        // button stays hidden behind the progress view until the answer or a failure arrives.
        checkBanStatus();
    }

}
