package com.melsavik.custom;

/**
 * Told each time an ObservableHorizontalScrollView's scroll position changes, with the new and
 * the previous offsets.
 */
public interface HorizontalScrollViewListener {
    void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
