/*
 * Shows several child adapters as one list, with each section preceded by a header row whose text
 * comes from a shared ArrayAdapter. Sections keep insertion order in a LinkedHashMap, and the
 * headers adapter receives names in the same order, so section k's header is headers item k. Every
 * position method walks the sections, treats offset 0 as the header and offsets 1 to count as
 * child rows, and subtracts count+1 to move on to the next section.
 */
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

public class FileSyncSectionListAdapter extends BaseAdapter {

        public final Map<String, Adapter> sections = new LinkedHashMap<>();
        public final static int TYPE_SECTION_HEADER   = 0;
        public ArrayAdapter<String> headers;

        public FileSyncSectionListAdapter(Context context){
            this.headers = new ArrayAdapter<>(context, R.layout.list_header_file_sync);
        }

        /**
         * Adding a name that already exists appends another header string, while the map keeps its
         * first position and takes the new adapter, so the header list and the map then differ in
         * length.
         */
        public void addSection(String section, Adapter adapter) {
            this.headers.add(section);
            this.sections.put(section, adapter);
        }

        @Override
        public int getViewTypeCount() {
            // assume that headers count for one we count +1 total
            int total = 1;

            for (Adapter adapter : this.sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }

        @Override
        public int getItemViewType(int position) {

            // Type numbers start at 1 because 0 is the header, and each section's types are
            // shifted by the type counts of the sections before it. E.g. with sections of 2 and 3
            // rows and one type each: position 0 is a header, 1-2 give 1, 3 is a header, 4-6 give
            // 2, and positions past the end yield -1.
            int type = 1;
            for (Object obj : this.sections.keySet()) {
                Adapter adapter = this.sections.get(obj);
                int size = adapter.getCount() + 1;

                // check if position inside this section
                if (position == 0) return TYPE_SECTION_HEADER;
                if (position < size) return type + adapter.getItemViewType(position - 1);

                // otherwise jump into next section
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked; a position past the end gives -1 and so counts as
            // enabled.
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public int getCount() {
            // total together all sections, plus one for each section header
            int total = 0;
            // An empty section still contributes its header row.
            for(Adapter adapter : this.sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        @Override
        public Object getItem(int position) {
            // A header position returns the section name itself, so callers must check which kind
            // of row they have; child positions are delegated with the header offset removed, and
            // positions out of range return null.
            for (Object obj : this.sections.keySet()) {
                Adapter adapter = this.sections.get(obj);
                int size = adapter.getCount() + 1;

                // check if position inside this section
                if (position == 0) return obj;
                if (position < size) return adapter.getItem(position - 1);

                // otherwise jump into next section
                position -= size;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the flat position, so it changes whenever sections or their contents
            // shift.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // sectionnum counts the sections scanned so far and indexes into headers, which relies
            // on addSection having filled headers and sections in the same order.
            int sectionnum = 0;
            for (Object obj : this.sections.keySet()) {
                Adapter adapter = this.sections.get(obj);
                int size = adapter.getCount() + 1;

                if (position == 0)
                    return this.headers.getView(sectionnum, convertView, parent);

                if (position < size)
                    return adapter.getView(position - 1, convertView, parent);

                // otherwise jump into next section
                position -= size;
                sectionnum++;
            }
            return null;
        }

    public Adapter getAdapterForSection(String section){
        // Linear scan over the section names; returns null when no section has that name.
        for (Object obj : this.sections.keySet()) {
            if (obj.equals(section)){
                return this.sections.get(section);
            }
        }

        return null;
    }

}
