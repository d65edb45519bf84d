// Stand-in for DanmakuFlameMaster (master.flame.danmaku): drawing settings shared by every DanmakuView.
package master.flame.danmaku.danmaku.model.android;

public class DanmakuGlobalConfig {
    public static final int DANMAKU_STYLE_NONE = 0;
    public static final int DANMAKU_STYLE_SHADOW = 1;

    public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

    public int danmakuStyle = DANMAKU_STYLE_SHADOW;
    public float styleValue = 3.0F;
    public boolean bold;
    public boolean duplicateMergingEnabled;
    /** Multiplies the time a danmaku takes to cross the view. */
    public float scrollSpeedFactor = 1.0F;
    /** At most this many danmaku on screen at once; 0 or less for no limit. */
    public int maximumVisibleSize;

    /** style DANMAKU_STYLE_SHADOW takes the shadow radius in px. */
    public DanmakuGlobalConfig setDanmakuStyle(int style, float... values) {
        danmakuStyle = style;
        if (values.length > 0) {
            styleValue = values[0];
        }
        return this;
    }

    public DanmakuGlobalConfig setDanmakuBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    /** When enabled, a text already on screen is not added again. */
    public DanmakuGlobalConfig setDuplicateMergingEnabled(boolean enabled) {
        duplicateMergingEnabled = enabled;
        return this;
    }

    public DanmakuGlobalConfig setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuGlobalConfig setMaximumVisibleSizeInScreen(int size) {
        maximumVisibleSize = size;
        return this;
    }
}
