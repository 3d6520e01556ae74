// Stand-in for the RTF writer's RtfDocfmt: document formatting (paper size) written into the RTF header.
package com.tutego.jrtf;

/**
 * A document formatting setting.
 */
public class RtfDocfmt {

    private final String mRtf;

    private RtfDocfmt(String rtf) {
        mRtf = rtf;
    }

    /** Paper width and height. */
    public static RtfDocfmt paper(double width, double height, RtfUnit unit) {
        return new RtfDocfmt("\\paperw" + unit.toTwips(width) + "\\paperh" + unit.toTwips(height));
    }

    String rtf() {
        return mRtf;
    }
}
