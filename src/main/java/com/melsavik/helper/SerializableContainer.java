package com.melsavik.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list so it can travel as one Serializable value in a Bundle. The items themselves must
 * be Serializable.
 */
public class SerializableContainer<T> implements Serializable {

    private final ArrayList<T> items;

    /**
     * The items are copied, so later changes to the given list do not reach the container. A null
     * list gives an empty container.
     */
    public SerializableContainer(List<T> items) {
        this.items = items != null ? new ArrayList<T>(items) : new ArrayList<T>();
    }

    public List<T> getItems() {
        return items;
    }

}
