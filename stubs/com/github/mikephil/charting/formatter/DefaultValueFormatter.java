// Stand-in for the chart library's DefaultValueFormatter: formats values with a fixed number of decimals.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/**
 * Formats values with grouping and the given number of decimals.
 */
public class DefaultValueFormatter extends ValueFormatter {

    protected DecimalFormat mFormat;

    public DefaultValueFormatter(int digits) {
        StringBuilder pattern = new StringBuilder("###,###,###,##0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('0');
            }
        }
        mFormat = new DecimalFormat(pattern.toString());
    }

    @Override
    public String getFormattedValue(float value) {
        return mFormat.format(value);
    }
}
