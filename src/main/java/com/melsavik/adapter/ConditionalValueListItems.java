/*
 * Builds flat list items, each an id, an index and a description, from either mark types or
 * conditional values. Mark types supply their own position as the index. Conditional values reuse
 * their id as the index, narrowed to an int. Both list converters keep the input order and return
 * an empty list for empty input.
 */
package com.melsavik.adapter;

import com.melsavik.model.ConditionalValue;
import com.melsavik.model.MarkType;

import java.util.ArrayList;
import java.util.List;

public class ConditionalValueListItems {

    private long id;
    private int index;
    private String description;

    public long getItemId() {
        return id;
    }

    public void setItemId(long id) {
        this.id = id;
    }

    public int getItemIndex() {
        return index;
    }

    public void setItemIndex(int index) {
        this.index = index;
    }

    public String getItemDescription() {
        return description;
    }

    public void setItemDescription(String description) {
        this.description = description;
    }

    /**
     * Copies the name, id and position of one mark type into a new item.
     */
    public static ConditionalValueListItems convertConditionalValue(MarkType markType) {

        ConditionalValueListItems conditionalValueListItems = new ConditionalValueListItems();
        conditionalValueListItems.setItemDescription(markType.getName());
        conditionalValueListItems.setItemId(markType.getId());
        conditionalValueListItems.setItemIndex(markType.getPosition());
        return conditionalValueListItems;
    }

    /**
     * Converts each mark type in order through convertConditionalValue.
     */
    public static ArrayList<ConditionalValueListItems> convertConditionalValueList(List<MarkType> markTypeFragmentList) {

        ArrayList<ConditionalValueListItems> listConditionalValuesListItems = new ArrayList<>();
        for (MarkType markType : markTypeFragmentList) {
            listConditionalValuesListItems.add(convertConditionalValue(markType));
        }

        return listConditionalValuesListItems;
    }

    /**
     * Builds its items inline rather than through a single-item converter, because a conditional
     * value has no position field of its own.
     */
    public static ArrayList<ConditionalValueListItems> convertToConditionalValueItemsList(
            List<ConditionalValue> conditionalValueList) {

        ArrayList<ConditionalValueListItems> conditionalValueListItems = new ArrayList<>();
        for (ConditionalValue conditionalValue : conditionalValueList) {

            ConditionalValueListItems conditionalValueItem = new ConditionalValueListItems();
            conditionalValueItem.setItemId(conditionalValue.getId());
            // intValue keeps only the low 32 bits, so an id of 4294967297 gives an index of 1.
            conditionalValueItem.setItemIndex(conditionalValue.getId().intValue());
            conditionalValueItem.setItemDescription(conditionalValue.getName());
            conditionalValueListItems.add(conditionalValueItem);
        }

        return conditionalValueListItems;
    }

}
