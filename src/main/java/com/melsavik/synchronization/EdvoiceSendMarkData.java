/*
 * A titled list of marks in the form sent to the server; the constructor converts each model
 * ColumnValue, in order, into an EdvoiceSendMarkColumnValue.
 */
package com.melsavik.synchronization;

import com.melsavik.model.ColumnValue;

import java.util.ArrayList;

public class EdvoiceSendMarkData {

    private String title;
    private ArrayList<EdvoiceSendMarkColumnValue> values;

    public EdvoiceSendMarkData(String title, ArrayList<ColumnValue> values) {
        this.title = title;

        // An empty input gives an empty list, while a null input throws when the loop starts.
        this.values = new ArrayList<>();
        for (ColumnValue columnValue : values) {
            EdvoiceSendMarkColumnValue value = new EdvoiceSendMarkColumnValue(columnValue);
            this.values.add(value);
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

    public void setValues(ArrayList<EdvoiceSendMarkColumnValue> values) {
        this.values = values;
    }
}
