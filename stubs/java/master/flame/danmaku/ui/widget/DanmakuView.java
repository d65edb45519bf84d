// Stand-in for DanmakuFlameMaster (master.flame.danmaku): a View that keeps the added danmaku and draws them
// on its canvas, each scrolling from the right edge to the left on its own text line.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import java.util.List;

/**
 * Each frame, onDraw reads the time since start() and drops danmaku whose time plus the crossing
 * time has passed. It then draws those already due, up to maximumVisibleSize unless priority is 1.
 * The x position runs linearly from the right edge to fully off the left, so at 4000 ms crossing
 * time a danmaku halfway through is at width minus half of (width plus text width). A new danmaku
 * takes the first line whose drawn text ends before its x, otherwise the line ending leftmost.
 * Frames keep being posted while any danmaku remains.
 */
public class DanmakuView extends View {
    /** Time a danmaku takes to cross the view at scroll speed factor 1. */
    private static final long BASE_DURATION = 4000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DanmakuTimer timer = new DanmakuTimer();
    private DrawHandler.Callback callback;
    private IDanmakus danmakus = new Danmakus();
    private boolean started;
    private long startTime;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    /** Loads the parser's danmaku, then reports prepared() on the main thread. */
    public void prepare(BaseDanmakuParser parser) {
        IDanmakus parsed = parser.getDanmakus();
        if (parsed != null) {
            danmakus = parsed;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    public void enableDanmakuDrawingCache(boolean enable) {
        setDrawingCacheEnabled(enable);
    }

    public void start() {
        if (started) return;
        started = true;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /** Milliseconds since start(), 0 before it. */
    public long getCurrentTime() {
        return started ? SystemClock.uptimeMillis() - startTime : 0L;
    }

    public void addDanmaku(BaseDanmaku item) {
        if (DanmakuGlobalConfig.DEFAULT.duplicateMergingEnabled) {
            for (BaseDanmaku d : danmakus.items()) {
                if (String.valueOf(d.text).equals(String.valueOf(item.text))) return;
            }
        }
        danmakus.addItem(item);
        postInvalidate();
    }

    /** Stops drawing and drops every danmaku. */
    public void release() {
        started = false;
        callback = null;
        handler.removeCallbacksAndMessages(null);
        danmakus.clear();
        invalidate();
    }

    /** The danmaku not yet scrolled off, in time order. */
    public List<BaseDanmaku> getDanmakus() {
        return danmakus.items();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started) return;
        DanmakuGlobalConfig config = DanmakuGlobalConfig.DEFAULT;
        long now = getCurrentTime();
        long duration = (long) (BASE_DURATION * config.scrollSpeedFactor);
        int width = getWidth();
        List<BaseDanmaku> items = danmakus.items();
        float lineHeight = 0;
        for (BaseDanmaku d : items) {
            lineHeight = Math.max(lineHeight, d.textSize * 1.2F);
        }
        int lines = lineHeight > 0
                ? Math.max(1, (int) ((getHeight() - getPaddingTop() - getPaddingBottom()) / lineHeight)) : 1;
        // Right end of the last danmaku drawn on each line in this frame.
        float[] tails = new float[lines];
        int shown = 0;
        boolean pending = false;
        for (BaseDanmaku d : items) {
            if (d.time + duration < now) {
                danmakus.removeItem(d);
                continue;
            }
            pending = true;
            if (d.time > now) continue;
            if (config.maximumVisibleSize > 0 && shown >= config.maximumVisibleSize && d.priority != 1) continue;
            paint.setTextSize(d.textSize);
            paint.setColor(d.textColor);
            paint.setFakeBoldText(config.bold);
            if (config.danmakuStyle == DanmakuGlobalConfig.DANMAKU_STYLE_SHADOW) {
                paint.setShadowLayer(config.styleValue, 0, 0, d.textShadowColor);
            } else {
                paint.clearShadowLayer();
            }
            String text = String.valueOf(d.text);
            float textWidth = paint.measureText(text);
            float x = width - (now - d.time) * (width + textWidth) / duration;
            if (d.line < 0 || d.line >= lines) {
                d.line = 0;
                for (int l = 0; l < lines; l++) {
                    if (tails[l] < tails[d.line]) d.line = l;
                    if (tails[l] <= x) {
                        d.line = l;
                        break;
                    }
                }
            }
            tails[d.line] = Math.max(tails[d.line], x + textWidth);
            float y = getPaddingTop() + (d.line + 1) * lineHeight - paint.descent();
            canvas.drawText(text, x, y, paint);
            shown++;
        }
        timer.currMillisecond = now;
        if (callback != null) {
            callback.updateTimer(timer);
        }
        if (pending) {
            postInvalidateOnAnimation();
        }
    }
}
