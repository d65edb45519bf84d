/*
 * Tapping an avatar opens the author's profile: another user's in a floating MsgProfileWindow, the
 * signed-in user's own through ProfileActivity.startNewTask.
 */
package io.vec.util.widget;

import android.view.View;

import com.zenmelix.shou.msg.Msg;
import com.zenmelix.shou.msg.MsgProfileWindow;
import com.zenmelix.shou.route.user.ProfileActivity;

class ProfileClickListener implements View.OnClickListener {
    final MsgAdapter adapter;
    
    ProfileClickListener(MsgAdapter target) {
        this.adapter = target;
    }

    @Override
    public void onClick(View v) {
        Msg msg = (Msg) v.getTag();
        if (msg == null)  return;
        if (!adapter.window.userApi.isMe(msg.user_id)) {
            // The profile window is created on first use, then kept on MsgListWindow for later
            // taps.
            if (adapter.window.profileWindow == null) {
                adapter.window.profileWindow = new MsgProfileWindow(adapter.window.context, true);
            }
            adapter.window.profileWindow.show(v, msg);
        } else {
            ProfileActivity.startNewTask(adapter.window.context, msg.user_id, msg.user_name, null);
        }
    }
}
