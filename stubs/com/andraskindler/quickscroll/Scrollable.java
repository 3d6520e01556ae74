// Stand-in for the quick scroll library's Scrollable: what an adapter tells the fast-scroll indicator.
package com.andraskindler.quickscroll;

/**
 * Implemented by adapters that feed a quick scroll indicator.
 */
public interface Scrollable {

    /** The indicator text for a position. */
    String getIndicatorForPosition(int childposition, int groupposition);

    /** The list position to scroll to for a position of the scroll bar. */
    int getScrollPosition(int childposition, int groupposition);
}
