// Stand-in for the chart library's RadarEntry: one value of a radar data set.
package com.github.mikephil.charting.data;

/**
 * One value, drawn on the spoke of its position in the data set.
 */
public class RadarEntry {

    private final float mValue;

    public RadarEntry(float value) {
        mValue = value;
    }

    public float getValue() {
        return mValue;
    }
}
