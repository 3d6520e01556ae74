/*
 * Backs a spinner with a list of strings: the closed view uses ArrayAdapter's own row built from
 * the given resource, while dropdown rows are inflated from the dropdown_item layout and show the
 * string in txt_description.
 */
package com.melsavik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melsavik.additio.R;

import java.util.List;

/*
 * creates the adapter for dropdown list
 */
public class DropdownAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final List<String> data;

    public DropdownAdapter(Activity appCompactActivity, int constresourceId, List<String> data) {
        super(appCompactActivity, constresourceId, data);
        // Keeps the application context, not the activity, for inflating dropdown rows.
        context = appCompactActivity.getApplicationContext();
        this.data = data;
    }

    public DropdownAdapter(Context context, int constresourceId, List<String> data) {
        super(context, constresourceId, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (data != null && position < data.size()) {
            // A null list or a position at or past the end of data yields null instead of a row.
            return super.getView(position, convertView, parent);
        } else {
            return null;
        }
    };

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with false gives the row its XML layout params without attaching
            // it; reused views skip inflation.
            convertView = inflater.inflate(R.layout.dropdown_item, parent,
                    false);
        }

        String item = data.get(position);
        // A null entry leaves any text from a reused view in place.
        if (item != null) {
            TextView txtName = (TextView) convertView
                    .findViewById(R.id.txt_description);
            txtName.setText(item);
        }
        return convertView;
    }

}
