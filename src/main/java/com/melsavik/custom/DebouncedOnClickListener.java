package com.melsavik.custom;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A click listener that ignores repeated clicks: a click on a view reaches onDebouncedClick only
 * if at least minimumIntervalMillis have passed since the last accepted click on that same view.
 * The first click on a view always passes.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener {

    private final long minimumIntervalMillis;

    /** Time of the last accepted click per view; views are not kept alive by it. */
    private final Map<View, Long> lastClickMap = new WeakHashMap<>();

    public DebouncedOnClickListener(long minimumIntervalMillis) {
        this.minimumIntervalMillis = minimumIntervalMillis;
    }

    /**
     * Called for each click that is not a repeat within the interval.
     */
    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View clickedView) {
        Long previousClickTimestamp = lastClickMap.get(clickedView);
        long currentTimestamp = SystemClock.uptimeMillis();

        if (previousClickTimestamp == null || currentTimestamp - previousClickTimestamp >= minimumIntervalMillis) {
            lastClickMap.put(clickedView, currentTimestamp);
            onDebouncedClick(clickedView);
        }
    }
}
