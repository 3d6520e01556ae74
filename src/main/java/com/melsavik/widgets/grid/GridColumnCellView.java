package com.melsavik.widgets.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class for every column cell view.
 */
public abstract class GridColumnCellView extends View {

    /**
     * This class.
     */
    private final GridColumnCellView self = this;
    /**
     * Gesture detector.
     **/
    protected GestureDetector gestureDetector;
    /**
     * Resources.
     **/
    protected Resources mResources;
    /**
     * Context.
     **/
    protected Context mContext;
    /**
     * Width.
     **/
    protected int mWidth;
    /**
     * Height.
     **/
    protected int mHeight;
    /**
     * onClickListener.
     **/
    private View.OnClickListener mOnClickListener;
    /**
     * onCreateContextMenuListener.
     **/
    private OnCreateContextMenuListener mOnCreateContextMenuListener;

    /**
     * Constructor.
     *
     * @param context  Context
     * @param attrs    Attributes
     * @param defStyle int
     */
    public GridColumnCellView(final Context context, final AttributeSet attrs,
        final int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        mResources = context.getResources();

        // init() is overridable and runs before subclass field initializers, so overrides must not
        // rely on those fields.
        init();
    }

    /**
     * Constructor.
     *
     * @param context Context
     */
    public GridColumnCellView(final Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs   Attributes
     */
    public GridColumnCellView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set width.
     *
     * @param width width.
     */
    public void setWidth(final int width) {
        // Width and height each rebuild plain layout params from both stored values. mWidth and
        // mHeight are also the sizes the draw code uses, whatever the measured size.
        mWidth = width;
        super.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
    }

    /**
     * Set height.
     *
     * @param height height.
     */
    public void setHeight(final int height) {
        mHeight = height;
        super.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
    }

    /**
     * Draw.
     *
     * @param canvas canvas.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Assign onClickListener to the view.
     *
     * @param onClickListener OnClickListener
     */
    public void assignOnClickListener(final View.OnClickListener onClickListener) {
        //noinspection AssignmentToField
        mOnClickListener = onClickListener;
    }

    /**
     * Assign onCreateContextMenuListener to the view.
     *
     * @param onCreateContextMenuListener OnCreateContextMenuListener
     */
    public void assignOnCreateContextMenuListener(final OnCreateContextMenuListener onCreateContextMenuListener) {
        //noinspection AssignmentToField
        mOnCreateContextMenuListener = onCreateContextMenuListener;
    }

    /**
     * @return the onCreateContextMenuListener
     */
    public OnCreateContextMenuListener getOnCreateContextMenuListener() {
        // This returns the assigned listener, not the wrapper registered with the view.
        return mOnCreateContextMenuListener;
    }


    /**
     * Initialization.
     */
    protected void init() {
        mResources = getResources();
        mContext = getContext();

        // The wrapper reads mOnClickListener on each click, so assignOnClickListener can swap or
        // clear it without re-registering. Registering also makes the view clickable even while
        // the listener is null.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(view);
                }
            }
        });

        // The context menu uses the same indirection, and registering also makes the view
        // long-clickable.
        setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
                if (mOnCreateContextMenuListener != null) {
                    mOnCreateContextMenuListener.onCreateContextMenu(menu, view, menuInfo);
                }
            }
        });

        gestureDetector = new GestureDetector(mContext, new GestureListener());
    }

    /**
     * Method called when the view is single tap confirmed.
     *
     * @param event event.
     * @return true to not send onClick event.
     */
    public abstract boolean onViewSingleTapConfirmed(MotionEvent event);

    /**
     * For events fed to gestureDetector, a confirmed single tap asks the subclass first. The click
     * listener then runs unless the subclass returned true.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Long presses do nothing here.
         */
        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            // Check the specialized classes.
            boolean shouldNotSendOnClick = onViewSingleTapConfirmed(event);

            if (!shouldNotSendOnClick) {
                // Go to the assigned onClickListener.
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(self);
                }
            }
            // The tap is reported as handled either way.
            return true;
        }
    }
}
