// Stand-in for DanmakuFlameMaster (master.flame.danmaku): supplies the danmaku a view starts with.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;

public abstract class BaseDanmakuParser {
    private IDanmakus danmakus;

    public BaseDanmakuParser() {
    }

    protected abstract IDanmakus parse();

    /** Parses once; later calls return the same collection. */
    public IDanmakus getDanmakus() {
        if (danmakus == null) {
            danmakus = parse();
        }
        return danmakus;
    }
}
