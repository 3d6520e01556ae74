// Stand-in for the RTF writer's RtfBorders: cell border styles.
package com.tutego.jrtf;

/**
 * A border style for table cells.
 */
public class RtfBorders {

    /** Heavy single line in colour 0 of the colour table. */
    public static final RtfBorders CUSTOM_SIMPLE_HEAVY = new RtfBorders("\\brdrs\\brdrw30\\brdrcf0");
    /** Heavy single line in colour 1 of the colour table. */
    public static final RtfBorders CUSTOM_SIMPLE_HEAVY1 = new RtfBorders("\\brdrs\\brdrw30\\brdrcf1");

    private final String mRtf;

    private RtfBorders(String rtf) {
        mRtf = rtf;
    }

    String rtf() {
        return mRtf;
    }
}
