/*
 * Measures its one child without a size limit in either direction and scrolls over it, keeping
 * every offset between 0 and the child's size less this view's size. onInterceptTouchEvent takes
 * the gesture from the child once two fingers are down or a finger moves past the touch slop.
 * onTouchEvent then feeds each event to the pinch detector and the velocity tracker and scrolls by
 * the finger's movement. On release it may start a fling on mScroller, which computeScroll plays
 * frame by frame through the clamping scrollTo. mScale is shared by setScale and the pinch
 * listener.
 */
package com.melsavik.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A scroll view for one child larger than itself in both directions: it drags and flings
 * horizontally and vertically at once. A two-finger pinch changes the scale (from 0.5 to 2, see
 * setScale) and reports it to the ScaleCallback, which resizes the content; the view itself does
 * not scale its child.
 */
public class TwoDScrollView extends FrameLayout {

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 2f;

    /**
     * Told the new scale while a pinch goes on, and when the pinch ends.
     */
    public interface ScaleCallback {
        void onScale(float scale);

        void onScaleEnd();
    }

    /**
     * Drives both smoothScrollTo and flings; computeScroll reads its current position on each
     * frame.
     */
    private OverScroller mScroller;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Obtained on the first touch event of a gesture and recycled in endDrag, so each gesture's
     * velocity is measured from fresh samples.
     */
    private VelocityTracker mVelocityTracker;
    private ScaleCallback mScaleCallback;
    /**
     * Running pinch scale, multiplied by each step's factor and clamped: at 1.8, a factor of 1.25
     * gives 2.25, which is stored as 2.
     */
    private float mScale = 1f;

    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    /**
     * Point from which the next move's scroll amount is measured; both touch handlers update it.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Set by either touch handler once the slop is passed, or at once on a down during a fling;
     * cleared on up, cancel and in endDrag.
     */
    private boolean mIsBeingDragged = false;

    public TwoDScrollView(Context context) {
        super(context);
        init(context);
    }

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TwoDScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScroller = new OverScroller(context);
        setFocusable(true);
        setWillNotDraw(false);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                if (mScaleCallback != null) {
                    mScaleCallback.onScale(mScale);
                }
                // Returning true makes the detector measure the next factor from this event, so
                // successive factors multiply into mScale.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mScaleCallback != null) {
                    mScaleCallback.onScaleEnd();
                }
            }
        });
    }

    public void setScaleCallback(ScaleCallback scaleCallback) {
        mScaleCallback = scaleCallback;
    }

    /**
     * The scale that the next pinch starts from, kept between 0.5 and 2.
     */
    public void setScale(float scale) {
        // Only stores the value; the callback is not told until the next pinch.
        mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    // The child is measured at its own size in both directions, so it may be larger than this
    // view.

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // Margins and the parent's size play no part, so the child may end up larger than this
        // view.
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        child.measure(getUnboundedSpec(lp.width), getUnboundedSpec(lp.height));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        child.measure(getUnboundedSpec(lp.width), getUnboundedSpec(lp.height));
    }

    /**
     * A fixed size such as 300 becomes EXACTLY 300; MATCH_PARENT and WRAP_CONTENT, both negative,
     * become UNSPECIFIED, letting the child choose its own size.
     */
    private static int getUnboundedSpec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    private int getScrollRangeX() {
        // A child 1200 wide in a view 800 wide gives 400; a narrower child, or no child, gives 0.
        return getChildCount() > 0 ? Math.max(0, getChildAt(0).getWidth() - getWidth()) : 0;
    }

    private int getScrollRangeY() {
        return getChildCount() > 0 ? Math.max(0, getChildAt(0).getHeight() - getHeight()) : 0;
    }

    /**
     * Scrolls to x, y, kept within the child.
     */
    @Override
    public void scrollTo(int x, int y) {
        // View.scrollBy goes through this method, so drag scrolling is clamped here too.
        super.scrollTo(Math.max(0, Math.min(x, getScrollRangeX())), Math.max(0, Math.min(y, getScrollRangeY())));
    }

    public void smoothScrollTo(int x, int y) {
        int targetX = Math.max(0, Math.min(x, getScrollRangeX()));
        int targetY = Math.max(0, Math.min(y, getScrollRangeY()));
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        // The scroller is given the distance from the current offset to the clamped target; the
        // invalidation leads to computeScroll, which moves the view frame by frame.
        mScroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), targetY - getScrollY());
        postInvalidateOnAnimation();
    }

    /**
     * Scrolls to an edge in each direction: verticalDirection View.FOCUS_UP or FOCUS_DOWN,
     * horizontalDirection View.FOCUS_LEFT or FOCUS_RIGHT; any other value keeps that offset.
     */
    public void fullScroll(int verticalDirection, int horizontalDirection) {
        int x = getScrollX();
        int y = getScrollY();
        if (verticalDirection == View.FOCUS_UP) {
            y = 0;
        } else if (verticalDirection == View.FOCUS_DOWN) {
            y = getScrollRangeY();
        }
        if (horizontalDirection == View.FOCUS_LEFT) {
            x = 0;
        } else if (horizontalDirection == View.FOCUS_RIGHT) {
            x = getScrollRangeX();
        }
        // Stops any running fling or smooth scroll, which computeScroll would otherwise keep
        // applying after the jump.
        mScroller.abortAnimation();
        scrollTo(x, y);
    }

    @Override
    public void computeScroll() {
        // Still true while the animation runs; each frame scrolls and asks for another until the
        // scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            // Two fingers: the pinch is handled here, not by the child.
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                // A touch during a fling stops it and takes over.
                mIsBeingDragged = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving past the slop on either axis starts a drag; the point is reset so the
                // first scroll is measured from here, without a jump the size of the slop.
                if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop || Math.abs(ev.getY() - mLastMotionY) > mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastMotionX = ev.getX();
                    mLastMotionY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        // True sends the rest of the gesture to onTouchEvent instead of the child.
        return mIsBeingDragged;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector and tracker see every event, the down included, so the pinch and the
        // velocity are measured over the whole gesture.
        mScaleDetector.onTouchEvent(ev);
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // While a pinch is in progress the content is not dragged.
                if (mScaleDetector.isInProgress() || ev.getPointerCount() > 1) {
                    break;
                }
                float x = ev.getX();
                float y = ev.getY();
                // The slop test is repeated because this method also gets gestures that were never
                // intercepted, when no child took the down.
                if (!mIsBeingDragged && (Math.abs(x - mLastMotionX) > mTouchSlop || Math.abs(y - mLastMotionY) > mTouchSlop)) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    // The content follows the finger: moving it 20 pixels right scrolls by -20.
                    scrollBy((int) (mLastMotionX - x), (int) (mLastMotionY - y));
                    mLastMotionX = x;
                    mLastMotionY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger carries on dragging from where it is.
                int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                mLastMotionX = ev.getX(remaining);
                mLastMotionY = ev.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Units of 1000 give pixels per second, capped at the maximum fling speed. The
                    // velocities are negated because the offset moves against the finger: a fling
                    // to the left at 3000 gives +3000, toward the right edge, and the fling stays
                    // within 0 and the scroll range.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocityX = (int) mVelocityTracker.getXVelocity();
                    int velocityY = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocityX) > mMinimumVelocity || Math.abs(velocityY) > mMinimumVelocity) {
                        mScroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY,
                                0, getScrollRangeX(), 0, getScrollRangeY());
                        postInvalidateOnAnimation();
                    }
                }
                // Comes after the velocity is read, since endDrag recycles the tracker.
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        // Always true, so this view keeps getting the later events of the gesture.
        return true;
    }

    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
