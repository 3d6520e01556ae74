package com.melsavik.custom.draggable;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user drag a view with a finger, kept inside the area of the view it is placed in (its
 * x and y are relative to that view): the view follows the finger from where it was touched and
 * never leaves the area. The listener is told when a drag starts and ends.
 */
public class OnDragTouchListener implements View.OnTouchListener {

    /**
     * Told when the dragged view is picked up and when it is let go.
     */
    public interface OnDragActionListener {
        void onDragStart(View view);

        void onDragEnd(View view);
    }

    private final View mView;
    private final View mParent;
    private final OnDragActionListener mOnDragActionListener;

    private boolean isDragging = false;
    private float maxLeft;
    private float maxRight;
    private float maxTop;
    private float maxBottom;
    /** Distance from the touch point to the view's position when the drag started. */
    private float dX;
    private float dY;

    public OnDragTouchListener(View view, View parent, OnDragActionListener onDragActionListener) {
        mView = view;
        mParent = parent;
        mOnDragActionListener = onDragActionListener;
    }

    /**
     * Reads the parent's area again, e.g. after it was resized by a rotation.
     */
    public void updateBounds() {
        maxLeft = 0;
        maxTop = 0;
        maxRight = mParent.getWidth();
        maxBottom = mParent.getHeight();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                updateBounds();
                dX = mView.getX() - event.getRawX();
                dY = mView.getY() - event.getRawY();
                if (mOnDragActionListener != null) {
                    mOnDragActionListener.onDragStart(mView);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging) {
                    return false;
                }
                float newX = event.getRawX() + dX;
                float newY = event.getRawY() + dY;
                // Kept inside the parent: at most its width and height minus the view's.
                newX = Math.max(maxLeft, Math.min(newX, maxRight - mView.getWidth()));
                newY = Math.max(maxTop, Math.min(newY, maxBottom - mView.getHeight()));
                mView.setX(newX);
                mView.setY(newY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isDragging) {
                    return false;
                }
                isDragging = false;
                if (mOnDragActionListener != null) {
                    mOnDragActionListener.onDragEnd(mView);
                }
                return true;
            default:
                return false;
        }
    }
}
