/*
 * Wire form of one student's mark, with snake_case JSON names set by @SerializedName. The
 * constructor copies the student's name, surname and GUID, the student group GUID, and the value's
 * text, GUID and comment. For icon marks it sets a flag and copies the icon name. For rubric
 * columns it also adds the rubric name.
 */
package com.melsavik.synchronization;

import com.melsavik.model.ColumnValue;
import com.melsavik.model.MarkType;
import com.google.gson.annotations.SerializedName;

public class EdvoiceSendMarkColumnValue {

    @SerializedName("student_name")
    private String studentName;

    @SerializedName("student_surname")
    private String studentSurname;

    @SerializedName("student_guid")
    private String studentGUID;

    @SerializedName("student_group_guid")
    private String studentGroupGUID;

    @SerializedName("column_value_text_value")
    private String columnValueTextValue;

    @SerializedName("column_value_guid")
    private String columnValueGUID;

    @SerializedName("column_value_comment")
    private String columnValueComment;

    /**
     * Gson serializes fields rather than getters, so the icon and rubric fields are sent even
     * though they have no accessors.
     */
    @SerializedName("mark_type_is_type_icon")
    private boolean markTypeIsTypeIcon;

    @SerializedName("column_value_icon_name_value")
    private String columnValueIconNameValue;

    @SerializedName("column_value_rubric")
    private String columnValueRubric;

    /**
     * The value's student group, that group's student and the value's column config must all be
     * set, since each is dereferenced here.
     */
    public EdvoiceSendMarkColumnValue(ColumnValue columnValue) {
        this.studentName = columnValue.getStudentGroup().getStudent().getName();
        this.studentSurname = columnValue.getStudentGroup().getStudent().getSurname();
        this.studentGUID = columnValue.getStudentGroup().getStudent().getGuid();
        this.studentGroupGUID = columnValue.getStudentGroup().getGuid();
        this.columnValueTextValue = columnValue.getTextValue();
        this.columnValueGUID = columnValue.getGuid();
        this.columnValueComment = columnValue.getComment();


        // mark type 4 is the icon mark type
        if (columnValue.getColumnConfig().getMarkType() != null
                && columnValue.getColumnConfig().getMarkType().getType().intValue() == MarkType.MARK_TYPE_ICON_TYPE) {
            this.markTypeIsTypeIcon = true;
            // The icon name is copied only for icon marks and stays null for every other type.
            this.columnValueIconNameValue = columnValue.getIconNameValue();
        } else {
            // A column without a mark type also counts as not an icon.
            this.markTypeIsTypeIcon = false;
        }

        // Null for non-rubric columns; by default Gson leaves null fields out of the JSON.
        this.columnValueRubric = columnValue.isRubricColumn() ? columnValue.getColumnConfig().getRubric().getName() : null;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getStudentSurname() {
        return studentSurname;
    }

    public void setStudentSurname(String studentSurname) {
        this.studentSurname = studentSurname;
    }

    public String getStudentGUID() {
        return studentGUID;
    }

    public void setStudentGUID(String studentGUID) {
        this.studentGUID = studentGUID;
    }

    public String getStudentGroupGUID() {
        return studentGroupGUID;
    }

    public void setStudentGroupGUID(String studentGroupGUID) {
        this.studentGroupGUID = studentGroupGUID;
    }

    public String getColumnValueTextValue() {
        return columnValueTextValue;
    }

    public void setColumnValueTextValue(String columnValueTextValue) {
        this.columnValueTextValue = columnValueTextValue;
    }

    public String getColumnValueGUID() {
        return columnValueGUID;
    }

    public void setColumnValueGUID(String columnValueGUID) {
        this.columnValueGUID = columnValueGUID;
    }

    public String getColumnValueComment() {
        return columnValueComment;
    }

    public void setColumnValueComment(String columnValueComment) {
        this.columnValueComment = columnValueComment;
    }
}
