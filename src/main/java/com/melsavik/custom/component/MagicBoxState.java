/*
 * Serializable snapshot of a magic box's column value, on-screen position, mark type id and type,
 * and rubric id. Custom writeObject and readObject keep the PointF position out of default
 * serialization and append it as a presence flag plus x and y floats. The two methods must write
 * and read these values in the same order.
 */
package com.melsavik.custom.component;

import android.graphics.PointF;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MagicBoxState implements Serializable {
    /**
     * Written by default serialization, so its runtime type must be serializable or writing the
     * snapshot throws.
     */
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

    private void writeObject(ObjectOutputStream out) throws IOException {
        PointF saved = position;
        // Cleared so defaultWriteObject skips the PointF; the finally block puts it back even if
        // writing fails.
        position = null;
        try {
            out.defaultWriteObject();
        } finally {
            position = saved;
        }
        // Written after the default fields: a flag, then x and y only when a position exists.
        out.writeBoolean(saved != null);
        if (saved != null) {
            out.writeFloat(saved.x);
            out.writeFloat(saved.y);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            if (in.readBoolean()) {
                position = new PointF(in.readFloat(), in.readFloat());
            }
        } catch (EOFException e) {
            // Snapshots written without trailing position data leave position unset.
        }
    }
}
