// Stand-in for the RTF writer's RtfHeader: an entry of the font or colour table at a given index.
package com.tutego.jrtf;

/**
 * A font table or colour table entry; {@link #color} and {@link #font} start one, and
 * {@code at(index)} places it in its table.
 */
public class RtfHeader {

    final boolean mFont;
    final int mIndex;
    /** Table entry text, without the closing ';'. */
    final String mEntry;

    RtfHeader(boolean font, int index, String entry) {
        mFont = font;
        mIndex = index;
        mEntry = entry;
    }

    public static RtfHeaderColor color(int red, int green, int blue) {
        return new RtfHeaderColor(red, green, blue);
    }

    public static RtfHeaderFont font(String name) {
        return new RtfHeaderFont(name);
    }
}
