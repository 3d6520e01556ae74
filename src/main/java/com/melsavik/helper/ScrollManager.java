package com.melsavik.helper;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps several scroll views at the same scroll position: when one of them scrolls, the others
 * are moved to the same x and y.
 */
public class ScrollManager implements ScrollListener {

    private final List<ScrollNotifier> clients = new ArrayList<>();

    /**
     * Set while the other clients are being moved, so the scroll events they raise in turn are not
     * passed on again.
     */
    private boolean isSyncing = false;

    /**
     * The client must be a View. This manager becomes its scroll listener, replacing any other.
     */
    public void addScrollClient(ScrollNotifier client) {
        clients.add(client);
        client.setScrollListener(this);
    }

    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldX, int oldY) {
        if (isSyncing) {
            return;
        }

        isSyncing = true;
        try {
            for (ScrollNotifier client : clients) {
                View view = (View) client;
                if (view != scrollView) {
                    view.scrollTo(x, y);
                }
            }
        } finally {
            isSyncing = false;
        }
    }

}
