/*
 * Builds a grid tab's header strip. It is a vertical layout holding a row of column header cells
 * and a two-row GridLayout of per-column selector cells, with skills in row 0 and standards in row
 * 1. generate walks the column configs through GridHeaderColumnHelper, passing a binder that
 * places selector cells under the column index it receives. generateSkills and generateStandards
 * instead build read-only headers from group skills or standards, followed by an optional average
 * column, a summary cell and an add cell. Each of the three stops at
 * ColumnConfig.getGridMaxColumns. removeAllViews empties both containers.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.grid.GridHeaderColumnCellCallback;
import com.melsavik.grid.GridHeaderColumnConfigCallback;
import com.melsavik.grid.GridHeaderColumnExternalCellCallback;
import com.melsavik.grid.GridHeaderColumnHelper;
import com.melsavik.grid.NilGridHeaderColumnCellCallback;
import com.melsavik.helper.Helper;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.Tab;

import java.util.ArrayList;
import java.util.Map;

public class GridTabHeaderView extends LinearLayout {

    private GridTabHeaderView                       self = this;
    private Context                                 mContext;
    private Resources                               mResources;

    /**
     * Filled by ButterKnife in the constructor. llColumnConfigHeader receives header cells in the
     * order they are added, and gridStandardSkills holds the selector cells.
     */
    @BindView(R.id.ll_column_config_header) LinearLayout llColumnConfigHeader;
    @BindView(R.id.grid_standard_skills) GridLayout gridStandardSkills;

    /**
     * Read only by setWidth, and only when it builds new layout params.
     */
    private int                                     mWidth;
    private int                                     mHeight;

    public GridTabHeaderView(Context context) {
        this(context, null);
    }

    public GridTabHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated into this view with attachToRoot true, and only then are the fields
     * bound, because both bound ids live in the inflated layout. setWillNotDraw(false) lets this
     * layout's own drawing run.
     */
    public GridTabHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        int layout = R.layout.view_grid_tab_header;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(layout, this, true);

        mContext = getContext();
        mResources = getResources();

        ButterKnife.bind(this, rootView);
    }

    /**
     * Stores the width. New params are built from mWidth and mHeight only when the view has none;
     * otherwise the existing params are applied again unchanged. setHeight must therefore come
     * first for the height to reach newly created params.
     */
    public void setWidth(int width) {
        mWidth = width;


        ViewGroup.LayoutParams params = self.getLayoutParams();

        if (params == null)
            params = new LayoutParams(mWidth, mHeight);

        self.setLayoutParams(params);
    }

    /**
     * Only stores the value; nothing is laid out until setWidth builds params.
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * The height argument sizes the header cells, while selector cells use the fixed
     * grid_subheader_height dimension. Header cells are appended to llColumnConfigHeader; the
     * binder below fills gridStandardSkills.
     */
    public void generate(final Fragment fragment, final Group  group, final Tab     tab, final ArrayList<ColumnConfig> columnConfigList, final int height, final boolean showSkills, final boolean showSpecificSkills, final boolean showStandards, final boolean readOnly, final GridHeaderColumnConfigCallback gridHeaderColumnCellCallback) {
        final int columnHeight = (int) (mResources.getDimension(R.dimen.grid_subheader_height));

        // Passed to GridHeaderColumnHelper.createViewForColumnConfig. Each onBindViewModel call
        // adds up to two selector cells at colNumber, each as wide as its config and columnHeight
        // tall.
        GridColumnBaseCellView.ViewModelBinder viewModelBinderSkillsOrStandards = new GridColumnBaseCellView.ViewModelBinder<ColumnConfig>() {
            @Override
            public void onBindViewModel(ColumnConfig columnConfig, int colNumber) {

                // don't show standard/skill selector for assistance
                if (!tab.isAssistance() && (showSkills || showSpecificSkills || showStandards)) {

                    int width = Helper.convertFakePixelsToFakeDp(mResources, columnConfig.getWidthInt());

                    // A null color leaves the selector cells with their default background.
                    Integer     backgroundColor            = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(columnConfig);

                    if (showSkills || showSpecificSkills) {

                        // The skills selector sits in row 0, at the column given by colNumber.
                        GridColumnConfigSkillCellView gridColumnConfigSkillCellView = new GridColumnConfigSkillCellView(mContext);
                        gridColumnConfigSkillCellView.updateViewFromModel(columnConfig, width, columnHeight, gridHeaderColumnCellCallback);

                        GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(colNumber));
                        gridLayoutParams.width = width;
                        gridLayoutParams.height = columnHeight;

                        if (backgroundColor != null) {
                            gridColumnConfigSkillCellView.setBackgroundColor(backgroundColor);
                        }

                        // Stores the cell on the config so later code can reach it through the
                        // config.
                        columnConfig.setSkillsSubheaderView(gridColumnConfigSkillCellView);

                        gridStandardSkills.addView(gridColumnConfigSkillCellView, gridLayoutParams);
                    }

                    if (showStandards) {

                        GridColumnConfigStandardCellView gridColumnConfigStandardCellView = new GridColumnConfigStandardCellView(mContext);
                        // The boolean argument is true only when no skills row is shown, that is,
                        // when standards are the only selector row.
                        gridColumnConfigStandardCellView.updateViewFromModel(columnConfig, width, columnHeight, (!showSkills && !showSpecificSkills) ? true : false, gridHeaderColumnCellCallback);

                        // Standards always go in row 1, even when row 0 stays empty.
                        GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(colNumber));
                        gridLayoutParams.width = width;
                        gridLayoutParams.height = columnHeight;

                        if (backgroundColor != null) {
                            gridColumnConfigStandardCellView.setBackgroundColor(backgroundColor);
                        }

                        columnConfig.setStandardsSubheaderView(gridColumnConfigStandardCellView);

                        gridStandardSkills.addView(gridColumnConfigStandardCellView, gridLayoutParams);
                    }
                }
            }
        };

        int maxColumns = ColumnConfig.getGridMaxColumns();
        int column = 0;

        // The helper returns the header view paired with the next column index, and column jumps
        // to that index rather than growing by one. For example, with maxColumns 3 and returned
        // indices 2 then 3, two configs are added, and the loop breaks before the third.
        for (ColumnConfig columnConfig : columnConfigList) {
            if (column < maxColumns) {

                Map.Entry<? extends View, Integer>  createdColumn = GridHeaderColumnHelper.createViewForColumnConfig(mContext, column, fragment, group, tab, columnConfig, height, readOnly, gridHeaderColumnCellCallback, viewModelBinderSkillsOrStandards);

                View                      headerView    = createdColumn.getKey();
                Integer                   nextColumn    = createdColumn.getValue();

                llColumnConfigHeader.addView(headerView);
                columnConfig.setCategoryHeaderView(headerView);

                column = nextColumn;
            }
            else {
                break;
            }
        }

        // add additional column for attendance summary
        if (tab.isAssistance()) {

            // This extra config is built on the spot rather than taken from the list. It is placed
            // at the current column index with a NilGridHeaderColumnCellCallback and no binder.
            ColumnConfig columnConfig = new ColumnConfig();
            columnConfig.setTitle(mContext.getString(R.string.attendanceSummary_title));
            columnConfig.setWidth(Constants.COLUMN_ATT_SUM);

            GridColumnAttendanceSummaryCellView column1 = new GridColumnAttendanceSummaryCellView(mContext);

            column1.updateViewFromModel(column, fragment, group, tab, columnConfig, height, readOnly, new NilGridHeaderColumnCellCallback(), null);
            llColumnConfigHeader.addView(column1);
        }

        // The add cell and the selector-row setup happen only for an editable group with at least
        // one config. The add cell is skipped on tabs that report isGoogleClassroomTab,
        // isMoodleTab or isPolpTab.
        if (!group.isReadOnly() && columnConfigList.size() > 0) {

            if (!tab.isGoogleClassroomTab() && !tab.isMoodleTab() && !tab.isPolpTab()){
                RelativeLayout addHeaderCell = createAddHeaderCell(group, gridHeaderColumnCellCallback);
                llColumnConfigHeader.addView(addHeaderCell);
            }

            // The grid is hidden first and made visible again only on non-attendance tabs that
            // show skills, specific skills or standards. A read-only group or an empty list leaves
            // its visibility untouched.
            gridStandardSkills.setVisibility(View.GONE);

            if (!tab.isAssistance()) {

                if (showSkills || showSpecificSkills || showStandards)
                    gridStandardSkills.setVisibility(View.VISIBLE);

                // A trailing placeholder goes at index column, one past the last used column, in
                // each shown row. It is COLUMN_OFFSET wide, the same width as the add cell.
                if (showSkills || showSpecificSkills) {
                    GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(column));
                    gridLayoutParams.width = Helper.convertFakePixelsToFakeDp(mResources, Constants.COLUMN_OFFSET);
                    gridLayoutParams.height = columnHeight;

                    RelativeLayout plusButtonPlaceholder = new RelativeLayout(mContext);
                    plusButtonPlaceholder.setBackgroundColor(mResources.getColor(R.color.list_background));

                    gridStandardSkills.addView(plusButtonPlaceholder, gridLayoutParams);
                }

                if (showStandards) {
                    GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(column));
                    gridLayoutParams.width = Helper.convertFakePixelsToFakeDp(mResources, Constants.COLUMN_OFFSET);
                    gridLayoutParams.height = columnHeight;

                    RelativeLayout plusButtonPlaceholder = new RelativeLayout(mContext);
                    plusButtonPlaceholder.setBackgroundColor(mResources.getColor(R.color.list_background));

                    gridStandardSkills.addView(plusButtonPlaceholder, gridLayoutParams);
                }
            }
        }
    }

    /**
     * Each GroupSkill gets a read-only GridColumnSkillCellView with no binder, and column counts
     * up by one. With maxColumns 2 and three skills, only two cells are added. The selector grid
     * is always hidden, and the trailing cells are added only when the list is non-empty.
     */
    public void generateSkills(final Fragment fragment, final Group  group, final Tab tab, final ArrayList<GroupSkill> groupSkillList, final int height, final GridHeaderColumnExternalCellCallback gridHeaderColumnExternalCellCallback) {
        final int columnHeight = height;
        final int maxColumns = ColumnConfig.getGridMaxColumns();

        int column = 0;

        for (GroupSkill skillList : groupSkillList) {
            if (column < maxColumns) {

                GridColumnSkillCellView gridColumnSkillCellView = new GridColumnSkillCellView(mContext);
                gridColumnSkillCellView.updateViewFromModel(column, fragment, group, tab, skillList, columnHeight, true, gridHeaderColumnExternalCellCallback, null);

                llColumnConfigHeader.addView(gridColumnSkillCellView);
            }
            else {
                break;
            }

            // Reached only when a cell was added; the break above skips it.
            column++;
        }

        gridStandardSkills.setVisibility(View.GONE);

        if (groupSkillList.size() > 0) {
            // This may add nothing, depending on the tab type and its configuration; the summary
            // and add cells follow either way.
            insertColumnConfigStandardSkillAverage(fragment, group, tab, columnHeight, true, gridHeaderColumnExternalCellCallback);

            RelativeLayout radarHeaderCell = createRadarHeaderCell(group, gridHeaderColumnExternalCellCallback);
            llColumnConfigHeader.addView(radarHeaderCell);

            RelativeLayout addHeaderCell = createAddHeaderCell(group, gridHeaderColumnExternalCellCallback);
            llColumnConfigHeader.addView(addHeaderCell);
        }
    }

    /**
     * Mirrors generateSkills with standards: one read-only GridColumnStandardCellView per item up
     * to maxColumns, a hidden selector grid, then average, summary and add cells for a non-empty
     * list.
     */
    public void generateStandards(final Fragment fragment, final Group  group, final Tab tab, final ArrayList<GroupStandard> groupStandardList, final int height, final GridHeaderColumnExternalCellCallback gridHeaderColumnExternalCellCallback) {

        final int columnHeight = height;
        final int maxColumns = ColumnConfig.getGridMaxColumns();

        int column = 0;

        for (GroupStandard standardList : groupStandardList) {
            if (column < maxColumns) {

                GridColumnStandardCellView gridColumnStandardCellView = new GridColumnStandardCellView(mContext);
                gridColumnStandardCellView.updateViewFromModel(column, fragment, group, tab, standardList, columnHeight, true, gridHeaderColumnExternalCellCallback, null);

                llColumnConfigHeader.addView(gridColumnStandardCellView);
            }
            else {
                break;
            }

            column++;
        }

        gridStandardSkills.setVisibility(View.GONE);

        if (groupStandardList.size() > 0) {
            insertColumnConfigStandardSkillAverage(fragment, group, tab, columnHeight, true, gridHeaderColumnExternalCellCallback);

            RelativeLayout radarHeaderCell = createRadarHeaderCell(group, gridHeaderColumnExternalCellCallback);
            llColumnConfigHeader.addView(radarHeaderCell);

            RelativeLayout addHeaderCell = createAddHeaderCell(group, gridHeaderColumnExternalCellCallback);
            llColumnConfigHeader.addView(addHeaderCell);
        }
    }

    /**
     * Adds an average column only on standards, skills or specific-skills tabs whose
     * TabConfiguration enables it. The synthetic config gets the average title and COLUMN_ATT_SUM
     * width, and the cell is placed at column -1.
     */
    private void insertColumnConfigStandardSkillAverage(final Fragment fragment, final Group group, final Tab tab, final int height, final boolean readOnly, GridHeaderColumnExternalCellCallback gridHeaderColumnCellCallback) {
        if (tab.isStandardsTab() || tab.isSkillsTab() || tab.isSpecificSkillsTab()) {
            TabConfiguration tabConfiguration = TabConfiguration.build(tab);

            if (tabConfiguration.isAverageColumnEnabled()) {
                ColumnConfig columnConfig = new ColumnConfig();
                columnConfig.setTitle(mContext.getString(R.string.rubric_result_average));
                columnConfig.setWidth(Constants.COLUMN_ATT_SUM);

                GridColumnStandardSkillAverageCellView column = new GridColumnStandardSkillAverageCellView(mContext);

                // The cell callback is built from the external callback's average-column click and
                // context-menu listeners; its other five arguments are null.
                column.updateViewFromModel(-1, fragment, group, tab, columnConfig, height, readOnly, new GridHeaderColumnCellCallback(gridHeaderColumnCellCallback.getAverageColumnExternalOnClickListener(), gridHeaderColumnCellCallback.getAverageColumnExternalOnCreateContextMenuListener(), null, null, null, null, null), null);
                llColumnConfigHeader.addView(column);
            }
        }
    }

    /**
     * Inflates a column item and returns its layout_column RelativeLayout with the summary title
     * in the group color. The cell is sized explicitly to RADAR_COLUMN_OFFSET wide and
     * MATCH_PARENT tall.
     */
    private RelativeLayout createRadarHeaderCell(final Group group, GridHeaderColumnCellCallback gridHeaderColumnCellCallback) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflate = layoutInflater.inflate(R.layout.gridlayout_column_item, null);

        RelativeLayout  layoutRadar     = (RelativeLayout) inflate.findViewById(R.id.layout_column);
        int             layoutID        = R.color.list_background;
        int             layoutTextcolor = group.getRGBColor();

        layoutRadar.setBackgroundColor(mResources.getColor(layoutID));

        TypefaceTextView txtHeader = (TypefaceTextView) inflate.findViewById(R.id.txt_name);

        String title2 = getResources().getString(R.string.group_student_standardSkill_summary_column_title);

        txtHeader.setText(title2);
        txtHeader.setTextColor(layoutTextcolor);

        int        width  = Helper.convertFakePixelsToFakeDp(mResources, Constants.RADAR_COLUMN_OFFSET);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);

        layoutRadar.setLayoutParams(params);

        return layoutRadar;
    }

    /**
     * Returns a cell whose image is tinted with the group color using MULTIPLY and opens the
     * callback's add-column listener when tapped. An archived group keeps the image's space but
     * hides it; a read-only group removes it. The read-only check runs last, so a group that is
     * both ends as GONE.
     */
    private RelativeLayout createAddHeaderCell(final Group group, GridHeaderColumnCellCallback gridHeaderColumnCellCallback) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflate = layoutInflater.inflate(R.layout.gridlayout_column_add, null);

        RelativeLayout  layoutAdd                  = (RelativeLayout) inflate.findViewById(R.id.layout_column_add);
        int             layoutID                   = R.color.list_background;

        layoutAdd.setBackgroundColor(mResources.getColor(layoutID));

        ImageView       imageTitle = (ImageView) inflate.findViewById(R.id.img_add_column);
        int             colorTitle = group.getRGBColor();
        imageTitle.setColorFilter(colorTitle, PorterDuff.Mode.MULTIPLY);

        // Listeners
        imageTitle.setOnClickListener(gridHeaderColumnCellCallback.getAddColumnListener());

        if (group.isArchived()) imageTitle.setVisibility(View.INVISIBLE);
        if (group.isReadOnly()) imageTitle.setVisibility(View.GONE);

        // The cell is COLUMN_OFFSET wide, matching the selector-row placeholders from generate.
        int        width  = Helper.convertFakePixelsToFakeDp(mResources, Constants.COLUMN_OFFSET);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);

        layoutAdd.setLayoutParams(params);

        return layoutAdd;
    }

    @Override
    public void removeAllViews() {
        llColumnConfigHeader.removeAllViews();
        gridStandardSkills.removeAllViews();

        this.invalidate();
    }
}
