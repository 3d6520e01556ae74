// Stand-in for the chart library's Legend: only its on/off switch and text style (this stand-in draws no legend).
package com.github.mikephil.charting.components;

/**
 * The chart's legend; the stand-in chart does not draw one.
 */
public class Legend extends ComponentBase {
}
