/*
 * Flattens MarkType and Rubric models into one row type that the list adapters display and search.
 * Each converter copies the name, id and position, and records whether the row came from a rubric,
 * because the adapter compares rubric ids and mark type ids separately. A model is treated as
 * shared when its role is set and not 0; for example, role 2 is shared, while null or 0 is not.
 * convertCategoryType differs from convertMarkType only in taking its description from
 * getCategoryTypeName(context). The list converters build a new ArrayList in input order, and an
 * empty input gives an empty list.
 */
package com.melsavik.adapter;

import android.content.Context;

import com.melsavik.model.MarkType;
import com.melsavik.model.Rubric;

import java.util.ArrayList;
import java.util.List;

public class MarkListItems implements Searchable {

    /**
     * Primitive long, so an item that was never converted has id 0.
     */
    private long itemId;
    /**
     * Copied from the model's position.
     */
    private int itemIndex;
    private String itemDescription;
    private boolean itemShared;
    /**
     * True only when the item was built by convertRubric. MarkListAdapter uses this flag to decide
     * which selected model the item's id is compared with.
     */
    private boolean itemIsRubric;

    @Override
    public String getSearchableText() {
        // Search matches against the displayed description, so a category row is found by its
        // category type name, not by the mark type name.
        return getItemDescription();
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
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

    public boolean isItemShared() {
        return itemShared;
    }

    public void setItemShared(boolean itemShared) {
        this.itemShared = itemShared;
    }

    public boolean isItemIsRubric() {
        return itemIsRubric;
    }

    public void setItemIsRubric(boolean itemIsRubric) {
        this.itemIsRubric = itemIsRubric;
    }

    public static MarkListItems convertMarkType(MarkType markType) {

        // A null role is checked first, because comparing a null role with 0 would fail when it is
        // unboxed.
        boolean isMarkTypeShared = (markType.getRole() != null) && (markType.getRole() != 0);

        MarkListItems markListItem = new MarkListItems();

        markListItem.setItemDescription(markType.getName());
        markListItem.setItemId(markType.getId());
        markListItem.setItemIndex(markType.getPosition());
        markListItem.setItemShared(isMarkTypeShared);
        markListItem.setItemIsRubric(false);

        return markListItem;
    }

    public static MarkListItems convertRubric(Rubric rubric) {

        boolean isMarkTypeShared = (rubric.getRole() != null) && (rubric.getRole() != 0);

        MarkListItems markListItem = new MarkListItems();

        markListItem.setItemDescription(rubric.getName());
        markListItem.setItemId(rubric.getId());
        markListItem.setItemIndex(rubric.getPosition());
        markListItem.setItemShared(isMarkTypeShared);
        markListItem.setItemIsRubric(true);

        return markListItem;
    }

    public static MarkListItems convertCategoryType(Context context, MarkType markType) {

        boolean isMarkTypeShared = (markType.getRole() != null) && (markType.getRole() != 0);

        MarkListItems markListItem = new MarkListItems();
        markListItem.setItemId(markType.getId());
        // The description is resolved through the Context, so the row text follows that Context's
        // resources.
        markListItem.setItemDescription(markType.getCategoryTypeName(context));
        markListItem.setItemIndex(markType.getPosition());
        markListItem.setItemShared(isMarkTypeShared);
        markListItem.setItemIsRubric(false);

        return markListItem;
    }

    /**
     * Converts each mark type in order with convertMarkType; the result is a new list, separate
     * from the input.
     */
    public static ArrayList<MarkListItems> convertMarkTypeList(List<MarkType> markTypeList) {

        ArrayList<MarkListItems> markListItems = new ArrayList<>();

        for(MarkType markType : markTypeList) {
            markListItems.add(convertMarkType(markType));
        }

        return markListItems;
    }

    public static ArrayList<MarkListItems> convertRubricList(List<Rubric> rubricList) {

        ArrayList<MarkListItems> markListItems = new ArrayList<>();

        for(Rubric rubric : rubricList) {
            markListItems.add(convertRubric(rubric));
        }

        return markListItems;
    }

    /**
     * Same as convertMarkTypeList, except every row takes the category type name resolved through
     * the given Context.
     */
    public static ArrayList<MarkListItems> convertCategoryTypeList(Context context, List<MarkType> markTypeList) {

        ArrayList<MarkListItems> markListItems = new ArrayList<>();

        for(MarkType markType : markTypeList) {
            markListItems.add(convertCategoryType(context, markType));
        }

        return markListItems;
    }
}
