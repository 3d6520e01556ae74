package com.melsavik.model;

import android.content.Context;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Only the static helpers that fill a sample group with demo marks are shown here. Each student
 * gets a ColumnValue per column, chosen by the column's place in the list and the student's
 * position.
 */
public class Group extends AdditioSuperClass<Group> implements Serializable {

    // ///////////////////////////////
    // CREATE DEFAULT DATA
    // ///////////////////////////////

    private static void createMarksForStudent(Context context, StudentGroup studentGroup, ArrayList<ColumnConfig> columnConfigList) {


        // This casts the given context itself, while createEvaluativeMarksForStudents casts
        // getApplicationContext(). So the caller must pass the AppCommons instance, or the cast
        // throws ClassCastException.
        ColumnValueDao columnValueDao = ((AppCommons) context).getDaoSession().getColumnValueDao();
        RubricMarkDao rubricMarkDao = ((AppCommons) context).getDaoSession().getRubricMarkDao();
        ColumnValue cv;
        // Null entries are skipped but still use up an index, so the case below always matches the
        // column's place in the list, not its order among non-null columns.
        for (int i = 0; i < columnConfigList.size(); i++) {
            ColumnConfig cc = columnConfigList.get(i);
            if (cc != null) {
                Boolean rubricHandled = false;
                cv = new ColumnValue();
                cv.setStudentGroup(studentGroup);
                cv.setColumnConfig(cc);
                cv.setMigrated_3_0(true);
                // DecimalFormat built from a pattern uses the default locale's symbols. 5.7 may
                // come out as "5,7", 7.0 as "7" and 10.0 as "10", with at most two decimals kept.
                DecimalFormat df = new DecimalFormat("0.##");
                // The cases are 1-based column positions. Columns with no case (10, 11, 15 to 21,
                // above 26) still get an empty ColumnValue inserted at the end of the loop.
                switch (i + 1) {

                    case 1:
                        // Student positions are 0-based, so case 3 is the student at position 2.
                        // Students past the eighth mostly fall through every inner switch and keep
                        // empty values.
                        switch (studentGroup.getPosition() + 1) {
                            case 3:
                                cv.setAccessoryIconName("ic_grid_09");
                                break;
                            case 8:
                                cv.setAccessoryIconName("ic_grid_10");
                                break;
                        }

                        break;
                    case 2:
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setNumericValue(5.7);
                                break;
                            case 2:
                                cv.setNumericValue(5.9);
                                break;
                            case 3:
                                cv.setNumericValue(8.6);
                                break;
                            case 4:
                                cv.setNumericValue(8.8);
                                break;
                            case 5:
                                cv.setAccessoryIconName("ic_grid_47");
                                cv.setNumericValue(3.5);
                                break;
                            case 6:
                                cv.setNumericValue(7.0);
                                break;
                            case 7:
                                cv.setNumericValue(6.7);
                                break;
                            case 8:
                                cv.setNumericValue(5.0);
                                break;
                        }

                        // This has no null check, so it relies on the switch above having set a
                        // number. Only positions 0 to 7 set one here.
                        cv.setTextValue(df.format(cv.getNumericValue()));

                        break;
                    case 3:
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setNumericValue(6.1);
                                break;
                            case 2:
                                cv.setNumericValue(5.7);
                                break;
                            case 3:
                                cv.setAccessoryIconName("ic_grid_08");
                                cv.setNumericValue(9.9);
                                break;
                            case 4:
                                cv.setNumericValue(8.7);
                                break;
                            case 5:
                                cv.setNumericValue(5.1);
                                break;
                            case 6:
                                cv.setNumericValue(5.8);
                                break;
                            case 7:
                                cv.setNumericValue(8.9);
                                cv.setAccessoryIconName("ic_grid_48");
                                break;
                            case 8:
                                // The eighth student has only an icon in this column. The null
                                // check below leaves its text empty instead of formatting null.
                                cv.setNumericValue(null);
                                cv.setAccessoryIconName("ic_grid_07");
                                break;
                        }

                        if (cv.getNumericValue() != null)
                            cv.setTextValue(df.format(cv.getNumericValue()));

                        break;
                    case 4:
                        // The resource name takes the 1-based position, e.g. position 0 looks up
                        // "samplegroup_markText_student_1".
                        cv.setTextValue(getStringResourceByName(context, "samplegroup_markText_student_" + (studentGroup.getPosition() + 1)));
                        switch (studentGroup.getPosition() + 1) {
                            case 2:
                                cv.setAccessoryIconName("ic_grid_11");
                                break;
                            case 5:
                                cv.setAccessoryIconName("ic_grid_24");
                                break;
                            case 8:
                                cv.setAccessoryIconName("ic_grid_59");
                                break;
                        }
                        break;
                    case 5:
                        // These are icon marks: 1.0, 0.0 and -1.0 pair with ic_grid_03, ic_grid_02
                        // and ic_grid_04. No text value is set for them.
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setNumericValue(1.0);
                                cv.setIconNameValue("ic_grid_03");
                                break;
                            case 2:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                break;
                            case 3:
                                cv.setNumericValue(1.0);
                                cv.setIconNameValue("ic_grid_03");
                                break;
                            case 4:
                                cv.setNumericValue(1.0);
                                cv.setIconNameValue("ic_grid_03");
                                break;
                            case 5:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                break;
                            case 6:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                break;
                            case 7:
                                cv.setNumericValue(1.0);
                                cv.setIconNameValue("ic_grid_03");
                                break;
                            case 8:
                                cv.setNumericValue(-1.0);
                                cv.setIconNameValue("ic_grid_04");
                                break;
                        }
                        break;
                    case 6:
                        switch (studentGroup.getPosition() + 1) {
                            case 3:
                                cv.setComment(context.getString(R.string.samplegroup_comment_1));
                                break;
                            case 5:
                                cv.setComment(context.getString(R.string.samplegroup_comment_2));
                                cv.setAccessoryIconName("ic_grid_68");
                                break;
                            case 8:
                                cv.setComment(context.getString(R.string.samplegroup_comment_9));
                                break;

                        }
                        // falls through: column 6 also gets the marks of column 7

                    case 7:
                        // Column 6 enters here after setting its comment, so columns 6 and 7 carry
                        // the same numbers and text.
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setNumericValue(7.5);
                                break;
                            case 2:
                                cv.setNumericValue(6.0);
                                break;
                            case 3:
                                cv.setNumericValue(8.9);
                                break;
                            case 4:
                                cv.setNumericValue(9.6);
                                break;
                            case 5:
                                cv.setNumericValue(5.1);
                                break;
                            case 6:
                                cv.setNumericValue(6.4);
                                break;
                            case 7:
                                cv.setNumericValue(7.3);
                                break;
                            case 8:
                                cv.setNumericValue(5.0);
                                break;
                        }

