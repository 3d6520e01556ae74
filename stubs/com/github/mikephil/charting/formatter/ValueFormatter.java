// Stand-in for the chart library's ValueFormatter: turns chart values into label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Turns values into the text the chart draws for them.
 */
public abstract class ValueFormatter {

    /** Text of a value. */
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    /** Text of an axis value; by default the same as {@link #getFormattedValue(float)}. */
    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
