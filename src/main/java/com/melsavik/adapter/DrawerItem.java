/*
 * Holds one drawer entry: its index, title, icon, colour, help text, a type code and optional
 * group, point and height data. The type code is one of six Integer constants, and the
 * is-predicates test it with equals, so each answers whether the entry has exactly that code.
 * Assigning a group also marks the entry as a group entry. A static lookup finds an entry in a
 * list by its index.
 */
package com.melsavik.adapter;

import android.graphics.Point;

import com.melsavik.model.Group;

import java.util.ArrayList;

public class DrawerItem {

    /**
     * Boxed Integer codes, compared with equals in the predicates, so a matching value counts even
     * when it is a different Integer instance.
     */
    public static final Integer TYPE_DEFAULT = 0;
    public static final Integer TYPE_GROUP = 1;
    public static final Integer TYPE_EVALUATION_TOOLS = 2;
    public static final Integer TYPE_EVALUATION_TOOLS_DROPDOWN = 3;
    public static final Integer TYPE_CALENDAR_AND_RESOURCES = 4;
    public static final Integer TYPE_CALENDAR_AND_RESOURCES_DROPDOWN = 5;

    private int index;
    private String title;
    private int icon;
    private int color;
    /**
     * Set by the constructor, by setTypeGroup and by setGroup; no other member changes it.
     */
    private Integer type;
    private Group group;
    private Point point;
    private int height;
    private String help;

    /**
     * Group, point and height are not set here, so they start as null, null and 0.
     */
    public DrawerItem(int position, String title, int icon, int color, Integer type, String help) {
        this.index = position;
        this.title = title;
        this.icon = icon;
        this.color = color;
        this.type = type;
        this.help = help;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int position) {
        this.index = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Boolean isGroup() {
        return type.equals(TYPE_GROUP);
    }

    public Boolean isEvaluationTool() {
        return type.equals(TYPE_EVALUATION_TOOLS);
    }

    public Boolean isEvaluationToolDropdown() {
        return type.equals(TYPE_EVALUATION_TOOLS_DROPDOWN);
    }

    public Boolean isCalendarAndResources() {
        return type.equals(TYPE_CALENDAR_AND_RESOURCES);
    }

    public Boolean isCalendarAndResourcesDropdown() {
        return type.equals(TYPE_CALENDAR_AND_RESOURCES_DROPDOWN);
    }

    /**
     * Marks the entry as a group without assigning one, so getGroup can still return null
     * afterwards.
     */
    public void setTypeGroup() {
        this.type = TYPE_GROUP;
    }

    public Group getGroup() {
        return group;
    }

    /**
     * Also switches the type to TYPE_GROUP, so isGroup reports true after any call, even with a
     * null group.
     */
    public void setGroup(Group group) {
        this.type = TYPE_GROUP;
        this.group = group;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    /**
     * Scans the whole list and keeps the last match, so for indices [0, 2, 2] and index 2 it
     * returns the third entry; it returns null when nothing matches or the list is empty.
     */
    public static DrawerItem getDrawerItemByIndex(ArrayList<DrawerItem> drawerItems, int index) {
        DrawerItem selectedItem = null;
        for (DrawerItem drawerItem : drawerItems) {
            if (drawerItem.getIndex() == index) {
                selectedItem = drawerItem;
            }
        }
        return selectedItem;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Stored only; no member shown here reads it except getHeight.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }
}
