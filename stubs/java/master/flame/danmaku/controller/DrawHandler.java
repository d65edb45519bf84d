// Stand-in for DanmakuFlameMaster (master.flame.danmaku): the callback through which DanmakuView reports its state.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

    public interface Callback {
        /** Called on every drawn frame with the view's clock. */
        void updateTimer(DanmakuTimer timer);

        /** Called once the parser's danmaku are loaded; the view may be started from here. */
        void prepared();
    }
}
