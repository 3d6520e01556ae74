package com.melsavik.widgets.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.melsavik.grid.GridHeaderColumnCellCallback;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;

/**
 * Header cell for the attendance summary column. Unlike GridColumnConfigBaseCellView, it uses the
 * column's own width, always follows the tab's vertical-title setting, and attaches the listeners
 * even when the group is read-only.
 */
public class GridColumnAttendanceSummaryCellView extends GridColumnBaseCellView<ColumnConfig> {

    /**
     * This is assigned only after the base constructor, including init(), has returned, so it is
     * null if read from init().
     */
    private GridColumnAttendanceSummaryCellView self = this;

    /**
     * Constructor.
     *
     * @param context  context.
     * @param attrs    attrs.
     * @param defStyle defStyle.
     */
    public GridColumnAttendanceSummaryCellView(final Context context, final AttributeSet attrs,
                                               final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor.
     *
     * @param context context.
     */
    public GridColumnAttendanceSummaryCellView(final Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context context.
     * @param attrs   attrs.
     */
    public GridColumnAttendanceSummaryCellView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Bind View with ViewModel values.
     *
     * @param position          position.
     * @param fragment          fragment.
     * @param group             group.
     * @param tab               tab.
     * @param columnConfig      columnConfig.
     * @param headerHeight      headerHeight.
     * @param withChildrenTitle withChildrenTitle.
     * @param cellCallback      cellCallback.
     * @param viewModelBinder   viewModelBinder.
     */
    @Override
    public void updateViewFromModel(final int position, final Fragment fragment,
                                    final Group group, final Tab tab, final ColumnConfig columnConfig, final int headerHeight,
                                    final boolean withChildrenTitle, final GridHeaderColumnCellCallback cellCallback,
                                    final ViewModelBinder<ColumnConfig> viewModelBinder) {

        final int columnWidth = columnConfig.getWidthInt();

        self.setWidth(Helper.convertFakePixelsToFakeDp(mResources, columnWidth));
        // setWidth and setHeight each rebuild the layout params from both stored sizes, so the
        // params are complete only after both calls.
        self.setHeight(headerHeight);

        self.setTag(columnConfig);

        final Boolean withVerticalColumnTitles = tab.withVerticalColumnTitles();

        // This must not be null, because drawing unboxes the flag.
        self.setIsVertical(withVerticalColumnTitles);

        //noinspection ConstantConditions
        self.setHeaderText(columnConfig.getTitle());
        self.setSubheaderText(columnConfig.getSubtitle1());
        self.assignOnClickListener(cellCallback.getColumnTitleOnClickListener());
        self.assignOnCreateContextMenuListener(cellCallback.getColumnTitleOnCreateContextMenuListener());
        // This color also tints the value ranges icon.
        self.setTextColor(group.getRGBColor());
    }

    /**
     * Method called when the view is single tap confirmed.
     *
     * @param event event.
     * @return true to not send onClick event.
     */
    @Override
    public boolean onViewSingleTapConfirmed(MotionEvent event) {
        // Returning false lets a confirmed single tap reach the click listener.
        return false;
    }
}
