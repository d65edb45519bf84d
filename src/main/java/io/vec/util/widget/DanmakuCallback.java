/*
 * Starts the danmaku view once it reports it is prepared with the parser MsgWindow passes to
 * prepare(); timer updates are ignored.
 */
package io.vec.util.widget;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

class DanmakuCallback implements DrawHandler.Callback {
    final MsgWindow window;
    
    DanmakuCallback(MsgWindow target) {
        this.window = target;
    }

    @Override
    public void updateTimer(DanmakuTimer timer) {}

    @Override
    public void prepared() {
        window.danmakuView.start();
    }
}
