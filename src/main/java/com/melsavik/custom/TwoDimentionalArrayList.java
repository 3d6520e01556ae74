package com.melsavik.custom;

import java.util.ArrayList;

/**
 * A grid stored as a list of columns: get(x) is column x and get(x).get(y) the value at row y.
 * addToInnerArray grows both levels as needed; cells never set hold null.
 */
public class TwoDimentionalArrayList<T> extends ArrayList<ArrayList<T>> {

    /**
     * Puts value at column x, row y, adding empty columns and null rows in front of it as needed.
     */
    public void addToInnerArray(int x, int y, T value) {
        while (x >= size()) {
            add(new ArrayList<T>());
        }

        ArrayList<T> column = get(x);
        while (y >= column.size()) {
            column.add(null);
        }

        column.set(y, value);
    }
}
