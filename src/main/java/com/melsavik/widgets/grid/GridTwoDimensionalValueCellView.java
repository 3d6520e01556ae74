/*
 * Builds and refreshes a GridLayout of cells. Columns come from column configurations or from
 * skills and standards, and rows come from the filtered students plus one trailing summary row.
 * Each cell pairs a ColumnValue model with a GridColumnValueView. The models are kept column-first
 * in mColumnValueGrid, and getValueCell reads that matrix with bounds checks, so a missing cell
 * comes back as null. The setColumn family walks rows 0 through the student count, reuses or
 * creates a view for each row, registers synthetic values in the matrix where later lookups need
 * them, and places each view with GridLayout row and column specs. updateColumnValueView and
 * updateColumn later redraw existing cells from their models, recolor them, refresh the column's
 * summary row and cascade to dependent values in the same tab.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.additio.R;
import com.melsavik.custom.ColumnValueRepresentation;
import com.melsavik.custom.TwoDimentionalArrayList;
import com.melsavik.custom.component.MagicBoxGridDragBuilder;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.grid.ColumnType;
import com.melsavik.grid.GridColumnValueView;
import com.melsavik.grid.GridHeaderColumnHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.NumberHelper;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.Rubric;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The GridLayout's children are the cell views, while the matrix holds their models. A cell's view
 * can therefore be reached from its column and row through the model, without walking the
 * children.
 */
public class GridTwoDimensionalValueCellView extends GridLayout {

    protected Context mContext;
    /**
     * Kept so that setWidth and setHeight can rebuild the layout params with both sizes. Each
     * starts at 0 until its setter runs.
     */
    protected int mWidth;
    protected int mHeight;
    protected Resources mResources;

    private DaoSession mDaoSession;
    /**
     * Column-major. The first index is the column position and the second is the row. A row is a
     * student's index in the filtered list, and the summary row sits at index equal to the student
     * count.
     */
    private TwoDimentionalArrayList<ColumnValue> mColumnValueGrid;
    /**
     * Read once in init from a dimension resource and applied to every empty cell view built here.
     */
    private int mColumnValueViewPadding;
    private int mColumnValueGridTextSize;
    /**
     * Drawn as the top border of the summary row, so a line separates it from the last student
     * row.
     */
    private int mLastGridRowTopBorderColor;
    /**
     * Loaded once in init and shared by every cell and summary view that sets a typeface.
     */
    private Typeface interRegular;
    /**
     * Read at click time by radar cells, so it may be set after those cells are built. While it is
     * null, radar clicks do nothing.
     */
    private RadarCellInterface onRadarClickListener;

    /**
     * Alpha out of 255 applied to overlay colors. 140 / 255 ≈ 0.55, so an overlay covers about 55%
     * of the alternating row background beneath it.
     */
    private static final int COLUMN_VALUE_BACKGROUND_ALPHA = 140;
    /**
     * Read once per instance. addAllColumnConfigView and addNewColumnConfigView lay out no column
     * at or beyond this position.
     */
    private final int GROUP_DETAILS_GRID_MAX_COLUMNS = ColumnConfig.getGridMaxColumns();

    /**
     * Same object as this, used wherever the grid adds, removes or counts its own children.
     */
    private GridTwoDimensionalValueCellView self = this;

