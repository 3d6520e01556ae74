package com.melsavik.helper;

import android.view.View;

/**
 * Listener notified when the scroll position of a view changes.
 */

public interface ScrollListener {

    /**
     * Called when the scroll position of the given view changes.
     *
     * @param scrollView the scrolled view
     * @param x          the new horizontal scroll position
     * @param y          the new vertical scroll position
     * @param oldX       the previous horizontal scroll position
     * @param oldY       the previous vertical scroll position
     */
    public void onScrollChanged(View scrollView, int x, int y, int oldX, int oldY);

}
