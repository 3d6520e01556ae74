/*
 * A sheet view for picking import fields. It ignores fling requests and, after each scroll,
 * reports the scroller's current horizontal position to an optional ScrollListener.
 */
package com.melsavik.widgets;

import android.content.Context;

import com.melsavik.dialog.StudentImportExcelDlgFieldPager;

public class XlsFieldView extends XlsSheetView {
    public interface ScrollListener {
        void scrollCallback(int position);
    }

    public ScrollListener getListener() {
        return listener;
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    private ScrollListener listener;

    public XlsFieldView(Context context, Boolean hasHeaders, int numRows) {
        this(context, hasHeaders, numRows, null);
    }

    /**
     * The pager passed in is stored as the ScrollListener. A null pager leaves scrolling
     * unreported.
     */
    public XlsFieldView(Context context, Boolean hasHeaders, int numRows, StudentImportExcelDlgFieldPager listener) {
        super(context, hasHeaders, numRows);
        this.listener = listener;
    }

    public XlsFieldView(Context context){
        super(context);
    }

    @Override
    public void flingBy(int rightScroll, int bottomScroll){}

    @Override
    public void scrollBy(int rightScroll, int bottomScroll){
        super.scrollBy(rightScroll, bottomScroll);
        if (listener != null) {
            // The position is read after super.scrollBy has moved the scroller.
            listener.scrollCallback(scroller.getCurrX());
        }
    }
}
