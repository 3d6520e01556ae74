package com.melsavik.adapter;

/**
 * Row model for StudentFullNameFormatListAdapter: one way of writing a student's full name and
 * whether it is the selected one.
 */
public class StudentFullNameFormatListItem {

    private String name;
    private boolean selected = false;

    public StudentFullNameFormatListItem() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
