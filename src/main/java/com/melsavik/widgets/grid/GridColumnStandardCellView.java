/*
 * Fills one horizontal column-header cell from a GroupStandard, using the standard's code as
 * header text and its description as subheader. Width comes from the column config or a default,
 * and the text color is always the group color. Listeners come from the callback's column-title
 * handlers. When a column config exists, it drives the value-range icon and gets this view
 * registered on it. Single taps are not consumed.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.melsavik.domain.Constants;
import com.melsavik.grid.GridHeaderColumnCellCallback;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.Tab;

public class GridColumnStandardCellView extends GridColumnBaseCellView<GroupStandard> {

    private GridColumnStandardCellView self = this;

    public GridColumnStandardCellView(Context context) {
        this(context, null);
    }

    public GridColumnStandardCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridColumnStandardCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void updateViewFromModel(final int groupNumber, final Fragment fragment, final Group group, final Tab tab, final GroupStandard groupStandard, final int height, final boolean readOnly, final GridHeaderColumnCellCallback gridHeaderColumnCellCallback, ViewModelBinder<GroupStandard> viewModelBinder) {
        // Uses the config's width when groupStandard and its config are both present, else
        // Constants.COLUMN_STANDARD_SKILL_WIDTH, converted with Helper.convertFakePixelsToFakeDp.
        int width = Helper.convertFakePixelsToFakeDp(mResources, groupStandard != null && groupStandard.getColumnConfig() != null ? groupStandard.getColumnConfig().getWidthInt() : Constants.COLUMN_STANDARD_SKILL_WIDTH);

        self.setWidth(width);
        self.setHeight(height);
        self.setTag(groupStandard);
        self.setIsVertical(false);

        // A null groupStandard or standard leaves both texts unchanged; a null code or description
        // shows as an empty string.
        if (groupStandard != null && groupStandard.getStandard() != null) {
            self.setHeaderText(groupStandard.getStandard().getCode() != null ? groupStandard.getStandard().getCode() : "");
            self.setSubheaderText(groupStandard.getStandard().getDescription() != null ? groupStandard.getStandard().getDescription() : "");
        }

        self.assignOnClickListener(gridHeaderColumnCellCallback.getColumnTitleOnClickListener());
        self.assignOnCreateContextMenuListener(gridHeaderColumnCellCallback.getColumnTitleOnCreateContextMenuListener());
        // Unlike the skill cell, there is no per-item color: the group color is applied in every
        // case.
        self.setTextColor(group.getRGBColor());

        // A null groupStandard is treated like a missing config, so the icon and the view link
        // below are skipped.
        ColumnConfig columnConfig = groupStandard != null ? groupStandard.getColumnConfig() : null;

        if (columnConfig != null) {
            self.setValueRangesIcon(columnConfig.getValueRangeList().size() > 0);
            self.setValueRangesIconColor(group.getRGBColor());
            columnConfig.setView(this);
        }
    }

    @Override
    public boolean onViewSingleTapConfirmed(MotionEvent e) {
        // False: the tap is left for other handlers.
        return false;
    }
}
