package com.melsavik.grid;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.melsavik.widgets.grid.GridColumnBaseCellView;
import com.melsavik.widgets.grid.GridColumnConfigCategoryCellView;
import com.melsavik.widgets.grid.GridColumnConfigCategoryView;
import com.melsavik.widgets.grid.GridColumnConfigCellView;

import org.jetbrains.annotations.NotNull;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Static helpers that size header columns and build their views. Category columns are measured
 * recursively through their child lists.
 */
public class GridHeaderColumnHelper {

    /**
     * Alpha values handed to getARGBColor. On the usual 0–255 scale, 140 is about 55% opaque and
     * 76 about 30%.
     */
    private static final int COLUMN_VALUE_BACKGROUND_ALPHA = 140;
    private static final int COLUMN_VALUE_CATEGORY_BACKGROUND_ALPHA = 76;

    /**
     * <i>Returns true</i> if the provided <i>columnConfig</i> is a saved <i>ColumnConfig</i> with a <i>ColumnParent</i>.
     *
     * @param columnConfig The provided <i>ColumnConfig</i>.
     * @return Returns true if the provided <i>columnConfig</i> is a saved <i>ColumnConfig</i> with a <i>ColumnParent</i>.
     */
    public static boolean isColumnConfigWithParent(final @NotNull ColumnConfig columnConfig) {
        // A null id means the ColumnConfig is not saved yet, so it counts as parentless even when
        // a parent is set.
        return columnConfig.getId() != null && columnConfig.getParentColumnConfig() != null;
    }

    /**
     * <i>Returns true</i> if the provided <i>columnConfig</i> is a saved <i>ColumnConfig</i> that is a child of a <i>ColumnCategory</i>.
     *
     * @param columnConfig The provided <i>ColumnConfig</i>.
     * @return Returns true if the provided <i>columnConfig</i> is a saved <i>ColumnConfig</i> that is a child of a <i>ColumnCategory</i>.
     */
    public static boolean isColumnConfigChild(final @NotNull ColumnConfig columnConfig) {
        // Category columns are excluded even when they have a parent, so a nested category never
        // counts as a child here.
        return columnConfig.getId() != null && !columnConfig.isCategoryColumn() && columnConfig.getParentColumnConfig() != null;
    }

    /**
     * Retrieves the default height of the tab header.
     *
     * @param context The Context of the application.
     * @param tab     The Tab for which to retrieve the default header height.
     * @return The default height of the tab header.
     */
    public static int getTabHeaderHeightDefault(final @NotNull Context context, final @NotNull Tab tab) {
        final Double tabHeaderHeight = tab.getHeaderHeight();

        final int height;
        if (tabHeaderHeight != null) {
            // intValue() truncates, so a stored 80.9 becomes 80 before conversion.
            int tabHeaderHeightFakePixels = tabHeaderHeight.intValue();
            int tabHeaderHeightFakeDp = Helper.convertFakePixelsToFakeDp(context.getResources(), tabHeaderHeightFakePixels);
            height = tabHeaderHeightFakeDp;
        } else {
            // getDimension returns pixels as a float, and the cast drops the fraction.
            height = (int) context.getResources().getDimension(R.dimen.grid_titles_height);
        }
        return height;
    }

    /**
     * Get the width of the provided <i>ColumnConfig</i> with children columns included.
     *
     * @param currentColumnConfig The provided <i>ColumnConfig</i>.
     * @param showHiddenItems     Whether hidden columns are counted.
     * @return The width of the provided <i>ColumnConfig</i> with children columns included.
     */
    public static int getWidthWithChildren(final @NotNull ColumnConfig currentColumnConfig, final boolean showHiddenItems) {
        int totalColumnConfigWith = 0;
        // A folded category counts only its own width and skips its children.
        if (currentColumnConfig.isCategoryColumn() && !currentColumnConfig.isFolded()) {
            for (final ColumnConfig columnConfigChild : currentColumnConfig.getColumnConfigList()) {
                // A hidden child is skipped along with all its descendants unless showHiddenItems
                // is set. Example: a category of width 10 with children of 20 and 30, where the 30
                // is hidden, gives 30 without hidden items and 60 with them.
                if (!columnConfigChild.isHidden() || showHiddenItems) {
                    totalColumnConfigWith += getWidthWithChildren(columnConfigChild, showHiddenItems);
                }
            }
        }

        final int columnConfigWith;
        // A column's own hidden flag zeroes only its own width. Its visible children summed above
        // are still added.
        if (!currentColumnConfig.isHidden() || showHiddenItems) {
            columnConfigWith = currentColumnConfig.getWidthInt();
        } else {
            columnConfigWith = 0;
        }

        return totalColumnConfigWith + columnConfigWith;
    }

