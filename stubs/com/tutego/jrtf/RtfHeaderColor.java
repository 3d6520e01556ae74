// Stand-in for the RTF writer's RtfHeaderColor: a colour waiting for its colour table index.
package com.tutego.jrtf;

/**
 * A colour; {@link #at(int)} puts it in the colour table.
 */
public class RtfHeaderColor {

    private final int mRed;
    private final int mGreen;
    private final int mBlue;

    RtfHeaderColor(int red, int green, int blue) {
        mRed = red;
        mGreen = green;
        mBlue = blue;
    }

    /** The colour as entry index of the colour table (used by \cf and \brdrcf). */
    public RtfHeader at(int index) {
        return new RtfHeader(false, index, "\\red" + mRed + "\\green" + mGreen + "\\blue" + mBlue);
    }
}
