/*
 * Close button handler: hides the window, then notifies the listener, if any, because hide() alone
 * never calls onClosed().
 */
package io.vec.util.widget;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final MsgListWindow window;

    CloseClickListener(MsgListWindow target) {
        this.window = target;
    }

    @Override
    public void onClick(View v) {
        window.hide();
        if (window.listener != null) window.listener.onClosed();
    }
}
