/*
 * Fills a header cell for a synthetic average column described directly by a ColumnConfig. Width,
 * title and first subtitle all come from that config. The text runs vertically when the tab asks
 * for vertical column titles. The cell uses the callback's column-title listeners and the group
 * color, and it registers itself on the config. Single taps are not consumed.
 */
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

public class GridColumnStandardSkillAverageCellView extends GridColumnBaseCellView<ColumnConfig> {

    private GridColumnStandardSkillAverageCellView self = this;

    public GridColumnStandardSkillAverageCellView(Context context) {
        this(context, null);
    }

    public GridColumnStandardSkillAverageCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridColumnStandardSkillAverageCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void updateViewFromModel(final int groupNumber, final Fragment fragment, final Group group, final Tab tab, final ColumnConfig columnConfig, final int height, final boolean readOnly, final GridHeaderColumnCellCallback gridHeaderColumnCellCallback, final ViewModelBinder<ColumnConfig> viewModelBinder) {
        // There is no fallback width, so the config must be non-null and carry a width.
        int width = Helper.convertFakePixelsToFakeDp(mResources, columnConfig.getWidthInt());

        self.setWidth(width);
        self.setHeight(height);
        self.setTag(columnConfig);

        // This cell follows the tab's vertical-title setting, while the skill and standard cells
        // are always horizontal.
        self.setIsVertical(tab.withVerticalColumnTitles());

        self.setHeaderText(columnConfig.getTitle());
        self.setSubheaderText(columnConfig.getSubtitle1());

        self.assignOnClickListener(gridHeaderColumnCellCallback.getColumnTitleOnClickListener());
        self.assignOnCreateContextMenuListener(gridHeaderColumnCellCallback.getColumnTitleOnCreateContextMenuListener());
        self.setTextColor(group.getRGBColor());

        // Links the config to this cell so the config can reach its header view.
        columnConfig.setView(this);
    }

    @Override
    public boolean onViewSingleTapConfirmed(MotionEvent e) {
        return false;
    }
}
