package com.melsavik.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Row model for GenericListAdapter: an id, a title, a colour and a selected flag. T is the id
 * type; the lists use Long ids. convertItems builds the rows from any element list through an
 * ItemBuilder.
 */
public class GenericListItem<T extends Long> implements Searchable {

    private T id;
    private String title;
    private int color = 0;
    private boolean selected = false;

    public GenericListItem() {
        super();
    }

    public T getId() {
        return id;
    }

    public void setId(T id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title, or an empty text when there is none.
     */
    @Override
    public String getSearchableText() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Converts one element into a row.
     */
    public interface ItemBuilder<E> {
        GenericListItem convertItem(E element, boolean isChecked);
    }

    /**
     * One row per element, in order, each built with the same checked state.
     */
    public static <E> ArrayList<GenericListItem> convertItems(List<E> elements, boolean isChecked, ItemBuilder<E> builder) {
        ArrayList<GenericListItem> items = new ArrayList<GenericListItem>();

        for (E element : elements) {
            items.add(builder.convertItem(element, isChecked));
        }

        return items;
    }
}
