package com.melsavik.model;
import android.content.Context;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serializable group entity; the helper below builds the sample columns for one tab, one column
 * per call.
 */
public class Group extends AdditioSuperClass<Group> implements Serializable {

    /**
     * Configures and inserts the given column according to its tab position and, for tabs 5 and 7,
     * its own position. pContext must be an AppCommons instance, or the cast throws
     * ClassCastException. pPartialList entries are used as column guids inside "[C-...]"
     * references. For any tab position other than 1, 5, 6 or 7, nothing is inserted.
     */
    private static void setColumnsTypetAtColumn(final Context pContext, final ColumnConfig pColumnConfig, final Rubric pRubric, final ArrayList<String> pPartialList) {
        final DaoSession pDaoSession = ((AppCommons) pContext).getDaoSession();
        ColorRangeDao colorRangeDao = pDaoSession.getColorRangeDao();
        ValueRangeDao valueRangeDao = pDaoSession.getValueRangeDao();
        ColumnConfigDao columnConfigDao = pDaoSession.getColumnConfigDao();
        MarkType assistanceMarkType = MarkType.getAssistanceMarkType(pDaoSession);
        Tab tab = pColumnConfig.getTab();
        // Tab position picks the layout. Tabs 1 and 6 treat every column the same way. Tabs 5 and
        // 7 branch on the column's own position.
        int tabPosition = tab.getPosition();
        // Assistance
        if (tabPosition == 1) {
            // Every column of this tab gets the assistance mark type and no other settings.
            pColumnConfig.setMarkType(assistanceMarkType);
            columnConfigDao.insert(pColumnConfig);
        } else if (tabPosition == 5) {// Categories, rubric and finals
            // Stored positions are zero-based, so the case labels are one higher. For example,
            // case 1 is the column that getByPositionAtTab(tab, 0) returns. Positions without a
            // case fall to default and are never inserted.
            int columnPosition = pColumnConfig.getPosition() + 1;
            MarkType markType;
            switch (columnPosition){
                case 1: // Category 1
                    pColumnConfig.setVirtualMarkTypeType(20);
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setAddAverageRow(true);
                    pColumnConfig.setWidth(110.0);
                    pColumnConfig.setColor("f5d0cf");
                    columnConfigDao.insert(pColumnConfig);

                    break;
                case 2: // Category 1 child 1
                    markType = MarkType.getByDefaultTypeIdentifier(pDaoSession, 2);
                    pColumnConfig.setMarkType(markType);
                    // The parent is looked up by position 0, the case 1 category column, so that
                    // column has to be created before this one. Columns must be set up in
                    // ascending position order.
                    ColumnConfig columnConfig1 = ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 0);
                    pColumnConfig.setParentColumnConfig(columnConfig1);
                    pColumnConfig.setWidth(90.0);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 3: // Category 1 child 2 with max value 10
                    ColumnConfig columnConfig2 = ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 0);
                    markType = MarkType.getByDefaultTypeIdentifier(pDaoSession, 2);
                    pColumnConfig.setMarkType(markType);
                    pColumnConfig.setParentColumnConfig(columnConfig2);
                    pColumnConfig.setWidth(90.0);
                    pColumnConfig.setMaxValue(10.0);
                    pColumnConfig.setShowMaxValue(true);
                    columnConfigDao.insert(pColumnConfig);
                    // This runs only after the second child is inserted, so both children exist
                    // when the category formula is rebuilt.
                    columnConfig2.updateCategoryColumnFormula();
                    break;
                case 4:
                    pColumnConfig.setMarkType(MarkType.getByDefaultTypeIdentifier(pDaoSession, 1));
                    pColumnConfig.setWidth(225.0);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 5:
                    markType = MarkType.getByDefaultTypeIdentifier(pDaoSession, 7);
                    pColumnConfig.setMarkType(markType);
                    pColumnConfig.setWidth(90.0);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 6: // Category 2
                    pColumnConfig.setVirtualMarkTypeType(22);
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setAddAverageRow(true);
                    pColumnConfig.setWidth(110.0);
                    pColumnConfig.setColor("fcf3cf");
                    columnConfigDao.insert(pColumnConfig);

                    break;
                case 7: // Category 2 child 1
                    // Position 5 is the case 6 category column, which must already exist.
                    ColumnConfig columnConfig3 = ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 5);
                    markType = MarkType.getByDefaultTypeIdentifier(pDaoSession, 2);
                    pColumnConfig.setMarkType(markType);
                    pColumnConfig.setParentColumnConfig(columnConfig3);
                    pColumnConfig.setWidth(110.0);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 8: // Category 2 child 2, then the weighted formula of category 2
                    ColumnConfig columnConfig4 = ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 5);
                    markType = MarkType.getByDefaultTypeIdentifier(pDaoSession, 2);
                    pColumnConfig.setMarkType(markType);
                    pColumnConfig.setParentColumnConfig(columnConfig4);
                    pColumnConfig.setWidth(110.0);
                    columnConfigDao.insert(pColumnConfig);
                    // The generated category formula is replaced right away by a 40/60 weighting
                    // of positions 6 and 7, the two children. For example, marks 8 and 5 give
                    // (8*40 + 5*60) / 100 = 6.2. update() persists the replacement, because the
                    // column was inserted earlier.
                    columnConfig4.updateCategoryColumnFormula();
                    columnConfig4.setFormula("FX-WAVG([C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 6).getGuid() + "]:[40];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 7).getGuid() + "]:[60])");
                    columnConfig4.update();
                    break;
                case 9: // General rubric
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setRubric(pRubric);
                    pColumnConfig.setWidth(90.0);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 10: // Final
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setVirtualMarkTypeType(1);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setHidden(true);

                    // Weights 30/50/20 over position 0 (category 1), position 5 (category 2) and
                    // position 8 (the rubric from case 9). For example, 6, 8 and 5 give 1.8 + 4.0
                    // + 1.0 = 6.8. All three must exist before this case runs.
                    pColumnConfig.setFormula("FX-WAVG([C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 0).getGuid() + "]:[30];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 5).getGuid() + "]:[50];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 8).getGuid() + "]:[20])");
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(120.0);
                    // The column is inserted before its colour ranges, so it is already stored
                    // when each range is linked to it.
                    columnConfigDao.insert(pColumnConfig);

                    pColumnConfig.resetColorRangeList();

                    // The three ranges cover 0 to 10 without gaps or overlap: [0,5), [5,6] and
                    // (6,10]. A value of 6 stays in the second band, and 6.1 moves to the third.
                    ColorRange colorRange1 = new ColorRange();
                    colorRange1.setPosition(0);
                    colorRange1.setFromValue(0.0);
                    colorRange1.setFromIncluded(true);
                    colorRange1.setToValue(5.0);
                    colorRange1.setToIncluded(false);
                    colorRange1.setColor("ffe6db");
                    colorRange1.setIsBackgroundColor(true);
                    colorRange1.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange1);

                    ColorRange colorRange2 = new ColorRange();
                    colorRange2.setPosition(1);
                    colorRange2.setFromValue(5.0);
                    colorRange2.setFromIncluded(true);
                    colorRange2.setToValue(6.0);
                    colorRange2.setToIncluded(true);
                    colorRange2.setColor("f2dcff");
                    colorRange2.setIsBackgroundColor(true);
                    colorRange2.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange2);

                    ColorRange colorRange3 = new ColorRange();
                    colorRange3.setPosition(2);
                    colorRange3.setFromValue(6.0);
                    colorRange3.setFromIncluded(false);
                    colorRange3.setToValue(10.0);
                    colorRange3.setToIncluded(true);
                    colorRange3.setColor("dbffdb");
                    colorRange3.setIsBackgroundColor(true);
                    colorRange3.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange3);
                    break;
                case 11: // Final short text
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setVirtualMarkTypeType(1);
                    pColumnConfig.setMarkType(null);
                    // Position 9 is the hidden final from case 10, so this column shows the same
                    // number, mapped to text by the value ranges below.
                    pColumnConfig.setFormula("[C-"+ ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 9).getGuid()+"]");
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(120.0);
                    columnConfigDao.insert(pColumnConfig);

                    pColumnConfig.resetColorRangeList();

                    ColorRange colorRange4 = new ColorRange();
                    colorRange4.setPosition(0);
                    colorRange4.setFromValue(0.0);
                    colorRange4.setFromIncluded(true);
                    colorRange4.setToValue(5.0);
                    colorRange4.setToIncluded(false);
                    colorRange4.setColor("ffe6db");
                    colorRange4.setIsBackgroundColor(true);
                    colorRange4.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange4);

                    ColorRange colorRange5 = new ColorRange();
                    colorRange5.setPosition(1);
                    colorRange5.setFromValue(5.0);
                    colorRange5.setFromIncluded(true);
                    colorRange5.setToValue(6.0);
                    colorRange5.setToIncluded(true);
                    colorRange5.setColor("f2dcff");
                    colorRange5.setIsBackgroundColor(true);
                    colorRange5.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange5);

                    ColorRange colorRange6 = new ColorRange();
                    colorRange6.setPosition(2);
                    colorRange6.setFromValue(6.0);
                    colorRange6.setFromIncluded(false);
                    colorRange6.setToValue(10.0);
                    colorRange6.setToIncluded(true);
                    colorRange6.setColor("dbffdb");
                    colorRange6.setIsBackgroundColor(true);
                    colorRange6.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange6);

                    pColumnConfig.resetValueRangeList();

                    // The text bands are [0,5), [5,7), [7,9) and [9,10]. Each lower bound is
                    // included and each upper bound excluded, except the last, which includes 10.
                    ValueRange valueRange27 = new ValueRange();
                    valueRange27.setPosition(0);
                    valueRange27.setFromValue(0.0);
                    valueRange27.setFromIncluded(true);
                    valueRange27.setToValue(5.0);
                    valueRange27.setToIncluded(false);
                    valueRange27.setText(pContext.getResources().getString(R.string.samplegroup_valueRange3));
                    valueRange27.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange27);

                    ValueRange valueRange28 = new ValueRange();
                    valueRange28.setPosition(1);
                    valueRange28.setFromValue(5.0);
                    valueRange28.setFromIncluded(true);
                    valueRange28.setToValue(7.0);
                    valueRange28.setToIncluded(false);
                    valueRange28.setText(pContext.getResources().getString(R.string.samplegroup_valueRange4));
                    valueRange28.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange28);

                    ValueRange valueRange29 = new ValueRange();
                    valueRange29.setPosition(2);
                    valueRange29.setFromValue(7.0);
                    valueRange29.setFromIncluded(true);
                    valueRange29.setToValue(9.0);
                    valueRange29.setToIncluded(false);
                    valueRange29.setText(pContext.getResources().getString(R.string.samplegroup_valueRange5));
                    valueRange29.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange29);

                    ValueRange valueRange30 = new ValueRange();
                    valueRange30.setPosition(3);
                    valueRange30.setFromValue(9.0);
                    valueRange30.setFromIncluded(true);
                    valueRange30.setToValue(10.0);
                    valueRange30.setToIncluded(true);
                    valueRange30.setText(pContext.getResources().getString(R.string.samplegroup_valueRange6));
                    valueRange30.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange30);
                    break;
                default:
                    break;
            }
        } else if (tabPosition == 6) {
            // Every column of this tab gets default type 7 and width 90, whatever its position.
            pColumnConfig.setMarkType(MarkType.getByDefaultTypeIdentifier(pDaoSession, 7));
            pColumnConfig.setWidth(90.0);
            columnConfigDao.insert(pColumnConfig);
        } else if (tabPosition == 7) {// Calculated summary columns
            // These are zero-based positions shifted by one, as in tab 5. The cases reference
            // earlier positions of this tab and entries of pPartialList.
            int columnPosition = pColumnConfig.getPosition() + 1;
            switch (columnPosition){
                case 1: { // Attendance over the next days, counting the "present" option
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(3);
                    // The window runs from today at 00:00:00 to five days later at 23:59:59, so it
                    // covers six calendar days. For example, Monday through Saturday. Calendar.add
                    // carries the date over month and year ends.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    pColumnConfig.setCalculatedAttendanceStartDate(calendar.getTime());
                    calendar.add(Calendar.DAY_OF_MONTH, 5);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    pColumnConfig.setCalculatedAttendanceEndDate(calendar.getTime());
                    // Only the option carrying the localized "present" name is counted.
                    pColumnConfig.setCalculatedAttendanceSelectedOptions("[{\"iconImage\":\"ic_grid_42\",\"name\":\""
                            + pContext.getString(R.string.assistance_present) + "\",\"numericValue\":0}]");
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);

                    // These bands split a 0 to 1 ratio: [0,0.8), [0.8,1) and exactly 1. For
                    // example, 0.75 falls in the first band, 0.9 in the second, and 1.0 only in
                    // the third.
                    ColorRange colorRange1 = new ColorRange();
                    colorRange1.setPosition(0);
                    colorRange1.setFromValue(0.0);
                    colorRange1.setFromIncluded(true);
                    colorRange1.setToValue(0.8);
                    colorRange1.setToIncluded(false);
                    colorRange1.setColor("f0c7c4");
                    colorRange1.setIsBackgroundColor(true);
                    colorRange1.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange1);

                    ColorRange colorRange2 = new ColorRange();
                    colorRange2.setPosition(0);
                    colorRange2.setFromValue(0.8);
                    colorRange2.setFromIncluded(true);
                    colorRange2.setToValue(1.0);
                    colorRange2.setToIncluded(false);
                    colorRange2.setColor("dbffdb");
                    colorRange2.setIsBackgroundColor(true);
                    colorRange2.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange2);

                    ColorRange colorRange3 = new ColorRange();
                    colorRange3.setPosition(0);
                    colorRange3.setFromValue(1.0);
                    colorRange3.setFromIncluded(true);
                    colorRange3.setToValue(1.0);
                    colorRange3.setToIncluded(true);
                    colorRange3.setColor("cfcffc");
                    colorRange3.setIsBackgroundColor(true);
                    colorRange3.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange3);
                    break;
                }
                case 2: // Copy of the first partial column
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(1);
                    // With an empty list the column is still inserted, but without a formula.
                    if (pPartialList.size() > 0) {
                        pColumnConfig.setFormula(String.format("[C-%s]", pPartialList.get(0)));
                    }
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setColor("dbfeff");
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 3: // Copy of the sixth partial column
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(1);
                    if (pPartialList.size() > 0) {
                        // pPartialList.get(5) reads the sixth entry, and the guard only checks
                        // that the list is non-empty.
                        pColumnConfig.setFormula(String.format("[C-%s]", pPartialList.get(5)));
                    }
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setColor("cfcffc");
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 4: // Copy of the ninth partial column
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(1);
                    if (pPartialList.size() > 0) {
                        // pPartialList.get(8) reads the ninth entry, and the guard only checks
                        // that the list is non-empty.
                        pColumnConfig.setFormula(String.format("[C-%s]", pPartialList.get(8)));
                    }
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setColor("f5d1fc");
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 5: // Average of three partial columns scaled to 10
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(1);
                    // This case has no size check, so pPartialList must hold at least 14 entries.
                    // Entries 11 to 13 are averaged, then multiplied by 10. For example, an
                    // average of 0.65 gives 6.5.
                    pColumnConfig.setFormula("10.00#*#FX-AVG([C-" + pPartialList.get(11) + "];[C-"
                            + pPartialList.get(12) + "];[C-" + pPartialList.get(13) + "])");
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setColor("f5cfcf");
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 6: // Weighted average of the first four columns of the tab
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(11);
                    // Weights 30/50/10/10 over positions 0 to 3, cases 1 to 4 of this tab, sum to
                    // 100. For example, 0.9, 6, 7 and 8 give 0.27 + 3 + 0.7 + 0.8 = 4.77.
                    pColumnConfig.setFormula("FX-WAVG([C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 0).getGuid()
                            + "]:[30.000000];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 1).getGuid()
                            + "]:[50.000000];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 2).getGuid()
                            + "]:[10.000000];[C-"
                            + ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 3).getGuid()
                            + "]:[10.000000])");
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);
                    break;
                case 7: { // Final, copy of the fifth column of the tab
                    pColumnConfig.setIsCalculatedColumn(true);
                    pColumnConfig.setMarkType(null);
                    pColumnConfig.setVirtualMarkTypeType(1);
                    // Position 4 is the case 5 column (the scaled average), not the weighted
                    // column from case 6.
                    pColumnConfig.setFormula(String.format("[C-%s]",
                            ColumnConfig.getByPositionAtTab(pColumnConfig.getTab(), 4).getGuid()));
                    pColumnConfig.setRoundingMode(0);
                    pColumnConfig.setRoundingDecimal(0);
                    pColumnConfig.setWidth(150.0);
                    pColumnConfig.setAddAverageRow(true);
                    columnConfigDao.insert(pColumnConfig);

                    pColumnConfig.resetColorRangeList();

                    // The colour bands are [0,5) and [5,10]. A value of exactly 5 gets the second
                    // colour.
                    ColorRange colorRange1 = new ColorRange();
                    colorRange1.setPosition(0);
                    colorRange1.setFromValue(0.0);
                    colorRange1.setFromIncluded(true);
                    colorRange1.setToValue(5.0);
                    colorRange1.setToIncluded(false);
                    colorRange1.setColor("f0c7c4");
                    colorRange1.setIsBackgroundColor(true);
                    colorRange1.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange1);

                    ColorRange colorRange2 = new ColorRange();
                    colorRange2.setPosition(1);
                    colorRange2.setFromValue(5.0);
                    colorRange2.setFromIncluded(true);
                    colorRange2.setToValue(10.0);
                    colorRange2.setToIncluded(true);
                    colorRange2.setColor("c3f3ba");
                    colorRange2.setIsBackgroundColor(true);
                    colorRange2.setColumnConfig(pColumnConfig);
                    colorRangeDao.insert(colorRange2);

                    pColumnConfig.resetValueRangeList();

                    // The text bands match the colour bands: [0,5) maps to the first string, and
                    // [5,10] to the second.
                    ValueRange valueRange1 = new ValueRange();
                    valueRange1.setPosition(0);
                    valueRange1.setFromValue(0.0);
                    valueRange1.setFromIncluded(true);
                    valueRange1.setToValue(5.0);
                    valueRange1.setToIncluded(false);
                    valueRange1.setText(pContext.getResources().getString(R.string.samplegroup_valueRange1));
                    valueRange1.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange1);

                    ValueRange valueRange2 = new ValueRange();
                    valueRange2.setPosition(0);
                    valueRange2.setFromValue(5.0);
                    valueRange2.setFromIncluded(true);
                    valueRange2.setToValue(10.0);
                    valueRange2.setToIncluded(true);
                    valueRange2.setText(pContext.getResources().getString(R.string.samplegroup_valueRange2));
                    valueRange2.setColumnConfig(pColumnConfig);
                    valueRangeDao.insert(valueRange2);
                    break;
                }
                default:
                    break;
            }
        }
    }


}
