// Stand-in for DanmakuFlameMaster (master.flame.danmaku): one comment that scrolls across a DanmakuView.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    /** Scrolls from right to left. */
    public static final int TYPE_SCROLL_RL = 1;

    /** View time (ms) at which it enters the screen. */
    public long time;
    public CharSequence text;
    public int textColor;
    public int textShadowColor;
    public float textSize;
    /** 1 shows it even when the screen already holds the maximum number of danmaku. */
    public byte priority;

    /** Set by the view: the text line it runs on, or -1 before it is first drawn. */
    public int line = -1;

    private final int type;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
