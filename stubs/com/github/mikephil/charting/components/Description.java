// Stand-in for the chart library's Description: the chart's description part (this stand-in draws none).
package com.github.mikephil.charting.components;

/**
 * The chart's description; the stand-in chart does not draw one.
 */
public class Description extends ComponentBase {
}
