/*
 * Chart value formatter whose no-argument form swaps in ##.##, showing up to two decimals without
 * trailing zeros.
 */
package com.melsavik.helper;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;

import java.text.DecimalFormat;

public class RadarValueFormatter extends DefaultValueFormatter {

    public RadarValueFormatter(int digits) {
        super(digits);
    }
    public RadarValueFormatter() {
        super(0);
        this.mFormat = new DecimalFormat("##.##");
    }
}
