package com.melsavik.custom.component;

import com.melsavik.custom.ColumnValueRepresentation;
import com.melsavik.model.FileRelation;
import com.melsavik.model.RubricMark;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The value held by the magic box, ready to be dropped on grid cells: a number, a text or an icon
 * name, a comment, an accessory icon, rubric marks and attached files. A list that was never set
 * (or set to null) reads as empty.
 */
public class MagicBoxColumnValue implements Serializable {

    private Double numericValue;
    private String textValue;
    private String iconNameValue;
    private String comment;
    private String accessoryIconName;
    private List<RubricMark> rubricMarkList;
    private List<FileRelation> fileRelationList;

    public MagicBoxColumnValue() {
    }

    public Double getNumericValue() {
        return numericValue;
    }

    public void setNumericValue(Double numericValue) {
        this.numericValue = numericValue;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getIconNameValue() {
        return iconNameValue;
    }

    public void setIconNameValue(String iconNameValue) {
        this.iconNameValue = iconNameValue;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAccessoryIconName() {
        return accessoryIconName;
    }

    public void setAccessoryIconName(String accessoryIconName) {
        this.accessoryIconName = accessoryIconName;
    }

    public List<RubricMark> getRubricMarkList() {
        if (rubricMarkList == null) {
            rubricMarkList = new ArrayList<>();
        }
        return rubricMarkList;
    }

    public void setRubricMarkList(List<RubricMark> rubricMarkList) {
        this.rubricMarkList = rubricMarkList;
    }

    public List<FileRelation> getFileRelationList() {
        if (fileRelationList == null) {
            fileRelationList = new ArrayList<>();
        }
        return fileRelationList;
    }

    public void setFileRelationList(List<FileRelation> fileRelationList) {
        this.fileRelationList = fileRelationList;
    }

    /**
     * What the box's cell shows: the icon name when there is one, otherwise the text, otherwise
     * the number with up to two decimals (7.5, 8). There is no old value, since nothing is
     * overwritten here.
     */
    public ColumnValueRepresentation getColumnValueRepresentation() {
        ColumnValueRepresentation representation = new ColumnValueRepresentation();
        representation.setNumericValue(numericValue);

        if (iconNameValue != null) {
            representation.setStringValue(iconNameValue);
        } else if (textValue != null && !textValue.isEmpty()) {
            representation.setStringValue(textValue);
        } else if (numericValue != null) {
            representation.setStringValue(new DecimalFormat("0.##").format(numericValue));
        } else {
            representation.setStringValue(textValue);
        }

        return representation;
    }
}