    /**
     * Context and resources are stored before init, because init reads both.
     */
    public GridTwoDimensionalValueCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mResources = context.getResources();
        init();
    }

    public GridTwoDimensionalValueCellView(Context context, AttributeSet attrs) {
        // Two-argument form used for layout inflation. It passes defStyle 0 to the main
        // constructor.
        this(context, attrs, 0);
    }

    /**
     * Runs from the constructor. The cast requires the application object to be an AppCommons,
     * which supplies the DAO session used for value representations.
     */
    protected void init() {

        mDaoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

        mLastGridRowTopBorderColor = mResources.getColor(R.color.grid_background);

        // Font read from the app's assets folder. A missing file would fail here, while the view
        // is being constructed.
        interRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_regular.ttf");

        // The dimension arrives as a float and is truncated to whole pixels, e.g. 13.7 becomes 13.
        mColumnValueGridTextSize = (int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_cell_text_size);
        mColumnValueViewPadding = (int) mResources.getDimension(R.dimen.grid_value_padding);

        // Every instance starts with an empty matrix, so the lookups below return null until cells
        // are registered.
        resetMatrix();

    }

    /**
     * Each size setter rebuilds plain ViewGroup layout params from both stored sizes. Calling
     * setWidth first therefore applies height 0 until setHeight runs.
     */
    public void setWidth(int width) {
        mWidth = width;

        super.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
    }

    public void setHeight(int height) {
        mHeight = height;

        super.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
    }


    /**
     * Replaces any earlier listener. Only the most recent one receives radar clicks.
     */
    public void setOnRadarClickListener(RadarCellInterface onRadarClickListener){
        this.onRadarClickListener = onRadarClickListener;
    }

    /**
     * x is the column position and y the row position, the same order getValueCell reads.
     */
    public void addValueCell(int x, int y, ColumnValue value) {
        mColumnValueGrid.addToInnerArray(x, y, value);
    }

    /**
     * Returns null instead of throwing when either index is out of range or the column list is
     * null or empty. Callers treat null as "no cell here".
     */
    public ColumnValue getValueCell(int x, int y) {
        ColumnValue value = null;

        // Each condition guards the next. The column is fetched only after its index is checked,
        // and the row only after the column list is known to be non-null and non-empty.
        if (x >= 0 && mColumnValueGrid.size() > 0 && x < mColumnValueGrid.size() && y >= 0 && mColumnValueGrid.get(x) != null && mColumnValueGrid.get(x).size() > 0 && y < mColumnValueGrid.get(x).size()) {
            value = mColumnValueGrid.get(x).get(y);
        }

        return value;
    }

    /**
     * Counts column entries in the matrix. This includes synthetic columns such as attendance
     * summary or average columns once they have registered cells.
     */
    public int getFilledColumnCount() {
        return mColumnValueGrid.size();
    }

    /**
     * Null for any position outside 0 to size - 1, including every position when the matrix is
     * empty.
     */
    public ArrayList<ColumnValue> getColumnDimension(int position) {
        ArrayList<ColumnValue> list = null;
        if (position >= 0 && position < mColumnValueGrid.size()) {
            list = mColumnValueGrid.get(position);
        }
        return list;
    }

    /**
     * Index size - 1. With an empty matrix this is -1, which returns null.
     */
    public ArrayList<ColumnValue> getLastColumn() {
        return getColumnDimension(mColumnValueGrid.size() - 1);
    }

    /**
     * Index size - 2. With fewer than two columns the index is negative and null is returned.
     */
    public ArrayList<ColumnValue> getAverageColumn() {
        return getColumnDimension(mColumnValueGrid.size() - 2);
    }

    /**
     * Only the models are dropped. Views already added as children stay in the layout.
     */
    public void resetMatrix() {
        mColumnValueGrid = new TwoDimentionalArrayList<ColumnValue>();
    }

    /**
     * Averages one column over the student rows, skipping cells whose numeric value is null. For
     * example, 4, null and 8 give a sum of 12 over a count of 2, so the result is 6.
     */
    private Double getColumnConfigAverageForStandardSkillResult(int columnPosition, ArrayList<StudentGroup> filteredStudentGroupList) {
        Double result = 0.0;
        int count = 0;
        int rowCount = filteredStudentGroupList.size();

        // Stops at the student count, so the summary row at index rowCount never feeds its own
        // average.
        for (int rowPosition = 0; rowPosition < rowCount; rowPosition++) {
            ColumnValue value = getValueCell(columnPosition, rowPosition);

            if (value != null) {
                Double itemResult = value.getNumericValue();

                // A null value adds 0 and does not raise count, so it neither changes the sum nor
                // lowers the average.
                if (itemResult == null) {
                    itemResult = 0.0;
                } else {
                    count++;
                }

                result += itemResult;
            }
        }

        // With no numeric values the result stays 0.0 instead of dividing by zero.
        if (count > 0) {
            result = result / count;
        }

        return result;
    }

    /**
     * Averages one column over every filtered student, dividing by the row count rather than by
     * the number of filled cells. Rows 4, 6 and one absent cell give 10 / 3 ≈ 3.33.
     */
    private Double getColumnConfigAverageForStandardSkillAverageResult(int columnPosition, ArrayList<StudentGroup> filteredStudentGroupList) {
        Double result = 0.0;
        int count = 0;
        int rowCount = filteredStudentGroupList.size();

        for (int rowPosition = 0; rowPosition < rowCount; rowPosition++) {
            ColumnValue value = getValueCell(columnPosition, rowPosition);

            if (value != null) {
                // Assumes every present cell carries a numeric value, since nothing here replaces
                // null.
                Double itemResult = value.getNumericValue();
                result += itemResult;
            }
        }

        // An empty student list leaves the result at 0.0.
        if (rowCount > 0) {
            result = result / rowCount;
        }

        return result;
    }

    /**
     * Linear search by student id that returns the row index of that student in the filtered list.
     * It returns -1 for a null student or one filtered out, and callers treat -1 as "no row".
     */
    private int getFilteredStudentGroupListPosition(ArrayList<StudentGroup> filteredStudentGroupList, StudentGroup studentGroup) {
        int result = -1;

        if (studentGroup == null) {
            return result;
        }

        for (int i = 0; i < filteredStudentGroupList.size(); i++) {
            // Ids are compared with equals, so two distinct objects with the same id still match.
            if (filteredStudentGroupList.get(i).getId().equals(studentGroup.getId())) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Redraws one student cell from its model. With a null view, the view is found through the
     * matrix from the student's row and the column's position. isFirstLoading marks a freshly
     * built view: absent comments and accessory icons are left alone, and no invalidate or average
     * refresh happens. recalculateDependentColumns cascades the update to dependent values.
     */
    public void updateColumnValueView(Group group, Tab tab, ArrayList<ColumnConfig> columnConfigList, ColumnValue value, GridColumnValueView columnValueView, Boolean recalculateDependentColumns, Boolean isFirstLoading, ArrayList<StudentGroup> filteredStudentGroupList, int measuredHeight) {

        // Values not attached in the DAO are ignored. This includes the synthetic summary-row
        // values created here with new ColumnValue.
        if (value == null || !value.isAttachedInDAO()) {
            return;
        }

        if (columnValueView == null) {
            Integer valuePosition = null;

            // Without an id or a student, the position stays null and the method returns below.
            if (value.getId() != null && value.getStudentGroup() != null) {
                valuePosition = getFilteredStudentGroupListPosition(filteredStudentGroupList, value.getStudentGroup());
            }

            // A student absent from the filtered list has no row, so nothing is drawn and no
            // cascade runs.
            if (valuePosition != null && valuePosition >= 0) {
                Integer columnPosition = tab.getColumnConfigPosition(columnConfigList, value.getColumnConfig());
                ColumnValue auxCell = getValueCell(columnPosition, valuePosition);

                // If the matrix has no cell there, the view stays null. Drawing is skipped, but
                // the dependent cascade at the end still runs.
                if (auxCell != null) {
                    columnValueView = (GridColumnValueView) auxCell.getView();
                }
            } else {
                return;
            }
        }

        if (columnValueView != null) {

            // Built once and used for both the displayed text and the overwritten (old) text.
            ColumnValueRepresentation valueRepresentation = ColumnValue.valueRepresentationFromColumnValue(mDaoSession, value, false);

            // In icon mode the representation's string value is taken as a drawable name.
            // getIdentifier returns 0 when no drawable of that name exists, and the icon is then
            // cleared.
            if (canShowIconNameValue(value)) {
                if (value.getIconNameValue() != null) {
                    if (valueRepresentation.getStringValue() != null) {
                        String iconName = valueRepresentation.getStringValue();
                        int resourceId = mResources.getIdentifier(iconName, "drawable", mContext.getPackageName());
                        if (resourceId > 0) {
                            // The text is cleared so the icon alone fills the cell.
                            columnValueView.setText(null);
                            columnValueView.setIconResource(resourceId);
                        } else {
                            columnValueView.setIconResource(null);
                        }
                    } else {
                        columnValueView.setIconResource(null);
                    }
                } else {
                    columnValueView.setIconResource(null);
                }
                // The overwritten text is still shown in icon mode, so an overridden value stays
                // visible alongside the icon.
                columnValueView.setOverwrittenText(valueRepresentation.getStringOldValue());
            } else {
                columnValueView.setIconResource(null);
                columnValueView.setText(valueRepresentation.getStringValue());
                columnValueView.setOverwrittenText(valueRepresentation.getStringOldValue());
            }

            // Must run before the color reads below, which use the colors it sets on the value.
            value.calculateBackgroundAndTextColors();

            // Background precedence: the value's own color, then the column's color, then the
            // category color. If all are missing, no overlay is drawn.
            if (value.getBackgroundColor() != null) {
                columnValueView.setOverlayBackgroundColor(value.getBackgroundARGBColor(COLUMN_VALUE_BACKGROUND_ALPHA));
            } else if (value.getColumnConfig() != null && value.getColumnConfig().getRGBColor() != null) {
                columnValueView.setOverlayBackgroundColor(value.getColumnConfig().getARGBColor(COLUMN_VALUE_BACKGROUND_ALPHA));
            } else {
                columnValueView.setOverlayBackgroundColor(null);
                Integer backgroundColor = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(value.getColumnConfig());
                if (backgroundColor != null) {
                    columnValueView.setOverlayBackgroundColor(backgroundColor);
                }
            }

            // Falls back to the app's black when the value carries no text color.
            Integer valueTextColor = value.getTextColor() != null ? value.getTextRGBColor() : mContext.getResources().getColor(R.color.additio_new_black);
            columnValueView.setTextColor(valueTextColor);

            RelativeLayout.LayoutParams layoutParams;
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, measuredHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            // A non-empty accessory name that matches no drawable clears the accessory instead of
            // keeping an old one.
            if (value.getAccessoryIconName() != null && !value.getAccessoryIconName().isEmpty()) {
                String iconName = value.getAccessoryIconName();
                int resourceId = mResources.getIdentifier(iconName, "drawable", mContext.getPackageName());
                if (resourceId > 0) {
                    columnValueView.setAccessoryIcon(true);
                    columnValueView.setAccessoryIconResource(resourceId);
                } else {
                    columnValueView.setAccessoryIcon(false);
                    columnValueView.setAccessoryIconResource(null);
                }
            } else if (!isFirstLoading) {
                columnValueView.setAccessoryIcon(false);
                columnValueView.setAccessoryIconResource(null);
            }

            // The comment triangle takes the group's color. Any non-empty comment shows it.
            if (value.getComment() != null && !value.getComment().isEmpty()) {
                columnValueView.setComment(true);
                columnValueView.setCommentColor(group.getRGBColor());
                columnValueView.initCommentTriangle();
            } else if (!isFirstLoading) {
                columnValueView.setComment(false);
            }

            // The file icon shows whenever at least one related file exists and is always tinted
            // with the group color.
            columnValueView.setFileIcon(value.getNumberOfRelatedFiles(mContext) > 0);
            columnValueView.setFileIconColor(group.getRGBColor());


                columnValueView.setOverwriteFormulaIcon(value.isOverwriteFormula());
                columnValueView.setOverwriteFormulaIconColor(group.getRGBColor());

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, measuredHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Redraws of existing cells are repainted at once and may change the column's summary
            // row. A first load leaves both to the surrounding layout pass.
            if (!isFirstLoading) {
                columnValueView.invalidate();

                // A null flag is read as false, so no average refresh runs.
                if (value.getColumnConfig().getAddAverageRow() != null && value.getColumnConfig().getAddAverageRow()) {
                    updateColumnConfigAverageView(tab, value.getColumnConfig(), columnConfigList, filteredStudentGroupList);
                }
            }
        }

        // Clears calculated children on the edited column before each dependent value is redrawn,
        // so formulas read fresh inputs.
        if (recalculateDependentColumns) {
            value.getColumnConfig().resetCalculatedColumnConfigChildren();

            for (ColumnValue dependentValue : value.getDependentColumnValueList()) {

                // Only dependents whose column belongs to this tab are redrawn, because only those
                // have cells in this grid's matrix.
                if (dependentValue.getColumnConfig().getTab().getId().equals(tab.getId())) {
                    dependentValue.getColumnConfig().resetCalculatedColumnConfigChildren();
                    // The null view makes the recursive call find the dependent's view through the
                    // matrix. recalculate true lets a chain such as A → B → C reach C.
                    updateColumnValueView(group, tab, columnConfigList, dependentValue, null, true, false, filteredStudentGroupList, measuredHeight);
                }
            }
        }
    }

    /**
     * Grouping is (config present and attendance type) or a non-empty icon name. A non-attendance
     * column whose value has an icon name still shows icon mode.
     */
    private boolean canShowIconNameValue(ColumnValue value) {
        return value.getColumnConfig() != null && value.getColumnConfig().isAttendanceType() || !Strings.isNullOrEmpty(value.getIconNameValue());
    }


    /**
     * The average cell sits one row below the last filtered student, at index equal to the
     * filtered student count. The reset makes the next average reload the values.
     */
    private void updateColumnConfigAverageView(Tab tab, ColumnConfig columnConfig, ArrayList<ColumnConfig> columnConfigList, ArrayList<StudentGroup> filteredStudentGroupList) {
        // Translates the config into its column position within this tab's list.
        Integer columnPosition = tab.getColumnConfigPosition(columnConfigList, columnConfig);
        // Without a filtered list, the summary row is taken to sit after as many rows as the
        // column has values.
        Integer rowPosition = filteredStudentGroupList != null ? filteredStudentGroupList.size() : columnConfig.getColumnValueList().size();
        ColumnValue value = getValueCell(columnPosition, rowPosition);

        // If no cell is registered at the summary row, nothing is redrawn.
        if (value != null) {
            // Clears the column's cached value list before the average is recomputed.
            columnConfig.resetColumnValueList();
            GridColumnValueView view = (GridColumnValueView) value.getView();
            updateColumnConfigAverageView(columnConfig, value, view, filteredStudentGroupList);
        }
    }

    /**
     * Fills a summary-row cell. It stores the computed average in averageValue, colors it from the
     * column's ranges and formats the text. A disabled average row or a null student list blanks
     * the text instead.
     */
    private void updateColumnConfigAverageView(ColumnConfig columnConfig, ColumnValue averageValue, GridColumnValueView averageGridColumnValueView, ArrayList<StudentGroup> filteredStudentGroupList) {

        if (columnConfig.getAddAverageRow() != null && columnConfig.getAddAverageRow()) {
            if (filteredStudentGroupList != null) {
                // Writes the average into the model, so later reads of averageValue see the same
                // number that is displayed.
                averageValue.setNumericValue(columnConfig.getAverage(filteredStudentGroupList));
                // "0.##" shows at most two decimals and drops trailing zeros, with DecimalFormat's
                // default HALF_EVEN rounding. For example, 7.50 shows as "7.5" and 8.0 as "8".
                DecimalFormat decimalFormat = new DecimalFormat("0.##");

                // Background and text colors are chosen by the average, using the same range
                // lookups as ordinary cells.
                averageValue.setBackgroundColor(columnConfig.getBackgroundColor(averageValue.getNumericValue()));

                if (averageValue.getBackgroundRGBColor() != null) {
                    averageGridColumnValueView.setOverlayBackgroundColor(averageValue.getBackgroundARGBColor(COLUMN_VALUE_BACKGROUND_ALPHA));
                } else if (columnConfig != null && columnConfig.getRGBColor() != null) {
                    averageGridColumnValueView.setOverlayBackgroundColor(columnConfig.getARGBColor(COLUMN_VALUE_BACKGROUND_ALPHA));
                } else {
                    averageGridColumnValueView.setOverlayBackgroundColor(null);
                    Integer backgroundColor = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(columnConfig);
                    if (backgroundColor != null) {
                        averageGridColumnValueView.setOverlayBackgroundColor(backgroundColor);
                    }
                }

                // Summary cells use the column text size and a grid-colored top border, which sets
                // them apart from the student cells.
                averageGridColumnValueView.setTextTypeface(interRegular);

                averageGridColumnValueView.setTextSize((int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_column_text_size));

                averageGridColumnValueView.setBorderTopColor(mResources.getColor(R.color.grid_background));

                averageValue.setTextColor(columnConfig.getTextColor(averageValue.getNumericValue()));

                if (averageValue.getTextRGBColor() != null) {
                    // A hidden column draws its average in gray, whatever color its ranges give.
                    averageGridColumnValueView.setTextColor(!columnConfig.isHidden() ? averageValue.getTextRGBColor() : Color.GRAY);
                } else {
                    // Without a range text color, the group's color is used.
                    averageGridColumnValueView.setTextColor(!columnConfig.isHidden() ? columnConfig.getTab().getGroup().getRGBColor() : Color.GRAY);
                }


                // The stored fraction is scaled to a percentage. For example, 0.8567 becomes
                // 85.67, shown as "85.67 %".
                if (columnConfig.isCalculatedAttendancePercentColumn()) {
                    String averageText = decimalFormat.format(averageValue.getNumericValue() * 100);

                    // A NaN average shows as an empty cell rather than as the NaN symbol.
                    if (averageText.equals("NaN")) {
                        averageText = "";
                    } else {
                        averageText = averageText + " %";
                    }
                    averageGridColumnValueView.setText(averageText);
                } else if (columnConfig.getRubric() != null) {
                    // Rubrics that do not report percentages show the raw average. Percentage
                    // rubrics are scaled by 100 like attendance.
                    if (columnConfig.getRubric().getResultType() != Rubric.RESULT_TYPE_PERCENTAGE) {
                        String averageText = decimalFormat.format(averageValue.getNumericValue());

                        if (averageText.equals("NaN")) {
                            averageText = "";
                        }
                        averageGridColumnValueView.setText(averageText);
                    } else {
                        String averageText = decimalFormat.format(averageValue.getNumericValue() * 100);

                        if (averageText.equals("NaN")) {
                            averageText = "";
                        } else {
                            averageText = averageText + " %";
                        }
                        averageGridColumnValueView.setText(averageText);
                    }
                } else {
                    String averageText = decimalFormat.format(averageValue.getNumericValue());

                    if (averageText.equals("NaN")) {
                        averageText = "";
                    }
                    averageGridColumnValueView.setText(averageText);
                }

                // The maximum is appended only to non-empty text. An average of 7.5 with a maximum
                // of 10 reads "7.5 / 10".
                if (columnConfig.showMaxValue() && columnConfig.getMaxValue() != null && !Strings.isNullOrEmpty(averageGridColumnValueView.getText())) {
                    String extraValue = decimalFormat.format(columnConfig.getMaxValue());
                    averageGridColumnValueView.setText(String.format("%s / %s", averageGridColumnValueView.getText(), extraValue));
                }
            } else {
                averageGridColumnValueView.setText(null);
            }
        } else {
            averageGridColumnValueView.setText(null);
        }

        // Repaints on every path, including the blanked ones.
        averageGridColumnValueView.invalidate();
    }

    /**
     * Weighted average of one student row across the skill or standard columns. Column i is read
     * against the i-th entry of the sorted skill or standard list built here.
     */
    private Double getStudentAverageForStandardSkillResult(Group group, Tab tab, int rowPosition) {
        Double result = 0.0;
        double totalWeight = 0.0;

        List<String> usableListGuid = new ArrayList<>();
        int countSkills = 0;

        // The GUIDs are collected in the comparator's sort order, so the position in
        // usableListGuid matches the column position used in the loop below.
        if (tab.isSkillsTab()) {
            List<GroupSkill> groupSkillList = group.getGroupKeySkillList();
            Collections.sort(groupSkillList, GroupSkill.comparator);

            countSkills = groupSkillList.size();

            for (GroupSkill gs : groupSkillList) {
                usableListGuid.add(gs.getSkill().getGuid());
            }
        }

        if (tab.isSpecificSkillsTab()) {
            List<GroupSkill> groupSkillList = group.getGroupSpecificSkillList();
            Collections.sort(groupSkillList, GroupSkill.comparator);

            countSkills = groupSkillList.size();

            for (GroupSkill gs : groupSkillList) {
                usableListGuid.add(gs.getSkill().getGuid());
            }
        }

        if (tab.isStandardsTab()) {
            List<GroupStandard> groupStandardList = group.getGroupStandardList();
            Collections.sort(groupStandardList, GroupStandard.comparator);

            countSkills = groupStandardList.size();

            for (GroupStandard gs : groupStandardList) {
                usableListGuid.add(gs.getStandard().getGuid());
            }
        }

        // The configuration decides which items take part in the average and their weights.
        TabConfiguration tabConfiguration = TabConfiguration.build(tab);

        for (int columnPosition = 0; columnPosition < countSkills; columnPosition++) {

            ColumnValue value = getValueCell(columnPosition, rowPosition);

            if (value != null) {
                String guid = usableListGuid.get(columnPosition);

                // An empty usable list means every column counts. Otherwise only columns whose
                // GUID is listed take part.
                if (tabConfiguration.getAverageUsableItems(tab).size() == 0 || tabConfiguration.hasAverageUsableItemByGuid(guid, tab)) {
                    Map<String, Object> usableSkill = tabConfiguration.findAverageUsableItemByGuid(guid, tab);

                    // The default weight applies unless the usable item's "weight" entry is
                    // present. A cast failure is printed and the default is kept.
                    Double weight = StandardSkillItem.DEFAULT_NUMERIC_WEIGHT;

                    try {
                        if (usableSkill != null) {
                            if (usableSkill.get("weight") != null) {
                                weight = ((Number) usableSkill.get("weight")).doubleValue();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Double itemResult = value.getNumericValue();

                    // When the column asks for rounded values in formulas, the value is rounded
                    // with its mode and decimals before weighting.
                    if (value.isAttachedInDAO()) {
                        ColumnConfig columnConfig = value.getColumnConfig();
                        if (columnConfig.useRoundedValueInFormula()) {
                            itemResult = NumberHelper.roundDouble(value.getNumericValue(), columnConfig.getRoundingMode(), columnConfig.getRoundingDecimal());
                        }
                    }

                    // Null values add neither value nor weight. Values 8 at weight 2 and 5 at
                    // weight 1 give (16 + 5) / 3 = 7.
                    if (itemResult != null) {
                        result += itemResult * weight;
                        totalWeight += weight;
                    }
                }
            }
        }

        // With no weighted values at all, the average is 0.0 instead of NaN.
        if (totalWeight > 0) {
            result = result / totalWeight;
        } else {
            result = 0.0;
        }

        return result;
    }

    /**
     * Fills a skill or standard summary cell with that column's average over students, when the
     * tab enables the average row.
     */
    private void updateColumnConfigStandardSkillAverageView(Tab tab, ColumnConfig columnConfig, ColumnValue averageValue, GridColumnValueView averageGridColumnValueView, int rowPosition, ArrayList<StudentGroup> filteredStudentGroupList) {

        TabConfiguration tabConfiguration = TabConfiguration.build(tab);

        if (tabConfiguration.isAverageRowEnabled()) {
            // The rowPosition argument is used as the column index into the matrix. Callers pass
            // the column position here.
            averageValue.setNumericValue(getColumnConfigAverageForStandardSkillResult(rowPosition, filteredStudentGroupList));
            DecimalFormat decimalFormat = new DecimalFormat("0.##");
            // HALF_UP rounds ties upward. 7.125 shows as "7.13", where the default HALF_EVEN would
            // give "7.12".
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

            averageGridColumnValueView.setTextTypeface(interRegular);

            averageGridColumnValueView.setTextSize((int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_column_text_size));

            averageGridColumnValueView.setBorderTopColor(mResources.getColor(R.color.grid_background));

            String averageText = decimalFormat.format(averageValue.getNumericValue());

            if (averageText.equals("NaN")) {
                averageText = "";
            }
            averageGridColumnValueView.setText(averageText);
        } else {
            averageGridColumnValueView.setText(null);
        }
        averageGridColumnValueView.invalidate();
    }

    /**
     * Marks the cell with the summary icon in the group color. Both arguments must be non-null.
     */
    private void updateColumnValueAttendanceSummaryView(Group group, ColumnValue value, GridColumnValueView valueView) {
        if (value != null && valueView != null) {
            valueView.setAttendanceSummayIcon(true);
            valueView.setAttendanceSummayIconColor(group.getRGBColor());
        }
    }

    /**
     * Fills a summary cell of the average column with the mean of that column over all students,
     * dividing by the student count.
     */
    private void updateColumnValueAverageStandardSkillAverageView(Tab tab, ColumnValue value, GridColumnValueView averageGridColumnValueView, int columnPosition, int rowPosition, ArrayList<StudentGroup> filteredStudentGroupList) {
        if (value != null && averageGridColumnValueView != null) {

            TabConfiguration tabConfiguration = TabConfiguration.build(tab);

            if (tabConfiguration.isAverageRowEnabled()) {
                // The rowPosition argument is used as the column index, so the footer averages the
                // column whose position arrives there.
                value.setNumericValue(getColumnConfigAverageForStandardSkillAverageResult(rowPosition, filteredStudentGroupList));
                DecimalFormat decimalFormat = new DecimalFormat("0.##");
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

                averageGridColumnValueView.setTextTypeface(interRegular);

                averageGridColumnValueView.setTextSize((int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_column_text_size));

                averageGridColumnValueView.setBorderTopColor(mResources.getColor(R.color.grid_background));

                String averageText = decimalFormat.format(value.getNumericValue());

                if (averageText.equals("NaN")) {
                    averageText = "";
                }
                averageGridColumnValueView.setText(averageText);
            } else {
                averageGridColumnValueView.setText(null);
            }
            averageGridColumnValueView.invalidate();
        }
    }

    /**
     * Redraws one skill or standard cell. Like updateColumnValueView, it locates the view through
     * the matrix when none is given, but it does not require the value to be attached and it does
     * no cascading.
     */
    private void updateStandardSkillValueView(Tab tab, List<ColumnConfig> columnConfigList, ArrayList<StudentGroup> filteredStudentGroupList, ColumnValue value, GridColumnValueView columnValueView, int measuredHeight) {

        if (value == null) {
            return;
        }

        if (columnValueView == null) {
            Integer valuePosition = null;

            if (value.getStudentGroup() != null) {
                valuePosition = getFilteredStudentGroupListPosition(filteredStudentGroupList, value.getStudentGroup());
            }

            // Returns without drawing when the student is filtered out or when no view is
            // registered for that cell.
            if (valuePosition != null && valuePosition >= 0) {
                Integer columnPosition = tab.getColumnConfigPosition(columnConfigList, value.getColumnConfig());
                ColumnValue auxCell = getValueCell(columnPosition, valuePosition);

                if (auxCell != null) {
                    columnValueView = (GridColumnValueView) auxCell.getView();
                }

                if (columnValueView == null) {
                    return;
                }
            } else {
                return;
            }
        }

        // Groups that are not migrated show only the raw text value. Icons and range colors are
        // skipped, and only the text color below applies.
        if (!tab.getGroup().isMigrated_6_0()) {
            columnValueView.setText(value.getTextValue());
        } else {

            ColumnValueRepresentation valueRepresentation = ColumnValue.valueRepresentationFromColumnValue(mDaoSession, value, false);

            if (canShowIconNameValue(value)) {
                if (value.getIconNameValue() != null) {
                    // Here the icon name comes straight from the value, whereas
                    // updateColumnValueView uses the representation's string.
                    String iconName = value.getIconNameValue();
                    int resourceId = mResources.getIdentifier(iconName, "drawable", mContext.getPackageName());
                    if (resourceId > 0) {
                        columnValueView.setText(null);
                        columnValueView.setIconResource(resourceId);
                    } else {
                        columnValueView.setIconResource(null);
                    }
                } else {
                    columnValueView.setIconResource(null);
                }
                columnValueView.setOverwrittenText(valueRepresentation.getStringOldValue());
            } else {
                columnValueView.setIconResource(null);
                columnValueView.setText(valueRepresentation.getStringValue());
                columnValueView.setOverwrittenText(valueRepresentation.getStringOldValue());
            }

            ColumnConfig columnConfig = value.getColumnConfig();
            Double numericValue;

            // Parses the text with the default locale's NumberFormat. In a comma-decimal locale
            // "7,5" becomes 7.5, and a leading number such as "8 pts" becomes 8. Unparsable text
            // falls back to the stored numeric value.
            try {
                if (value.getTextValue() != null) {
                    numericValue = NumberFormat.getInstance().parse(value.getTextValue().trim()).doubleValue();
                } else {
                    numericValue = value.getNumericValue();
                }
            } catch (ParseException e) {
                numericValue = value.getNumericValue();
            }

            // Range colors are derived from the parsed number and stored on the value before the
            // view reads them.
            value.setBackgroundColor(columnConfig.getBackgroundColor(numericValue));

            value.setTextColor(columnConfig.getTextColor(numericValue));

            if (value.getBackgroundRGBColor() != null) {
                columnValueView.setOverlayBackgroundColor(value.getBackgroundARGBColor(COLUMN_VALUE_BACKGROUND_ALPHA));
            } else if (columnConfig != null && columnConfig.getRGBColor() != null) {
                columnValueView.setOverlayBackgroundColor(columnConfig.getARGBColor(COLUMN_VALUE_BACKGROUND_ALPHA));
            } else {
                columnValueView.setOverlayBackgroundColor(null);
                Integer backgroundColor = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(columnConfig);
                if (backgroundColor != null) {
                    columnValueView.setOverlayBackgroundColor(backgroundColor);
                }
            }
        }

        // Runs for both branches, so non-migrated cells still get their stored or default text
        // color.
        Integer valueTextColor = value.getTextColor() != null ? value.getTextRGBColor() : mContext.getResources().getColor(R.color.additio_new_black);
        columnValueView.setTextColor(valueTextColor);

        RelativeLayout.LayoutParams layoutParams;
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, measuredHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, measuredHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Repaints once at the end, after text and colors are set.
        columnValueView.invalidate();
    }

    /**
     * Prepares one row of a normal column. Student rows reuse the model's view or create an empty
     * one and draw it as a first load. The summary row reuses or creates a synthetic value
     * registered in the matrix, then draws the column average.
     */
    private GridColumnValueView createGridColumnValueViewForDefault(Group group, Tab tab, ArrayList<ColumnConfig> columnConfigList, ColumnConfig columnConfig, int columnPosition, int columnWidth, int columnHeight, ArrayList<StudentGroup> filteredStudentGroupList, int rowPosition, ColumnValue value, boolean isEmpty, View.OnClickListener onClickListener, OnCreateContextMenuListener onCreateContextMenuListener, MagicBoxGridDragBuilder magicBoxGridDragBuilder) {
        GridColumnValueView columnValueView;

        int rowCount = filteredStudentGroupList.size();
        boolean hasStudent = rowPosition < rowCount;
        // Only the first config in the list draws a left border.
        boolean leftGridBorder = columnConfigList.indexOf(columnConfig) == 0;

        if (hasStudent) {
            // A registered value already owns a view, which is resized to the current column
            // dimensions.
            if (!isEmpty) {
                //Get existing view
                columnValueView = (GridColumnValueView) value.getView();
                //Update view attributes
                columnValueView.setWidth(columnWidth);
                columnValueView.setHeight(columnHeight);
            } else {
                // The new view is not attached to the value here. It is returned and placed by
                // setColumn.
                columnValueView = createGridColumnValueViewForEmpty(columnConfig, leftGridBorder, rowPosition, columnWidth, columnHeight);
            }

            //Set cell listener
            if (!columnConfig.isCategoryColumn()) {
                // Category columns get no click listener, but still get the context menu and drag
                // listeners.
                columnValueView.setOnClickListener(onClickListener);
            }
            columnValueView.setOnCreateContextMenuListener(onCreateContextMenuListener);
            // Each cell gets its own drag listener, built from this view, its column and its
            // value.
            columnValueView.setOnDragListener(magicBoxGridDragBuilder.build(columnValueView, columnConfig, value));
            // The tag lets the shared listeners read which value was touched.
            columnValueView.setTag(value);

            //Update view
            updateColumnValueView(group, tab, columnConfigList, value, columnValueView, false, true, filteredStudentGroupList, columnHeight);
        } else {
            if (!isEmpty) {
                //Get existing view
                columnValueView = (GridColumnValueView) value.getView();
            } else {
                //Create value
                value = new ColumnValue();
                // The synthetic value carries the config so that the average code can read its
                // settings. Registering it lets updateColumnConfigAverageView find it later by
                // row.
                value.setColumnConfig(columnConfig);

                //Create empty view
                columnValueView = createGridColumnValueViewForEmpty(columnConfig, leftGridBorder, rowPosition, 0, 0);

                //Add view to value
                value.setView(columnValueView);
                //Add value to matrix
                addValueCell(columnPosition, rowPosition, value);
            }

            //Update view attributes
            columnValueView.setWidth(columnWidth);
            columnValueView.setHeight(columnHeight);
            // The separating top border is drawn only when student rows sit above the summary row.
            if (rowCount > 0) {
                columnValueView.setBorderTopColor(mLastGridRowTopBorderColor);
            }

            //Update view
            updateColumnConfigAverageView(columnConfig, value, columnValueView, filteredStudentGroupList);
        }

        return columnValueView;
    }

    /**
     * Prepares one row of a skill or standard column from an existing value. The callers shown
     * pass only non-null values.
     */
    private GridColumnValueView createGridColumnValueViewForStandardSkill(Tab tab, int columnPosition, int columnWidth, int columnHeight, int rowPosition, ColumnValue value, boolean isEmpty, ArrayList<StudentGroup> filteredStudentGroupList, List<ColumnConfig> columnConfigList) {
        GridColumnValueView valueView;

        // A blank config, so the empty views built here get no column overlay color.
        ColumnConfig columnConfig = new ColumnConfig();

        // The left border is drawn only when the tab has no column configs before this grid.
        boolean leftGridBorder = columnConfigList.size() == 0;
        boolean hasStudent = rowPosition < filteredStudentGroupList.size();

        //Get existing view
        valueView = (GridColumnValueView) value.getView();
        //Update view attributes
        valueView.setWidth(columnWidth);
        valueView.setHeight(columnHeight);

        //Reset view click listeners
        valueView.setOnClickListener(null);
        // Clearing both listeners leaves these cells without click actions. setColumnSkill also
        // clears the click listener again.
        valueView.setOnLongClickListener(null);

        if (hasStudent) {
            if (isEmpty) {
                // A replacement view is built but not attached to the value.
                valueView = createGridColumnViewStandardSkillForEmpty(leftGridBorder, rowPosition, columnWidth, columnHeight);
            }

            //Update view
            updateStandardSkillValueView(tab, columnConfigList, filteredStudentGroupList, value, valueView, columnHeight);
        } else {
            if (!isEmpty) {
                //Get existing view
                valueView = (GridColumnValueView) value.getView();
            } else {
                //Create value
                ColumnValue emptyValue = new ColumnValue();

                //Create empty view
                valueView = createGridColumnValueViewForEmpty(columnConfig, leftGridBorder, rowPosition, 0, 0);

                //Add view to value
                emptyValue.setView(valueView);
                //Add value to matrix
                addValueCell(columnPosition, rowPosition, emptyValue);
            }

            //Update view attributes
            valueView.setWidth(columnWidth);
            valueView.setHeight(columnHeight);
            // The summary row gets the separating top border only when students exist.
            if (filteredStudentGroupList.size() > 0) {
                valueView.setBorderTopColor(mLastGridRowTopBorderColor);
            }

            //Update view
            updateColumnConfigStandardSkillAverageView(tab, columnConfig, value, valueView, columnPosition, filteredStudentGroupList);
        }

        return valueView;
    }

    /**
     * Builds a fresh attendance-summary cell on every call. Student rows are registered in the
     * matrix, while the summary row is left blank and unregistered.
     */
    private GridColumnValueView createGridColumnValueViewForAttendanceSummary(Group group, ColumnConfig columnConfig, Boolean leftGridBorder, int columnPosition, int columnWidth, int columnHeight, int rowPosition, ColumnValue value, ArrayList<StudentGroup> filteredStudentGroupList, OnClickListener onClickListener) {
        GridColumnValueView columnValueView;

        boolean hasStudent = rowPosition < filteredStudentGroupList.size();

        if (hasStudent) {

            //Create empty view
            columnValueView = createGridColumnValueViewForEmpty(columnConfig, leftGridBorder, rowPosition, columnWidth, columnHeight);
            //Set listener and tag
            columnValueView.setOnClickListener(onClickListener);
            // The tag carries the student, which tells the shared listener whose summary was
            // tapped.
            columnValueView.setTag(filteredStudentGroupList.get(rowPosition));

            //Update view
            updateColumnValueAttendanceSummaryView(group, value, columnValueView);

            //Add view to value
            value.setView(columnValueView);
            //Add value to matrix
            addValueCell(columnPosition, rowPosition, value);
        } else {
            //Create empty view
            columnValueView = createGridColumnValueViewForEmpty(columnConfig, leftGridBorder, rowPosition, columnWidth, columnHeight);

            // The summary row shows only the separating border.
            if (filteredStudentGroupList.size() > 0) {
                columnValueView.setBorderTopColor(mLastGridRowTopBorderColor);
            }
        }

        return columnValueView;
    }

    /**
     * Shows a student's weighted average across skills or standards. The columnPosition argument
     * is passed on as the row to average, and callers pass the row position.
     */
    private void updateColumnValueStandardSkillAverageView(Group group, Tab tab, ColumnValue columnValue, GridColumnValueView columnValueView, int columnPosition, int columnHeight) {

        if (columnValue != null && columnValueView != null) {
            Double studentAverageResult = getStudentAverageForStandardSkillResult(group, tab, columnPosition);
            columnValue.setNumericValue(studentAverageResult);

            DecimalFormat decimalFormat = new DecimalFormat("0.##");
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

            String averageText = decimalFormat.format(studentAverageResult);

            if (averageText.equals("NaN")) {
                averageText = "";
            }
            columnValueView.setText(averageText);

            // No overlay color, so the plain alternating row background shows.
            columnValueView.setOverlayBackgroundColor(null);

            Integer valueTextColor = mContext.getResources().getColor(R.color.additio_new_black);
            columnValueView.setTextColor(valueTextColor);

            RelativeLayout.LayoutParams layoutParams;
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, columnHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, columnHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            columnValueView.invalidate();
        }
    }

    /**
     * Builds a fresh view for every row of the average column and registers its value in the
     * matrix. Student rows show that student's weighted average, and the summary row shows the
     * mean of this column.
     */
    private GridColumnValueView createGridColumnValueViewForStandardSkillAverage(Group group, Tab tab, ColumnConfig columnConfig, Boolean leftGridBorder, int columnPosition, int columnWidth, int columnHeight, int rowPosition, ColumnValue value, ArrayList<StudentGroup> filteredStudentGroupList, OnClickListener onClickListener, OnLongClickListener onLongClickListener) {
        GridColumnValueView valueView;

        boolean hasStudent = rowPosition < filteredStudentGroupList.size();

        //Create empty view
        valueView = createGridColumnValueViewForEmpty(columnConfig, leftGridBorder, rowPosition, columnWidth, columnHeight);

        if (hasStudent) {
            // The tag and both listeners let the shared average listeners identify the student.
            valueView.setTag(filteredStudentGroupList.get(rowPosition));
            valueView.setOnClickListener(onClickListener);
            valueView.setOnLongClickListener(onLongClickListener);

            updateColumnValueStandardSkillAverageView(group, tab, value, valueView, rowPosition, columnHeight);
        } else {
            if (filteredStudentGroupList.size() > 0) {
                valueView.setBorderTopColor(mLastGridRowTopBorderColor);
            }

            //Update view
            updateColumnValueAverageStandardSkillAverageView(tab, value, valueView, rowPosition, columnPosition, filteredStudentGroupList);
        }

        //Add view to value
        value.setView(valueView);
        //Add value to matrix
        addValueCell(columnPosition, rowPosition, value);

        return valueView;
    }

    /**
     * Builds a styled cell view with no content. It draws a right border, a left border for the
     * first column, a top border below row 0, an alternating row background and the column's
     * overlay color.
     */
    private GridColumnValueView createGridColumnValueViewForEmpty(ColumnConfig columnConfig, Boolean leftGridBorder, int rowPosition, int columnWidth, int columnHeight) {
        GridColumnValueView valueView = new GridColumnValueView(mContext);

        valueView.setWidth(columnWidth);
        valueView.setHeight(columnHeight);

        valueView.setPadding(mColumnValueViewPadding);

        // Every cell draws its right border, so adjacent columns share one divider line.
        valueView.setBorderRight((int) mResources.getDimension(R.dimen.grid_cell_margin_right));
        valueView.setBorderRightColor(mResources.getColor(R.color.grid_background));

        if (leftGridBorder) {
            valueView.setBorderLeft((int) mResources.getDimension(R.dimen.grid_cell_margin_right));
            valueView.setBorderLeftColor(mResources.getColor(R.color.grid_background));
        }

        // Row 0 gets no top border, which avoids a line under the header.
        if (rowPosition > 0) {
            valueView.setBorderTop((int) mResources.getDimension(R.dimen.grid_cell_margin_top));
            valueView.setBorderTopColor(mResources.getColor(R.color.grid_background));
        }

        // Odd rows take the alternated background: rows 1 and 3 are alternated, while rows 0 and 2
        // are plain.
        valueView.setRealBackgroundColor(rowPosition % 2 == 1 ? mResources.getColor(R.color.list_background_alternated) : mResources.getColor(R.color.list_background));

        // The column color wins over the category color. A null config leaves the category lookup
        // to handle null.
        if (columnConfig != null && columnConfig.getRGBColor() != null) {
            valueView.setOverlayBackgroundColor(columnConfig.getARGBColor(COLUMN_VALUE_BACKGROUND_ALPHA));
        } else {
            valueView.setOverlayBackgroundColor(null);
            Integer backgroundColor = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(columnConfig);
            if (backgroundColor != null) {
                valueView.setOverlayBackgroundColor(backgroundColor);
            }
        }

        valueView.setTextTypeface(interRegular);

        valueView.setTextSize(mColumnValueGridTextSize);

        return valueView;
    }

    /**
     * Same styling as createGridColumnValueViewForEmpty, but without any overlay color, since no
     * column config is given.
     */
    private GridColumnValueView createGridColumnViewStandardSkillForEmpty(Boolean leftGridBorder, int rowPosition, int columnWidth, int columnHeight) {
        GridColumnValueView valueView = new GridColumnValueView(mContext);

        valueView.setWidth(columnWidth);
        valueView.setHeight(columnHeight);

        valueView.setPadding(mColumnValueViewPadding);

        valueView.setBorderRight((int) mResources.getDimension(R.dimen.grid_cell_margin_right));
        valueView.setBorderRightColor(mResources.getColor(R.color.grid_background));

        if (leftGridBorder) {
            valueView.setBorderLeft((int) mResources.getDimension(R.dimen.grid_cell_margin_right));
            valueView.setBorderLeftColor(mResources.getColor(R.color.grid_background));
        }

        if (rowPosition > 0) {
            valueView.setBorderTop((int) mResources.getDimension(R.dimen.grid_cell_margin_top));
            valueView.setBorderTopColor(mResources.getColor(R.color.grid_background));
        }

        valueView.setRealBackgroundColor(rowPosition % 2 == 1 ? mResources.getColor(R.color.list_background_alternated) : mResources.getColor(R.color.list_background));

        valueView.setTextTypeface(interRegular);

        valueView.setTextSize(mColumnValueGridTextSize);

        return valueView;
    }

    /**
     * Builds a radar cell showing the summary icon in the given color and registers a placeholder
     * value for it in the matrix.
     */
    private GridColumnValueView createGridColumnViewStandardSkillForRadar(Boolean leftGridBorder, int rowPosition, int columnWidth, int columnHeight, int columnPosition, int iconColor) {
        GridColumnValueView valueView = new GridColumnValueView(mContext);

        valueView.setWidth(columnWidth);
        valueView.setHeight(columnHeight);

        valueView.setPadding(mColumnValueViewPadding);

        valueView.setBorderRight((int) mResources.getDimension(R.dimen.grid_cell_margin_right));
        valueView.setBorderRightColor(mResources.getColor(R.color.grid_background));

        if (leftGridBorder) {
            valueView.setBorderLeft((int) mResources.getDimension(R.dimen.grid_cell_margin_right));
            valueView.setBorderLeftColor(mResources.getColor(R.color.grid_background));
        }

        if (rowPosition > 0) {
            valueView.setBorderTop((int) mResources.getDimension(R.dimen.grid_cell_margin_top));
            valueView.setBorderTopColor(mResources.getColor(R.color.grid_background));
        }

        valueView.setRealBackgroundColor(rowPosition % 2 == 1 ? mResources.getColor(R.color.list_background_alternated) : mResources.getColor(R.color.list_background));

        valueView.setIconResource(R.drawable.summary);

        valueView.setIconColorFilter(iconColor);

        // The placeholder has no data. It only lets matrix lookups find this view.
        ColumnValue value = new ColumnValue();

        //Add view to value
        value.setView(valueView);
        //Add value to matrix
        addValueCell(columnPosition, rowPosition, value);

        return valueView;
    }

    /**
     * Same as removeLastColumn(0), with no extra columns counted.
     */
    public void removeLastColumn() {
        removeLastColumn(0);
    }

    public void removeLastColumn(int extraColumnCount) {
        int totalColumns = getFilledColumnCount();

        int viewsNeeded = totalColumns + extraColumnCount;

        int childCount = self.getChildCount();

        // With an empty matrix and no extra columns, this divides by zero and throws
        // ArithmeticException. The callers shown catch it and report it.
        int viewsPerColumn = childCount / viewsNeeded;
    }

    /**
     * Lays out one column for rows 0 to the student count, building or reusing a view per row
     * according to columnType and adding it at that row and column.
     */
    public void setColumn(Group group, Tab tab, ColumnConfig columnConfig, ColumnType columnType, int columnPosition, ArrayList<StudentGroup> filteredStudentGroupList, ArrayList<ColumnConfig> columnConfigList, int columnHeight, OnClickListener onClickListener, OnCreateContextMenuListener onCreateContextMenuListener, OnClickListener averageOnClickListener, OnLongClickListener averageOnLongClickListener, View.OnClickListener attendanceOnClickListener, MagicBoxGridDragBuilder magicBoxGridDragBuilder) {
        GridColumnValueView columnValueView;

        // Converts the config's width with the app's pixel-to-dp helper. TYPE_COLUMN_ADD replaces
        // this width with its own offset.
        int columnWidth = Helper.convertFakePixelsToFakeDp(mResources, columnConfig.getWidthInt());
        Boolean leftGridBorder = columnConfigList.indexOf(columnConfig) == 0;

        int rowCount = filteredStudentGroupList.size();

        // One row past the students, for the summary row.
        for (int rowPosition = 0; rowPosition < rowCount + 1; rowPosition++) {
            ColumnValue value = null;

            boolean hasStudent = rowPosition < rowCount;
            boolean isEmpty = false;

            switch (columnType) {

                case TYPE_COLUMN_DEFAULT:
                    value = getValueCell(columnPosition, rowPosition);

                    isEmpty = value == null;

                    // A student without a value gets a default one inserted into the DAO, so every
                    // student row has a persisted value. The summary row stays null and goes
                    // through the synthetic path.
                    if (hasStudent && isEmpty) {
                        StudentGroup studentGroup = filteredStudentGroupList.get(rowPosition);
                        value = ColumnValue.generateDefault(((AppCommons) mContext.getApplicationContext()).getDaoSession(), columnConfig, studentGroup, false);
                        ((AppCommons) mContext.getApplicationContext()).getDaoSession().getColumnValueDao().insert(value);
                    }

                    columnValueView = createGridColumnValueViewForDefault(group, tab, columnConfigList, columnConfig, columnPosition, columnWidth, columnHeight, filteredStudentGroupList, rowPosition, value, isEmpty, onClickListener, onCreateContextMenuListener, magicBoxGridDragBuilder);

                    // Read-only groups lose the click, context menu and focus listeners that the
                    // builder just set. Editable groups get them set again.
                    if (group.isReadOnly()) {
                        columnValueView.setOnClickListener(null);
                        columnValueView.setOnCreateContextMenuListener(null);
                        columnValueView.setOnFocusChangeListener(null);
                    } else {
                        if (!columnConfig.isCategoryColumn()) {
                            columnValueView.setOnClickListener(onClickListener);
                        }
                        columnValueView.setOnCreateContextMenuListener(onCreateContextMenuListener);
                    }

                    break;

                case TYPE_COLUMN_ATTENDANCE_SUMMARY:
                    // A fresh model per row. The attendance builder registers it for student rows
                    // only.
                    value = new ColumnValue();

                    columnValueView = createGridColumnValueViewForAttendanceSummary(group, columnConfig, leftGridBorder, columnPosition, columnWidth, columnHeight, rowPosition, value, filteredStudentGroupList, attendanceOnClickListener);

                    break;

                case TYPE_COLUMN_STANDARDSKILL_AVERAGE:
                    value = new ColumnValue();

                    columnValueView = createGridColumnValueViewForStandardSkillAverage(group, tab, columnConfig, leftGridBorder, columnPosition, columnWidth, columnHeight, rowPosition, value, filteredStudentGroupList, averageOnClickListener, averageOnLongClickListener);

                    break;

                case TYPE_COLUMN_ADD:
                    // The add column uses a fixed offset width, and the layout params below follow
                    // this reassigned width.
                    columnWidth = Helper.convertFakePixelsToFakeDp(mResources, Constants.COLUMN_OFFSET);
                    columnValueView = createGridColumnValueViewForEmpty(columnConfig, leftGridBorder, rowPosition, columnWidth, columnHeight);
                    if (group.isReadOnly()) {
                        columnValueView.setVisibility(View.GONE);
                    }

                    break;
                default:
                    columnValueView = createGridColumnValueViewForEmpty(columnConfig, leftGridBorder, rowPosition, columnWidth, columnHeight);
                    if (group.isReadOnly()) {
                        columnValueView.setVisibility(View.GONE);
                    }

            }

            // Row and column specs place the view at (rowPosition, columnPosition) in the
            // GridLayout.
            LayoutParams layoutParams = new LayoutParams(GridLayout.spec(rowPosition), GridLayout.spec(columnPosition));
            layoutParams.width = columnWidth;
            layoutParams.height = columnHeight;

            // A view can have only one parent. addView would throw IllegalStateException for a
            // view still attached elsewhere.
            if (columnValueView.getParent() != null) {
                ((ViewGroup) columnValueView.getParent()).removeView(columnValueView);
            }
            self.addView(columnValueView, layoutParams);
        }
    }

    /**
     * Lays out one skill column. Default cells come from registered values, and student rows
     * without a value are left out. Add and radar columns get their own built views.
     */
    public void setColumnSkill(Group group, Tab tab, GroupSkill groupSkill, ColumnType columnType, int columnPosition, ArrayList<StudentGroup> filteredStudentGroupList, int columnHeight, ArrayList<ColumnConfig> columnConfigList) {
        // Width comes from the skill's own config when present, otherwise from the standard skill
        // width constant.
        int columnWidth = Helper.convertFakePixelsToFakeDp(mResources, groupSkill != null && groupSkill.getColumnConfig() != null ? groupSkill.getColumnConfig().getWidthInt() : Constants.COLUMN_STANDARD_SKILL_WIDTH);
        Boolean leftGridBorder = columnPosition == 0;

        int rowCount = filteredStudentGroupList.size();

        for (int rowPosition = 0; rowPosition < rowCount + 1; rowPosition++) {
            GridColumnValueView columnValueView = null;
            ColumnValue value = null;

            boolean hasStudent = rowPosition < rowCount;
            boolean isEmpty = false;

            switch (columnType) {
                case TYPE_COLUMN_DEFAULT:
                    value = getValueCell(columnPosition, rowPosition);

                    isEmpty = value == null;

                    // A student without a value keeps isEmpty true, so no view is placed for that
                    // row.
                    if (hasStudent && isEmpty) {
                        break;
                    }

                    if (value != null) {
                        columnValueView = createGridColumnValueViewForStandardSkill(tab, columnPosition, columnWidth, columnHeight, rowPosition, value, isEmpty, filteredStudentGroupList, columnConfigList);
                    }
                    if (columnValueView != null) {
                        columnValueView.setOnClickListener(null);
                    }

                    break;

                case TYPE_COLUMN_ADD:
                    columnWidth = Helper.convertFakePixelsToFakeDp(mResources, Constants.COLUMN_OFFSET);
                    columnValueView = createGridColumnViewStandardSkillForEmpty(leftGridBorder, rowPosition, columnWidth, columnHeight);
                    if (group.isReadOnly()) {
                        columnValueView.setVisibility(View.GONE);
                    }

                    break;

                case TYPE_COLUMN_RADAR:
                    columnWidth = Helper.convertFakePixelsToFakeDp(mResources, Constants.RADAR_COLUMN_OFFSET);
                    if (rowPosition < rowCount) {
                        columnValueView = createGridColumnViewStandardSkillForRadar(leftGridBorder, rowPosition, columnWidth, columnHeight, columnPosition, group.getRGBColor());

                        // The row is copied into a final local so that the click handler can tell
                        // which student was tapped.
                        final int finalRowPosition = rowPosition;
                        columnValueView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onRadarClickListener != null) {
                                    // The callback receives the student and three flags giving
                                    // which kind of tab holds the radar column.
                                    onRadarClickListener.onClick(
                                            v, filteredStudentGroupList.get(finalRowPosition), tab.isStandardsTab(), tab.isSkillsTab(), tab.isSpecificSkillsTab()
                                    );
                                }
                            }
                        });
                    } else {
                        columnValueView = createGridColumnViewStandardSkillForEmpty(leftGridBorder, rowPosition, columnWidth, columnHeight);
                    }

                    break;
                default:
                    columnValueView = createGridColumnViewStandardSkillForEmpty(leftGridBorder, rowPosition, columnWidth, columnHeight);
                    if (group.isReadOnly()) {
                        columnValueView.setVisibility(View.GONE);
                    }
            }

            // A summary row without a value also has isEmpty true and is skipped.
            if (!isEmpty) {
                if (columnValueView != null) {
                    LayoutParams layoutParams = new LayoutParams(GridLayout.spec(rowPosition), GridLayout.spec(columnPosition));
                    layoutParams.width = columnWidth;
                    layoutParams.height = columnHeight;

                    // Removing first lets a repeated call re-place the same view with new params
                    // instead of adding it twice.
                    self.removeView(columnValueView);
                    self.addView(columnValueView, layoutParams);
                }
            }
        }
    }

    /**
     * Same layout as setColumnSkill, for a standard column, but without a radar case.
     */
    public void setColumnStandard(Group group, Tab tab, GroupStandard groupStandard, ColumnType columnType, int columnPosition, ArrayList<StudentGroup> filteredStudentGroupList, int columnHeight, ArrayList<ColumnConfig> columnConfigList) {
        int columnWidth = Helper.convertFakePixelsToFakeDp(mResources, groupStandard != null && groupStandard.getColumnConfig() != null ? groupStandard.getColumnConfig().getWidthInt() : Constants.COLUMN_STANDARD_SKILL_WIDTH);
        Boolean leftGridBorder = columnPosition == 0;

        int rowCount = filteredStudentGroupList.size();

        for (int rowPosition = 0; rowPosition < rowCount + 1; rowPosition++) {
            GridColumnValueView columnValueView = null;
            ColumnValue value = null;

            boolean hasStudent = rowPosition < rowCount;
            boolean isEmpty = false;

            switch (columnType) {
                case TYPE_COLUMN_DEFAULT:
                    value = getValueCell(columnPosition, rowPosition);

                    isEmpty = value == null;

                    if (hasStudent && isEmpty) {
                        break;
                    }

                    if (value != null) {
                        columnValueView = createGridColumnValueViewForStandardSkill(tab, columnPosition, columnWidth, columnHeight, rowPosition, value, isEmpty, filteredStudentGroupList, columnConfigList);
                    }
                    if (columnValueView != null) {
                        columnValueView.setOnClickListener(null);
                    }
                    break;

                case TYPE_COLUMN_ADD:
                    columnWidth = Helper.convertFakePixelsToFakeDp(mResources, Constants.COLUMN_OFFSET);
                    columnValueView = createGridColumnViewStandardSkillForEmpty(leftGridBorder, rowPosition, columnWidth, columnHeight);
                    if (group.isReadOnly()) {
                        columnValueView.setVisibility(View.GONE);
                    }

                    break;

                default:
                    columnValueView = createGridColumnViewStandardSkillForEmpty(leftGridBorder, rowPosition, columnWidth, columnHeight);
                    if (group.isReadOnly()) {
                        columnValueView.setVisibility(View.GONE);
                    }
            }

            if (!isEmpty) {
                if (columnValueView != null) {
                    LayoutParams layoutParams = new LayoutParams(GridLayout.spec(rowPosition), GridLayout.spec(columnPosition));
                    layoutParams.width = columnWidth;
                    layoutParams.height = columnHeight;

                    self.removeView(columnValueView);
                    self.addView(columnValueView, layoutParams);
                }
            }
        }
    }

    /**
     * The view starts at size 0. createGridColumnValueViewForStandardSkill resizes it when the
     * column is laid out.
     */
    public void createEmptyStandardSkillView(Boolean leftGridBorder, ColumnValue value, int rowPosition, int columnPosition) {
        GridColumnValueView valueView = createGridColumnViewStandardSkillForEmpty(leftGridBorder, rowPosition, 0, 0);

        //Add view to value
        value.setView(valueView);
        //Add value to matrix
        addValueCell(columnPosition, rowPosition, value);
    }

    /**
     * The zero size is replaced when the view is reused for a student row or for the summary row.
     */
    public void createEmptyColumnView(ColumnConfig columnConfig, Boolean leftGridBorder, ColumnValue value, int rowPosition, int columnPosition) {
        //Create empty view
        GridColumnValueView valueView = createGridColumnValueViewForEmpty(columnConfig, leftGridBorder, rowPosition, 0, 0);

        //Add view to value
        value.setView(valueView);
        //Add value to matrix
        addValueCell(columnPosition, rowPosition, value);
    }

    /**
     * Registers views for a newly added column. Each filtered student's matching value gets an
     * empty view at that student's row, and a synthetic summary value follows at row = student
     * count.
     */
    public void addNewColumnConfig(ColumnConfig columnConfig, Boolean leftGridBorder, int columnPosition, ArrayList<StudentGroup> filteredStudentGroupList) {

        int rowPosition = 0;

        // rowPosition advances for every student, even without a match, so the rows stay aligned
        // with the filtered list.
        for (StudentGroup fsg : filteredStudentGroupList) {
            Iterator<ColumnValue> iterator = columnConfig.getColumnValueList().iterator();
            while (iterator.hasNext()) {
                ColumnValue vcTmp = iterator.next();
                //Si trobem el ColumnValue amb el mateix StudentGroup, cal crear la vista
                if (vcTmp.getStudentGroupId() == fsg.getId().longValue() && vcTmp.getColumnConfigId() == columnConfig.getId().longValue()) {
                    createEmptyColumnView(columnConfig, leftGridBorder, vcTmp, rowPosition, columnPosition);

                    // Remove the current element from the iterator and the list.
                    iterator.remove();
                    break;
                }
            }
            rowPosition++;
        }

        // The summary value carries the config so that the average code can read its settings.
        ColumnValue columnValue = new ColumnValue();
        columnValue.setColumnConfig(columnConfig);
        createEmptyColumnView(columnConfig, leftGridBorder, columnValue, rowPosition, columnPosition);
    }

    /**
     * The add column appears only for enabled groups on tabs whose data is not from an external
     * source.
     */
    private boolean isColumnAddViewVisible(Group group, Tab tab) {
        return group.isEnabled() && !tab.isExternalSource();
    }

    /**
     * A null attendance flag counts as false.
     */
    private boolean isColumnAttendanceSummaryViewVisible(Tab tab) {
        return tab.getIsAssistance() != null && tab.getIsAssistance();
    }

    /**
     * Places the attendance summary column at columnPosition using a synthetic config carrying
     * only title, width and position.
     */
    private void insertColumnConfigAttendanceSummary(Group group, Tab tab, int columnPosition, ArrayList<StudentGroup> filteredStudentGroupList, ArrayList<ColumnConfig> columnConfigList, int columnHeight, OnClickListener onClickListener, OnCreateContextMenuListener onCreateContextMenuListener, OnClickListener averageOnClickListener, OnLongClickListener averageOnLongClickListener, View.OnClickListener attendanceOnClickListener, MagicBoxGridDragBuilder magicBoxGridDragBuilder) {
        if (tab != null && tab.getIsAssistance() != null && tab.getIsAssistance()) {
            //Create fake config
            ColumnConfig columnConfig = new ColumnConfig();
            columnConfig.setTitle(mContext.getString(R.string.attendanceSummary_title));
            columnConfig.setWidth(Constants.COLUMN_ATT_SUM);
            columnConfig.setPosition(columnPosition);
            //Set column
            self.setColumn(group, tab, columnConfig, ColumnType.TYPE_COLUMN_ATTENDANCE_SUMMARY, columnPosition, filteredStudentGroupList, columnConfigList, columnHeight, onClickListener, onCreateContextMenuListener, averageOnClickListener, averageOnLongClickListener, attendanceOnClickListener, magicBoxGridDragBuilder);
        }
    }

    /**
     * Places the add column at columnPosition using a synthetic config carrying only width and
     * position.
     */
    private void insertColumnConfigAdd(Group group, Tab tab, int columnPosition, ArrayList<StudentGroup> filteredStudentGroupList, ArrayList<ColumnConfig> columnConfigList, int columnHeight, OnClickListener onClickListener, OnCreateContextMenuListener onCreateContextMenuListener, OnClickListener averageOnClickListener, OnLongClickListener averageOnLongClickListener, View.OnClickListener attendanceOnClickListener, MagicBoxGridDragBuilder magicBoxGridDragBuilder) {
        if (tab == null) {
            return;
        }

        //Create fake config
        ColumnConfig columnConfig = new ColumnConfig();
        columnConfig.setWidth((double) Constants.COLUMN_OFFSET);
        columnConfig.setPosition(columnPosition);

        //Set column
        self.setColumn(group, tab, columnConfig, ColumnType.TYPE_COLUMN_ADD, columnPosition, filteredStudentGroupList, columnConfigList, columnHeight, onClickListener, onCreateContextMenuListener, averageOnClickListener, averageOnLongClickListener, attendanceOnClickListener, magicBoxGridDragBuilder);
    }

    /**
     * Appends one column that is expected to be last in columnConfigList. The trailing extra
     * columns are removed, the new column is laid out, and attendance summary then add column are
     * inserted after it.
     */
    public void addNewColumnConfigView(Group group, Tab tab, ColumnConfig columnConfig, ArrayList<StudentGroup> filteredStudentGroupList, ArrayList<ColumnConfig> columnConfigList, int columnHeight, OnClickListener onClickListener, OnCreateContextMenuListener onCreateContextMenuListener, OnClickListener averageOnClickListener, OnLongClickListener averageOnLongClickListener, OnClickListener attendanceOnClickListener, MagicBoxGridDragBuilder magicBoxGridDragBuilder) {
        int columnPosition;

        Boolean leftGridBorder = columnConfigList.indexOf(columnConfig) == 0;

        ArrayList<StudentGroup> studentGroupList = filteredStudentGroupList;

        // The new config is registered at position size - 1, which assumes it was appended to the
        // list.
        addNewColumnConfig(
                columnConfig,
                leftGridBorder,
                columnConfigList.size() - 1,
                studentGroupList);

        if (isColumnAddViewVisible(group, tab)) {
            removeColumnConfigAdd(tab, columnConfigList, studentGroupList);
        }

        if (isColumnAttendanceSummaryViewVisible(tab)) {
            removeColumnConfigAttendanceSummary(tab, columnConfigList, studentGroupList);
        }

        // With 5 configs including the new one, the new column takes position 4, the summary 5 and
        // the add column 6.
        columnPosition = columnConfigList.size() - 1;

        // Past the maximum the new column is not laid out, and the extra columns take its position
        // instead.
        if (columnPosition < GROUP_DETAILS_GRID_MAX_COLUMNS) {
            self.setColumn(group, tab, columnConfig, ColumnType.TYPE_COLUMN_DEFAULT, columnPosition, filteredStudentGroupList, columnConfigList, columnHeight, onClickListener, onCreateContextMenuListener, averageOnClickListener, averageOnLongClickListener, attendanceOnClickListener, magicBoxGridDragBuilder);
            columnPosition++;
        }

        if (isColumnAttendanceSummaryViewVisible(tab)) {
            insertColumnConfigAttendanceSummary(group, tab, columnPosition, filteredStudentGroupList, columnConfigList, columnHeight, onClickListener, onCreateContextMenuListener, averageOnClickListener, averageOnLongClickListener, attendanceOnClickListener, magicBoxGridDragBuilder);
            columnPosition++;
        }

        if (isColumnAddViewVisible(group, tab)) {
            insertColumnConfigAdd(group, tab, columnPosition, filteredStudentGroupList, columnConfigList, columnHeight, onClickListener, onCreateContextMenuListener, averageOnClickListener, averageOnLongClickListener, attendanceOnClickListener, magicBoxGridDragBuilder);
        }
    }

    /**
     * Lays out every config up to the column cap, then the attendance summary and the add column,
     * each at the next free position.
     */
    public void addAllColumnConfigView(Group group, Tab tab, ArrayList<StudentGroup> studentGroupList, ArrayList<ColumnConfig> columnConfigList, int columnHeight, OnClickListener onClickListener, OnCreateContextMenuListener onCreateContextMenuListener, OnClickListener averageOnClickListener, OnLongClickListener averageOnLongClickListener, OnClickListener attendanceOnClickListener, MagicBoxGridDragBuilder magicBoxGridDragBuilder) {
        int columnPosition = 0;

        for (ColumnConfig columnConfig : columnConfigList) {
            // Configs past the cap are skipped, and the position stops advancing.
            if (columnPosition < GROUP_DETAILS_GRID_MAX_COLUMNS) {
                self.setColumn(group, tab, columnConfig, ColumnType.TYPE_COLUMN_DEFAULT, columnPosition, studentGroupList, columnConfigList, columnHeight, onClickListener, onCreateContextMenuListener, averageOnClickListener, averageOnLongClickListener, attendanceOnClickListener, magicBoxGridDragBuilder);
                columnPosition++;
            }
        }

        if (isColumnAttendanceSummaryViewVisible(tab)) {
            insertColumnConfigAttendanceSummary(group, tab, columnPosition, studentGroupList, columnConfigList, columnHeight, onClickListener, onCreateContextMenuListener, averageOnClickListener, averageOnLongClickListener, attendanceOnClickListener, magicBoxGridDragBuilder);
            columnPosition++;
        }

        if (isColumnAddViewVisible(group, tab)) {
            insertColumnConfigAdd(group, tab, columnPosition, studentGroupList, columnConfigList, columnHeight, onClickListener, onCreateContextMenuListener, averageOnClickListener, averageOnLongClickListener, attendanceOnClickListener, magicBoxGridDragBuilder);
        }
    }

    /**
     * Exceptions from removal are caught. Outside development mode they are reported to
     * Crashlytics.
     */
    private void removeColumnConfigAttendanceSummary(Tab tab, ArrayList<ColumnConfig> columnConfigList, ArrayList<StudentGroup> studentGroupList) {
        if (tab != null && tab.getIsAssistance() != null && tab.getIsAssistance()) {
            try {
                self.removeLastColumn();
            } catch (Exception ex) {
                if (!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
    }

    private void removeColumnConfigAdd(Tab tab, ArrayList<ColumnConfig> columnConfigList, ArrayList<StudentGroup> studentGroupList) {
        if (tab == null) {
            return;
        }
        try {
            // The attendance summary column is counted as one extra column when it is present.
            int extraColumns = isColumnAttendanceSummaryViewVisible(tab) ? 1 : 0;
            self.removeLastColumn(extraColumns);
        } catch (Exception ex) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Redraws every registered cell of one column after its config changed. Student rows cascade
     * to dependents, and the summary row recomputes its average.
     */
    public void updateColumn(Group group, Tab tab, ArrayList<ColumnConfig> columnConfigList, ColumnConfig columnConfig, ArrayList<StudentGroup> filteredStudentGroupList, int columnHeight) {

        Integer columnPosition = tab.getColumnConfigPosition(columnConfigList, columnConfig);

        // Refreshes the config and resets its cached ranges and values first, so the redraw below
        // reads current data.
        columnConfig.refresh();
        columnConfig.resetColorRangeList();
        columnConfig.resetValueRangeList();
        columnConfig.resetColumnValueList();

        int columnWidth = Helper.convertFakePixelsToFakeDp(mResources, columnConfig.getWidthInt());

        // One more than the students, to include the summary row.
        int rowCount = filteredStudentGroupList.size() + 1;

        for (int rowPosition = 0; rowPosition < rowCount; rowPosition++) {
            ColumnValue value = getValueCell(columnPosition, rowPosition);

            if (value != null) {
                // Only persisted values are reloaded and pointed at the refreshed config.
                // Synthetic summary values are set to it below.
                if (value.isAttachedInDAO()) {
                    value.refresh();
                    value.setColumnConfig(columnConfig);
                }
                GridColumnValueView columnValueView = (GridColumnValueView) value.getView();
                columnValueView.setWidth(columnWidth);

                //Update background color
                if (columnConfig.getRGBColor() != null) {
                    columnValueView.setOverlayBackgroundColor(columnConfig.getARGBColor(COLUMN_VALUE_BACKGROUND_ALPHA));
                } else {
                    columnValueView.setOverlayBackgroundColor(null);
                    // Category color comes from the value's config. For attached values this is
                    // the refreshed one set above.
                    Integer backgroundColor = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(value.getColumnConfig());
                    if (backgroundColor != null) {
                        columnValueView.setOverlayBackgroundColor(backgroundColor);
                    }
                }

                //Update column value
                if (rowPosition < filteredStudentGroupList.size()) {
                    // recalculate true also redraws dependent values in this tab.
                    updateColumnValueView(group, tab, columnConfigList, value, columnValueView, true, false, filteredStudentGroupList, columnHeight);
                } else {
                    // The summary value is pointed at the refreshed config before its average and
                    // colors are recomputed.
                    value.setColumnConfig(columnConfig);
                    columnValueView.setBorderTopColor(mLastGridRowTopBorderColor);
                    updateColumnConfigAverageView(columnConfig, value, columnValueView, filteredStudentGroupList);
                }

                LayoutParams layoutParams = new LayoutParams(GridLayout.spec(rowPosition), GridLayout.spec(columnPosition));
                layoutParams.width = columnWidth;
                layoutParams.height = columnHeight;
                // New params replace the old ones, applying the current width and height at the
                // same grid cell.
                columnValueView.setLayoutParams(layoutParams);

                //Update view
                columnValueView.invalidate();
            }
        }
    }

    /**
     * Receives radar taps with the tapped view, the student and flags for the tab kind.
     */
    public interface RadarCellInterface {
        void onClick(View view, StudentGroup studentGroup, Boolean isStandardsTab, Boolean isSkillsTab, Boolean isSpecificSkillsTab);
    }
}
