package com.melsavik.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

/**
 * A ListView whose rows are put in order by dragging: a long press on an enabled row picks it
 * up, and moving the finger over other rows moves it there, one step at a time. The list given to
 * setListItems must be the list the adapter shows; it is reordered in place and is what
 * getSortedListItems returns.
 */
public class SortListView<T> extends ListView {

    private List<T> listItems;
    private int dragPosition = INVALID_POSITION;

    public SortListView(Context context) {
        super(context);
        init();
    }

    public SortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ListAdapter adapter = getAdapter();
                if (listItems == null || adapter == null || !adapter.isEnabled(position)
                        || position >= listItems.size()) {
                    return false;
                }
                dragPosition = position;
                setItemChecked(position, true);
                return true;
            }
        });
    }

    public void setListItems(List<T> listItems) {
        this.listItems = listItems;
    }

    public List<T> getSortedListItems() {
        return listItems;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION && position < listItems.size() && position != dragPosition) {
                    moveItem(dragPosition, position);
                    dragPosition = position;
                    setItemChecked(position, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                return true;
            default:
                return true;
        }
    }

    /**
     * Moves the item at from to position to, shifting the items between them by one.
     */
    private void moveItem(int from, int to) {
        int step = to > from ? 1 : -1;
        for (int i = from; i != to; i += step) {
            Collections.swap(listItems, i, i + step);
        }
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
