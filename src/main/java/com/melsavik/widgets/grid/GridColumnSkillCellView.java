/*
 * Fills one horizontal column-header cell from a GroupSkill. The width comes from the skill's
 * column config or a default width, and the header and subheader text come from the skill's
 * acronym and description. Click and context-menu listeners come from the callback. The text color
 * is the skill's own hex color when one is set, otherwise the group's color. When a column config
 * exists, the cell shows or hides the value-range icon and registers itself on that config. Single
 * taps are never consumed.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.melsavik.domain.Constants;
import com.melsavik.grid.GridHeaderColumnCellCallback;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.Tab;

public class GridColumnSkillCellView extends GridColumnBaseCellView<GroupSkill> {

    private GridColumnSkillCellView self = this;

    public GridColumnSkillCellView(Context context) {
        this(context, null);
    }

    public GridColumnSkillCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridColumnSkillCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void updateViewFromModel(final int groupNumber, final Fragment fragment, final Group group, final Tab tab, final GroupSkill groupSkill, final int height, final boolean readOnly, final GridHeaderColumnCellCallback gridHeaderColumnCellCallback, ViewModelBinder<GroupSkill> viewModelBinder) {
        // The config's width is used only when both groupSkill and its config are present;
        // otherwise Constants.COLUMN_STANDARD_SKILL_WIDTH is used. Either value goes through
        // Helper.convertFakePixelsToFakeDp with this view's resources.
        int width = Helper.convertFakePixelsToFakeDp(mResources, groupSkill != null && groupSkill.getColumnConfig() != null ? groupSkill.getColumnConfig().getWidthInt() : Constants.COLUMN_STANDARD_SKILL_WIDTH);

        self.setWidth(width);
        self.setHeight(height);
        self.setTag(groupSkill);
        self.setIsVertical(false);

        // When there is no skill, the header and subheader text are not set here and keep their
        // previous values.
        if (groupSkill.getSkill() != null) {
            self.setHeaderText(groupSkill.getSkill().getAcronym() != null ? groupSkill.getSkill().getAcronym() : "");
            self.setSubheaderText(groupSkill.getSkill().getDescription() != null ? groupSkill.getSkill().getDescription() : "");
        }

        self.assignOnClickListener(gridHeaderColumnCellCallback.getColumnTitleOnClickListener());
        self.assignOnCreateContextMenuListener(gridHeaderColumnCellCallback.getColumnTitleOnCreateContextMenuListener());

        // A skill color that is null or empty falls to the else branch, so the text takes the
        // group's color instead.
        if (groupSkill.getSkill() != null && groupSkill.getSkill().getColor() != null && !groupSkill.getSkill().getColor().isEmpty()) {
            String hexaColor = groupSkill.getSkill().getColor();

            if (!hexaColor.contains("#")) {
                // A value with no '#' gets one prefixed, so "3A7BD5" becomes "#3A7BD5" (7
                // characters) before the length check.
                hexaColor = String.format("#%s", hexaColor);
            }

            // A string longer than seven characters, including '#', is not parsed, and the text
            // color keeps its previous value; so does a string that is not a valid color.
            if (hexaColor.length() <= 7) {
                try {
                    self.setTextColor(Color.parseColor(hexaColor));
                } catch (IllegalArgumentException e) {
                    // Malformed color: the text color is left as it was.
                }
            }
        } else {
            self.setTextColor(group.getRGBColor());
        }

        ColumnConfig columnConfig = groupSkill.getColumnConfig();

        // The value-range icon shows only when the config's value-range list is non-empty, and it
        // is tinted with the group color; setView links the config back to this cell.
        if (columnConfig != null) {
            self.setValueRangesIcon(columnConfig.getValueRangeList().size() > 0);
            self.setValueRangesIconColor(group.getRGBColor());
            columnConfig.setView(this);
        }
    }

    @Override
    public boolean onViewSingleTapConfirmed(MotionEvent e) {
        // Returning false leaves the single tap unconsumed.
        return false;
    }
}