                        if (cv.getNumericValue() != null)
                            cv.setTextValue(df.format(cv.getNumericValue()));

                        break;
                    case 8:
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setNumericValue(5.0);
                                break;
                            case 2:
                                cv.setNumericValue(6.0);
                                break;
                            case 3:
                                cv.setAccessoryIconName("ic_grid_08");
                                cv.setNumericValue(10.0);
                                break;
                            case 4:
                                cv.setNumericValue(9.5);
                                break;
                            case 5:
                                cv.setNumericValue(5.0);
                                break;
                            case 6:
                                cv.setNumericValue(6.2);
                                break;
                            case 7:
                                cv.setNumericValue(6.6);
                                break;
                            case 8:
                                cv.setNumericValue(4.0);
                                break;
                        }

                        if (cv.getNumericValue() != null)
                            cv.setTextValue(df.format(cv.getNumericValue()));

                        break;
                    case 9:

                        // Column 9 must hold a ColumnConfig with a non-null rubric.
                        List<RubricColumn> rubricColumns = cc.getRubric().getRubricColumnList();
                        List<RubricRow> rubricRows = cc.getRubric().getRubricRowList();

                        ArrayList<RubricValue> rubricValues = new ArrayList<>();
                        ArrayList<Integer> rubricValuesIndex = new ArrayList<>();

                        // Each list holds one rubric column index per rubric row, read in row
                        // order by the loop below. Indices go up to 3, so the rubric needs at
                        // least four columns. Each list has ten entries, so a rubric with more
                        // than ten rows overruns it. A student past the eighth leaves the list
                        // empty, which fails at the first row.
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(3);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(3);
                                break;
                            case 2:
                                rubricValuesIndex.add(3);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);

                                rubricValuesIndex.add(3);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);
                                break;
                            case 3:
                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(3);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(3);
                                break;

                            // This student gets the lowest level in every row, plus an icon and a
                            // comment on the value itself.
                            case 4:
                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                cv.setAccessoryIconName("ic_grid_08");
                                cv.setComment(context.getString(R.string.samplegroup_comment_10));
                                break;
                            case 5:
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(3);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(3);
                                rubricValuesIndex.add(2);
                                break;
                            case 6:
                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);
                                break;
                            case 7:
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(0);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);

                                rubricValuesIndex.add(0);
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(0);
                                break;
                            case 8:
                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(3);

                                rubricValuesIndex.add(2);
                                rubricValuesIndex.add(2);

                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(1);
                                rubricValuesIndex.add(3);
                                break;

                        }

                        // i2 pairs the n-th row with the n-th index. Row 0 of student 1 takes
                        // rubric column 1, row 1 takes column 2, and so on.
                        int i2 = 0;
                        for (RubricRow rubricRow : rubricRows) {
                            rubricValues.add(rubricRow.getRubricValueForRubricColumn(rubricColumns.get(rubricValuesIndex.get(i2))));
                            i2++;
                        }

                        ArrayList<RubricMark> rubricMarks = new ArrayList<>();

                        // the column value must exist before marks can reference it
                        columnValueDao.insert(cv);
                        // This keeps the insert after the switch from writing the same value a
                        // second time.
                        rubricHandled = true;

                        // A row gets a mark only if one of the chosen rubric values belongs to it.
                        // Matching is by row guid, and only the first match is used. Since one
                        // value was picked per row, each row normally gets exactly one mark.
                        for (RubricRow rubricRow : rubricRows) {
                            ArrayList<RubricValue> rValues = new ArrayList<>();
                            for (RubricValue rubricValue_aux : rubricValues)
                                if (rubricValue_aux.getRubricRow().getGuid().equals(rubricRow.getGuid()))
                                    rValues.add(rubricValue_aux);
                            if (rValues.size() > 0) {
                                RubricMark rm = new RubricMark();
                                rm.setRubricValue(rValues.get(0));
                                rm.setColumnValue(cv);
                                rubricMarkDao.insert(rm);
                                rubricMarks.add(rm);
                            }
                        }

                        // This runs after every mark is inserted, so it is given the full set for
                        // this value. The value was already inserted above and is skipped by the
                        // final insert, so anything this call sets on cv is not written by this
                        // loop.
                        calculateRubricMarkResult(rubricMarks, cc.getRubric(), cv);

                        break;


                    // Columns 12 to 14 default every student to 1.0 with ic_grid_03. Only the
                    // listed students are changed to 0.0 with ic_grid_02 and a comment.
                    case 12:
                        cv.setNumericValue(1.0);
                        cv.setIconNameValue("ic_grid_03");
                        switch (studentGroup.getPosition() + 1) {
                            case 6:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_3));
                                break;

                            case 8:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_4));
                                break;
                        }
                        break;

                    case 13:
                        cv.setNumericValue(1.0);
                        cv.setIconNameValue("ic_grid_03");
                        switch (studentGroup.getPosition() + 1) {
                            case 2:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_5));
                                break;

                            case 8:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_6));
                                break;
                        }
                        break;

                    case 14:
                        cv.setNumericValue(1.0);
                        cv.setIconNameValue("ic_grid_03");
                        switch (studentGroup.getPosition() + 1) {
                            case 5:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_7));
                                break;

                            case 8:
                                cv.setNumericValue(0.0);
                                cv.setIconNameValue("ic_grid_02");
                                cv.setComment(context.getResources().getString(R.string.samplegroup_comment_8));
                                break;
                        }
                        break;
                    // In the attendance columns the ATTENDANCE_DEFAULT_VALUES index, icon and text
                    // always go together. Index 0 is present (ic_grid_42), 1 absent (43), 2 late
                    // (44), 3 justified absent (45) and 4 justified late (46). The array needs at
                    // least five entries.
                    case 22:
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setIconNameValue("ic_grid_43");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[1]);
                                cv.setTextValue(context.getString(R.string.assistance_absent));
                                break;
                            case 4:
                                cv.setIconNameValue("ic_grid_44");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[2]);
                                cv.setTextValue(context.getString(R.string.assistance_late));
                                break;
                            case 6:
                                cv.setIconNameValue("ic_grid_45");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[3]);
                                cv.setTextValue(context.getString(R.string.assistance_justifiedAbsent));
                                break;
                            default:
                                cv.setIconNameValue("ic_grid_42");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
                                cv.setTextValue(context.getString(R.string.assistance_present));
                                break;
                        }

                        break;
                    case 23:
                        switch (studentGroup.getPosition() + 1) {
                            case 2:
                                cv.setIconNameValue("ic_grid_43");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[1]);
                                cv.setTextValue(context.getString(R.string.assistance_absent));
                                break;
                            case 3:
                                cv.setIconNameValue("ic_grid_43");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[1]);
                                cv.setTextValue(context.getString(R.string.assistance_absent));
                                break;
                            case 5:
                                cv.setIconNameValue("ic_grid_46");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[4]);
                                cv.setTextValue(context.getString(R.string.assistance_justifiedLate));
                                break;
                            default:
                                cv.setIconNameValue("ic_grid_42");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
                                cv.setTextValue(context.getString(R.string.assistance_present));
                                break;
                        }

                        break;

                    // Column 24 marks every student present, whatever the position.
                    case 24:
                        cv.setIconNameValue("ic_grid_42");
                        cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
                        cv.setTextValue(context.getString(R.string.assistance_present));
                        break;

                    case 25:
                        switch (studentGroup.getPosition() + 1) {
                            case 1:
                                cv.setIconNameValue("ic_grid_43");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[1]);
                                cv.setTextValue(context.getString(R.string.assistance_absent));
                                break;
                            default:
                                cv.setIconNameValue("ic_grid_42");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
                                cv.setTextValue(context.getString(R.string.assistance_present));
                                break;
                        }

                        break;

                    case 26:
                        switch (studentGroup.getPosition() + 1) {
                            case 7:
                                cv.setIconNameValue("ic_grid_45");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[3]);
                                cv.setTextValue(context.getString(R.string.assistance_justifiedAbsent));
                                break;
                            default:
                                cv.setIconNameValue("ic_grid_42");
                                cv.setNumericValue(Constants.ATTENDANCE_DEFAULT_VALUES[0]);
                                cv.setTextValue(context.getString(R.string.assistance_present));
                                break;
                        }

                        break;
                }

                // Every non-null column not handled as a rubric gets exactly one insert here, even
                // when nothing was set on the value.
                if (!rubricHandled)
                    columnValueDao.insert(cv);
            }
        }
    }

    /**
     * This fills demo numbers into values that the column already owns after
     * createRelatedColumnValues. It updates them in place rather than inserting new ones.
     */
    private static void createEvaluativeMarksForStudents(Context context, ColumnConfig config) {
        AppCommons commons = (AppCommons) context.getApplicationContext();
        DaoSession daoSession = commons.getDaoSession();

        // This must run first so the column has one value per student. Otherwise the loop below
        // finds an empty list and does nothing.
        config.createRelatedColumnValues(daoSession);

        ColumnValue cv;
        int i = 0;
        // The size is read again on each pass. The list is not changed inside the loop.
        while (i < config.getColumnValueList().size()) {
            cv = config.getColumnValueList().get(i);
            DecimalFormat df = new DecimalFormat("0.##");
            // The pre-increment makes the first value case 1 while i still ends each pass pointing
            // at the next element.
            switch (++i) {
                case 1:
                    cv.setNumericValue(6.5);
                    break;
                case 2:
                    cv.setNumericValue(5.5);
                    break;
                case 3:
                    cv.setAccessoryIconName("ic_grid_53");
                    cv.setNumericValue(8.0);
                    break;
                case 4:
                    cv.setNumericValue(9.5);
                    break;
                case 5:
                    cv.setNumericValue(5.0);
                    break;
                case 6:
                    cv.setNumericValue(7.0);
                    break;
                case 7:
                    cv.setNumericValue(8.0);
                    break;
                case 8:
                    cv.setNumericValue(6.0);
                    break;
            }

            // Values after the eighth get no number from the switch and are formatted with
            // whatever number they already hold.
            cv.setTextValue(df.format(cv.getNumericValue()));
            // update() is used because these values already exist in the database.
            cv.update();
        }
    }

}
