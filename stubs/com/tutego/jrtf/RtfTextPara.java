// Stand-in for the RTF writer's RtfTextPara: a text paragraph with its alignment and page break.
package com.tutego.jrtf;

/**
 * A paragraph of text.
 */
public class RtfTextPara extends RtfPara {

    private final String mText;
    private String mAlignment = "";
    private boolean mPageBreakBefore;

    RtfTextPara(Object[] texts) {
        mText = RtfText.text(texts).rtf();
    }

    public RtfTextPara alignLeft() {
        mAlignment = "\\ql";
        return this;
    }

    public RtfTextPara alignCentered() {
        mAlignment = "\\qc";
        return this;
    }

    /** Starts the paragraph on a new page. */
    public RtfTextPara breakPageBeforeParagraph() {
        mPageBreakBefore = true;
        return this;
    }

    @Override
    String rtf() {
        return "{\\pard\\plain" + mAlignment + (mPageBreakBefore ? "\\pagebb" : "") + " " + mText + "\\par}\n";
    }
}
