/*
 * On each onDraw, getVisibleEvents collects events through the month cache in getEventsOfMonth,
 * getEventsOfDay picks each column's share, and drawEventsOfDay lays them out and hands each box
 * to drawEvent. Every box drawn is recorded in mEventRects, which the tap handler then searches,
 * so taps match the last frame drawn. Vertical position lives only in mScrollY: drags, flings run
 * by the OverScroller and read back in computeScroll, goToCurrentTime and size changes all pass
 * through setScrollOffset, which clamps it and redraws. Start date, day count and the cache only
 * change state and invalidate; the listeners are called during the next draw.
 */
package com.melsavik.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A week timetable: a header with the visible days, the hours of the day down the left side, and
 * each event as a coloured box in its day's column from its start to its end time, with its name
 * and classroom. Events that overlap share the column side by side. Events are asked for per
 * month from the MonthChangeListener (months 1-based), for the visible months and the months
 * on either side, and kept until refreshEvents. The hours
 * scroll vertically; tapping an event reports it to the EventClickListener. The first visible
 * day is set with setStartDate, which also tells the WeekChangeListener.
 */
public class WeekView extends View {

    /** Told when an event box is tapped, with the box's position in this view. */
    public interface EventClickListener {
        /**
         * eventRect is a copy, so changing it does not move the stored box.
         */
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    /** Gives the events of a month; newMonth is 1-based (1 = January). */
    public interface MonthChangeListener {
        /**
         * A null return counts as no events; what is returned is kept until refreshEvents.
         */
        List<WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }

    /** Told the first visible day whenever it changes. */
    public interface WeekChangeListener {
        /**
         * start is a copy set to midnight.
         */
        void onWeekChange(Calendar start);
    }

    /**
     * The grid is HOURS * mHourHeight tall, e.g. 24 * 50dp = 1200dp, which getMaxScroll measures
     * against the view height.
     */
    private static final int HOURS = 24;

    private EventClickListener mEventClickListener;
    private MonthChangeListener mMonthChangeListener;
    private WeekChangeListener mWeekChangeListener;

    /**
     * Kept at least 1 by setNumberOfVisibleDays, so the division in onDraw that gives dayWidth
     * never divides by zero.
     */
    private int mNumberOfVisibleDays = 7;
    /**
     * Always a midnight-cleared calendar owned by this view, so getEventsOfDay treats it as the
     * start of a day.
     */
    private Calendar mStartDate;

    /** Events per month, keyed year * 12 + month (0-based). */
    private final Map<Integer, List<WeekViewEvent>> mEventsByMonth = new HashMap<>();
    /** Boxes drawn in the last onDraw, used to find the tapped event. */
    private final List<EventRect> mEventRects = new ArrayList<>();

    private final float mDensity;
    /**
     * Sizes in pixels: with density 2, an hour is 100px, the header 80px, the time column 96px and
     * the event padding 4px.
     */
    private final float mHourHeight;
    private final float mHeaderHeight;
    private final float mTimeColumnWidth;
    private final float mEventPadding;

    private final Paint mLinePaint = new Paint();
    private final Paint mHeaderBackgroundPaint = new Paint();
    private final Paint mTodayBackgroundPaint = new Paint();
    private final Paint mEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mHeaderTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTimeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private final OverScroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * Pixels of the grid hidden above the header; 0 shows midnight at the top, and setScrollOffset
     * keeps it between 0 and getMaxScroll.
     */
    private float mScrollY = 0;

    /**
     * Pairs an event with its box in view coordinates at draw time, scroll included, so a tap is
     * tested against the box where it was drawn.
     */
    private static class EventRect {
        final WeekViewEvent event;
        final RectF rect;

        EventRect(WeekViewEvent event, RectF rect) {
            this.event = event;
            this.rect = rect;
        }
    }

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mDensity = getResources().getDisplayMetrics().density;
        mHourHeight = 50 * mDensity;
        mHeaderHeight = 40 * mDensity;
        mTimeColumnWidth = 48 * mDensity;
        mEventPadding = 2 * mDensity;

