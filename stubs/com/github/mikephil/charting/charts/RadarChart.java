// Stand-in for the chart library's RadarChart: a view that holds its radar data and draws web, series, labels and a touched point's marker on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/**
 * Radar (spider) chart. Entry i of every series lies on spoke i, starting at the top and going
 * clockwise; the distance from the centre is the value within the y axis range. The web has one
 * ring per y axis label. The x axis labels stand at the spoke ends. Touching near a point
 * highlights it and shows the marker there.
 */
public class RadarChart extends View {

    /**
     * The legend returned by getLegend is never drawn in this stub, so its settings have no
     * visible effect, unlike MPAndroidChart, where the chart draws its legend.
     */
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mYAxis = new YAxis();
    private Description mDescription = new Description();
    private RadarData mData;
    private IMarker mMarker;
    private int mWebColor = Color.rgb(122, 122, 122);
    private int mWebColorInner = Color.rgb(122, 122, 122);
    private float mWebLineWidth = 2.5f;
    private float mWebLineWidthInner = 1.5f;

    private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSeriesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Touched point: series index and entry index, or -1. */
    private int mHighlightSet = -1;
    private int mHighlightEntry = -1;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    /**
     * The description is stored but never drawn in this stub, unlike MPAndroidChart, where the
     * chart draws the description text.
     */
    public void setDescription(Description description) {
        mDescription = description;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setData(RadarData data) {
        mData = data;
        mHighlightSet = -1;
        mHighlightEntry = -1;
        invalidate();
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }

    public void setWebColorInner(int color) {
        mWebColorInner = color;
    }

    /** Width of the spokes in dp. */
    public void setWebLineWidth(float width) {
        mWebLineWidth = width;
    }

    /** Width of the rings in dp. */
    public void setWebLineWidthInner(float width) {
        mWebLineWidthInner = width;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private int spokeCount() {
        int count = 0;
        if (mData != null) {
            for (RadarDataSet set : mData.getDataSets()) {
                count = Math.max(count, set.getEntries().size());
            }
        }
        return count;
    }

    /** The y range: the axis bounds where set, else the data's lowest (at most 0) and highest value. */
    private float[] yRange() {
        float min = 0f;
        float max = 0f;
        boolean first = true;
        if (mData != null) {
            for (RadarDataSet set : mData.getDataSets()) {
                for (RadarEntry entry : set.getEntries()) {
                    float value = entry.getValue();
                    if (first) {
                        min = Math.min(0f, value);
                        max = value;
                        first = false;
                    } else {
                        min = Math.min(min, value);
                        max = Math.max(max, value);
                    }
                }
            }
        }
        if (mYAxis.getAxisMinimum() != null) {
            min = mYAxis.getAxisMinimum();
        }
        if (mYAxis.getAxisMaximum() != null) {
            max = mYAxis.getAxisMaximum();
        }
        if (max <= min) {
            max = min + 1f;
        }
        return new float[] {min, max};
    }

    private float radius() {
        float labelSpace = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()
                ? dp(mXAxis.getTextSize()) * 2.5f + dp(mXAxis.getXOffset()) : dp(8);
        return Math.max(0f, Math.min(getWidth(), getHeight()) / 2f - labelSpace);
    }

    private PointF pointOnSpoke(int spoke, int spokes, float distance) {
        double angle = Math.toRadians(-90.0 + 360.0 * spoke / spokes);
        return new PointF(getWidth() / 2f + (float) (Math.cos(angle) * distance),
                getHeight() / 2f + (float) (Math.sin(angle) * distance));
    }

    private PointF pointOf(int spoke, int spokes, float value, float[] range, float radius) {
        float fraction = (value - range[0]) / (range[1] - range[0]);
        return pointOnSpoke(spoke, spokes, Math.max(0f, Math.min(1f, fraction)) * radius);
    }

    private void applyTextStyle(AxisBase axis) {
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        mTextPaint.setTypeface(axis.getTypeface());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int spokes = spokeCount();
        float radius = radius();
        if (spokes == 0 || radius <= 0f) {
            return;
        }
        float[] range = yRange();
        int rings = mYAxis.getLabelCount();

        // Web: spokes, then one ring per y label above the centre.
        mWebPaint.setStyle(Paint.Style.STROKE);
        mWebPaint.setColor(mWebColor);
        mWebPaint.setStrokeWidth(dp(mWebLineWidth));
        for (int i = 0; i < spokes; i++) {
            PointF end = pointOnSpoke(i, spokes, radius);
            canvas.drawLine(getWidth() / 2f, getHeight() / 2f, end.x, end.y, mWebPaint);
        }
        mWebPaint.setColor(mWebColorInner);
        mWebPaint.setStrokeWidth(dp(mWebLineWidthInner));
        for (int ring = 1; ring < rings; ring++) {
            float distance = radius * ring / (rings - 1);
            Path path = new Path();
            for (int i = 0; i < spokes; i++) {
                PointF point = pointOnSpoke(i, spokes, distance);
                if (i == 0) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            path.close();
            canvas.drawPath(path, mWebPaint);
        }

        // Series: filled area, then outline.
        List<RadarDataSet> sets = mData.getDataSets();
        for (RadarDataSet set : sets) {
            List<RadarEntry> entries = set.getEntries();
            if (entries.isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                PointF point = pointOf(i, spokes, entries.get(i).getValue(), range, radius);
                if (i == 0) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            path.close();
            if (set.isDrawFilledEnabled()) {
                mSeriesPaint.setStyle(Paint.Style.FILL);
                mSeriesPaint.setColor(set.getFillColor());
                mSeriesPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(path, mSeriesPaint);
            }
            mSeriesPaint.setStyle(Paint.Style.STROKE);
            mSeriesPaint.setColor(set.getColor());
            mSeriesPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, mSeriesPaint);
        }

        // Values at the points.
        if (mData.isDrawValuesEnabled()) {
            // Values are always written with one decimal in this stub, whatever the data, unlike
            // MPAndroidChart, which formats them with each data set's value formatter.
            ValueFormatter formatter = new DefaultValueFormatter(1);
            mTextPaint.setColor(mData.getValueTextColor());
            mTextPaint.setTextSize(dp(mData.getValueTextSize()));
            mTextPaint.setTypeface(mData.getValueTypeface());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (RadarDataSet set : sets) {
                List<RadarEntry> entries = set.getEntries();
                for (int i = 0; i < entries.size(); i++) {
                    PointF point = pointOf(i, spokes, entries.get(i).getValue(), range, radius);
                    canvas.drawText(formatter.getFormattedValue(entries.get(i).getValue()), point.x, point.y - dp(5), mTextPaint);
                }
            }
        }

        // X labels beyond the spoke ends.
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            applyTextStyle(mXAxis);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            float labelDistance = radius + dp(mXAxis.getTextSize()) + dp(mXAxis.getXOffset());
            for (int i = 0; i < spokes; i++) {
                PointF point = pointOnSpoke(i, spokes, labelDistance);
                String label = mXAxis.getValueFormatter().getAxisLabel(i, mXAxis);
                canvas.drawText(label, point.x, point.y + mTextPaint.getTextSize() / 2f + dp(mXAxis.getYOffset()) / 2f, mTextPaint);
            }
        }

        // Y labels along the first spoke, one per ring.
        if (mYAxis.isEnabled() && mYAxis.isDrawLabelsEnabled()) {
            applyTextStyle(mYAxis);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            int lastRing = mYAxis.isDrawTopYLabelEntryEnabled() ? rings - 1 : rings - 2;
            for (int ring = 0; ring <= lastRing; ring++) {
                float value = range[0] + (range[1] - range[0]) * ring / (rings - 1);
                PointF point = pointOnSpoke(0, spokes, radius * ring / (rings - 1));
                canvas.drawText(mYAxis.getValueFormatter().getAxisLabel(value, mYAxis),
                        point.x + dp(mYAxis.getXOffset()), point.y + dp(mYAxis.getYOffset()), mTextPaint);
            }
        }

        // Touched point and its marker.
        if (mHighlightSet >= 0 && mHighlightSet < sets.size()
                && mHighlightEntry < sets.get(mHighlightSet).getEntries().size()) {
            RadarDataSet set = sets.get(mHighlightSet);
            RadarEntry entry = set.getEntries().get(mHighlightEntry);
            PointF point = pointOf(mHighlightEntry, spokes, entry.getValue(), range, radius);
            mSeriesPaint.setStyle(Paint.Style.STROKE);
            mSeriesPaint.setColor(set.getColor());
            mSeriesPaint.setStrokeWidth(dp(1));
            if (set.isDrawHighlightIndicatorsEnabled()) {
                canvas.drawLine(0, point.y, getWidth(), point.y, mSeriesPaint);
                canvas.drawLine(point.x, 0, point.x, getHeight(), mSeriesPaint);
            }
            if (set.isDrawHighlightCircleEnabled()) {
                mSeriesPaint.setStrokeWidth(dp(2));
                canvas.drawCircle(point.x, point.y, dp(4), mSeriesPaint);
            }
            if (mMarker != null) {
                mMarker.refreshContent(entry);
                mMarker.draw(canvas, point.x, point.y);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return super.onTouchEvent(event);
        }
        // This stub acts only when the finger is lifted, to pick the nearest point, and dragging
        // does not turn the chart, unlike MPAndroidChart, whose radar chart rotates by drag by
        // default.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            highlightNearest(event.getX(), event.getY());
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Highlights the point nearest to x, y within 40 dp, or clears the highlight. */
    private void highlightNearest(float x, float y) {
        int spokes = spokeCount();
        float radius = radius();
        float[] range = yRange();
        float best = dp(40);
        mHighlightSet = -1;
        mHighlightEntry = -1;
        List<RadarDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            List<RadarEntry> entries = sets.get(s).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                PointF point = pointOf(i, spokes, entries.get(i).getValue(), range, radius);
                float distance = (float) Math.hypot(point.x - x, point.y - y);
                if (distance < best) {
                    best = distance;
                    mHighlightSet = s;
                    mHighlightEntry = i;
                }
            }
        }
        invalidate();
    }
}
