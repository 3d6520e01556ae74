/*
 * Abstract base for grid header column containers: a LinearLayout that keeps its own width and
 * height and paints a background band, plus an optional overlay band, over the category header
 * height. Touches go through a GestureDetector, and click and long-click listeners are stored
 * rather than handed to the View. A confirmed single tap or long press goes first to the subclass
 * through onViewSingleTapConfirmed or onViewLongPress. Only when that returns false is the stored
 * listener called with this container. Subclasses fill the container in updateViewFromModel.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.melsavik.grid.GridHeaderColumnCellCallback;
import com.melsavik.grid.GridHeaderColumnHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;

public abstract class GridColumnContainerView extends LinearLayout {

    protected Context mContext;
    protected Resources mResources;

    protected int mWidth;
    protected int mHeight;

    private Paint mRealBackgroundPaint;
    private Integer mRealBackgroundColor;
    private Paint mOverlayBackgroundPaint;
    private Integer mOverlayBackgroundColor;

    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;

    protected GestureDetector gestureDetector;
    /**
     * Refers to this container, so the inner gesture listener passes the container, not itself, to
     * the click listeners.
     */
    private GridColumnContainerView self = this;

    public GridColumnContainerView(Context context) {
        this(context, null);
    }

    public GridColumnContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridColumnContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mResources = mContext.getResources();
        init();
    }

    /**
     * Replaces the layout params with the current mWidth and mHeight; setting width before height
     * briefly gives params with the old height.
     */
    public void setWidth(int width) {
        mWidth = width;
        super.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
    }

    public void setHeight(int height) {
        mHeight = height;
        super.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both bands span only the category header height from GridHeaderColumnHelper, not
        // mHeight. The overlay is drawn on top only when a color is set.
        canvas.drawRect(0, 0, mWidth, GridHeaderColumnHelper.getColumnCategoryHeaderHeight(mContext), mRealBackgroundPaint);
        if(mOverlayBackgroundColor != null){
            canvas.drawRect(0, 0, mWidth, GridHeaderColumnHelper.getColumnCategoryHeaderHeight(mContext), mOverlayBackgroundPaint);
        }
    }

    /**
     * Not passed to super, so the View never dispatches this listener itself; the gesture listener
     * calls it instead.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        mOnLongClickListener = onLongClickListener;
    }

    protected void init() {
        mRealBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mOverlayBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Initialize gesture detector.
        this.gestureDetector = new GestureDetector(mContext, new GestureListener());
    }

    public abstract int updateViewFromModel(int width, Fragment fragment, Group group, Tab tab, ColumnConfig columnConfig, int index,
                                            boolean isOrderedByEvaluationCriteria, GridHeaderColumnCellCallback callback,
                                            GridColumnBaseCellView.ViewModelBinder viewModelBinder);

    public void setRealBackgroundColor(Integer backgroundColor) {
        mRealBackgroundColor = backgroundColor;
        // With null, the paint keeps its previous color and onDraw still draws with it.
        if(mRealBackgroundColor != null){
            mRealBackgroundPaint.setColor(mRealBackgroundColor);
        }
    }

    public void setOverlayBackgroundColor(Integer backgroundColor) {
        mOverlayBackgroundColor = backgroundColor;
        if(mOverlayBackgroundColor != null){
            mOverlayBackgroundPaint.setColor(mOverlayBackgroundColor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event goes to the gesture detector, and its result is returned as whether
        // the event was handled.
        return gestureDetector.onTouchEvent(event);
    }

    // Gesture listener class.
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent arg0) {
            // Returning true claims the gesture from its first event, so later taps and long
            // presses are reported.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The subclass sees the tap first; returning true there keeps the stored click
            // listener from being called.
            if (!onViewSingleTapConfirmed(e)) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(self);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Same order for long press; onLongPress returns nothing, so this handler does not
            // report whether it was consumed.
            if (!onViewLongPress(e)){
                if (mOnLongClickListener != null){
                    mOnLongClickListener.onLongClick(self);
                }
            }
        }
    }

    public abstract boolean onViewSingleTapConfirmed(MotionEvent e);

    public abstract boolean onViewLongPress(MotionEvent e);
}
