/*
 * Declares a setter and getter pair for a ScrollListener on implementing classes.
 */
package com.melsavik.helper;

public interface ScrollNotifier {

    void setScrollListener(ScrollListener scrollListener);

    ScrollListener getScrollListener();

}
