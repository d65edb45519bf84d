// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.data.LineDataSet): the entries of one line
// and how LineChart draws it (sizes in dp, colours as ARGB ints).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
    private final List<Entry> yVals;
    private int color = Color.rgb(66, 133, 244);
    private int fillColor = Color.argb(80, 66, 133, 244);
    private int circleColor = Color.rgb(66, 133, 244);
    private int highLightColor = Color.rgb(255, 152, 0);
    private float lineWidth = 1f;
    private float circleSize = 4f;
    private float highlightLineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private boolean drawValues = true;
    private boolean highlightEnabled = true;
    private boolean drawHorizontalHighlightIndicator = true;

    /**
     * The label is ignored here, while the library keeps it on the data set (getLabel) for the
     * legend.
     */
    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    /** The entry at this x index, or null. */
    public Entry getEntryForXIndex(int xIndex) {
        for (Entry e : yVals) {
            if (e.getXIndex() == xIndex) return e;
        }
        return null;
    }

    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setFillColor(int fillColor) { this.fillColor = fillColor; }
    public int getFillColor() { return fillColor; }
    public void setCircleColor(int circleColor) { this.circleColor = circleColor; }
    public int getCircleColor() { return circleColor; }
    public void setHighLightColor(int highLightColor) { this.highLightColor = highLightColor; }
    public int getHighLightColor() { return highLightColor; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public float getLineWidth() { return lineWidth; }
    public void setCircleSize(float circleSize) { this.circleSize = circleSize; }
    public float getCircleSize() { return circleSize; }
    public void setHighlightLineWidth(float highlightLineWidth) { this.highlightLineWidth = highlightLineWidth; }
    public float getHighlightLineWidth() { return highlightLineWidth; }
    public void setDrawCircles(boolean drawCircles) { this.drawCircles = drawCircles; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawFilled(boolean drawFilled) { this.drawFilled = drawFilled; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setDrawValues(boolean drawValues) { this.drawValues = drawValues; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setHighlightEnabled(boolean highlightEnabled) { this.highlightEnabled = highlightEnabled; }
    public boolean isHighlightEnabled() { return highlightEnabled; }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { this.drawHorizontalHighlightIndicator = enabled; }
    public boolean isHorizontalHighlightIndicatorEnabled() { return drawHorizontalHighlightIndicator; }
}
