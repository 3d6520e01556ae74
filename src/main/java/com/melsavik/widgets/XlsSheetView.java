/*
 * Draws a jxl Sheet as a grid whose view row 0 is sheet row firstRow, and scrolls it with an
 * OverScroller instead of the View's own scroll position. Touch events go to a GestureDetector:
 * drags become immediate, clamped jumps through scrollBy, and flings become scroller animations
 * that computeScroll keeps advancing frame by frame. onDraw reads the scroller's current offsets,
 * works out which columns and rows meet the view, and translates the canvas so only those cells
 * and their lines are drawn. Until setSheet is called, the grid's wanted size and scroll range are
 * zero and nothing is drawn.
 */
package com.melsavik.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.melsavik.additio.R;

import jxl.Cell;
import jxl.Sheet;

/**
 * Shows a spreadsheet as a grid of cells, one column R.dimen.import_excel_column_width wide, so
 * views lined up above it match its columns. The rows that the import skips are not shown: the
 * first numRows rows, plus one more when the sheet has a header row. The grid scrolls both ways
 * by dragging (scrollBy) and flinging (flingBy); the offsets are kept in scroller.
 */
public class XlsSheetView extends View {

    /**
     * onDraw, scrollBy and flingBy all read the offsets from here rather than from
     * getScrollX/getScrollY.
     */
    protected final OverScroller scroller;

    private final GestureDetector gestureDetector;
    private final Paint linePaint = new Paint();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel sizes: the column width comes from the shared dimension so it matches views laid out
     * with it, and the row height and padding are dp values converted in the constructor.
     */
    private final float columnWidth;
    private final float rowHeight;
    private final float cellPadding;

    /**
     * Null until setSheet; every size helper and onDraw check for it.
     */
    private Sheet sheet;
    /** Rows before this index are skipped by the import and not shown. */
    private int firstRow;

    public XlsSheetView(Context context) {
        // No header and no skipped rows, so firstRow is 0 and the sheet is shown from its first
        // row.
        this(context, false, 0);
    }

