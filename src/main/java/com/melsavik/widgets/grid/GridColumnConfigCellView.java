/*
 * Paints a grid header cell for one column configuration, overlaying small status icons near its
 * bottom-right corner and turning touches into taps or long presses. updateViewFromModel copies
 * flags from the ColumnConfig and listeners from the callback into fields. onDraw,
 * getSubHeaderPaddingRight and the hit rectangles then read those fields, so a bind has to come
 * before the next draw or tap for them to match the column. onTouchEvent treats a release before
 * 500 ms as a tap, passed to onViewSingleTapConfirmed, which picks the formula, activity or column
 * listener by hit area; a longer hold opens the context menu. Positions come from the base-class
 * size fields mWidth, mHeight, mPadding, mIconWidth and mIconHeight, plus mFileIconWidth.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.grid.GridHeaderColumnCellCallback;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;

public class GridColumnConfigCellView extends GridColumnConfigBaseCellView {

	/**
	 * Gives the anonymous long-press Runnable, and the listeners called on taps, a reference to
	 * this view. Inside the Runnable a bare this would name the Runnable instead.
	 */
	private GridColumnConfigCellView self = this;
	
    /**
     * The icon flags are boxed Booleans that drawing, padding and hit tests read with
     * auto-unboxing. A setter given null therefore makes those later reads throw a
     * NullPointerException. Each flag starts false, so an unbound cell draws no extra icons.
     */
    private Boolean mCalculatedIcon = false;
    private Boolean mFileIcon = false;
    private Boolean mLockedIcon = false;
    private Boolean mPlanningSectionActivityIcon = false;
    private Boolean mEdquizIcon = false;
    private Boolean mClassroomIcon = false;
    private Boolean mClassroomIconGray = false;
    private Boolean mMoodleIcon = false;
    private Boolean mMoodleIconGray = false;

    /**
     * Pixel width read from R.dimen.grid_column_file_icon_width in init. Every icon is drawn this
     * wide, not only the file icon, and it is also the offset when an icon moves one slot left.
     */
    private int mFileIconWidth;
    /**
     * Both tints are set together by setTextColor, so the locked, file, calculator and activity
     * icons follow the header text colour; the Edquiz and external-source icons are drawn
     * untinted.
     */
    private int mLockedIconColor;
    private int mFileIconColor;

    private OnClickListener columnConfigClickListener;
    private OnClickListener activityClickListener;
    private OnClickListener formulaClickListener;
    
    /**
     * Set to 0 by ACTION_DOWN and to 1 by ACTION_UP or ACTION_CANCEL; the delayed long-press check
     * acts only while it is still 0.
     */
    private int actualEvent = 0;
    /**
     * Set when the long-press Runnable has opened the context menu, so the following ACTION_UP is
     * not also handled as a tap. Cleared on up and on cancel.
     */
    private boolean onClickFlag = false;

	//-------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------

	public GridColumnConfigCellView(Context context) {
        // Both shorter constructors chain to the three-argument one, so every construction passes
        // through the base constructor with the given style.
        this(context, null);
    }

    public GridColumnConfigCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridColumnConfigCellView(
        Context context,
        AttributeSet attrs,
        int defStyle
    ) {
        super(context, attrs, defStyle);
    }

    //-------------------------------------------------------------
    // Getters & Setters
    //-------------------------------------------------------------

    public Boolean getCalculatedIcon() {
        return mCalculatedIcon;
    }

    public void setCalculatedIcon(Boolean calculatedIcon) {
        mCalculatedIcon = calculatedIcon;
    }

    public Boolean getFileIcon() {
        return mFileIcon;
    }

    public void setFileIcon(Boolean fileIcon) {
        mFileIcon = fileIcon;
    }

    public Boolean getLockedIcon() {
        return mLockedIcon;
    }

    public void setLockedIcon(Boolean lockedIcon) {
        mLockedIcon = lockedIcon;
    }
    
    public void setEdquizIcon(Boolean edquizIcon) {
    	mEdquizIcon = edquizIcon;
    }
    
    public Boolean getClassroomIcon() {
		return mClassroomIcon;
	}

	public void setClassroomIcon(Boolean classroomIcon) {
		mClassroomIcon = classroomIcon;
	}

	public Boolean getClassroomIconGray() {
		return mClassroomIconGray;
	}

	public void setClassroomIconGray(Boolean classroomIconGray) {
		mClassroomIconGray = classroomIconGray;
	}

	public Boolean getMoodleIcon() {
		return mMoodleIcon;
	}

	public void setMoodleIcon(Boolean moodleIcon) {
		mMoodleIcon = moodleIcon;
	}

	public void setMoodleIconGray(Boolean moodleIconGray) {
		mMoodleIconGray = moodleIconGray;
	}

	public void setPlanningSectionActivityIcon(Boolean planningSectionActivityIcon) {
        this.mPlanningSectionActivityIcon = planningSectionActivityIcon;
    }

    public OnClickListener getColumnConfigClickListener() {
        return columnConfigClickListener;
    }

    public void setColumnConfigClickListener(OnClickListener columnConfigClickListener) {
        this.columnConfigClickListener = columnConfigClickListener;
    }

    public OnClickListener getActivityClickListener() {
        return activityClickListener;
    }

    public void setActivityClickListener(OnClickListener activityClickListener) {
        this.activityClickListener = activityClickListener;
    }

    public OnClickListener getFormulaClickListener() {
        return formulaClickListener;
    }

    public void setFormulaClickListener(OnClickListener formulaClickListener) {
        this.formulaClickListener = formulaClickListener;
    }

    //-------------------------------------------------------------
    // Lifecycle
    //-------------------------------------------------------------

    @Override
    protected void init() {
        // The base init runs before the dimension lookup, which goes through the base-class
        // mContext.
        super.init();
        mFileIconWidth = (int) mContext.getResources().getDimension(R.dimen.grid_column_file_icon_width);
    }

    @Override
    public void setTextColor(int textColor) {
        super.setTextColor(textColor);
        // One text colour drives both tints, so calling this after a bind changes the icon colours
        // on the next draw.
        mFileIconColor = mLockedIconColor = textColor;
    }

    @Override
    protected int getSubHeaderPaddingRight() {
        // Reserves one slot of mIconWidth + mPadding per enabled flag, including the base-class
        // value-range flag, then adds a fixed 40. Example: with mIconWidth 24 and mPadding 8, a
        // calculated and locked column gives 32 + 32 + 40 = 104. With no flags the result is 40.
        int paddingRight = 0;
        if (mCalculatedIcon) paddingRight += mIconWidth + mPadding;
        if (mLockedIcon) paddingRight += mIconWidth + mPadding;
        if (getValueRangesIcon()) paddingRight += mIconWidth + mPadding;
        if (mFileIcon) paddingRight += mIconWidth + mPadding;
        if (mPlanningSectionActivityIcon) paddingRight += mIconWidth + mPadding;
        if (mEdquizIcon) paddingRight += mIconWidth + mPadding;
        if (mClassroomIcon) paddingRight += mIconWidth + mPadding;
        if (mMoodleIcon) paddingRight += mIconWidth + mPadding;
        if (mClassroomIconGray) paddingRight += mIconWidth + mPadding;
        if (mMoodleIconGray) paddingRight += mIconWidth + mPadding;

        paddingRight += 40;

        return paddingRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base cell is painted first, so the icons land on top of it.
        super.onDraw(canvas);

        drawCalculatedIcon(canvas);

        // The lock icon is skipped only when the column has both the Edquiz icon and value ranges;
        // if either is missing, it is drawn as usual.
        if ( !mEdquizIcon || !getValueRangesIcon() ) {
        	drawLockedIcon(canvas);
        }

        drawEdquizIcon(canvas);
        drawFileIcon(canvas);
        drawExternalIcon(canvas);
        // Calculated columns never show the activity icon, and onViewSingleTapConfirmed ignores
        // the activity rectangle for them to match.
        if (!mCalculatedIcon) {
            drawPlanningSectionActivityIcon(canvas);
        }
    }

    /**
     * Model kept from the last bind whose column had an id. The long-press Runnable reads its
     * width and its tab's header height to place the context menu. It stays null until such a
     * bind.
     */
    private ColumnConfig columnConfig;
    
    //Gestion de click sobre las columnas
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
    	// Every ACTION_DOWN resets the gesture state and schedules a check 500 ms later on the
    	// view's message queue.
    	if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
    		actualEvent = 0;
    		postDelayed(new Runnable() {
    	        @Override
    	        public void run() {
    	            // A value of 0 means no up or cancel arrived within 500 ms, so the press
    	            // counts as long.
    	            if(actualEvent == 0 && self != null) {
    	            	onClickFlag = true;
    	            	// The listener from getOnCreateContextMenuListener is set just before
    	            	// showing, so the menu is built from whichever listener is current at that
    	            	// moment.
    	            	self.setOnCreateContextMenuListener(getOnCreateContextMenuListener());
    	            	// showContextMenu(x, y) exists only from API 24 and needs the bound column
    	            	// for its anchor; otherwise the menu opens without a position. The anchor
    	            	// x comes from the column width and y from the tab header height, each
    	            	// truncated to int and converted through Helper.convertFakePixelsToFakeDp.
    	            	if(Build.VERSION.SDK_INT >= 24 && columnConfig != null) {
    				 		self.showContextMenu(Helper.convertFakePixelsToFakeDp(mContext.getResources(),(int)columnConfig.getWidth().doubleValue()), Helper.convertFakePixelsToFakeDp(mContext.getResources(), (int)columnConfig.getTab().getHeaderHeight().doubleValue()));
    				 	} else {
    				 		self.showContextMenu();
    				 	}
    	            }
    	        }
    		}, 500);//time in millisecond
    	} else {
	        // A release before the check fires sets actualEvent, so the pending Runnable does
	        // nothing. If the long press already opened the menu, onClickFlag stops the release
	        // from also counting as a tap.
	        if (event.getAction() == MotionEvent.ACTION_UP) {
	            actualEvent  = 1;
	            if(!onClickFlag) {
	            	onViewSingleTapConfirmed(event);
	            }
	            onClickFlag = false;
	        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
	            // A cancelled gesture neither taps nor leaves the long-press check armed.
	            actualEvent = 1;
	            onClickFlag = false;
	        }
    	}
        // Returning true for every event keeps this view receiving the rest of each gesture,
        // including the ACTION_UP that the tap logic needs.
        return true;
    }
    
    @Override
    public boolean onViewSingleTapConfirmed(MotionEvent event) {
        // These coordinates are relative to this view, the same space as the rectangles built from
        // mWidth and mHeight.
        float x = event.getX();
        float y = event.getY();

        // Records whether the tap hit an icon area; the method returns it, and it decides whether
        // the column listener runs. Example: on a calculated column, a tap inside
        // getCalculatedFormulaRect calls only the formula listener and returns true, while a tap
        // elsewhere calls the column listener and returns false.
        final boolean inner;
        // A planning activity icon takes priority unless the column is calculated, matching
        // onDraw, which skips the activity icon only for calculated columns.
        if (mPlanningSectionActivityIcon && !mCalculatedIcon) {
            if (getPlanningSectionActivityRect().contains(x, y)) {
                inner = true;
                if (activityClickListener != null) {
                    activityClickListener.onClick(self);
                }
            } else {
                inner = false;
            }
        } else if (mCalculatedIcon && getCalculatedFormulaRect().contains(x, y)) {
            inner = true;
            if (formulaClickListener != null) {
                formulaClickListener.onClick(self);
            }
        } else {
            inner = false;
        }

        // Every tap outside the icon areas reaches the column title listener, including one on a
        // planning column that misses its activity rectangle. A null listener makes the tap do
        // nothing.
        if (!inner && columnConfigClickListener != null) {
            columnConfigClickListener.onClick(self);
        }
        return inner;
    }
    
    //-------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------

    @Override
    public void updateViewFromModel(
    		int position,
    		Fragment fragment,
        final Group group,
        final Tab tab,
        final ColumnConfig columnConfig,
        final int columnIndex,
        final boolean selected,
        final GridHeaderColumnCellCallback callback,
        final ViewModelBinder viewModelBinder
    ) {
    	// The base class binds its own state first. The rest dereferences group and columnConfig,
    	// and also callback when the group is editable, so these must be non-null.
    	super.updateViewFromModel(position, fragment, group, tab, columnConfig, columnIndex, selected, callback, viewModelBinder);
        
        // For a read-only group, the click and context-menu listeners are cleared, together with
        // the column, formula and activity listener fields.
        if ( group.isReadOnly() ) {
        	assignOnClickListener( null );
            assignOnCreateContextMenuListener( null );
            setColumnConfigClickListener(null);
            setFormulaClickListener(null);
            setActivityClickListener(null);
        } else {
        	// Editable groups take their three tap listeners from the callback on every bind, so a
        	// recycled view drops the listeners of its previous column.
        	setColumnConfigClickListener(callback.getColumnTitleOnClickListener());
            setFormulaClickListener(callback.getInnerFormulaOnClickListener());
            setActivityClickListener(callback.getInnerActivityOnClickListener());
        }

        // Only a column with an id refreshes the icon flags and the stored columnConfig. For one
        // without an id, the flags keep the values from the view's previous bind.
        if ( columnConfig.getId() != null ) {
        	this.columnConfig = columnConfig;
            setCalculatedIcon( columnConfig.isCalculated() );
            setLockedIcon( columnConfig.isLockedColumn() );
            // The file icon shows when the column counts at least one related file, looked up with
            // the view's context.
            setFileIcon( columnConfig.getNumberOfRelatedFiles( mContext ) > 0 );
            setPlanningSectionActivityIcon( columnConfig.getPlanningSectionActivity() != null );
            // This flag lives in the base class; getSubHeaderPaddingRight, the draw methods and
            // both hit rectangles read it.
            setValueRangesIcon( columnConfig.getValueRangeList().size() > 0 );
            setEdquizIcon( columnConfig.isEdQuizz() );
            setClassroomIcon( columnConfig.isExternalSourceClassroomOwner() );
            setClassroomIconGray( columnConfig.isExternalSourceClassroomNotOwner() );
            setMoodleIcon( columnConfig.isExternalSourceMoodleAssignment() );
            setMoodleIconGray(columnConfig.isExternalSourceMoodleNotAssignment() );
        }

        // The optional binder receives the model and position after the flags are set.
        if ( viewModelBinder != null ) {
        	viewModelBinder.onBindViewModel( columnConfig, position );
        }
        // Links the model back to this view once binding is done.
        columnConfig.setView( this );
    }

    private void drawCalculatedIcon(Canvas canvas) {
        if (mCalculatedIcon) {
            drawCalculatorIcon(canvas);
        }
    }

    private void drawCalculatorIcon(Canvas canvas) {
        if (mCalculatedIcon) {
            // The drawable is looked up by resource name on every draw. getIdentifier returns 0
            // when no such drawable exists, so the id > 0 check skips the icon instead of failing.
            int id = mContext.getResources()
                             .getIdentifier(
                                 "ic_calculator",
                                 "drawable",
                                 mContext.getPackageName()
                             );
            if (id > 0) {
                Drawable drawable = getResources().getDrawable(id);
                int rightX, leftX, topY;
                // A lock or value-range icon moves the calculator one slot left. Example with
                // mWidth 200, mPadding 8, mFileIconWidth 20 and mIconWidth 24: shifted gives
                // rightX = 200 - 12 - 20 = 168 and leftX = 144; unshifted gives rightX = 192 and
                // leftX = 172.
                if (mLockedIcon || getValueRangesIcon()) {
                    rightX = mWidth - (int) (mPadding * 1.5f) - mFileIconWidth;
                    leftX = rightX - mIconWidth;
                } else {
                    rightX = mWidth - mPadding;
                    leftX = rightX - mFileIconWidth;
                }
                topY = mHeight - mPadding - mIconHeight;
                // Only leftX feeds the bounds, which are mFileIconWidth wide and run from mPadding
                // + mIconHeight above the bottom edge down to mPadding above it. In the example
                // the drawn box spans 144..164 shifted or 172..192 unshifted.
                drawable.setBounds(leftX, topY, leftX + mFileIconWidth, mHeight - mPadding);
                // MULTIPLY tints the drawable with the text colour taken from setTextColor.
                drawable.setColorFilter(
                    new PorterDuffColorFilter(mFileIconColor, PorterDuff.Mode.MULTIPLY)
                );
                drawable.draw(canvas);
            }
        }
    }

    private void drawFileIcon(Canvas canvas) {
        if (mFileIcon) {
            int id = mContext.getResources()
                             .getIdentifier(
                                 "ic_resource_grid",
                                 "drawable",
                                 mContext.getPackageName()
                             );
            if (id > 0) {
                Drawable drawable = getResources().getDrawable(id);
                int rightX, leftX, topY;
                // Unlike the calculator, the file icon also moves to the shifted slot when the
                // column is calculated; the offsets are the same as in drawCalculatorIcon.
                if (mCalculatedIcon || mLockedIcon || getValueRangesIcon()) {
                    rightX = mWidth - (int) (mPadding * 1.5f) - mFileIconWidth;
                    leftX = rightX - mIconWidth;
                } else {
                    rightX = mWidth - mPadding;
                    leftX = rightX - mFileIconWidth;
                }
                topY = mHeight - mPadding - mIconHeight;
                drawable.setBounds(leftX, topY, leftX + mFileIconWidth, mHeight - mPadding);
                drawable.setColorFilter(
                    new PorterDuffColorFilter(mFileIconColor, PorterDuff.Mode.MULTIPLY)
                );
                drawable.draw(canvas);
            }
        }
    }

    private void drawLockedIcon(Canvas canvas) {
        if ( mLockedIcon) {
            int id = mContext.getResources()
                             .getIdentifier(
                                 "ic_locked",
                                 "drawable",
                                 mContext.getPackageName()
                             );
            if (id > 0) {
                Drawable drawable = getResources().getDrawable(id);
                int rightX, leftX, topY;
                // The lock icon shifts only for a value-range icon; otherwise it takes the
                // rightmost slot, computed as in drawCalculatorIcon.
                if (getValueRangesIcon()) {
                    rightX = mWidth - (int) (mPadding * 1.5f) - mFileIconWidth;
                    leftX = rightX - mIconWidth;
                } else {
                    rightX = mWidth - mPadding;
                    leftX = rightX - mFileIconWidth;
                }
                topY = mHeight - mPadding - mIconHeight;
                drawable.setBounds(leftX, topY, leftX + mFileIconWidth, mHeight - mPadding);
                // Tinted with mLockedIconColor, which setTextColor keeps equal to the file tint.
                drawable.setColorFilter(
                    new PorterDuffColorFilter(mLockedIconColor, PorterDuff.Mode.MULTIPLY)
                );
                drawable.draw(canvas);
            }
        }
    }

    private void drawPlanningSectionActivityIcon(Canvas canvas) {
        // Reached only for columns that are not calculated, because onDraw skips this call
        // otherwise. The icon shifts for a lock or value-range icon, like the calculator.
        if (mPlanningSectionActivityIcon) {
            int id = mContext.getResources()
                             .getIdentifier(
                                 "ic_activity",
                                 "drawable",
                                 mContext.getPackageName()
                             );
            if (id > 0) {
                Drawable drawable = getResources().getDrawable(id);
                int rightX, leftX, topY;
                if (mLockedIcon || getValueRangesIcon()) {
                    rightX = mWidth - (int) (mPadding * 1.5f) - mFileIconWidth;
                    leftX = rightX - mIconWidth;
                } else {
                    rightX = mWidth - mPadding;
                    leftX = rightX - mFileIconWidth;
                }
                topY = mHeight - mPadding - mIconHeight;
                drawable.setBounds(leftX, topY, leftX + mFileIconWidth, mHeight - mPadding);
                drawable.setColorFilter(
                    new PorterDuffColorFilter(mFileIconColor, PorterDuff.Mode.MULTIPLY)
                );
                drawable.draw(canvas);
            }
        }
    }

    private void drawEdquizIcon(Canvas canvas) {
        if (mEdquizIcon) {
            int id = mContext.getResources()
                             .getIdentifier(
                                 "ic_edquiz",
                                 "drawable",
                                 mContext.getPackageName()
                             );
            if (id > 0) {
                Drawable drawable = getResources().getDrawable(id);
                int rightX, leftX, topY;
                // Shifts under the same conditions as the file icon. No colour filter is set, so
                // the drawable keeps its own colours.
                if (mCalculatedIcon || mLockedIcon || getValueRangesIcon()) {
                    rightX = mWidth - (int) (mPadding * 1.5f) - mFileIconWidth;
                    leftX = rightX - mIconWidth;
                } else {
                    rightX = mWidth - mPadding;
                    leftX = rightX - mFileIconWidth;
                }
                topY = mHeight - mPadding - mIconHeight;
                drawable.setBounds(leftX, topY, leftX + mFileIconWidth, mHeight - mPadding);
                drawable.draw(canvas);
            }
        }
    }
    
    private void drawExternalIcon(Canvas canvas) {
        // The owner classroom icon uses the same slot logic as drawCalculatorIcon.
        if (mClassroomIcon) {
            int id = mContext.getResources()
                             .getIdentifier(
                                 "ic_google_classroom",
                                 "drawable",
                                 mContext.getPackageName()
                             );
            if (id > 0) {
                Drawable drawable = getResources().getDrawable(id);
                int rightX, leftX, topY;
                if (mLockedIcon || getValueRangesIcon()) {
                    rightX = mWidth - (int) (mPadding * 1.5f) - mFileIconWidth;
                    leftX = rightX - mIconWidth;
                } else {
                    rightX = mWidth - mPadding;
                    leftX = rightX - mFileIconWidth;
                }
                topY = mHeight - mPadding - mIconHeight;
                drawable.setBounds(leftX, topY, leftX + mFileIconWidth, mHeight - mPadding);
                drawable.draw(canvas);
            }
        }

        // At most one of the gray classroom, mMoodleIcon and gray Moodle icons is drawn, picked in
        // that order by the else-if chain. Each of them can appear together with the owner
        // classroom icon.
        if (mClassroomIconGray) {
            int id = mContext.getResources()
                             .getIdentifier(
                                 "ic_google_classroom_gray",
                                 "drawable",
                                 mContext.getPackageName()
                             );
            if (id > 0) {
                Drawable drawable = getResources().getDrawable(id);
                int rightX, leftX, topY;
                if (mLockedIcon || getValueRangesIcon()) {
                    // Setting leftX to rightX gives the same left edge as the primary slot. With
                    // the example numbers this is 200 - 12 - 20 - 24 = 144 shifted and 200 - 8 -
                    // 20 = 172 unshifted, matching drawCalculatorIcon.
                    rightX = mWidth - (int) (mPadding * 1.5f) - mFileIconWidth - mIconWidth;
                    leftX = rightX;
                } else {
                    rightX = mWidth - mPadding - mFileIconWidth;
                    leftX = rightX;
                }
                topY = mHeight - mPadding - mIconHeight;
                drawable.setBounds(leftX, topY, leftX + mFileIconWidth, mHeight - mPadding);
                drawable.draw(canvas);
            }
        } else if (mMoodleIcon) {
            int id = mContext.getResources()
                             .getIdentifier(
                                 "ic_moodle",
                                 "drawable",
                                 mContext.getPackageName()
                             );
            if (id > 0) {
                Drawable drawable = getResources().getDrawable(id);
                int rightX, leftX, topY;
                if (mLockedIcon || getValueRangesIcon()) {
                    rightX = mWidth - (int) (mPadding * 1.5f) - mFileIconWidth - mIconWidth;
                    leftX = rightX;
                } else {
                    rightX = mWidth - mPadding - mFileIconWidth;
                    leftX = rightX;
                }
                topY = mHeight - mPadding - mIconHeight;
                drawable.setBounds(leftX, topY, leftX + mFileIconWidth, mHeight - mPadding);
                drawable.draw(canvas);
            }
        } else if (mMoodleIconGray) {
            int id = mContext.getResources()
                             .getIdentifier(
                                 "ic_moodle_gray",
                                 "drawable",
                                 mContext.getPackageName()
                             );
            if (id > 0) {
                Drawable drawable = getResources().getDrawable(id);
                int rightX, leftX, topY;
                if (mLockedIcon || getValueRangesIcon()) {
                    rightX = mWidth - (int) (mPadding * 1.5f) - mFileIconWidth - mIconWidth;
                    leftX = rightX;
                } else {
                    rightX = mWidth - mPadding - mFileIconWidth;
                    leftX = rightX;
                }
                topY = mHeight - mPadding - mIconHeight;
                drawable.setBounds(leftX, topY, leftX + mFileIconWidth, mHeight - mPadding);
                drawable.draw(canvas);
            }
        }
    }


    private RectF getPlanningSectionActivityRect() {
        // Builds the activity tap area by starting one icon width inside the right padding and
        // stepping left once for each flag checked below. Example with mWidth 200, mPadding 8,
        // mIconWidth 24, mFileIconWidth 20 and only a file icon: 168 - (4 + 20) = 144.
        int rightX, leftX, topY, bottomY;
        rightX = mWidth - mPadding - mIconWidth;
        if (mValueRangesIcon) {
            // (int) (mPadding * 0.5f) truncates, so an odd padding of 9 steps by 4 pixels.
            rightX -= (int) (mPadding * 0.5f) + mIconWidth;
        }
        if (mCalculatedIcon || mLockedIcon) {
            rightX -= (int) (mPadding * 0.5f) + mIconWidth;
        }

        if (mFileIcon) {
            rightX -= (int) (mPadding * 0.5f) + mFileIconWidth;
        }
        leftX = rightX;
        // The area is a square 1.25 icon widths on a side, with its bottom edge mPadding above the
        // view's bottom. In the example it spans 144..174, larger than the drawn mFileIconWidth
        // box.
        rightX = leftX + (int) (mIconWidth * 1.25f);

        topY = (int) (mHeight - mPadding - mIconWidth * 1.25f);
        bottomY = mHeight - mPadding;
        return new RectF(leftX, topY, rightX, bottomY);
    }

    /**
     * Same construction as getPlanningSectionActivityRect, with at most one step: the example
     * numbers give a left edge of 168, or 140 when shifted, and a width of 30 pixels either way.
     */
    private RectF getCalculatedFormulaRect() {
        int rightX, leftX, topY, bottomY;

        // The value-range or lock icon shifts the formula hit area, as when drawing.
        rightX = mWidth - mPadding - mIconWidth;
        if (mValueRangesIcon || mLockedIcon) {
            rightX -= (int) (mPadding * 0.5f) + mIconWidth;
        }
        leftX = rightX;
        rightX = leftX + (int) (mIconWidth * 1.25f);

        topY = (int) (mHeight - mPadding - mIconWidth * 1.25f);
        bottomY = mHeight - mPadding;
        return new RectF(leftX, topY, rightX, bottomY);
    }
}
