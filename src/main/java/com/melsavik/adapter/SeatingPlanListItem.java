package com.melsavik.adapter;

/**
 * Row model for SeatingPlanListAdapter: a seating plan's id, guid and name, and whether it is the
 * plan checked as the group's selected one.
 */
public class SeatingPlanListItem {

    private Long id;
    private String guid;
    private String name;
    private Boolean checked = false;

    public SeatingPlanListItem() {
        super();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }
}
