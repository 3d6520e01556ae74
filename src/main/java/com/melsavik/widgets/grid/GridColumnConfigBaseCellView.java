/*
 * Binds a ColumnConfig to a column header cell. It sizes the cell from the column, including its
 * children when asked, and wires or clears the title click and context-menu listeners by the
 * group's read-only flag. It then chooses horizontal or vertical titles and sets the text and
 * overlay colours that the base onDraw paints. Subclasses still supply onViewSingleTapConfirmed.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;

import com.melsavik.grid.GridHeaderColumnCellCallback;
import com.melsavik.grid.GridHeaderColumnHelper;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;

/**
 * Base cell view.
 */
public abstract class GridColumnConfigBaseCellView extends
    GridColumnBaseCellView<ColumnConfig> {

    /**
     * Constructor.
     *
     * @param context Context
     */
    public GridColumnConfigBaseCellView(final Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs   Attributes
     */
    public GridColumnConfigBaseCellView(final Context context,
        final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs   Attributes
     * @param defStyle int
     */
    public GridColumnConfigBaseCellView(final Context context,
        final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Keeps onDraw running for this plain View, so the background, titles and icon get
        // painted.
        setWillNotDraw(false);
    }

    /**
     * Bind View with ViewModel values.
     *
     * @param position           position.
     * @param fragment           fragment.
     * @param group              group.
     * @param tab                tab.
     * @param columnConfigParent columnConfigParent.
     * @param headerHeight       headerHeight.
     * @param withChildrenTitle  withChildrenTitle.
     * @param cellCallback       cellCallback.
     * @param viewModelBinder    viewModelBinder.
     */
    @Override
    public void updateViewFromModel(final int position, final Fragment fragment,
        final Group group, final Tab tab, final ColumnConfig columnConfigParent, final int headerHeight,
        final boolean withChildrenTitle, final GridHeaderColumnCellCallback cellCallback,
        final ViewModelBinder<ColumnConfig> viewModelBinder) {

        // When withChildrenTitle is set, the helper's width can cover the child columns too, so
        // one header spans them.
        final int columnWidth = GridHeaderColumnHelper.getWidthWithChildren(
                columnConfigParent, withChildrenTitle);

        // Width is set before height because each setter rebuilds the layout params from both
        // stored values, so the params only hold the final pair after the second call.
        this.setWidth(Helper.convertFakePixelsToFakeDp(mResources, columnWidth));

        this.setHeight(headerHeight);

        this.setTag(columnConfigParent);

        final boolean groupIsReadOnly = group.isReadOnly();
        // A null listener makes the base class's click and context-menu wrappers do nothing, so a
        // read-only group's header ignores taps and long presses.
        if (groupIsReadOnly) {
            this.assignOnClickListener(null);
            this.assignOnCreateContextMenuListener(null);
        } else {
            this.assignOnClickListener(cellCallback.getColumnTitleOnClickListener());
            this.assignOnCreateContextMenuListener(cellCallback.getColumnTitleOnCreateContextMenuListener());
        }

        final Boolean withVerticalColumnTitles = tab.withVerticalColumnTitles();
        final boolean isCategoryColumn = columnConfigParent.isCategoryColumn();
        // The ternary binds looser than ||, so category or child columns are always horizontal.
        // For example, a category column in a tab with vertical titles still gets false. Otherwise
        // the tab's Boolean is unboxed, which throws if it is null.
        final boolean shouldBeVertical = isCategoryColumn
            || GridHeaderColumnHelper.isColumnConfigChild(columnConfigParent) ? false : withVerticalColumnTitles;

        this.setIsVertical(shouldBeVertical);
        //noinspection ConstantConditions
        this.setHeaderText(columnConfigParent.getTitle());
        this.setSubheaderText(columnConfigParent.getSubtitle1());
        // Hidden columns turn gray whatever the group colour is. setTextColor also tints the
        // value-ranges icon.
        final int textColor = columnConfigParent.isHidden()
            ? Color.GRAY
            : group.getRGBColor();
        this.setTextColor(textColor);

        final Integer categoryColumnBackgroundColor = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(columnConfigParent);
        // With no category colour, the overlay keeps its current colour. That is the title
        // background from init, or a colour left by an earlier bind.
        if (null != categoryColumnBackgroundColor) {
            this.setOverlayBackgroundColor(categoryColumnBackgroundColor);
        }
    }

}
