package com.melsavik.model;

import android.content.Context;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.ImageHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Group extends AdditioSuperClass<Group> implements Serializable {

    /**
     * Builds a complete demo group: the group, two weekly lessons, four tabs of columns, eight
     * students with marks, one edited value and planning data. Everything is written through the
     * DAOs as it goes.
     */
    public static Group createSampleGroup(Context context, Rubric rubricDefault) {
        // The passed context must itself implement AppCommons, or this cast throws. The width
        // check further down casts getApplicationContext() instead.
        DaoSession daoSession = ((AppCommons) context).getDaoSession();
        GroupDao groupDao = daoSession.getGroupDao();
        GroupLessonsDao groupLessonsDao = daoSession.getGroupLessonsDao();
        TabDao tabDao = daoSession.getTabDao();
        StudentDao studentDao = daoSession.getStudentDao();
        StudentGroupDao studentGroupDao = daoSession.getStudentGroupDao();
        SyncCounterDao syncCounterDao = daoSession.getSyncCounterDao();
        ArrayList<String> rubricGuids = new ArrayList<>();

        Integer assistanceColumnCount = 5;
        Integer unitsColumnCount = 11;
        Integer markColumnCount = 7;
        Integer dateColumnCount = 3;
        Integer maxStudentCount = 8;
        Double columnGenericWidth = 105.0;
        Double columnTabletWidth = 120.0;

        /// Create Group
        Group group = new Group();
        group.setTitle(context.getResources().getString(R.string.samplegroup_title_android));
        group.setSubtitle(context.getResources().getString(R.string.samplegroup_subtitle_android));
        group.setClassroom(context.getResources().getString(R.string.samplegroup_classroom_android));
        group.setColor("005ac8");

        Calendar myCalendar = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("EEE d MMM yy", context.getResources().getConfiguration().locale);
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", context.getResources().getConfiguration().locale);

        // Start date is today at 00:00:00. Milliseconds keep their current value. The end date is
        // one calendar month later, and Calendar clamps it, so Jan 31 becomes Feb 28 or 29.
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);

        group.setStartDate(myCalendar.getTime());
        myCalendar.add(Calendar.MONTH, 1);
        group.setEndDate(myCalendar.getTime());

        group.setHighlight(false);
        // The count is read before this group is inserted, so the sample group takes the next
        // position after the existing groups.
        group.setPosition(Group.getGroupsCount(daoSession));
        group.setLastOpened(new Date());
        group.setStatus(0);
        group.setShowStudentsPicture(true);
        group.setIsSample(true);
        group.setRowWidth(240.0);
        group.setRowHeight(55.0);
        group.setAttendanceMarkType(MarkType.getAssistanceMarkType(daoSession));
        // Inserted before lessons, tabs and student links are created, because all of them are
        // given this group.
        groupDao.insert(group);

        /// Create Lesson
        GroupLessons groupLessons = new GroupLessons();
        // Day 0 from 11:00 to 12:00. createEvents runs only after the lesson is inserted.
        groupLessons.setDay(0);
        groupLessons.setRepeat(1);
        myCalendar = Calendar.getInstance();
        myCalendar.set(Calendar.HOUR_OF_DAY, 11);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        groupLessons.setStartTime(myCalendar.getTime());
        myCalendar.add(Calendar.HOUR_OF_DAY, 1);
        groupLessons.setEndTime(myCalendar.getTime());
        groupLessons.setGroup(group);
        groupLessons.setPosition(0);
        groupLessonsDao.insert(groupLessons);
        groupLessons.createEvents();

        /// Create second lesson
        groupLessons = new GroupLessons();
        // Day 4 from 12:00 to 14:00.
        groupLessons.setDay(4);
        groupLessons.setRepeat(1);
        myCalendar = Calendar.getInstance();
        myCalendar.set(Calendar.HOUR_OF_DAY, 12);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        groupLessons.setStartTime(myCalendar.getTime());
        myCalendar.add(Calendar.HOUR_OF_DAY, 2);
        groupLessons.setEndTime(myCalendar.getTime());
        groupLessons.setGroup(group);
        groupLessons.setPosition(1);
        groupLessonsDao.insert(groupLessons);
        groupLessons.createEvents();

        /// Create Tabs
        ArrayList<ColumnConfig> columnConfigArrayList = new ArrayList<>();
        // Tab 1 has 11 unit columns, tab 2 has 3 date columns, tab 3 has 7 mark columns and tab 4
        // has 5 attendance columns.
        for (Integer i = 1; i <= 4; i++) {
            Tab tab = new Tab();
            tab.setGroup(group);
            tab.setHeaderHeight(Tab.HEADER_HEIGHT_MIN);
            tab.setHidden(false);
            tab.setIsAssistance(false);
            tab.setIsQuick(false);
            tab.setVerticalColumnTitles(false);
            Integer numberRubricas = 0;
            int columnsNumber = 0;
            switch (i) {
                case 1: {
                    numberRubricas = unitsColumnCount;
                    break;
                }
                case 2: {
                    numberRubricas = dateColumnCount;

                    break;
                }
                case 3: {
                    numberRubricas = markColumnCount;
                    break;
                }
                case 4: {
                    numberRubricas = assistanceColumnCount;
                    tab.setIsAssistance(true);
                    tab.setPosition(1);
                    tab.setSubtitle(context.getResources().getString(R.string.tab_assistanceTabSubtitle));
                    tab.setTitle(context.getResources().getString(R.string.tab_assistanceTabSubtitle));
                    break;
                }
            }


            if (i != 4) {
                // Tabs 1 to 3 are placed after the default tabs, at TABS_DEFAULT_NUMBER, +1 and
                // +2. The attendance tab sets position 1 itself.
                tab.setPosition(Constants.TABS_DEFAULT_NUMBER + i - 1);
                // Resource names are built from the tab index, for example
                // "samplegroup_tab3_title".
                String keySubtitle = "samplegroup_tab" + i + "_subtitle";
                tab.setSubtitle(getStringResourceByName(context, keySubtitle));
                String keyTitle = "samplegroup_tab" + i + "_title";
                tab.setTitle(getStringResourceByName(context, keyTitle));
            }

            tabDao.insert(tab);

            columnsNumber = numberRubricas;
            Integer assitanceColumnDate = 0;
            Integer dateColumnDate = 0;
            for (int j = 1; j <= columnsNumber; j++) {
                ColumnConfig columnConfig = new ColumnConfig();
                columnConfig.setDefaults();

                //Reset calculated column attendance values
                columnConfig.setCalculatedAttendanceEndDate(null);
                columnConfig.setCalculatedAttendanceMaxValue(null);
                columnConfig.setCalculatedAttendanceMinValue(null);
                columnConfig.setCalculatedAttendanceSelectedOptions(null);
                columnConfig.setCalculatedAttendanceStartDate(null);

                columnConfig.setIsAssistance(i == 4);
                columnConfig.setIsCalculatedColumn(false);
                columnConfig.setFolded(false);
                columnConfig.setRoundingMode(0);
                columnConfig.setRoundingDecimal(0);
                columnConfig.setShowMaxValue(false);
                columnConfig.setUseRoundedValueInFormula(false);
                columnConfig.setUseConditionalValueInFormula(false);

                columnConfig.setPosition(j - 1);
                columnConfig.setTab(tab);
                switch (i) {
                    case 1: {
                        String sampleColumnKey = "samplegroup_tab" + i + "_col" + (j) + "_title";
                        columnConfig.setTitle(getStringResourceByName(context, sampleColumnKey));
                        sampleColumnKey = "samplegroup_tab" + i + "_col" + (j) + "_subtitle";
                        columnConfig.setSubtitle1(getStringResourceByName(context, sampleColumnKey));
                        break;
                    }
                    case 2: {

                        break;
                    }
                    case 3: {
                        String sampleColumnKey = "samplegroup_tab" + i + "_col" + (j) + "_subtitle";
                        columnConfig.setSubtitle1(getStringResourceByName(context, sampleColumnKey));

                        sampleColumnKey = "samplegroup_tab" + i + "_col" + (j) + "_title";
                        columnConfig.setTitle(getStringResourceByName(context, sampleColumnKey));
                        break;
                    }
                    case 4: {

                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Date and attendance columns are titled with consecutive days starting today, so
                // the third column is today + 2 days. Their subtitle and assistance date are
                // 10:00:00 on that day.
                if ((i == 2) || (i == 4)) {
                    dateColumnDate = dateColumnDate + 1;
                    Calendar cal4 = Calendar.getInstance();
                    cal4.add(Calendar.DAY_OF_MONTH, dateColumnDate - 1);
                    columnConfig.setTitle(sdf1.format(cal4.getTime()));

                    cal4.set(Calendar.HOUR_OF_DAY, 10);
                    cal4.set(Calendar.MINUTE, 0);
                    cal4.set(Calendar.SECOND, 0);
                    columnConfig.setSubtitle1(sdfTime.format(cal4.getTime()));
                    columnConfig.setAssistanceDate(cal4.getTime());
                    // Both counters start at 0 per tab and step once per column, so this
                    // recomputed title gives the same day as above. The time part differs but is
                    // not formatted.
                    if (i == 4) {
                        cal4 = Calendar.getInstance();
                        cal4.add(Calendar.DAY_OF_MONTH, assitanceColumnDate);
                        assitanceColumnDate = assitanceColumnDate + 1;
                        columnConfig.setTitle(sdf1.format(cal4.getTime()));

                        // Attendance columns take their mark type and default values from the
                        // group's attendance mark type, set before insert.
                        MarkType markType = group.getAttendanceMarkType();
                        columnConfig.setDefaultNumericValue(markType.getDefaultNumericValue());
                        columnConfig.setDefaultValue(markType.getDefaultValue());
                        columnConfig.setMarkType(markType);
                    }
                }

                // Columns are 120 wide on tablets and 105 otherwise.
                columnConfig.setWidth((((AppCommons) context.getApplicationContext()).getIsTablet()) ? columnTabletWidth : columnGenericWidth);
                setColumnsTypetAtColumn(context, columnConfig, rubricDefault, rubricGuids);
                // Each column's guid is added only after its own setColumnsTypetAtColumn call, so
                // each call sees only the earlier columns' guids.
                rubricGuids.add(columnConfig.getGuid());
                columnConfigArrayList.add(columnConfig);
            }

        }

        /// Create students and marks
        List<SyncCounter> syncCounterList = syncCounterDao.queryBuilder().where(SyncCounterDao.Properties.Type.eq(1)).list();
        SyncCounter syncCounter = null;
        if (syncCounterList.size() > 0) {
            syncCounter = syncCounterList.get(0);
            syncCounter.setCounter(syncCounter.getCounter() + 1);
            syncCounterDao.update(syncCounter);
        } else {
            syncCounter = new SyncCounter();
            syncCounter.setType(1);
            syncCounter.setCounter(0);
            syncCounterDao.insert(syncCounter);
        }

        for (int i = 1; i <= maxStudentCount; i++) {
            // Names follow i, but pictures swap 4 with 6 and 5 with 8. Student 4 therefore shows
            // sample_student_5 and student 5 shows sample_student_7.
            int j = i;
            switch (i) {
                case 4: {
                    j = 6;
                    break;
                }
                case 6: {
                    j = 4;
                    break;
                }
                case 5: {
                    j = 8;
                    break;
                }
                case 8: {
                    j = 5;
                    break;
                }
            }
            Student student = new Student();
            String sampleKey = "samplegroup_student" + i + "_name";
            student.setName(getStringResourceByName(context, sampleKey));
            sampleKey = "samplegroup_student" + i + "_surname";
            student.setSurname(getStringResourceByName(context, sampleKey));
            student.setPicture(ImageHelper.getByteArrayFromResource(context.getResources(), getResourceIdByName(context, "sample_student_" + (j - 1))));
            student.setIdent(randomIdentifier(8));
            // Each student's picture is stamped with a fresh counter value. Only the in-memory
            // counter changes here, and it is persisted at the end.
            syncCounter.setCounter(syncCounter.getCounter() + 1);
            student.setCounterPictureLastupdate(syncCounter.getCounter());
            student.setPictureUpdatedAt(new Date());
            studentDao.insert(student);

            StudentGroup studentGroups = new StudentGroup();
            studentGroups.setGroup(group);
            studentGroups.setStudent(student);
            // List positions run 0 to 7 in creation order.
            studentGroups.setPosition(i - 1);
            // Only students 2, 7 and 8 get an icon.
            switch (i) {
                case 2: {
                    studentGroups.setIconName("ic_grid_66");
                    break;
                }
                case 7: {
                    studentGroups.setIconName("ic_grid_25");
                    break;
                }
                case 8: {
                    studentGroups.setIconName("ic_grid_68");
                    break;
                }
            }

            studentGroupDao.insert(studentGroups);

            // Marks are created against every column gathered from all four tabs.
            createMarksForStudent(context, studentGroups, columnConfigArrayList);
        }
        // The columns are put in the reverse of the comparator's order before the group is
        // recalculated.
        Collections.sort(columnConfigArrayList, new ColumnConfig.ColumnChildrenCountComparator());
        Collections.reverse(columnConfigArrayList);
        group.recalculate();


        // Needs at least two columns and three values in the chosen column. The old numeric and
        // text values are saved before overwriting so the change carries to dependent columns
        // before the row is updated.
        ColumnValue columnValue = (ColumnValue) columnConfigArrayList.get(columnConfigArrayList.size() - 2).getColumnValueList().get(2);
        columnValue.setNumericOldValue(columnValue.getNumericValue());
        columnValue.setNumericValue(10.0);
        columnValue.setTextOldValue(columnValue.getTextValue());
        columnValue.setTextValue("10");
        columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
        columnValue.update();

        // Persists the increments made per student.
        syncCounterDao.update(syncCounter);
        createSamplePlanningTemplate(context, group);
        // Group planning is created only if the lessons produced events. The template is always
        // created.
        if (group.getEventList().size() > 0) {
            createSampleGroupPlanning(context, group);
        }
        return group;
    }
}
