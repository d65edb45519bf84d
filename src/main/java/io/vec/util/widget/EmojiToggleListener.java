/*
 * Switches between the emoji panel and the soft keyboard, flipping emojiShown first so
 * BlockTouchListener and BackKeyListener see the new state.
 */
package io.vec.util.widget;

import android.text.TextUtils;
import android.view.View;

class EmojiToggleListener implements View.OnClickListener {
    final MsgListWindow window;
    
    EmojiToggleListener(MsgListWindow target) {
        this.window = target;
    }

    @Override
    public void onClick(View v) {
        if (!window.emojiShown) {
            window.emojiShown = true;
            window.toggleEmoji(true);
            window.toggleKeyboard(false);
        } else {
            window.emojiShown = false;
            // On closing, the keyboard is hidden only when the field already holds text; with an
            // empty field it is left alone.
            if (!TextUtils.isEmpty(window.inputField.getText())) {
                window.toggleKeyboard(false);
            }
            window.toggleEmoji(false);
        }
    }
}
