/*
 * Renders one column's header cell in the grid: the base cell draws the text, and this class adds
 * up to three icons along the bottom right, a folder (closed for a folded category column, open
 * otherwise), a related-files icon and a value-ranges icon. updateViewFromModel stores the model,
 * group colour, click listeners and the two icon flags, and onDraw and the touch handling read
 * that state, so it has to run before the cell is drawn or touched. The folder, its touch
 * rectangle and the file icon all shift left by shared rules when the value-ranges icon takes the
 * rightmost slot. Touches are handled here directly: a press held for 500 ms opens the context
 * menu, and a release before that counts as a tap, routed to the category listener or the column
 * listener by where it landed.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.grid.GridHeaderColumnCellCallback;
import com.melsavik.grid.GridHeaderColumnHelper;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;

public class GridColumnConfigCategoryCellView extends GridColumnBaseCellView<ColumnConfig> {

	/**
	 * Reference to this view, passed to the click listeners and used inside the delayed Runnable
	 * so they act on the cell itself.
	 */
	private final GridColumnConfigCategoryCellView self = this;
	
	/**
	 * Padding and icon sizes are pixel values filled in by init and shared by the three draw
	 * methods and getCategoryRect to place icons from the right and bottom edges.
	 */
	protected int mPadding;
	private int mIconHeight;
	private int mIconWidth;
	private int mFileIconWidth;
	private int mFileIconHeight;
	private boolean mFileIcon = false;
	private boolean mValueRangesIcon = false;
	/**
	 * Tint for the file and value-ranges icons; setTextColor keeps it equal to the text colour.
	 */
	private int mFileIconColor = Color.BLACK;
	private ColumnConfig columnConfig;
	private View.OnClickListener categoryColumnClickListener;
	private View.OnClickListener columnConfigClickListener;
	private View.OnClickListener formulaClickListener;
	private View.OnClickListener activityClickListener;
	private View.OnClickListener conditionalValuesClickListener;
	/**
	 * Group colour from the last updateViewFromModel, used to tint the folder icon whether or not
	 * the column is hidden.
	 */
	private int groupColor;
	/**
	 * Last touch action this view tracked (down, cancel, move out of the cell or up); the delayed
	 * long-press Runnable opens the menu only while it is still ACTION_DOWN.
	 */
	private int actualEvent = 0;
	/**
	 * True when the next ACTION_UP must not count as a tap, because the long press already fired
	 * or the finger left the cell; reset on up and on cancel.
	 */
	private boolean onClickFlag = false;

	public GridColumnConfigCategoryCellView(Context context) {
        this(context, null);
    }
	
	public GridColumnConfigCategoryCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridColumnConfigCategoryCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Clears the will-not-draw flag so that onDraw, which paints the icons, is called.
        setWillNotDraw(false);
    }

    public boolean isFileIcon() {
        return mFileIcon;
    }

    public void setFileIcon(boolean mFileIcon) {
        this.mFileIcon = mFileIcon;
    }

	public boolean isValueRangesIcon() {
		return mValueRangesIcon;
	}

	public void setValueRangesIcon(boolean mConditionalValuesIcon) {
		this.mValueRangesIcon = mConditionalValuesIcon;
	}

	public View.OnClickListener getColumnConfigClickListener() {
		return columnConfigClickListener;
	}

	public void setColumnConfigClickListener(View.OnClickListener columnConfigClickListener) {
		this.columnConfigClickListener = columnConfigClickListener;
	}

	public View.OnClickListener getCategoryColumnClickListener() {
		return categoryColumnClickListener;
	}

	public void setCategoryColumnClickListener(View.OnClickListener mCategoryColumnClickListener) {
		this.categoryColumnClickListener = mCategoryColumnClickListener;
	}

	public View.OnClickListener getConditionalValuesClickListener() {
		return conditionalValuesClickListener;
	}

	public void setConditionalValuesClickListener(View.OnClickListener conditionalValuesClickListener) {
		this.conditionalValuesClickListener = conditionalValuesClickListener;
	}

	public View.OnClickListener getFormulaClickListener() {
		return formulaClickListener;
	}

	public void setFormulaClickListener(View.OnClickListener formulaClickListener) {
		this.formulaClickListener = formulaClickListener;
	}

	public View.OnClickListener getActivityClickListener() {
		return activityClickListener;
	}

	public void setActivityClickListener(View.OnClickListener activityClickListener) {
		this.activityClickListener = activityClickListener;
	}

	@Override
	protected void init() {
		super.init();
		
		// getDimension returns pixels as a float already scaled for the screen density; the cast
		// truncates, so 12.75 px becomes a padding of 12.
		mPadding = (int) mContext.getResources().getDimension(R.dimen.grid_column_padding);
		
		// The category icon is square, one size for both sides.
		int iconDimension = (int) mContext.getResources().getDimension(R.dimen.grid_column_category_icon_size);
		mIconHeight = iconDimension;
		mIconWidth = iconDimension;

		mFileIconWidth = (int) mContext.getResources().getDimension(R.dimen.grid_column_file_icon_width);
		mFileIconHeight = (int) mContext.getResources().getDimension(R.dimen.grid_column_file_icon_height);
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		
		// Without this the file and value-ranges icons would keep their old tint while the text
		// changes colour, e.g. to grey for a hidden column.
		mFileIconColor = color;
	}

	@Override
    protected void onDraw(Canvas canvas) {
		// The base cell paints first so the icons land on top of its background and header text.
		super.onDraw(canvas);

		drawCategoryIcon(canvas);
		drawFileIcon(canvas);
        drawValueRangesIcon(canvas);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down starts a 500 ms timer; an up, a cancel or a move out of the cell before it fires
		// changes actualEvent, and the Runnable then does nothing.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			this.actualEvent = MotionEvent.ACTION_DOWN;
			postDelayed(new Runnable() {
				public void run() {
					if (actualEvent == MotionEvent.ACTION_DOWN) {
						// Set before the menu opens so the release that ends this long press is
						// not also taken as a tap.
						onClickFlag = true;
						GridColumnConfigCategoryCellView.this.self.setOnCreateContextMenuListener(
								GridColumnConfigCategoryCellView.this.getOnCreateContextMenuListener());
						// From API 24 the menu opens at a point in the cell, x the column width
						// and y the tab's header height, both converted with the same helper
						// updateViewFromModel uses for the width; older versions use the plain
						// showContextMenu().
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							GridColumnConfigCategoryCellView.this.self.showContextMenu(
									Helper.convertFakePixelsToFakeDp(GridColumnConfigCategoryCellView.this.mContext.getResources(), (int) columnConfig.getWidth().doubleValue()),
									Helper.convertFakePixelsToFakeDp(GridColumnConfigCategoryCellView.this.mContext.getResources(), (int) columnConfig.getTab().getHeaderHeight().doubleValue())
							);
						} else {
							GridColumnConfigCategoryCellView.this.self.showContextMenu();
						}
					}
				}
			}, 500);
		} else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture ends with neither a tap nor a menu, and clears the flag for the
			// next gesture.
			this.actualEvent = MotionEvent.ACTION_CANCEL;
			this.onClickFlag = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && this.actualEvent == MotionEvent.ACTION_DOWN
				&& (event.getX() < 0 || event.getY() < 0 || event.getX() > getWidth() || event.getY() > getHeight())) {
			// A press that leaves the cell is neither a long press nor a tap.
			this.actualEvent = MotionEvent.ACTION_MOVE;
			this.onClickFlag = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			this.actualEvent = MotionEvent.ACTION_UP;

			// Up is the only place a tap is dispatched, and only when neither the long press nor a
			// move out of the cell set onClickFlag.
			if (!this.onClickFlag) {
				GridColumnConfigCategoryCellView.this.onViewSingleTapConfirmed(event);
			}

			this.onClickFlag = false;
		}

		// Every event is consumed, so the view keeps receiving the move and up events of a gesture
		// it started.
		return true;
	}

	@Override
	public boolean onViewSingleTapConfirmed(MotionEvent event) {
		boolean ret;
		float x = event.getX();
		float y = event.getY();

		// Se comprueba si se ha pulsado sobre el icono de categoría
		if (getCategoryRect().contains(x, y)) {
			if (categoryColumnClickListener != null) {
				categoryColumnClickListener.onClick(self);
			}

			// A hit on the folder rectangle returns true even when no category listener is set;
			// any other point goes to the column listener and returns false.
			ret = true;
		} else {
			if (columnConfigClickListener != null) {
				columnConfigClickListener.onClick(self);
			}

			ret = false;
		}

		return ret;
	}

    @Override
    public void updateViewFromModel(int position, Fragment parentFragment, Group group, Tab tab, ColumnConfig itemModel, int height, boolean showHiddenColumns, GridHeaderColumnCellCallback callback, ViewModelBinder<ColumnConfig> viewModelBinder) {
        // The model width goes through the same helper as the long-press anchor; the height is
        // taken as given.
        int width = Helper.convertFakePixelsToFakeDp(mResources, itemModel.getWidthInt());

        self.setWidth(width);
        self.setHeight(height);
        self.setTag(itemModel);

        // Kept for onDraw and the long-press Runnable.
        this.columnConfig = itemModel;
        this.groupColor = group.getRGBColor();

        self.setHeaderText(itemModel.getSubtitle1());
        // A hidden column gets grey text and, through setTextColor, grey file and value-ranges
        // icons; the folder keeps the group colour.
        setTextColor(itemModel.isHidden() ? Color.GRAY : groupColor);

        Integer categoryColumnBackgroundColor = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(itemModel);

        // A null colour from the helper leaves the overlay background unchanged.
        if (categoryColumnBackgroundColor != null) {
            setOverlayBackgroundColor(categoryColumnBackgroundColor);
        }

		// In a read-only group the listeners used for taps and the context menu are cleared, so a
		// tap calls nothing; an editable group gets them from the callback.
		if (group.isReadOnly()) {
			self.assignOnClickListener(null);
			self.assignOnCreateContextMenuListener(null);
			self.setColumnConfigClickListener(null);
			self.setOnCreateContextMenuListener(null);
			self.setCategoryColumnClickListener(null);
			self.setFormulaClickListener(null);
			self.setActivityClickListener(null);
		} else {
			// The title click listener goes both to the base class and to the field the tap
			// dispatch reads; the context-menu listener is likewise set twice.
			self.assignOnClickListener(callback.getColumnTitleOnClickListener());
			self.setColumnConfigClickListener(callback.getColumnTitleOnClickListener());

			self.assignOnCreateContextMenuListener(callback.getColumnTitleOnCreateContextMenuListener());
			self.setOnCreateContextMenuListener(callback.getColumnTitleOnCreateContextMenuListener());
			self.setCategoryColumnClickListener(callback.getInnerCategoryColumnOnClickListener());
			self.setFormulaClickListener(callback.getInnerFormulaOnClickListener());
			self.setActivityClickListener(callback.getInnerActivityOnClickListener());
		}

        // Related files and value ranges are only looked up for a column with an id. Otherwise
        // both flags are cleared.
        if (itemModel.getId() != null) {
            // Each icon shows only for a count above zero, e.g. 0 related files and 2 value ranges
            // gives only the value-ranges icon, which also moves the folder one slot left.
            setFileIcon(itemModel.getNumberOfRelatedFiles(mContext) > 0);
			setValueRangesIcon(itemModel.getValueRangeList().size() > 0);
        } else {
            setFileIcon(false);
            setValueRangesIcon(false);
        }

        // The binder, if any, runs last, once size, text, listeners and icon flags are in place.
        if (viewModelBinder != null) {
            viewModelBinder.onBindViewModel(itemModel, position);
        }
    }

    /**
     * Worked layout for the icon methods: with mWidth 200, mPadding 8, mFileIconWidth 16 and
     * mIconWidth 20, the rightmost slot starts at 200 - 8 - 16 = 176 and the second slot at 200 -
     * 12 - 16 - 20 = 152, where (int)(8 * 1.5f) is 12.
     */
    private void drawCategoryIcon(Canvas canvas) {
        int resourceId;

        // Only a folded category column gets the closed folder; any other column, category or not,
        // gets the open one.
        if (columnConfig.isCategoryColumn() && columnConfig.isFolded()) {
            // getIdentifier looks the drawable up by name and returns 0 when none exists, which
            // the check below turns into drawing nothing.
            resourceId = mContext.getResources().getIdentifier("ic_folder", "drawable", mContext.getPackageName());
        } else {
            resourceId = mContext.getResources().getIdentifier("ic_folder_open", "drawable", mContext.getPackageName());
        }

        if (resourceId > 0) {
            Drawable fileIcon = getResources().getDrawable(resourceId);

            int left;
            int right;
            int top;
            int bottom;
            int fileIconOffset;

			// The folder takes the rightmost slot (176 in the example) unless the value-ranges
			// icon is shown, which moves it to the second slot (152).
			if (this.mValueRangesIcon) {
				fileIconOffset = mWidth - (int)(mPadding * 1.5f) - mFileIconWidth - mIconWidth;
			} else {
				fileIconOffset = mWidth - mPadding - mFileIconWidth;
			}

			left = fileIconOffset;
            // Its width is the file icon width and its height the category icon height, with the
            // bottom edge mPadding above the cell's bottom.
            right = left + mFileIconWidth;
            top = mHeight - mPadding  - mIconHeight;
            bottom = mHeight - mPadding;

            fileIcon.setBounds(left, top, right, bottom);

            // MULTIPLY tints the drawable with the group colour.
            fileIcon.setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
            fileIcon.draw(canvas);
        }
    }

    private void drawFileIcon(Canvas canvas) {
        // Drawn only when the last bind found at least one related file.
        if (mFileIcon) {
            int resourceId = mContext.getResources().getIdentifier("ic_resource_grid", "drawable", mContext.getPackageName());

            if (resourceId > 0) {
                Drawable fileIcon = getResources().getDrawable(resourceId);

                int left;
                int right;
                int top;
                int bottom;
                int fileIconOffset;

                // The file icon sits in the second slot from the right (152 in the example above),
                // or one slot further left when value ranges push the folder into that slot.
                fileIconOffset = mWidth - (int)(mPadding * 1.5f) - mFileIconWidth - mIconWidth;
                if (this.mValueRangesIcon) {
                    // With value ranges the example offset becomes 152 - (4 + 20) = 128.
                    fileIconOffset -= (int)(mPadding * 0.5f) + mIconWidth;
                }

                left = fileIconOffset;
                right = left + mFileIconWidth;
                top = mHeight - mPadding - mFileIconHeight;
                bottom = mHeight - mPadding;

                fileIcon.setBounds(left, top, right, bottom);

                // Unlike the folder, this tint follows the text colour.
                fileIcon.setColorFilter(new PorterDuffColorFilter(mFileIconColor, PorterDuff.Mode.MULTIPLY));
                fileIcon.draw(canvas);
            }
        }
    }

	private void drawValueRangesIcon(Canvas canvas) {
		if (mValueRangesIcon) {
			int resourceId = mContext.getResources().getIdentifier("ic_value_ranges", "drawable", mContext.getPackageName());

			if (resourceId > 0) {
				Drawable valueRangesIcon = getResources().getDrawable(resourceId);

				int left;
				int right;
				int top;
				int bottom;
				int fileIconOffset;

				// Always the rightmost slot, 176 in the example, sized like the file icon; the
				// folder and file icon move aside for it.
				fileIconOffset = mWidth - mPadding - mFileIconWidth;

				left = fileIconOffset;
				right = left + mFileIconWidth;
				top = mHeight - mPadding - mFileIconHeight;
				bottom = mHeight - mPadding;

				valueRangesIcon.setBounds(left, top, right, bottom);

				valueRangesIcon.setColorFilter(new PorterDuffColorFilter(mFileIconColor, PorterDuff.Mode.MULTIPLY));
				valueRangesIcon.draw(canvas);
			}
		}
	}

	/**
	 * Touch area for the folder, checked by onViewSingleTapConfirmed; its left edge follows the
	 * same rule as drawCategoryIcon, so the two must change together, and it is 1.25 icon widths
	 * wide and tall. In the example with mHeight 60 and no value ranges it spans x 176 to 201 and
	 * y 27 to 52.
	 */
	private RectF getCategoryRect() {
		float left;
		int right;
		int top;
		int bottom;
		int fileIconOffset;

		if (this.mValueRangesIcon) {
			fileIconOffset = mWidth - (int)(mPadding * 1.5f) - mFileIconWidth - mIconWidth;
		} else {
			fileIconOffset = mWidth - mPadding - mFileIconWidth;
		}

		left = fileIconOffset;
		right = (int)(left + mIconWidth * 1.25f);
		top = (int)(mHeight - mPadding  - mIconWidth * 1.25f);
		bottom = mHeight - mPadding;

		return new RectF(left, top, right, bottom);
	}
}