    public XlsSheetView(Context context, Boolean hasHeaders, int numRows) {
        super(context);
        // Example: numRows 3 with hasHeaders true gives firstRow 4, so view row 0 shows sheet row
        // 4. A negative numRows counts as 0 and a null hasHeaders counts as false.
        firstRow = Math.max(0, numRows) + (hasHeaders != null && hasHeaders ? 1 : 0);

        // density turns dp into pixels; the text size uses scaledDensity so it also follows the
        // user's font scale.
        float density = getResources().getDisplayMetrics().density;
        columnWidth = getResources().getDimension(R.dimen.import_excel_column_width);
        rowHeight = 40 * density;
        cellPadding = 6 * density;

        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(1);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);

        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops any running fling so the grid is caught where it is; returning
                // true is needed for the detector to go on reporting scrolls and flings for this
                // gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are positive when the finger moves left or up, which is
                // the way the offset must grow, so they are passed on unchanged.
                scrollBy((int) distanceX, (int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Fling velocities follow the finger, while the content offset has to move the
                // other way, hence the negation.
                flingBy((int) -velocityX, (int) -velocityY);
                return true;
            }
        });
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
        // Resets to the top-left corner: startScroll with zero distance sets the target to (0, 0),
        // and abortAnimation makes that target the current position at once. requestLayout follows
        // because the measured size depends on the sheet.
        scroller.forceFinished(true);
        scroller.startScroll(0, 0, 0, 0, 0);
        scroller.abortAnimation();
        requestLayout();
        invalidate();
    }

    private int getVisibleRowCount() {
        // Example: 10 sheet rows with firstRow 4 give 6 shown rows; a sheet with fewer rows than
        // firstRow gives 0, not a negative count.
        return sheet != null ? Math.max(0, sheet.getRows() - firstRow) : 0;
    }

    private int getMaxScrollX() {
        // Example: 5 columns of 120 px in a 400 px wide view give a maximum of 200; a grid
        // narrower than the view gives 0.
        return sheet != null ? Math.max(0, (int) (sheet.getColumns() * columnWidth) - getWidth()) : 0;
    }

    private int getMaxScrollY() {
        return Math.max(0, (int) (getVisibleRowCount() * rowHeight) - getHeight());
    }

    /**
     * Moves the grid by the given distances, kept within the sheet.
     */
    @Override
    public void scrollBy(int rightScroll, int bottomScroll) {
        // Both targets are clamped to 0..max before use, so a drag past an edge stops at it.
        int x = Math.max(0, Math.min(scroller.getCurrX() + rightScroll, getMaxScrollX()));
        int y = Math.max(0, Math.min(scroller.getCurrY() + bottomScroll, getMaxScrollY()));
        scroller.forceFinished(true);
        // A zero-length startScroll sets the target, and abortAnimation then jumps the current
        // position to it, so the move happens without an animation.
        scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), x - scroller.getCurrX(), y - scroller.getCurrY(), 0);
        scroller.abortAnimation();
        invalidate();
    }

    /**
     * Starts a fling with the given velocities, in pixels per second towards the right and the
     * bottom.
     */
    public void flingBy(int rightScroll, int bottomScroll) {
        scroller.forceFinished(true);
        // The fling is bounded by the same 0..max ranges as scrollBy; postInvalidateOnAnimation
        // starts the frame loop that computeScroll keeps going.
        scroller.fling(scroller.getCurrX(), scroller.getCurrY(), rightScroll, bottomScroll,
                0, getMaxScrollX(), 0, getMaxScrollY());
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset advances the scroller's current position for this frame and returns
        // false once the fling has ended, which stops the loop.
        if (scroller.computeScrollOffset()) {
            postInvalidateOnAnimation();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // From the first touch on, parents may not intercept, so a scrolling container around the
        // grid does not take over a drag in either direction.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Wraps the grid's size, up to the space offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int columns = sheet != null ? sheet.getColumns() : 0;
        // resolveSize keeps the grid's natural size unless the spec limits it, which lets the view
        // wrap its content while fitting the space offered.
        int width = resolveSize((int) (columns * columnWidth), widthMeasureSpec);
        int height = resolveSize((int) (getVisibleRowCount() * rowHeight), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sheet == null) {
            return;
        }

        int scrollX = scroller.getCurrX();
        int scrollY = scroller.getCurrY();
        int columns = sheet.getColumns();
        int rows = getVisibleRowCount();
        float gridWidth = columns * columnWidth;
        float gridHeight = rows * rowHeight;

        // Example: columnWidth 100, scrollX 250 and width 300 give columns 2 to 5; the last one is
        // cut back to columns - 1 when the sheet is narrower.
        int firstColumn = (int) (scrollX / columnWidth);
        int lastColumn = Math.min(columns - 1, (int) ((scrollX + getWidth()) / columnWidth));
        int firstVisibleRow = (int) (scrollY / rowHeight);
        // With no rows this is -1, so the row loop does not run.
        int lastVisibleRow = Math.min(rows - 1, (int) ((scrollY + getHeight()) / rowHeight));

        canvas.save();
        // After the translation, cells are drawn at grid coordinates and the offsets are applied
        // once here.
        canvas.translate(-scrollX, -scrollY);

        for (int row = firstVisibleRow; row <= lastVisibleRow; row++) {
            float top = row * rowHeight;
            // Each row draws only its top line; the bottom of the last row is drawn after the
            // loop.
            canvas.drawLine(0, top, gridWidth, top, linePaint);
            for (int column = firstColumn; column <= lastColumn; column++) {
                // Adding firstRow turns the view row into a sheet row, which skips the rows the
                // import leaves out.
                Cell cell = sheet.getCell(column, row + firstRow);
                String contents = cell != null ? cell.getContents() : null;
                if (!TextUtils.isEmpty(contents)) {
                    // Long contents are cut with an ellipsis to the column width minus the padding
                    // on both sides.
                    CharSequence text = TextUtils.ellipsize(contents, textPaint, columnWidth - 2 * cellPadding,
                            TextUtils.TruncateAt.END);
                    // Centres the text vertically. Example: rowHeight 40, ascent -14 and descent 4
                    // give a baseline 25 px below the top.
                    float baseline = top + (rowHeight - textPaint.ascent() - textPaint.descent()) / 2;
                    canvas.drawText(text, 0, text.length(), column * columnWidth + cellPadding, baseline, textPaint);
                }
            }
        }
        canvas.drawLine(0, gridHeight, gridWidth, gridHeight, linePaint);
        // Draws the boundary lines of the visible columns, including the right edge of the last
        // visible one, but never past the grid's right edge at index columns.
        for (int column = firstColumn; column <= lastColumn + 1 && column <= columns; column++) {
            float left = column * columnWidth;
            canvas.drawLine(left, 0, left, gridHeight, linePaint);
        }

        // Undoes the translation so the next drawing starts untranslated.
        canvas.restore();
    }
}
