// Stand-in for the chart library's XAxis: the radar chart's spoke labels.
package com.github.mikephil.charting.components;

/**
 * The axis whose labels stand at the ends of the radar chart's spokes.
 */
public class XAxis extends AxisBase {
}
