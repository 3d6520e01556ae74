// Stand-in for the RTF writer's RtfHeaderFont: a font waiting for its font table index.
package com.tutego.jrtf;

/**
 * A font; {@link #at(int)} puts it in the font table.
 */
public class RtfHeaderFont {

    private final String mName;

    RtfHeaderFont(String name) {
        mName = name;
    }

    /** The font as entry index of the font table (\f0 is the document's default font). */
    public RtfHeader at(int index) {
        return new RtfHeader(true, index, "\\f" + index + "\\fnil " + RtfText.escape(mName));
    }
}
