package com.melsavik.custom.component;

import android.graphics.PointF;

import java.io.Serializable;

/**
 * Snapshot of a magic box's state. All fields are object types that start null, so null means the
 * value was never set.
 */
public class MagicBoxState implements Serializable {
    private  MagicBoxColumnValue columnValue;
    private PointF position;
    private Long markTypeId;
    private Integer markTypeType;
    private Long rubricId;

    public MagicBoxColumnValue getColumnValue() {
        return columnValue;
    }

    public void setColumnValue(MagicBoxColumnValue columnValue) {
        this.columnValue = columnValue;
    }

    public PointF getPosition() {
        return position;
    }

    public void setPosition(PointF position) {
        this.position = position;
    }

    public Long getMarkTypeId() {
        return markTypeId;
    }

    public void setMarkTypeId(Long markTypeId) {
        this.markTypeId = markTypeId;
    }

    public Integer getMarkTypeType() {
        return markTypeType;
    }

    public void setMarkTypeType(Integer markTypeType) {
        this.markTypeType = markTypeType;
    }

    public Long getRubricId() {
        return rubricId;
    }

    public void setRubricId(Long rubricId) {
        this.rubricId = rubricId;
    }
}
