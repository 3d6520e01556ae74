// Stand-in for the chart library's IMarker: what the chart shows at a touched data point.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.RadarEntry;

/**
 * Shown by the chart at the data point the user touched.
 */
public interface IMarker {

    /** Called with the touched entry before the marker is drawn. */
    void refreshContent(RadarEntry entry);

    /** Draws the marker for the point at posX, posY (pixels in the chart). */
    void draw(Canvas canvas, float posX, float posY);
}
