/*
 * Tapping a name appends an @mention of that message's author to the input field, taking the Msg
 * that MsgAdapter stored in the view's tag.
 */
package io.vec.util.widget;

import android.view.View;

import com.zenmelix.shou.msg.Msg;

class MentionClickListener implements View.OnClickListener {
    final MsgAdapter adapter;
    
    MentionClickListener(MsgAdapter target) {
        this.adapter = target;
    }

    @Override
    public void onClick(View v) {
        Msg msg = (Msg) v.getTag();
        if (msg == null) return;
        final String mention = "@" + msg.user_name + ' ';
        // Stops repeated taps from appending the same "@name " again and again.
        if (!adapter.window.inputField.getText().toString().endsWith(mention)) {
            adapter.window.inputField.getText().append(mention);
        }
    }
}