    /**
     * Get the height of the column category header.
     *
     * @param context The <i>Context</i> to load the resources.
     * @return The height of the column category header.
     */
    public static int getColumnCategoryHeaderHeight(final @NotNull Context context) {
        return (int) context.getResources().getDimension(R.dimen.grid_titles_category_height);
    }

    /**
     * Get the height of the provided <i>ColumnConfig</i> with children columns included.
     *
     * @param context             The <i>Context</i> to load the resources.
     * @param tab                 The <i>Tab</i> to get the default height of a <i>ColumnConfig</i>.
     * @param currentColumnConfig The provided <i>ColumnConfig</i>.
     * @param showHiddenItems     Whether hidden columns are counted.
     * @return The height of the provided <i>ColumnConfig</i> with children columns included.
     */
    public static int getHeightWithChildren(final @NotNull Context context, final @NotNull Tab tab, final @NotNull ColumnConfig currentColumnConfig, final boolean showHiddenItems) {
        // Height is the tallest visible child, never less than the tab default, plus one category
        // header per category level. Example: with a default of 100 and a category header of 30, a
        // category holding a category holding a column gives 100 + 30 = 130 for the inner one and
        // max(100, 130) + 30 = 160 for the outer one.
        int columnConfigHeight = getTabHeaderHeightDefault(context, tab);

        if (currentColumnConfig.isCategoryColumn()) {
            if (!currentColumnConfig.isFolded()) {
                for (final ColumnConfig columnConfigChild : currentColumnConfig.getColumnConfigList()) {
                    if (!columnConfigChild.isHidden() || showHiddenItems) {
                        columnConfigHeight = Math.max(columnConfigHeight, getHeightWithChildren(context, tab, columnConfigChild, showHiddenItems));
                    }
                }
            }

            // This is added even when the category is folded, so a folded category is the default
            // plus one header height.
            columnConfigHeight += getColumnCategoryHeaderHeight(context);
        }

        return columnConfigHeight;
    }

    public static Integer getCategoryColumnBackgroundColor(final @NotNull ColumnConfig columnCategory) {
        final ColumnConfig columnCategoryAux;
        final int alpha;
        // A saved non-category column with a parent takes its parent's colour. Anything else uses
        // its own colour.
        if (isColumnConfigWithParent(columnCategory) && !columnCategory.isCategoryColumn()) {
            if (isColumnConfigChild(columnCategory)) {
                alpha = COLUMN_VALUE_CATEGORY_BACKGROUND_ALPHA;
            } else {
                alpha = COLUMN_VALUE_BACKGROUND_ALPHA;
            }

            columnCategoryAux = columnCategory.getParentColumnConfig();
        } else {
            alpha = COLUMN_VALUE_BACKGROUND_ALPHA;

            columnCategoryAux = columnCategory;
        }

        // Returns null when the chosen column is not a category, e.g. a top-level plain column or
        // one whose parent is not a category.
        return columnCategoryAux.isCategoryColumn() ? columnCategoryAux.getARGBColor(alpha) : null;
    }

