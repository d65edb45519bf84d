/*
 * Gives the danmaku view an empty starting collection, so nothing is preloaded; MsgWindow adds
 * items one by one as messages arrive.
 */
package io.vec.util.widget;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

class DanmakuParserImpl extends BaseDanmakuParser {
    final MsgWindow window;
    
    DanmakuParserImpl(MsgWindow target) {
        this.window = target;
    }

    @Override
    protected IDanmakus parse() {
        return createDanmakus();
    }

    protected Danmakus createDanmakus() {
        return new Danmakus();
    }
}
