/*
 * Handles the back key on the input field: an open emoji panel is closed first, and only when none
 * is open is the whole window hidden and its listener told.
 */
package io.vec.util.widget;

import android.view.KeyEvent;
import android.view.View;

class BackKeyListener implements View.OnKeyListener {
    final MsgListWindow window;

    BackKeyListener(MsgListWindow target) {
        this.window = target;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the down event acts, so one press runs this once; the matching up event falls
        // through unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (window.emojiShown) {
                window.emojiShown = false;
                window.toggleKeyboard(false);
                window.toggleEmoji(false);
            } else {
                window.hide();
                if (window.listener != null) {
                    window.listener.onClosed();
                }
            }
            return true;
        }
        return false;
    }
}
