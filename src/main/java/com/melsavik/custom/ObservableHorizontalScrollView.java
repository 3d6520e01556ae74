/*
 * Forwards each change of the scroll offset to up to two listeners: a HorizontalScrollViewListener
 * set with setScrollViewListener, and a ScrollListener held for the ScrollNotifier interface. The
 * two are independent and optional; each setter replaces the previous listener of its kind, and
 * passing null stops that kind of report.
 */
package com.melsavik.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.melsavik.helper.ScrollListener;
import com.melsavik.helper.ScrollNotifier;

/**
 * A HorizontalScrollView that reports every change of its scroll position to a listener, so
 * another view can follow it (also as a ScrollNotifier, for ScrollManager).
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView implements ScrollNotifier {

    private HorizontalScrollViewListener scrollViewListener = null;
    private ScrollListener scrollListener = null;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(HorizontalScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The base class handles the scroll first; then the scroll view listener is told before
        // the ScrollListener.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public ScrollListener getScrollListener() {
        return scrollListener;
    }
}
