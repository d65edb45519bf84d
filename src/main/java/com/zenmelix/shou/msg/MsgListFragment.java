package com.zenmelix.shou.msg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.service.RealtimeService;

import io.vec.util.widget.MsgListWindow;

/**
 * Live chat under the player: the chat panel of MsgListWindow, embedded in this fragment, for the
 * room of the cast's user. The room is joined, and the signed-in user authenticated for sending,
 * while the view exists; it is left when the view goes.
 */
public class MsgListFragment extends BaseFragment {
    private static final String ARG_USER = "user";
    private static final String ARG_ACTION = "action";

    private User mUser;
    private MsgListWindow mPanel;

    public static MsgListFragment newInstance(User user, String action) {
        MsgListFragment fragment = new MsgListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        args.putString(ARG_ACTION, action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = getArguments().getParcelable(ARG_USER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPanel = new MsgListWindow(getActivity(), mUser.id);
        return mPanel.embed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPanel.start();
        // Until the token is accepted, RealtimeService drops what is sent.
        User account = new UserAPI(getActivity()).getAccount();
        if (account != null) {
            RealtimeService.authenticate(getActivity(), mUser.id, account.firebase_jwt);
        }
    }

    @Override
    public void onDestroyView() {
        mPanel.stop();
        mPanel = null;
        super.onDestroyView();
    }

    public void showKeyboard(boolean show) {
        if (mPanel != null) {
            mPanel.toggleKeyboard(show);
        }
    }

    /**
     * Back first closes an open emoji panel; otherwise the activity handles it.
     */
    @Override
    public boolean onBackPressed() {
        return mPanel != null && mPanel.closeEmoji();
    }

    public void setEmojiHeight(int height) {
        if (mPanel != null) {
            mPanel.setEmojiHeight(height);
        }
    }

    public boolean isEmojiShown() {
        return mPanel != null && mPanel.isEmojiShown();
    }
}
