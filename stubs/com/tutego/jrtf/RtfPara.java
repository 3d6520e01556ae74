// Stand-in for the RTF writer's RtfPara: a block of the document, a text paragraph or a table row.
package com.tutego.jrtf;

import java.util.List;

/**
 * A block of a section: a paragraph ({@link #p}) or a table row ({@link #row}).
 */
public abstract class RtfPara {

    /** This block as RTF. */
    abstract String rtf();

    public static RtfTextPara p(RtfText... texts) {
        return new RtfTextPara(texts);
    }

    /** A paragraph of Strings (escaped) and RtfTexts. */
    public static RtfTextPara p(Object... texts) {
        return new RtfTextPara(texts);
    }

    public static RtfRow row(RtfCell... cells) {
        return new RtfRow(cells);
    }

    public static RtfRow row(List<RtfCell> cells) {
        return new RtfRow(cells.toArray(new RtfCell[0]));
    }
}
