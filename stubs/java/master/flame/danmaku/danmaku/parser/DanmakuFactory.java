// Stand-in for DanmakuFlameMaster (master.flame.danmaku): creates danmaku by type.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

    /** Returns null for a type this stand-in cannot draw (only TYPE_SCROLL_RL). */
    public static BaseDanmaku createDanmaku(int type) {
        if (type != BaseDanmaku.TYPE_SCROLL_RL) {
            return null;
        }
        return new BaseDanmaku(type);
    }
}
