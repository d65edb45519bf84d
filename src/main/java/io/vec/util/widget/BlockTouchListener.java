/*
 * While the emoji panel is open, touches on the input field are consumed so the field never
 * receives them; otherwise they pass through.
 */
package io.vec.util.widget;

import android.view.MotionEvent;
import android.view.View;

class BlockTouchListener implements View.OnTouchListener {
    final MsgListWindow window;

    BlockTouchListener(MsgListWindow target) {
        this.window = target;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return window.emojiShown;
    }
}
