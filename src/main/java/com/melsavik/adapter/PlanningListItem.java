/*
 * Builds the display rows of a planning list from either an Event or a PlanningUnit, copying the
 * planning title, template flag, sections, group name, group colour and a read-only flag. Event
 * rows also get a formatted start–end time and the title of a planning unit of the same group,
 * found by a DAO query. Unit rows leave those two fields null and carry the unit's project id
 * instead. Both converters need a Context for the DAO and the "Safe" planning lookups, and neither
 * catches exceptions, so a malformed colour or a null group stops the conversion.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Color;

import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningUnit;
import com.melsavik.model.PlanningUnitDao;

import java.util.ArrayList;
import java.util.List;

public class PlanningListItem {

    private String itemTitle;
    private String itemGroupName;
    private String itemEventDate;
    private String itemPlanningUnit;
    private int itemGroupColor;
    private List<PlanningSection> itemPlanningSections;
    private boolean itemIsReadOnly;
    private boolean itemIsTemplate;

    private long itemId;

    /**
     * Boxed so it can stay null; only convertUnitToPlanningItemList sets it, so event rows always
     * leave it null.
     */
    private Long itemProjectId;

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean getItemIsTemplate() {
        return itemIsTemplate;
    }

    public void setItemIsTemplate(boolean itemIsTemplate) {
        this.itemIsTemplate = itemIsTemplate;
    }

    public String getItemEventDate() {
        return itemEventDate;
    }

    public void setItemEventDate(String itemEventDate) {
        this.itemEventDate = itemEventDate;
    }

    public String getItemPlanningUnit() {
        return itemPlanningUnit;
    }

    public void setItemPlanningUnit(String itemPlanningUnit) {
        this.itemPlanningUnit = itemPlanningUnit;
    }

    public String getItemGroupName() {
        return itemGroupName;
    }

    public void setItemGroupName(String itemGroupName) {
        this.itemGroupName = itemGroupName;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public int getItemGroupColor() {
        return itemGroupColor;
    }

    public void setItemGroupColor(int itemGroupColor) {
        this.itemGroupColor = itemGroupColor;
    }

    public List<PlanningSection> getItemPlanningSections() {
        return itemPlanningSections;
    }

    public void setItemPlanningSections(List<PlanningSection> itemPlanningSections) {
        this.itemPlanningSections = itemPlanningSections;
    }

    public boolean getItemIsReadOnly() {
        return itemIsReadOnly;
    }

    public void setItemIsReadOnly(boolean itemIsReadOnly) {
        this.itemIsReadOnly = itemIsReadOnly;
    }

    public Long getItemProjectId() {
        return itemProjectId;
    }

    public void setItemProjectId(Long itemProjectId) {
        this.itemProjectId = itemProjectId;
    }

    /**
     * Returns one item per event in input order; a null list throws on the for-each, and an empty
     * list gives an empty result.
     */
    public static ArrayList<PlanningListItem> convertEventsToPlanningItemList(Context context, List<Event> events) {
        ArrayList<PlanningListItem> result = new ArrayList<>();
        for (Event item : events) {
            result.add(convertEventToPlanningItemList(context, item));
        }
        return result;
    }

    public static PlanningListItem convertEventToPlanningItemList(Context context, Event event) {

        PlanningListItem result = new PlanningListItem();
        Group group = event.getGroup();
        Planning planning = event.getPlanningSafe(context);

        result.setItemId(event.getId());
        result.setItemIsTemplate(planning.getIsTemplate());
        // Both ends use the shared Planning.stringTimeFormat, giving "start - end" with the two
        // formatted times joined by " - ".
        result.setItemEventDate(String.format("%s - %s",
                Planning.stringTimeFormat.format(event.getStartDate()),
                Planning.stringTimeFormat.format(event.getEndDate())));
        result.setItemGroupName(group.getTitle());
        result.setItemTitle(planning.getTitle());

        // Both where conditions must hold: the same group as the event and a start date at or
        // before the event's start; ascending order by start puts the most recent such unit last.
        PlanningUnitDao planningUnitDao = new PlanningUnit().getDao(context);
        List<PlanningUnit> planningUnits = planningUnitDao.queryBuilder().where(PlanningUnitDao.Properties.StartDate.le(event.getStartDate())).
                where(PlanningUnitDao.Properties.GroupId.eq(event.getGroupId())).
                orderAsc(PlanningUnitDao.Properties.StartDate).build().list();

        // The latest unit starting on or before the event gives the unit title
        if (planningUnits.size() > 0) {
            // With no matching unit, itemPlanningUnit keeps its default null.
            result.setItemPlanningUnit(planningUnits.get(planningUnits.size() - 1).getPlanningSafe(context).getTitle());
        }

        // Color.parseColor throws IllegalArgumentException for text it cannot parse, and that
        // exception leaves this method; "#FF0000" gives opaque red.
        result.setItemGroupColor(Color.parseColor(group.getColorHEX()));
        result.setItemPlanningSections(planning.getPlanningSectionsSafe());
        // Role 3 marks the row read-only; the null check comes first because comparing a null
        // boxed role with 3 would unbox it and throw.
        result.setItemIsReadOnly(group.getRole() != null && group.getRole() == 3);

        return result;

    }

    /**
     * Mirrors the event conversion but has no date range or unit title, so both are set to null
     * explicitly.
     */
    public static PlanningListItem convertUnitToPlanningItemList(Context context, PlanningUnit unit) {

        PlanningListItem result = new PlanningListItem();
        Group group = unit.getGroup();
        Planning planning = unit.getPlanningSafe(context);

        result.setItemId(unit.getId());
        result.setItemIsTemplate(planning.getIsTemplate());
        result.setItemEventDate(null);
        result.setItemGroupName(group.getTitle());
        result.setItemTitle(planning.getTitle());

        // Only this converter fills the project id, which is the one field unit rows carry that
        // event rows lack.
        result.setItemProjectId(unit.getProjectId());

        result.setItemPlanningUnit(null);
        result.setItemGroupColor(Color.parseColor(group.getColorHEX()));
        result.setItemPlanningSections(planning.getPlanningSectionsSafe());
        result.setItemIsReadOnly(group.getRole() != null && group.getRole() == 3);

        return result;

    }

}
