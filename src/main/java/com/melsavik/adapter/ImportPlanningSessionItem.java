/*
 * Builds rows that compare each event's current planning with a planning to be imported into it.
 * convertDataToItemList walks events and plannings in step, pairing the nth event with the nth
 * planning; once the plannings run out, the remaining events are paired with null.
 * convertDataToItem formats the event start as a locale date plus time and uses empty strings for
 * missing titles. It flags a row as overwritten only when both plannings exist.
 */
package com.melsavik.adapter;

import android.content.Context;

import com.melsavik.model.Event;
import com.melsavik.model.Planning;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportPlanningSessionItem {

    private Long id;

    private String sessionDate;
    private String currentPlanning;
    private String newPlanning;
    /**
     * True when the event already had a planning and a new one is paired with it.
     */
    private boolean isOverwritten;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSessionDate() {
        return sessionDate;
    }

    public void setSessionDate(String sessionDate) {
        this.sessionDate = sessionDate;
    }

    public String getCurrentPlanning() {
        return currentPlanning;
    }

    public void setCurrentPlanning(String currentPlanning) {
        this.currentPlanning = currentPlanning;
    }

    public String getNewPlanning() {
        return newPlanning;
    }

    public void setNewPlanning(String newPlanning) {
        this.newPlanning = newPlanning;
    }

    public boolean isOverwritten() {
        return isOverwritten;
    }

    public void setOverwritten(boolean isOverwritten) {
        this.isOverwritten = isOverwritten;
    }

    /*
     * ======================================================================================= | Static Methods |
     * =======================================================================================
     */

    public static ArrayList<ImportPlanningSessionItem> convertDataToItemList(Context context, List<Event> mListEvents, List<Planning> mListPlannings) {
        ArrayList<ImportPlanningSessionItem> itemsList = new ArrayList<ImportPlanningSessionItem>();
        ImportPlanningSessionItem importPlanningSessionItem;

        // The loop is driven by events only, so plannings beyond the number of events are never
        // read.
        Iterator<Event> iterEvents = mListEvents.iterator();
        Iterator<Planning> iterPlannings = mListPlannings.iterator();
        Event event;
        Planning planning;

        while (iterEvents.hasNext()) {
            event = iterEvents.next();

            // Example: 3 events and 2 plannings give rows (e1,p1), (e2,p2) and (e3,null); the
            // third row has an empty new title and is not overwritten.
            if (iterPlannings.hasNext()) {
                planning = iterPlannings.next();
            } else {
                planning = null;
            }

            importPlanningSessionItem = convertDataToItem(context, event, planning);
            itemsList.add(importPlanningSessionItem);

        }

        return itemsList;
    }

    public static ImportPlanningSessionItem convertDataToItem(Context context, Event event, Planning planning) {
        ImportPlanningSessionItem importPlanningSessionItem;
        Planning eventPlanning = event.getPlanning();
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // Both the event's existing planning and the paired one must be non-null; a new planning
        // on an event without one is not flagged.
        boolean isOverwritten = !(event.getPlanning() == null || planning == null);
        // Date and time use the locale's date and time formats, joined by a space; the event's
        // start date must be non-null for formatting.
        String sessionDateCombined = String.format("%s %s", dateFormat.format(event.getStartDate()), timeFormat.format(event.getStartDate()));

        importPlanningSessionItem = new ImportPlanningSessionItem();

        importPlanningSessionItem.setId(event.getId());
        importPlanningSessionItem.setSessionDate(sessionDateCombined);
        // Both titles default to empty text and are replaced only when the matching planning
        // exists.
        importPlanningSessionItem.setCurrentPlanning("");
        if (eventPlanning != null) {
            importPlanningSessionItem.setCurrentPlanning(eventPlanning.getTitle());
        }
        importPlanningSessionItem.setNewPlanning("");
        if (planning != null) {
            importPlanningSessionItem.setNewPlanning(planning.getTitle());
        }
        importPlanningSessionItem.setOverwritten(isOverwritten);

        return importPlanningSessionItem;

    }
}
