// Stand-in for DanmakuFlameMaster (master.flame.danmaku): the playback clock handed to DrawHandler.Callback.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    /** Milliseconds since the view was started. */
    public long currMillisecond;
}
