// Stand-in for the RTF writer's RtfText: formatted text pieces (plain, bold, underlined, sized, line breaks, pictures) as RTF.
package com.tutego.jrtf;

import java.io.InputStream;

/**
 * A piece of paragraph text. Strings are escaped for RTF (characters outside ASCII as \\uN), and
 * RtfText arguments are nested as they are; null reads as empty text.
 */
public class RtfText {

    private final String mRtf;

    RtfText(String rtf) {
        mRtf = rtf;
    }

    /** This text as RTF. */
    String rtf() {
        return mRtf;
    }

    public static RtfText text(String text) {
        return new RtfText(escape(text));
    }

    /** The pieces one after the other. */
    public static RtfText text(Object... texts) {
        StringBuilder rtf = new StringBuilder();
        if (texts != null) {
            for (Object text : texts) {
                rtf.append(of(text));
            }
        }
        return new RtfText(rtf.toString());
    }

    public static RtfText bold(Object text) {
        return new RtfText("{\\b " + of(text) + "}");
    }

    public static RtfText underline(Object text) {
        return new RtfText("{\\ul " + of(text) + "}");
    }

    /** Text in the given size, in half points. */
    public static RtfText fontSize(int halfPoints, Object text) {
        return new RtfText("{\\fs" + halfPoints + " " + of(text) + "}");
    }

    public static RtfText lineBreak() {
        return new RtfText("\\line ");
    }

    /** A picture read from the stream; a null stream gives no picture. */
    public static RtfPicture picture(InputStream stream) {
        return new RtfPicture(stream);
    }

    /** RTF of a String (escaped) or an RtfText (as it is). */
    static String of(Object text) {
        if (text instanceof RtfText) {
            return ((RtfText) text).rtf();
        }
        return escape(text == null ? "" : String.valueOf(text));
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder rtf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                case '{':
                case '}':
                    rtf.append('\\').append(c);
                    break;
                case '\n':
                    rtf.append("\\line ");
                    break;
                case '\r':
                    break;
                case '\t':
                    rtf.append("\\tab ");
                    break;
                default:
                    if (c < 0x80) {
                        rtf.append(c);
                    } else {
                        rtf.append("\\u").append((int) (short) c).append('?');
                    }
            }
        }
        return rtf.toString();
    }
}
