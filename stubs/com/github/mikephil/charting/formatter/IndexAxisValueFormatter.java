// Stand-in for the chart library's IndexAxisValueFormatter: labels axis positions 0, 1, 2... with the given texts.
package com.github.mikephil.charting.formatter;

/**
 * Labels the axis value i (rounded) with the i-th text; values outside the texts get "".
 */
public class IndexAxisValueFormatter extends ValueFormatter {

    private final String[] mValues;

    public IndexAxisValueFormatter(String[] values) {
        mValues = values != null ? values : new String[0];
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= mValues.length || mValues[index] == null) {
            return "";
        }
        return mValues[index];
    }
}
