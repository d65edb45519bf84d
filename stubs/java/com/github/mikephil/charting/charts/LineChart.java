// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.charts.LineChart): a View that keeps its
// LineData, draws each data set as a line (with fill, circles, values and a highlight line as the set asks),
// draws it in from left to right on animateX, and on a tap highlights the entry at the x index nearest to
// the touch and reports it to its OnChartValueSelectedListener (a second tap on it clears the selection).
// Axes, legend and description are not drawn; drag and zoom are not offered (their switches are kept).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private LineData data;
    private Highlight highlight;
    private OnChartValueSelectedListener selectionListener;
    private String description = "";
    private boolean drawGridBackground = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private float phaseX = 1f;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        selectionListener = l;
    }

    /** Draws the lines in from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseX = 0f;
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // Without a listener this stub highlights nothing on a tap, unlike the library, which
        // highlights the tapped entry whether or not a listener is set.
        if (selectionListener == null || pointCount() == 0) return handled;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) selectNearest(event.getX());
        return true;
    }

    private void selectNearest(float touchX) {
        int n = pointCount();
        float step = n > 1 ? contentWidth() / (n - 1) : 0f;
        int xIndex = step > 0 ? Math.round((touchX - contentLeft()) / step) : 0;
        xIndex = Math.max(0, Math.min(n - 1, xIndex));
        // This stub takes the first data set that has a highlightable entry at the x index and
        // ignores the touch's y, unlike the library, which picks the data set whose value lies
        // closest to the touch.
        for (int i = 0; i < data.getDataSets().size(); i++) {
            LineDataSet set = data.getDataSets().get(i);
            Entry e = set.getEntryForXIndex(xIndex);
            if (e == null || !set.isHighlightEnabled()) continue;
            if (highlight != null && highlight.getXIndex() == xIndex && highlight.getDataSetIndex() == i) {
                highlight = null;
                invalidate();
                selectionListener.onNothingSelected();
            } else {
                highlight = new Highlight(xIndex, i);
                invalidate();
                selectionListener.onValueSelected(e, i, highlight);
            }
            return;
        }
    }

    private int pointCount() {
        if (data == null) return 0;
        int n = data.getXVals() != null ? data.getXVals().size() : 0;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) n = Math.max(n, e.getXIndex() + 1);
        }
        return n;
    }

    private float inset() {
        return 6f * density;
    }

    private float contentLeft() {
        return getPaddingLeft() + inset();
    }

    private float contentWidth() {
        return Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * inset());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = contentLeft();
        float top = getPaddingTop() + inset();
        float width = contentWidth();
        float bottom = getHeight() - getPaddingBottom() - inset();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, left + width, bottom, paint);
        }
        int n = pointCount();
        if (n == 0 || bottom <= top) return;

        float min = 0f, max = 0f;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        if (max == min) max = min + 1f;
        float step = n > 1 ? width / (n - 1) : 0f;
        float clipRight = n > 1 ? left + width * phaseX : left + width;

        canvas.save();
        canvas.clipRect(0, 0, clipRight + inset(), getHeight());
        for (int i = 0; i < data.getDataSets().size(); i++) {
            LineDataSet set = data.getDataSets().get(i);
            if (set.getYVals().isEmpty()) continue;
            Path line = new Path();
            Path fill = new Path();
            boolean first = true;
            float firstX = 0f, lastX = 0f;
            for (Entry e : set.getYVals()) {
                float x = n > 1 ? left + e.getXIndex() * step : left + width / 2;
                float y = bottom - (e.getVal() - min) / (max - min) * (bottom - top);
                if (first) {
                    line.moveTo(x, y);
                    fill.moveTo(x, bottom);
                    firstX = x;
                    first = false;
                } else {
                    line.lineTo(x, y);
                }
                fill.lineTo(x, y);
                lastX = x;
            }
            if (set.isDrawFilledEnabled()) {
                fill.lineTo(lastX, bottom);
                fill.lineTo(firstX, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * density);
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);

            for (Entry e : set.getYVals()) {
                float x = n > 1 ? left + e.getXIndex() * step : left + width / 2;
                float y = bottom - (e.getVal() - min) / (max - min) * (bottom - top);
                if (set.isDrawCirclesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, set.getCircleSize() * density, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getColor());
                    paint.setTextSize(10f * density);
                    // Values are shown cut to whole numbers here, unlike the library, which draws
                    // them through its value formatter with decimals.
                    canvas.drawText(String.valueOf((int) e.getVal()), x, y - 4f * density, paint);
                }
                if (highlight != null && highlight.getDataSetIndex() == i && highlight.getXIndex() == e.getXIndex()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(set.getHighlightLineWidth() * density);
                    paint.setColor(set.getHighLightColor());
                    canvas.drawLine(x, top, x, bottom, paint);
                    if (set.isHorizontalHighlightIndicatorEnabled()) canvas.drawLine(left, y, left + width, y, paint);
                }
            }
        }
        canvas.restore();
    }
}