    public static Map.@NotNull Entry<? extends View, Integer> createViewForColumnConfig(
            final @NotNull Context context,
            final int currentColumConfig,
            final @NotNull Fragment fragment,
            final @NotNull Group group,
            final @NotNull Tab tab,
            final @NotNull ColumnConfig columnConfig,
            final int columnConfigWidth,
            final boolean showHiddenItems,
            final @NotNull GridHeaderColumnCellCallback gridHeaderColumnCellCallback,
            final @NotNull GridColumnBaseCellView.ViewModelBinder gridHeaderColumnCellViewModelBinder
    ) {
        // The entry's value is the next column index. A plain column consumes exactly one, and a
        // category uses whatever its view's updateViewFromModel returns.
        final Map.Entry<? extends View, Integer> entry;
        if (columnConfig.isCategoryColumn()) {
            entry = createColumnConfigCategoryView(context, currentColumConfig, fragment, group, tab, columnConfig, columnConfigWidth, gridHeaderColumnCellCallback, gridHeaderColumnCellViewModelBinder, showHiddenItems);
        } else {
            final GridColumnConfigCellView columnHeaderView = createColumnConfigView(context, currentColumConfig, fragment, group, tab, columnConfig, columnConfigWidth, showHiddenItems, gridHeaderColumnCellCallback, gridHeaderColumnCellViewModelBinder);
            entry = new AbstractMap.SimpleEntry<>(columnHeaderView, currentColumConfig + 1);
        }

        return entry;
    }

    public static Map.@NotNull Entry<? extends View, Integer> createColumnConfigCategoryView(
            final @NotNull Context context,
            final int currentColumConfig,
            final @NotNull Fragment fragment,
            final @NotNull Group group,
            final @NotNull Tab tab,
            final @NotNull ColumnConfig columnConfig,
            final int columnConfigWidth,
            final @NotNull GridHeaderColumnCellCallback gridHeaderColumnCellCallback,
            final @NotNull GridColumnBaseCellView.ViewModelBinder gridHeaderColumnCellViewModelBinder,
            final boolean showHiddenItems
    ) {
        final GridColumnConfigCategoryView columnHeaderView = new GridColumnConfigCategoryView(context);
        // In this method's own parameters showHiddenItems comes last, but it is passed to
        // updateViewFromModel in the same position as for the cell views.
        int newCurrentColumConfig = columnHeaderView.updateViewFromModel(currentColumConfig, fragment, group, tab, columnConfig, columnConfigWidth, showHiddenItems, gridHeaderColumnCellCallback, gridHeaderColumnCellViewModelBinder);

        return new AbstractMap.SimpleEntry<>(columnHeaderView, newCurrentColumConfig);
    }

    public static @NotNull GridColumnConfigCellView createColumnConfigView(
            final @NotNull Context context,
            final int currentColumConfig,
            final @NotNull Fragment fragment,
            final @NotNull Group group,
            final @NotNull Tab tab,
            final @NotNull ColumnConfig columnConfig,
            final int columnConfigWidth,
            final boolean showHiddenItems,
            final @NotNull GridHeaderColumnCellCallback gridHeaderColumnCellCallback,
            final @NotNull GridColumnBaseCellView.ViewModelBinder gridHeaderColumnCellViewModelBinder
    ) {
        final GridColumnConfigCellView columnHeaderView = new GridColumnConfigCellView(context);
        columnHeaderView.updateViewFromModel(currentColumConfig, fragment, group, tab, columnConfig, columnConfigWidth, showHiddenItems, gridHeaderColumnCellCallback, gridHeaderColumnCellViewModelBinder);

        return columnHeaderView;
    }

    public static @NotNull GridColumnConfigCategoryCellView createColumnConfigCategoryCellView(
            final @NotNull Context context,
            final int currentColumConfig,
            final @NotNull Fragment fragment,
            final @NotNull Group group,
            final @NotNull Tab tab,
            final @NotNull ColumnConfig columnConfig,
            final int columnConfigWidth,
            final boolean showHiddenItems,
            final @NotNull GridHeaderColumnCellCallback gridHeaderColumnCellCallback,
            final @NotNull GridColumnBaseCellView.ViewModelBinder gridHeaderColumnCellViewModelBinder
    ) {
        final GridColumnConfigCategoryCellView columnHeaderView = new GridColumnConfigCategoryCellView(context);
        columnHeaderView.updateViewFromModel(currentColumConfig, fragment, group, tab, columnConfig, columnConfigWidth, showHiddenItems, gridHeaderColumnCellCallback, gridHeaderColumnCellViewModelBinder);

        return columnHeaderView;
    }
}
