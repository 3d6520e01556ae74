package com.melsavik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.melsavik.additio.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contact dialog's student list: each section (e.g. students with and without an email) is a
 * header row followed by that section adapter's rows. A section with 3 rows takes 4 flat
 * positions, with the header first.
 */
public class ContactSectionListAdapter extends BaseAdapter {

    public static final int TYPE_SECTION_HEADER = 0;

    /** Sections in the order they were added; headers holds their titles in the same order. */
    private final Map<String, Adapter> sections = new LinkedHashMap<>();
    private final ArrayAdapter<String> headers;

    public ContactSectionListAdapter(Context context) {
        this.headers = new ArrayAdapter<>(context, R.layout.list_header_file_sync);
    }

    public void addSection(String section, Adapter adapter) {
        this.headers.add(section);
        this.sections.put(section, adapter);
    }

    /**
     * Type 0 is the header; each section's own types follow those of the sections before it.
     */
    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : this.sections.values()) {
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are not clickable.
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * The section title for a header row, otherwise what the section adapter returns for the row.
     */
    @Override
    public Object getItem(int position) {
        for (Map.Entry<String, Adapter> section : this.sections.entrySet()) {
            int size = section.getValue().getCount() + 1;

            if (position == 0) return section.getKey();
            if (position < size) return section.getValue().getItem(position - 1);

            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionNumber = 0;
        for (Adapter adapter : this.sections.values()) {
            int size = adapter.getCount() + 1;

            if (position == 0) return this.headers.getView(sectionNumber, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            position -= size;
            sectionNumber++;
        }
        return null;
    }
}