        mLinePaint.setColor(Color.rgb(230, 230, 230));
        mLinePaint.setStrokeWidth(1);
        mHeaderBackgroundPaint.setColor(Color.WHITE);
        mTodayBackgroundPaint.setColor(Color.rgb(245, 245, 250));
        mHeaderTextPaint.setColor(Color.DKGRAY);
        // Text sizes use scaledDensity so they follow the user's font scale, while the dimensions
        // above use plain density.
        mHeaderTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mHeaderTextPaint.setTextAlign(Paint.Align.CENTER);
        mTimeTextPaint.setColor(Color.GRAY);
        mTimeTextPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        mTimeTextPaint.setTextAlign(Paint.Align.RIGHT);
        mEventTextPaint.setColor(Color.WHITE);
        mEventTextPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);

        // The WeekChangeListener is not told of this first start day; only setStartDate notifies
        // it.
        mStartDate = today();
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching stops a running fling; returning true is needed for the detector to
                // receive the rest of the gesture.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, so adding it scrolls towards
                // later hours.
                setScrollOffset(mScrollY + distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated so an upward flick moves towards later hours; the fling
                // is bounded to 0..getMaxScroll and its positions are read back in computeScroll.
                mScroller.fling(0, (int) mScrollY, 0, (int) -velocityY, 0, 0, 0, (int) getMaxScroll());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mEventClickListener != null) {
                    // Boxes drawn later lie on top, so they are searched first.
                    for (int i = mEventRects.size() - 1; i >= 0; i--) {
                        EventRect eventRect = mEventRects.get(i);
                        // Taps on the header are ignored even where a box scrolled under it
                        // extends there, since the header is drawn over it.
                        if (e.getY() >= mHeaderHeight && eventRect.rect.contains(e.getX(), e.getY())) {
                            playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            mEventClickListener.onEventClick(eventRect.event, new RectF(eventRect.rect));
                            return true;
                        }
                    }
                }
                // Also false when there is no listener, so the event falls through to the view's
                // own handling.
                return false;
            }
        });
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setMonthChangeListener(MonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    public void setWeekChangeListener(WeekChangeListener listener) {
        mWeekChangeListener = listener;
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        mNumberOfVisibleDays = Math.max(1, numberOfVisibleDays);
        invalidate();
    }

    /**
     * Shows the days from the given day on; its time of day is ignored.
     */
    public void setStartDate(Calendar startDate) {
        // Cloning leaves the caller's calendar untouched, and clearing the time makes day
        // boundaries fall at midnight.
        Calendar start = (Calendar) startDate.clone();
        clearTime(start);
        mStartDate = start;
        if (mWeekChangeListener != null) {
            mWeekChangeListener.onWeekChange((Calendar) start.clone());
        }
        invalidate();
    }

    /**
     * Forgets the loaded events and asks the MonthChangeListener again.
     */
    public void refreshEvents() {
        // With the cache empty, the next onDraw calls getEventsOfMonth, which asks the listener
        // again for each month it needs.
        mEventsByMonth.clear();
        invalidate();
    }

    /**
     * Scrolls so that the current hour is near the top.
     */
    public void goToCurrentTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        mScroller.forceFinished(true);
        // At 14:xx this scrolls to 13 * mHourHeight, leaving the previous hour visible; before
        // 1:00 it stays at 0, and late hours are clamped by setScrollOffset.
        setScrollOffset(Math.max(0, hour - 1) * mHourHeight);
    }

    private float getMaxScroll() {
        // With density 2 and a height of 800px: 24 * 100 - (800 - 80) = 1680px; a view taller than
        // the grid gives 0.
        return Math.max(0, HOURS * mHourHeight - (getHeight() - mHeaderHeight));
    }

    private void setScrollOffset(float scrollY) {
        mScrollY = Math.max(0, Math.min(scrollY, getMaxScroll()));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // True while a fling is running; each frame copies its position and asks for the next
        // frame until it stops.
        if (mScroller.computeScrollOffset()) {
            setScrollOffset(mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops a scrolling parent from taking over vertical drags meant for the hour grid.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The maximum scroll depends on the height, so the current offset is clamped again after a
        // resize.
        setScrollOffset(mScrollY);
    }

    private static Calendar today() {
        Calendar today = Calendar.getInstance();
        clearTime(today);
        return today;
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The loaded events of the month of the given day, asking the listener the first time.
     */
    private List<WeekViewEvent> getEventsOfMonth(Calendar day) {
        // Year * 12 + 0-based month makes consecutive months consecutive keys, so December and the
        // next January differ by 1 and key ± 1 crosses year ends.
        int key = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
        List<WeekViewEvent> events = mEventsByMonth.get(key);
        // An empty list is cached even when there is no listener, the listener returns null or the
        // view is in edit mode, so that month is not asked again until refreshEvents.
        if (events == null) {
            events = new ArrayList<>();
            if (mMonthChangeListener != null && !isInEditMode()) {
                // Calendar.MONTH is 0-based; the listener takes 1-based months.
                List<WeekViewEvent> loaded = mMonthChangeListener.onMonthChange(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1);
                if (loaded != null) {
                    events.addAll(loaded);
                }
            }
            mEventsByMonth.put(key, events);
        }
        return events;
    }

    /**
     * The events of the months the visible days fall in and of the months before and after them,
     * so that events loaded with the neighbouring month are found too. An event that two months
     * both return (same id, name, start and end) is kept once.
     */
    private List<WeekViewEvent> getVisibleEvents() {
        List<Integer> months = new ArrayList<>();
        Calendar day = (Calendar) mStartDate.clone();
        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            int key = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
            // Neighbouring months are added so events returned with another month but falling on a
            // visible day are found; a week spanning two months asks four months.
            for (int month = key - 1; month <= key + 1; month++) {
                if (!months.contains(month)) {
                    months.add(month);
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        List<WeekViewEvent> events = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int month : months) {
            // The day of month is set to 1 before the month so that a start day such as the 31st
            // cannot roll into the following month when the month is changed.
            Calendar monthDay = (Calendar) mStartDate.clone();
            monthDay.set(Calendar.DAY_OF_MONTH, 1);
            // month / 12 and month % 12 recover the year and 0-based month from the key.
            monthDay.set(Calendar.YEAR, month / 12);
            monthDay.set(Calendar.MONTH, month % 12);
            for (WeekViewEvent event : getEventsOfMonth(monthDay)) {
                // A missing start or end counts as 0 in the key.
                String key = event.getId() + "|" + event.getName() + "|"
                        + (event.getStartTime() != null ? event.getStartTime().getTimeInMillis() : 0) + "|"
                        + (event.getEndTime() != null ? event.getEndTime().getTimeInMillis() : 0);
                if (seen.add(key)) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    /**
     * The events among visibleEvents that take up part of the given day.
     */
    private List<WeekViewEvent> getEventsOfDay(Calendar day, List<WeekViewEvent> visibleEvents) {
        // day is a midnight, so [dayStart, dayEnd) is the whole calendar day.
        long dayStart = day.getTimeInMillis();
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = next.getTimeInMillis();

        List<WeekViewEvent> events = new ArrayList<>();
        for (WeekViewEvent event : visibleEvents) {
            // Events without a start or end are never drawn.
            if (event.getStartTime() == null || event.getEndTime() == null) {
                continue;
            }
            long start = event.getStartTime().getTimeInMillis();
            // An end before the start is treated as equal to it, making the event instantaneous.
            long end = Math.max(start, event.getEndTime().getTimeInMillis());
            // Half-open overlap test: an event ending exactly at midnight is not shown on the next
            // day, while a zero-length event at midnight shows on the day it starts.
            if (start < dayEnd && (end > dayStart || (start == end && start >= dayStart))) {
                events.add(event);
            }
        }
        return events;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mEventRects.clear();

        float width = getWidth();
        float height = getHeight();
        // E.g. 1000px wide with a 96px time column and 7 days gives about 129px per day.
        float dayWidth = (width - mTimeColumnWidth) / mNumberOfVisibleDays;
        // The y of the midnight line; it goes negative as the grid scrolls up.
        float gridTop = mHeaderHeight - mScrollY;

        List<WeekViewEvent> visibleEvents = getVisibleEvents();
        Calendar day;

        Calendar today = today();
        canvas.save();
        // The clip keeps scrolled grid lines and events out of the header area, which is drawn
        // after restore.
        canvas.clipRect(0, mHeaderHeight, width, height);

        // Hour lines and labels.
        for (int hour = 0; hour < HOURS; hour++) {
            float y = gridTop + hour * mHourHeight;
            canvas.drawLine(mTimeColumnWidth, y, width, y, mLinePaint);
            // Each label sits right-aligned 4dp left of the grid, just below its hour line.
            canvas.drawText(String.format(Locale.getDefault(), "%d:00", hour), mTimeColumnWidth - 4 * mDensity,
                    y + mTimeTextPaint.getTextSize(), mTimeTextPaint);
        }

        day = (Calendar) mStartDate.clone();
        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            float left = mTimeColumnWidth + i * dayWidth;
            // Today's background covers the hour lines drawn in the first loop, so they are drawn
            // again inside its column.
            if (sameDay(day, today)) {
                canvas.drawRect(left, mHeaderHeight, left + dayWidth, height, mTodayBackgroundPaint);
                for (int hour = 0; hour < HOURS; hour++) {
                    float y = gridTop + hour * mHourHeight;
                    canvas.drawLine(left, y, left + dayWidth, y, mLinePaint);
                }
            }
            canvas.drawLine(left, mHeaderHeight, left, height, mLinePaint);
            // getEventsOfDay returns a new list, which drawEventsOfDay sorts in place.
            drawEventsOfDay(canvas, day, getEventsOfDay(day, visibleEvents), left, dayWidth, gridTop);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        canvas.restore();

        // Header with the day names and dates.
        canvas.drawRect(0, 0, width, mHeaderHeight, mHeaderBackgroundPaint);
        SimpleDateFormat format = new SimpleDateFormat("EEE d", Locale.getDefault());
        day = (Calendar) mStartDate.clone();
        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            float centerX = mTimeColumnWidth + (i + 0.5f) * dayWidth;
            // Set for every day, so only today's header is bold.
            mHeaderTextPaint.setFakeBoldText(sameDay(day, today));
            canvas.drawText(format.format(day.getTime()), centerX,
                    (mHeaderHeight + mHeaderTextPaint.getTextSize()) / 2, mHeaderTextPaint);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        canvas.drawLine(0, mHeaderHeight, width, mHeaderHeight, mLinePaint);
    }

    /**
     * Draws the day's events in its column. Events that overlap in time are put in separate
     * columns of equal width, in order of their start.
     */
    private void drawEventsOfDay(Canvas canvas, Calendar day, List<WeekViewEvent> events, float left,
                                 float dayWidth, float gridTop) {
        // getEventsOfDay drops events without times, so getStartTime is never null here.
        java.util.Collections.sort(events, new java.util.Comparator<WeekViewEvent>() {
            @Override
            public int compare(WeekViewEvent a, WeekViewEvent b) {
                return a.getStartTime().compareTo(b.getStartTime());
            }
        });

        long dayStart = day.getTimeInMillis();
        // A fixed 24-hour span converts milliseconds into pixels.
        long dayLength = 24L * 60 * 60 * 1000;

        // Groups of events linked by overlaps; each group is laid out in its own set of columns.
        int index = 0;
        while (index < events.size()) {
            List<WeekViewEvent> group = new ArrayList<>();
            // The latest end seen in the current group.
            long groupEnd = Long.MIN_VALUE;
            while (index < events.size()) {
                WeekViewEvent event = events.get(index);
                long start = event.getStartTime().getTimeInMillis();
                // Events are sorted by start, so once one starts at or after every end in the
                // group, no later event can overlap the group either.
                if (!group.isEmpty() && start >= groupEnd) {
                    break;
                }
                group.add(event);
                // start + 1 gives zero-length events a 1ms extent: two such events at 10:00 both
                // fall in the group and get separate columns.
                groupEnd = Math.max(groupEnd, Math.max(start + 1, event.getEndTime().getTimeInMillis()));
                index++;
            }

            // Each event goes in the first column whose last event has ended.
            List<Long> columnEnds = new ArrayList<>();
            int[] columns = new int[group.size()];
            for (int i = 0; i < group.size(); i++) {
                WeekViewEvent event = group.get(i);
                long start = event.getStartTime().getTimeInMillis();
                long end = Math.max(start + 1, event.getEndTime().getTimeInMillis());
                int column = 0;
                // columnEnds holds the end of the last event placed in each column; the first
                // column that has ended by this start is reused. A 9-11, B 10-12, C 11-13 gives
                // columns 0, 1 and 0.
                while (column < columnEnds.size() && columnEnds.get(column) > start) {
                    column++;
                }
                if (column == columnEnds.size()) {
                    columnEnds.add(end);
                } else {
                    columnEnds.set(column, end);
                }
                columns[i] = column;
            }

            // Every event in the group gets the same width, even one that overlaps nothing else in
            // it.
            float columnWidth = dayWidth / columnEnds.size();
            for (int i = 0; i < group.size(); i++) {
                WeekViewEvent event = group.get(i);
                // Clipping to the day makes an event running past midnight fill to the column's
                // top or bottom.
                long start = Math.max(dayStart, event.getStartTime().getTimeInMillis());
                long end = Math.min(dayStart + dayLength, event.getEndTime().getTimeInMillis());
                // E.g. 10:30 with 100px hours lies 10.5 * 100 = 1050px below gridTop.
                float top = gridTop + (start - dayStart) * HOURS * mHourHeight / dayLength;
                float bottom = gridTop + (end - dayStart) * HOURS * mHourHeight / dayLength;
                // Very short events still get a box tall enough to tap.
                bottom = Math.max(bottom, top + mHourHeight / 4);

                // The padding insets all four sides; the same rect is stored for tap tests.
                RectF rect = new RectF(left + columns[i] * columnWidth + mEventPadding, top + mEventPadding,
                        left + (columns[i] + 1) * columnWidth - mEventPadding, bottom - mEventPadding);
                drawEvent(canvas, event, rect);
                mEventRects.add(new EventRect(event, rect));
            }
        }
    }

    private void drawEvent(Canvas canvas, WeekViewEvent event, RectF rect) {
        // A colour of 0 counts as unset and is drawn grey.
        mEventPaint.setColor(event.getColor() != 0 ? event.getColor() : Color.GRAY);
        canvas.drawRoundRect(rect, 3 * mDensity, 3 * mDensity, mEventPaint);

        float textWidth = rect.width() - 2 * mEventPadding;
        // Columns too narrow for the padding get the box without text.
        if (textWidth <= 0) {
            return;
        }
        float lineHeight = mEventTextPaint.getTextSize() * 1.2f;
        // The first baseline lies one text size below the padded top.
        float y = rect.top + mEventPadding + mEventTextPaint.getTextSize();

        mEventTextPaint.setFakeBoldText(true);
        // Each line is drawn only when its baseline fits in the box, so short boxes may show just
        // the name or nothing.
        if (event.getName() != null && y <= rect.bottom) {
            CharSequence name = TextUtils.ellipsize(event.getName(), mEventTextPaint, textWidth, TextUtils.TruncateAt.END);
            canvas.drawText(name, 0, name.length(), rect.left + mEventPadding, y, mEventTextPaint);
            y += lineHeight;
        }
        mEventTextPaint.setFakeBoldText(false);
        if (!TextUtils.isEmpty(event.getClassroom()) && y <= rect.bottom) {
            CharSequence classroom = TextUtils.ellipsize(event.getClassroom(), mEventTextPaint, textWidth, TextUtils.TruncateAt.END);
            canvas.drawText(classroom, 0, classroom.length(), rect.left + mEventPadding, y, mEventTextPaint);
        }
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Same year and day of year means the same calendar day.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
