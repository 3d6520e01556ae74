// Stand-in for the chart library's YAxis: the radar chart's value axis (web rings and their labels).
package com.github.mikephil.charting.components;

/**
 * The value axis: one web ring per label, labelled along the first spoke.
 */
public class YAxis extends AxisBase {

    private boolean mDrawTopYLabelEntry = true;

    /** With false, the label of the outermost ring is left out. */
    public void setDrawTopYLabelEntry(boolean enabled) {
        mDrawTopYLabelEntry = enabled;
    }

    public boolean isDrawTopYLabelEntryEnabled() {
        return mDrawTopYLabelEntry;
    }
}
