/*
 * Converts model Holiday objects into display rows that hold a name, an id and a formatted date
 * range. convertHolidayList maps each list element through convertHoliday, which formats the dates
 * with the Context's locale date format. When the start and end text are the same, the range
 * collapses into a single date.
 */
package com.melsavik.adapter;

import android.content.Context;

import com.melsavik.model.Holiday;

import java.util.ArrayList;
import java.util.List;

public class HolidayListItems {

    private int itemIndex;

    private String itemTitle;

    /**
     * Narrowed from the holiday's Long id; itemIndex receives the same value.
     */
    private int itemId;

    private String itemDates;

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

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getItemDates() {
        return itemDates;
    }

    public void setItemDates(String itemDates) {
        this.itemDates = itemDates;
    }

    /*
     * ************************* | Custom Methods |
     * **************************
     */

    public static ArrayList<HolidayListItems> convertHolidayList(List<Holiday> holidays, Context context) {
        // The output keeps the input order, and a null list throws when iterated.
        ArrayList<HolidayListItems> holidayListItems = new ArrayList<>();

        for (Holiday holiday : holidays) {
            HolidayListItems tempHolidayItem = convertHoliday(holiday, context);
            holidayListItems.add(tempHolidayItem);
        }
        return holidayListItems;
    }

    public static HolidayListItems convertHoliday(Holiday holiday, Context context) {
        HolidayListItems tempHolidayItem = new HolidayListItems();

        tempHolidayItem.setItemTitle(holiday.getName());
        tempHolidayItem.setItemId(holiday.getId().intValue());
        tempHolidayItem.setItemIndex(holiday.getId().intValue());

        // The format follows the device's locale and date settings, so the same holiday can render
        // differently across devices.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        // Missing dates stay empty strings rather than null, so the equality check below never
        // sees null.
        String startDate = "", endDate = "";
        if (holiday.getStartDate() != null){
            startDate = dateFormat.format(holiday.getStartDate());
        }
        if (holiday.getEndDate() != null){
            endDate = dateFormat.format(holiday.getEndDate());
        }
        // Equal text means a one-day holiday, or both dates missing, which gives an empty string.
        // If only the start exists, the result is "<start> - ", and if only the end exists, it is
        // " - <end>".
        if (startDate.equals(endDate)){
            tempHolidayItem.setItemDates(startDate);
        } else {
            tempHolidayItem.setItemDates(startDate + " - " + endDate);
        }

        return tempHolidayItem;
    }

}
