// Stand-in for DanmakuFlameMaster (master.flame.danmaku): a collection of danmaku ordered by time.
package master.flame.danmaku.danmaku.model;

import java.util.List;

public interface IDanmakus {
    void addItem(BaseDanmaku item);

    void removeItem(BaseDanmaku item);

    void clear();

    /** A copy of the items, ordered by time. */
    List<BaseDanmaku> items();
}
