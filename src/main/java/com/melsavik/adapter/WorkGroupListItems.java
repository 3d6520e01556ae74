/*
 * Holds the display data for one work group row and converts WorkGroup model objects into these
 * rows. Each converted entry takes its id, title and the colour of the group the work group
 * belongs to.
 */
package com.melsavik.adapter;

import com.melsavik.model.WorkGroup;

import java.util.ArrayList;

public class WorkGroupListItems {

    private int itemIndex;
    private String itemTitle;
    private int itemColor;
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public int getItemColor() {
        return itemColor;
    }

    public void setItemColor(int itemBackground) {
        this.itemColor = itemBackground;
    }

    /**
     * The result keeps the iteration order of the input, one entry per work group.
     */
    public static ArrayList<WorkGroupListItems> convertWorkGroupList(Iterable<WorkGroup> superCompetences) {
        ArrayList<WorkGroupListItems> convertedSuperCompetences = new ArrayList<>();

        for (WorkGroup item : superCompetences) {
            convertedSuperCompetences.add(convertWorkGroup(item));
        }

        return convertedSuperCompetences;
    }

    public static WorkGroupListItems convertWorkGroup(WorkGroup competence) {
        WorkGroupListItems item = new WorkGroupListItems();

        item.setId(competence.getId());
        item.setItemColor(competence.getGroup().getRGBColor());
        // The index is the id narrowed to int, so ids beyond the int range wrap; a null id throws
        // here, as does a missing group on the line above.
        item.setItemIndex(competence.getId().intValue());
        item.setItemTitle(competence.getTitle());

        return item;
    }
}
