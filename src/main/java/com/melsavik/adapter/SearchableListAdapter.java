/*
 * Base adapter for lists of Searchable items, with a Filter that keeps the items whose searchable
 * text contains the query, ignoring case. The Filter reads the list handed to getFilter and writes
 * its result into the adapter's own items list by clearing and refilling it, then notifies the
 * view. The list given to getFilter therefore has to be a separate full copy, because publishing
 * empties items in place before adding matches.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;

public abstract class SearchableListAdapter<T extends Searchable> extends AbstractListAdapter {

    protected ArrayList<T> items;

    @Override
    public ArrayList<T> getItems() {
        return items;
    }

    public SearchableListAdapter(Context context, ArrayList<T> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    public Filter getFilter(final ArrayList<T> items) {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<T> FilteredArrayNames = new ArrayList<T>();

                // Case-insensitive substring match on each item's searchable text
                if (constraint != null && items != null && items.size() > 0) {
                    for (T item : items) {
                        // Query and text are both lowercased, so "ma" matches "Math" and
                        // "Grammar"; a null searchable text would throw here.
                        if (item.getSearchableText().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            FilteredArrayNames.add(item);
                        }
                    }
                    results.values = FilteredArrayNames;
                } else {
                    // A null query or an empty source list also publishes an empty list, so the
                    // adapter then shows no rows.
                    results.values = FilteredArrayNames;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Refilling the same list object in place keeps any outside references to items in
                // step with what is shown.
                SearchableListAdapter.this.items.clear();
                SearchableListAdapter.this.items.addAll((ArrayList<T>) results.values);
                SearchableListAdapter.this.notifyDataSetChanged();
            }
        };
    }

}
