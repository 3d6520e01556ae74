/*
 * Builds the request body for sending a rubric to Edvoice. It holds the message, title, mode,
 * platform name and comment flag, and wraps the rubric's values in an EdvoiceSendRubricData. The
 * constructor chooses where those values come from: a whole column configuration when one is
 * given, otherwise a single column value.
 */
package com.melsavik.synchronization;

import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;

import java.util.ArrayList;

/**
 * Class to send rubric to Edvoice.
 */
public class EdvoiceSendRubricBodyData {

    private String message;

    private String title;

    private int mode;

    private String platform_name;

    private Boolean sendComment;

    private EdvoiceSendRubricData data;

    public EdvoiceSendRubricBodyData(String message, String title, int mode, final ColumnConfig columnConfig,
                                     final ColumnValue columnValue, final Boolean sendComment, final String platform_name) {

        this.message = message;
        this.title = title;
        this.mode = mode;
        this.platform_name = platform_name;
        this.sendComment = sendComment;

        // A non-null columnConfig takes priority and columnValue is ignored. Every value of the
        // config is copied, so a config with 4 values yields data with 4 entries under the
        // config's title.
        if (columnConfig != null) {
            final ArrayList<ColumnValue> values = new ArrayList<>();
            values.addAll(columnConfig.getColumnValueList());
            this.data = new EdvoiceSendRubricData(columnConfig.getTitle(), values);
        } else {
            // Here columnValue and its column config must be non-null, because the config supplies
            // the title. The resulting data holds exactly one entry.
            final ArrayList<ColumnValue> values = new ArrayList<>();
            values.add(columnValue);
            this.data = new EdvoiceSendRubricData(columnValue.getColumnConfig().getTitle(), values);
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

    public EdvoiceSendRubricData getData() {
        return data;
    }

    public void setData(EdvoiceSendRubricData data) {
        this.data = data;
    }

    /**
     * The platform accessor pair reads and writes the platform_name field.
     */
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

}
