package com.melsavik.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melsavik.additio.R;

/**
 * A ListView whose rows open sideways to show their delete button (the view with id
 * R.id.btn_delete), which stays hidden while a row is closed. Swiping a row to the left opens it
 * and swiping it to the right closes it; swipeAllItems opens or closes every row at once. With
 * setOffsetLeft, an open row's delete button takes the row's width less that offset, so the rest
 * of the row keeps offsetLeft pixels. Adapters call recycle from getView so a reused row shows the
 * state of its position.
 */
public class SwipeListView extends ListView {

    private final SparseBooleanArray openedItems = new SparseBooleanArray();
    private SwipeListViewListener swipeListViewListener;
    private float offsetLeft = 0;

    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping = false;
    private int itemCount = 0;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Open state is keyed by position, so it is dropped once rows are added or removed.
            if (getItemCount() != itemCount) {
                openedItems.clear();
            }
            itemCount = getItemCount();
            if (swipeListViewListener != null) {
                swipeListViewListener.onListChanged();
            }
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    /**
     * How much of an open row stays beside its delete button, in pixels; 0 leaves the button its
     * own width.
     */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        openedItems.clear();
        super.setAdapter(adapter);
        itemCount = getItemCount();
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
    }

    /**
     * Shows the row at position open or closed as its position is; called from the adapter's
     * getView with the row it returns.
     */
    public void recycle(View convertView, int position) {
        applyState(convertView, openedItems.get(position, false));
    }

    /**
     * Opens every row when none is open, otherwise closes them all.
     */
    public void swipeAllItems() {
        boolean anyOpened = false;
        for (int i = 0; i < openedItems.size(); i++) {
            anyOpened |= openedItems.valueAt(i);
        }

        if (anyOpened) {
            closeAllItems();
        } else {
            int count = getItemCount();
            for (int position = 0; position < count; position++) {
                setOpened(position, true);
            }
        }
    }

    public void closeAllItems() {
        int count = getItemCount();
        for (int position = 0; position < count; position++) {
            if (openedItems.get(position, false)) {
                setOpened(position, false);
            }
        }
        openedItems.clear();
    }

    /** Rows of the adapter, without header and footer views. */
    private int getItemCount() {
        ListAdapter adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private void setOpened(int position, boolean opened) {
        if (swipeListViewListener != null) {
            if (opened) {
                swipeListViewListener.onStartOpen(position, 0, false);
            } else {
                swipeListViewListener.onStartClose(position, false);
            }
        }

        openedItems.put(position, opened);
        View row = getRowAt(position);
        if (row != null) {
            applyState(row, opened);
        }

        if (swipeListViewListener != null) {
            if (opened) {
                swipeListViewListener.onOpened(position, false);
            } else {
                swipeListViewListener.onClosed(position, false);
            }
        }
    }

    /** The row view on screen for an adapter position, or null when it is not shown. */
    private View getRowAt(int position) {
        int index = position + getHeaderViewsCount() - getFirstVisiblePosition();
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    private void applyState(View row, boolean opened) {
        View back = row != null ? row.findViewById(R.id.btn_delete) : null;
        if (back == null) {
            return;
        }
        if (opened && offsetLeft > 0 && row.getWidth() > 0) {
            ViewGroup.LayoutParams params = back.getLayoutParams();
            if (params != null) {
                params.width = Math.max(0, Math.round(row.getWidth() - offsetLeft));
                back.setLayoutParams(params);
            }
        }
        back.setVisibility(opened ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (swipeListViewListener != null) {
            swipeListViewListener.onClickFrontView(position - getHeaderViewsCount());
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                downPosition = pointToPosition((int) downX, (int) downY) - getHeaderViewsCount();
                if (downPosition < 0 || downPosition >= getItemCount()) {
                    downPosition = INVALID_POSITION;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startSwipeIfHorizontal(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * A drag becomes a swipe when it moves sideways more than the touch slop and more than it
     * moves up or down.
     */
    private boolean startSwipeIfHorizontal(MotionEvent ev) {
        if (!swiping && downPosition != INVALID_POSITION) {
            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            if (dx > touchSlop && dx > dy) {
                swiping = true;
                requestDisallowInterceptTouchEvent(true);
            }
        }
        return swiping;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping && startSwipeIfHorizontal(ev)) {
            // The list stops treating this gesture as a scroll, press or click.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }

        if (!swiping) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (swipeListViewListener != null) {
                    swipeListViewListener.onMove(downPosition, ev.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // To the left opens the row, to the right closes it.
                boolean open = ev.getX() < downX;
                if (open != openedItems.get(downPosition, false)) {
                    setOpened(downPosition, open);
                }
                swiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                return true;
            default:
                return true;
        }
    }
}
