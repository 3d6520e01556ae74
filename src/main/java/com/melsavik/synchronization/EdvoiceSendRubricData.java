/*
 * Converts a title and a list of ColumnValue into the rubric payload. Each value is wrapped as an
 * EdvoiceSendMarkColumnValue, in input order.
 */
package com.melsavik.synchronization;

import com.melsavik.model.ColumnValue;

import java.util.ArrayList;

/**
 * Data to send to Edvoice in send rubric.
 */
public class EdvoiceSendRubricData {


    private String title;

    private ArrayList<EdvoiceSendMarkColumnValue> values;

    /**
     * Constructor.
     *
     * @param title  Title.
     * @param values Array list of values.
     */
    public EdvoiceSendRubricData(final String title, final ArrayList<ColumnValue> values) {
        this.title = title;
        // A new list is built, so the caller's list is not stored here. An empty input gives an
        // empty list.
        this.values = new ArrayList<>();
        for (final ColumnValue value : values) {
            final EdvoiceSendMarkColumnValue value2 = new EdvoiceSendMarkColumnValue(value);
            this.values.add(value2);
        }

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<EdvoiceSendMarkColumnValue> getValues() {
        return values;
    }

    /**
     * Stores the given list as is, replacing the converted one.
     */
    public void setValues(ArrayList<EdvoiceSendMarkColumnValue> values) {
        this.values = values;
    }
}
