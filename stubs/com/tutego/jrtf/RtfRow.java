// Stand-in for the RTF writer's RtfRow: a table row (\trowd ... \row) with spacing, height, borders and keep options.
package com.tutego.jrtf;

/**
 * A table row of cells, written as one RTF row.
 */
public class RtfRow extends RtfPara {

    private static final String LINE = "\\brdrs\\brdrw10";

    private final RtfCell[] mCells;
    private int mGapTwips = -1;
    private int mHeightTwips = -1;
    private boolean mTop;
    private boolean mBottom;
    private boolean mLeft;
    private boolean mRight;
    private boolean mKeep;

    RtfRow(RtfCell[] cells) {
        mCells = cells != null ? cells : new RtfCell[0];
    }

    /** Space between the cells' contents. */
    public RtfRow cellSpace(double space, RtfUnit unit) {
        mGapTwips = unit.toTwips(space) / 2;
        return this;
    }

    /** Minimum height of the row. */
    public RtfRow cellHeight(double height, RtfUnit unit) {
        mHeightTwips = unit.toTwips(height);
        return this;
    }

    public RtfRow topCellBorder() {
        mTop = true;
        return this;
    }

    public RtfRow bottomCellBorder() {
        mBottom = true;
        return this;
    }

    public RtfRow leftCellBorder() {
        mLeft = true;
        return this;
    }

    public RtfRow rightCellBorder() {
        mRight = true;
        return this;
    }

    /** Keeps the row on one page and with the row that follows it. */
    public RtfRow rowKeep() {
        mKeep = true;
        return this;
    }

    @Override
    String rtf() {
        StringBuilder rtf = new StringBuilder("\\trowd");
        if (mGapTwips >= 0) {
            rtf.append("\\trgaph").append(mGapTwips);
        }
        if (mHeightTwips >= 0) {
            rtf.append("\\trrh").append(mHeightTwips);
        }
        if (mKeep) {
            rtf.append("\\trkeep\\trkeepfollow");
        }
        StringBuilder borders = new StringBuilder();
        if (mTop) {
            borders.append("\\clbrdrt").append(LINE);
        }
        if (mLeft) {
            borders.append("\\clbrdrl").append(LINE);
        }
        if (mBottom) {
            borders.append("\\clbrdrb").append(LINE);
        }
        if (mRight) {
            borders.append("\\clbrdrr").append(LINE);
        }
        int right = 0;
        for (RtfCell cell : mCells) {
            right += cell.widthTwips();
            rtf.append(cell.definition(borders.toString())).append("\\cellx").append(right);
        }
        rtf.append('\n');
        for (RtfCell cell : mCells) {
            rtf.append(cell.content());
        }
        return rtf.append("\\row\\pard\n").toString();
    }
}
