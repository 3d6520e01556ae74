/*
 * Request body for sending marks: message text, title, mode, platform name, comment and rubric
 * switches, and a data block. The constructor builds that data either from a whole column, taking
 * all its values and its title, or from a single value whose column supplies the title.
 * EdvoiceSendMarkData then converts each value into its wire form.
 */
package com.melsavik.synchronization;

import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;

import java.util.ArrayList;

public class EdvoiceSendMarkBodyData {

    private String message;
    private String title;
    private int mode;
    /**
     * Serialized under this field name; getPlatform and setPlatform read and write it.
     */
    private String platform_name;
    private Boolean sendComment;
    private Boolean sendRubric;
    private EdvoiceSendMarkData data;

    public EdvoiceSendMarkBodyData(String message, String title, int mode, ColumnConfig columnConfig, ColumnValue columnValue, Boolean sendComment, Boolean sendRubric, String platform_name) {
        this.message = message;
        this.title = title;
        this.mode = mode;
        this.platform_name = platform_name;
        this.sendComment = sendComment;
        this.sendRubric = sendRubric;

        // A non-null columnConfig takes precedence and columnValue is ignored; otherwise
        // columnValue must be non-null and linked to a column config.
        if (columnConfig != null) {
            ArrayList<ColumnValue> columnValueList = new ArrayList<>();
            // The column's values are copied into an ArrayList, the type that EdvoiceSendMarkData
            // accepts.
            columnValueList.addAll(columnConfig.getColumnValueList());
            this.data = new EdvoiceSendMarkData(columnConfig.getTitle(), columnValueList);
        } else {
            ArrayList<ColumnValue> columnValueList = new ArrayList<>();
            columnValueList.add(columnValue);
            // E.g. one value from a column titled T yields data with title T and a values list of
            // one entry.
            this.data = new EdvoiceSendMarkData(columnValue.getColumnConfig().getTitle(), columnValueList);
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public EdvoiceSendMarkData getData() {
        return data;
    }

    public void setData(EdvoiceSendMarkData data) {
        this.data = data;
    }

    public String getPlatform() {
        return platform_name;
    }

    public void setPlatform(String platform_name) {
        this.platform_name = platform_name;
    }

    public Boolean getSendComment() {
        return sendComment;
    }

    public void setSendComment(Boolean sendComment) {
        this.sendComment = sendComment;
    }

    public Boolean getSendRubric() {
        return sendRubric;
    }

    public void setSendRubric(Boolean sendRubric) {
        this.sendRubric = sendRubric;
    }
}
