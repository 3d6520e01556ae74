// Stand-in for the RTF writer's RtfCell: a table cell with its width, alignment and borders.
package com.tutego.jrtf;

/**
 * A cell of a table row. A cell without a width is 2 cm wide.
 */
public class RtfCell {

    private static final double DEFAULT_WIDTH_CM = 2.0;

    private final String mText;
    private double mWidth;
    private RtfUnit mUnit;
    private String mAlignment = "";
    private boolean mVerticalCentered;
    private RtfBorders mRightBorder;

    private RtfCell(Object text) {
        mText = RtfText.of(text);
    }

    public static RtfCell cell() {
        return new RtfCell("");
    }

    /** A cell of a String (escaped) or an RtfText. */
    public static RtfCell cell(Object text) {
        return new RtfCell(text);
    }

    public RtfCell width(double width, RtfUnit unit) {
        mWidth = width;
        mUnit = unit;
        return this;
    }

    /** The width as given to {@link #width}, in its unit; 0 when none was given. */
    public double getWidth() {
        return mWidth;
    }

    int widthTwips() {
        return mUnit != null ? mUnit.toTwips(mWidth) : RtfUnit.CM.toTwips(DEFAULT_WIDTH_CM);
    }

    public RtfCell alignLeft() {
        mAlignment = "\\ql";
        return this;
    }

    public RtfCell alignCentered() {
        mAlignment = "\\qc";
        return this;
    }

    public RtfCell alignRight() {
        mAlignment = "\\qr";
        return this;
    }

    public RtfCell verticaAlignCentered() {
        mVerticalCentered = true;
        return this;
    }

    public RtfCell rightBorder(RtfBorders border) {
        mRightBorder = border;
        return this;
    }

    /** Cell definition (before \cellx). */
    String definition(String rowBorders) {
        StringBuilder rtf = new StringBuilder();
        if (mVerticalCentered) {
            rtf.append("\\clvertalc");
        }
        rtf.append(rowBorders);
        if (mRightBorder != null) {
            rtf.append("\\clbrdrr").append(mRightBorder.rtf());
        }
        return rtf.toString();
    }

    /** Cell content (ending with \cell). */
    String content() {
        return "\\pard\\intbl" + mAlignment + " " + mText + "\\cell\n";
    }
}
