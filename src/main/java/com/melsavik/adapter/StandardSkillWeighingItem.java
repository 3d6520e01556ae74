/*
 * Holds one skill row's data (id, title, description, selection flag, color and weighing) for
 * StandardSkillWeighingAdapter. Its static helpers parse typed weighings, build item lists from
 * other types through a caller-supplied ItemBuilder, copy an item field by field, and look items
 * up by id.
 */
package com.melsavik.adapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StandardSkillWeighingItem {

    /**
     * Weighing used when text is empty, null or cannot be parsed.
     */
    public static final Double DEFAULT_WEIGHING = 0D;
    private Long id;
    private String title;
    private String description;
    private Boolean selected;
    private Integer color;
    private Double weighing;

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

    public Double getWeighing() {
        return weighing;
    }

    public void setWeighing(Double weighing) {
        this.weighing = weighing;
    }

    /**
     * Returns the parsed number, or DEFAULT_WEIGHING for null, empty or unparseable input. For
     * example, "2.5" gives 2.5, while "" and "abc" both give 0.0; the parse error is only printed.
     */
    public static Double parseWeighing(String weighing) {
        Double parsedWeighing = DEFAULT_WEIGHING;
        try {
            if (weighing != null && !weighing.isEmpty()) {
                parsedWeighing = Double.parseDouble(weighing);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return parsedWeighing;
    }

    /**
     * Applies the builder to each element in list order, passing the same selected flag to every
     * one. An empty input list gives an empty result.
     */
    public static <T> ArrayList<StandardSkillWeighingItem> convertItems(List<T> items, boolean selected, ItemBuilder<T> builder) {
        ArrayList<StandardSkillWeighingItem> standardSkillWeighingItems = new ArrayList<>();
        for (T item : items) {
            StandardSkillWeighingItem standardSkillWeighingItem = builder.convertItem(item, selected);
            standardSkillWeighingItems.add(standardSkillWeighingItem);
        }
        return standardSkillWeighingItems;
    }

    public interface ItemBuilder<T> {
        StandardSkillWeighingItem convertItem(T item, boolean selected);
    }

    /**
     * Copies every field into a new item, so changing the copy's fields does not touch the source
     * item.
     */
    public static StandardSkillWeighingItem duplicate(StandardSkillWeighingItem standardSkillWeighingItem) {
        StandardSkillWeighingItem newItem = new StandardSkillWeighingItem();
        newItem.setId(standardSkillWeighingItem.getId());
        newItem.setTitle(standardSkillWeighingItem.getTitle());
        newItem.setDescription(standardSkillWeighingItem.getDescription());
        newItem.setColor(standardSkillWeighingItem.getColor());
        newItem.setSelected(standardSkillWeighingItem.getSelected());
        newItem.setWeighing(standardSkillWeighingItem.getWeighing());

        return newItem;
    }

    /**
     * Scans the list in order and returns the first item whose id equals the given one by value,
     * or null when none matches.
     */
    public static StandardSkillWeighingItem getById(ArrayList<StandardSkillWeighingItem> standardSkillWeighingItems, Long id) {
        for (StandardSkillWeighingItem standardSkillWeighingItem : standardSkillWeighingItems) {
            if (standardSkillWeighingItem.getId().equals(id)) {
                return standardSkillWeighingItem;
            }
        }
        return null;
    }

}
