/*
 * Holds a group of skill items with its display data (title, description, color) and a count of
 * how many of its children are selected. Static helpers build groups from other objects through a
 * caller-supplied builder, copy a group's display fields and look a group up by id. setModel fills
 * the child list and the count together, so callers that use setStandardSkillItemList instead keep
 * whatever count was set before.
 */
package com.melsavik.adapter;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class StandardSkillGroupItem {

    /**
     * Maps one source object of type T to a group; convertItem and convertItems leave all field
     * mapping to it.
     */
    public interface ItemBuilder<T> {
        StandardSkillGroupItem convertItem(T item);
    }

    private Long id;
    private String title;
    private String description;
    private int color;
    /**
     * Starts at zero, so a group whose model was never set reports no children selected.
     */
    private Integer childrenSelectedCount = 0;

    ///list with all items in group
    private ArrayList<StandardSkillItem> standardSkillItemList = new ArrayList<>();

    // getters setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getChildrenSelectedCount() {
        return childrenSelectedCount;
    }

    public void setChildrenSelectedCount(Integer childrenSelectedCount) {
        this.childrenSelectedCount = childrenSelectedCount;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Appends to the existing list rather than replacing it, but the count comes from the passed
     * list alone; e.g. a group already holding 2 selected items, given 3 more of which one is
     * selected, reports 1.
     */
    public void setModel(List<StandardSkillItem> standardSkillItemList) {
        this.standardSkillItemList.addAll(standardSkillItemList);
        this.childrenSelectedCount = Collections2.filter(standardSkillItemList, new Predicate<StandardSkillItem>() {
            @Override
            public boolean apply(@Nullable StandardSkillItem input) {
                // A null selected flag counts as not selected.
                return (input.getSelected() != null && input.getSelected());
            }
        }).size();
    }

    public ArrayList<StandardSkillItem> getStandardSkillItemList() {
        return standardSkillItemList;
    }

    public void setStandardSkillItemList(ArrayList<StandardSkillItem> standardSkillItemList) {
        this.standardSkillItemList = standardSkillItemList;
    }

    //Create item with the given builder
    public static <T> StandardSkillGroupItem convertItem(T item, ItemBuilder<T> ib) {
        return ib.convertItem(item);
    }

    /**
     * Output keeps the input order, with one group per input item.
     */
    public static <T> ArrayList<StandardSkillGroupItem> convertItems(final List<T> items, ItemBuilder<T> ib) {
        final ArrayList<StandardSkillGroupItem> convertedItems = new ArrayList<>();
        for (T item : items) {
            convertedItems.add(ib.convertItem(item));
        }
        return convertedItems;
    }

    //Create item duplicate from value
    public static StandardSkillGroupItem duplicate(StandardSkillGroupItem originalItem) {
        StandardSkillGroupItem newItem = new StandardSkillGroupItem();
        newItem.setTitle(originalItem.getTitle());
        newItem.setDescription(originalItem.getDescription());
        newItem.setColor(originalItem.getColor());
        return newItem;
    }

    /**
     * Returns the first group whose id equals the given one, or null when none matches.
     */
    public static StandardSkillGroupItem getById(final List<StandardSkillGroupItem> items, final Long id) {
        for (StandardSkillGroupItem item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

}
