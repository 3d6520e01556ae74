/*
 * Holds one attendance summary row and builds the list of such rows for one student in one group.
 * generateAttendanceSummaryForStudentGroup collects the student's values from the attendance-type
 * columns of the group's assistance tab, filtered by an optional date range. Then, for each value
 * of the group's attendance mark type, it counts the matching entries and their share of all
 * entries collected. The result uses the same item type that AttendanceSummaryListAdapter
 * displays.
 */
package com.melsavik.adapter;

import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;

import java.util.ArrayList;
import java.util.Date;

public class AttendanceSummaryListItem {
    private Long id;
    private String name;
    private Integer value;
    private Double percent;
    private String icon;

    public AttendanceSummaryListItem() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Double getPercent() {
        return percent;
    }

    public void setPercent(Double percent) {
        this.percent = percent;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public static ArrayList<AttendanceSummaryListItem> generateAttendanceSummaryForStudentGroup(StudentGroup studentGroup, Date startDate, Date endDate) {
        ArrayList<AttendanceSummaryListItem> attendanceSummary = new ArrayList<>();

        ArrayList<ColumnValue> attendanceColumnValues = new ArrayList<>();

        Group group = studentGroup.getGroup();
        // A group without an assistance tab collects no values and so yields an empty list.
        Tab tabAssistance = group.getAssistanceTab();

        if (tabAssistance != null){
            /** Reseteamos las cache de todas las configuraciones para forzar a volver a obtener nuevos datos
             */
            tabAssistance.resetColumnConfigList();

            for (ColumnConfig columnConfig : tabAssistance.getColumnConfigList()) {
                if (columnConfig.isAttendanceType()) {
                    // The value is looked up through the student's own StudentGroup for this
                    // group. Columns with no value for that student are skipped.
                    ColumnValue columnValue = columnConfig.getColumnValueByStudentGroup(studentGroup.getStudent().getStudentGroupByGroup(group));
                    if (columnValue != null) {
                        // Both bounds are strict, so a column dated exactly on startDate or
                        // endDate is left out. A null bound is not checked, and with both null
                        // every column counts.
                        if (startDate != null && endDate != null){
                            if (startDate.before(columnConfig.getAssistanceDate())
                                    && endDate.after(columnConfig.getAssistanceDate())){
                                attendanceColumnValues.add(columnValue);
                            }
                        }else if (startDate != null){
                            if (startDate.before(columnConfig.getAssistanceDate())){
                                attendanceColumnValues.add(columnValue);
                            }
                        }else if (endDate != null){
                            if (endDate.after(columnConfig.getAssistanceDate())){
                                attendanceColumnValues.add(columnValue);
                            }
                        }else {
                            attendanceColumnValues.add(columnValue);
                        }
                    }
                }
            }
        }

        // Guards the percentage division below. With no collected values the result is an empty
        // list, not a set of zero rows.
        if (attendanceColumnValues.size() > 0) {
            MarkType markType = studentGroup.getGroup().getAttendanceMarkType();
            ArrayList<MarkTypeValue> markTypeValues = new ArrayList<>(markType.getMarkTypeValueList());

            for (MarkTypeValue markTypeValue : markTypeValues) {
                AttendanceSummaryListItem attendanceSummaryListItem = new AttendanceSummaryListItem();
                attendanceSummaryListItem.setName(markTypeValue.getName());
                attendanceSummaryListItem.setIcon(markTypeValue.getIconImage());
                Integer value = 0;
                for (ColumnValue columnValue : attendanceColumnValues) {
                    // A value matches a mark type value by icon image name, so two mark values
                    // with the same icon name count the same entries.
                    if (markTypeValue.getIconImage().equals(columnValue.getIconNameValue())) {
                        value++;
                    }
                }
                attendanceSummaryListItem.setValue(value);
                // This is the share of collected values in percent. For example, 3 matches out of
                // 12 gives 1.0 * 3 / 12 * 100 = 25.0. The 1.0 factor forces floating-point
                // division, since 3 / 12 in integers is 0.
                attendanceSummaryListItem.setPercent((1.0 * value / attendanceColumnValues.size()) * 100);
                attendanceSummary.add(attendanceSummaryListItem);
            }
        }
        return attendanceSummary;
    }
}
