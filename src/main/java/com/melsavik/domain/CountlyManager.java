package com.melsavik.domain;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records analytics events. Events are kept in memory and written to the log; nothing is sent
 * anywhere. Timed events run from startEvent to endEvent, and cancelEvent drops one unrecorded.
 */
public class CountlyManager {

    private static final String TAG = "CountlyManager";

    private static volatile CountlyManager sSoleInstance;

    /**
     * Start time (elapsed realtime, ms) of each timed event still running.
     */
    private final Map<String, Long> runningEvents = new HashMap<>();

    /**
     * Every recorded event, oldest first: the name, plus the duration in ms for timed events.
     */
    private final List<String> recordedEvents = new ArrayList<>();

    private CountlyManager() {
    }

    public static CountlyManager getInstance() {
        if (sSoleInstance == null) {
            synchronized (CountlyManager.class) {
                if (sSoleInstance == null) {
                    sSoleInstance = new CountlyManager();
                }
            }
        }
        return sSoleInstance;
    }

    /**
     * Records a single event now.
     */
    public synchronized void trackEvent(String key) {
        record(key);
    }

    /**
     * Starts timing an event; starting it again restarts the time.
     */
    public synchronized void startEvent(String key) {
        runningEvents.put(key, SystemClock.elapsedRealtime());
    }

    /**
     * Records a timed event with the time since startEvent. An event that was not started is
     * recorded without a duration.
     */
    public synchronized void endEvent(String key) {
        Long start = runningEvents.remove(key);
        if (start == null) {
            record(key);
        } else {
            record(key + " (" + (SystemClock.elapsedRealtime() - start) + " ms)");
        }
    }

    /**
     * Drops a timed event without recording it.
     */
    public synchronized void cancelEvent(String key) {
        runningEvents.remove(key);
    }

    /**
     * The events recorded so far in this process.
     */
    public synchronized List<String> getRecordedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(recordedEvents));
    }

    private void record(String event) {
        recordedEvents.add(event);
        Log.i(TAG, "event: " + event);
    }
}
