/*
 * Models one row of a skill list, which can be an ordinary item, a section header or a preview,
 * told apart by the type field. Each row carries selection state, color and a weight kept as
 * normalized text. Every weight set goes through formatWeight, which turns null into "1", whole
 * numbers into integer text and other values into text rounded to two decimals. Static helpers
 * build lists through a caller-supplied builder, copy an item and find one by id.
 */
package com.melsavik.adapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StandardSkillItem implements Serializable {

    public interface ItemBuilder<T> {
        /**
         * convertItems passes the same selectable flag to every conversion.
         */
        StandardSkillItem convertItem(T item,boolean selectable);
    }

    private Long id;
    private String title;
    private String description;
    private Boolean selected;
    private Integer color;
    private String weight;
    /**
     * Defaults to TYPE_ITEM; the section and preview subclasses set the other values in their
     * constructors.
     */
    private int type = TYPE_ITEM;

    public static final String DEFAULT_WEIGHT = "1";
    public static final Double DEFAULT_NUMERIC_WEIGHT = 1.0;

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SECTION = 1;
    public static final int TYPE_PREVEW = 2;

    // Constructor

    public StandardSkillItem() {
    }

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

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public String getWeight() {
        return weight;
    }

    /**
     * Stores the normalized form, e.g. "2,50" becomes "2.5" and "3.0" becomes "3".
     */
    public void setWeight(String weight) {
        this.weight = formatWeight(weight);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    //Create items with the given builder
    public static <T> ArrayList<StandardSkillItem> convertItems(final List<T> items, boolean selectable, ItemBuilder<T> ib) {
        final ArrayList<StandardSkillItem> convertedItems = new ArrayList<>();
        for (T item : items) {
            convertedItems.add(ib.convertItem(item, selectable));
        }
        return convertedItems;
    }

    //Create item duplicate from value
    public static StandardSkillItem duplicate(StandardSkillItem originalItem) {
        StandardSkillItem newItem = new StandardSkillItem();
        newItem.setId(originalItem.getId());
        newItem.setTitle(originalItem.getTitle());
        newItem.setDescription(originalItem.getDescription());
        newItem.setColor(originalItem.getColor());
        newItem.setSelected(originalItem.getSelected());
        newItem.setWeight(originalItem.getWeight());
        return newItem;
    }

    public static StandardSkillItem getById(final ArrayList<StandardSkillItem> items, final Long id) {
        for (StandardSkillItem item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Scales by 10^places, rounds to the nearest long and scales back, e.g. 2.346 with 2 places
     * gives 234.6, rounded to 235, then 2.35.
     */
    private double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * A comma is read as the decimal point; text that is not a number makes parseDouble throw
     * NumberFormatException.
     */
    private String formatWeight(String weight){
        if(weight != null) {
            Double auxWeight = Double.parseDouble(weight.replace(",", "."));
            // Compares the float and int views of the value, so 4.0 gives "4" while 4.5 goes to
            // rounding and gives "4.5".
            if(auxWeight.floatValue() == auxWeight.intValue()) {
                weight = auxWeight.intValue() + "";
            } else {
                weight = round(auxWeight, 2) + "";
            }
        }else{
            weight = DEFAULT_WEIGHT;
        }
        return weight;
    }
}
