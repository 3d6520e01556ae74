/*
 * Turns Rubric records into list rows whose rubric name serves as search text. convertRubric and
 * convertRubricList both delegate to convertHoliday, so the three methods produce identical items.
 * Each item copies the name, uses the rubric id as both id and index, and copies the disabled flag
 * when it is present.
 */
package com.melsavik.adapter;

import com.melsavik.model.Rubric;

import java.util.ArrayList;
import java.util.List;

public class RubricListItems implements Searchable {

    private int itemId;
    private String itemDescription;
    private int itemIndex;

    private boolean disabled;

    @Override
    public String getSearchableText() {
        return getItemDescription();
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public static RubricListItems convertRubric(Rubric rubric) {
        return convertHoliday(rubric);
    }

    /**
     * One item per rubric, in the list's order; a null list throws on the loop.
     */
    public static ArrayList<RubricListItems> convertRubricList(List<Rubric> rubricList) {

        ArrayList<RubricListItems> result = new ArrayList<>();
        for (Rubric item : rubricList)
            result.add(convertHoliday(item));
        return result;

    }

    public static RubricListItems convertHoliday(Rubric rubric) {

        RubricListItems result = new RubricListItems();
        result.setItemDescription(rubric.getName());
        // The Long id is narrowed with intValue, so an id above Integer.MAX_VALUE wraps to a
        // different number; a null id throws.
        result.setItemId(rubric.getId().intValue());
        result.setItemIndex(rubric.getId().intValue());

        // A null disabled flag leaves the field at its default false, so such rubrics show as
        // enabled.
        if (rubric.getDisabled() != null) {
            result.setDisabled(rubric.getDisabled());
        }

        return result;

    }

}
