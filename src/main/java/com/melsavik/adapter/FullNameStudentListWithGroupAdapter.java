/*
 * Student list adapter whose filter matches the query against "name surname" as a case-insensitive
 * substring, e.g. "ana lo" matches a student named Ana with surname Lopez. Filtering always starts
 * from a snapshot of the full list kept in originalItems, and an empty query restores that
 * snapshot. publishResults swaps the result into filteredItems and refreshes the list.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.widget.Filter;

import com.melsavik.model.Student;

import java.util.ArrayList;

public class FullNameStudentListWithGroupAdapter extends StudentListWithGroupsAdapter {

    public FullNameStudentListWithGroupAdapter(Context context, ArrayList<Student> students, int currentCourseId) {
        super(context, students, currentCourseId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Under the Filter contract this runs on the UI thread after performFiltering, so
                // the shown list is replaced there.
                filteredItems = (ArrayList<Student>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                ArrayList<Student> filteredItems = new ArrayList<>();

                // The snapshot is taken only on the first filtering and reused afterwards, so each
                // query searches the full list, not the previous result.
                if (originalItems == null)
                    originalItems = new ArrayList<>(FullNameStudentListWithGroupAdapter.this.filteredItems);

                    if (constraint == null || constraint.length() == 0) {
                        // set the Original result to return
                        results.count = originalItems.size();
                        results.values = originalItems;

                    } else {

                        // Both the query and the names are lowercased with the default locale
                        // before the contains check.
                        constraint = constraint.toString().toLowerCase();

                        for (int i = 0; i < originalItems.size(); i++) {
                            String dataNames = originalItems.get(i).getSurname();
                            dataNames = originalItems.get(i).getName()+" "+dataNames;
                            if (dataNames.toLowerCase().contains(constraint.toString())) {
                                filteredItems.add(originalItems.get(i));
                            }

                        }

                        results.count = filteredItems.size();
                        results.values = filteredItems;
                    }

                return results;
            }

        };
    }


}
