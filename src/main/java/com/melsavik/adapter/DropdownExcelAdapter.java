/*
 * Backs a spinner whose closed view always shows the originalData entry at globalPosition, or the
 * first entry while none is set, whatever position it is asked for. The dropdown rows, getCount
 * and getItem use data, a filtered list that updateFields rebuilds from originalData by keeping
 * only entries whose flag in fieldsToShow is true.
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
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;
import java.util.List;

/*
 * creates the adapter for dropdown list
 */
public class DropdownExcelAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final List<String> originalData;
    /**
     * Starts as the same list as originalData; updateFields replaces it with a new list, so
     * originalData keeps every entry.
     */
    private List<String> data;
    private final List<Boolean> fieldsToShow;
    /**
     * Index into originalData, not into the filtered data.
     */
    private Integer globalPosition;

    public DropdownExcelAdapter(Activity appCompactActivity, int constresourceId, List<String> data, List<Boolean>fieldsToShow) {
        super(appCompactActivity, constresourceId, data);
        context = appCompactActivity.getApplicationContext();
        this.data = data;
        this.originalData = data;
        this.fieldsToShow = fieldsToShow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (data != null && position < data.size()) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TypefaceTextView getView = (TypefaceTextView) inflater.inflate(R.layout.spinner_item_center,
                    parent, false);
            if(globalPosition != null){
                getView.setText(originalData.get(globalPosition));
            }else{
                getView.setText(originalData.get(0));
            }
            return getView;
        } else {
            return null;
        }
    };

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dropdown_item, parent,
                    false);
        }
        if(position < data.size()) {
            String item = data.get(position);
            if (item != null) {
                TextView txtName = (TextView) convertView
                        .findViewById(R.id.txt_description);
                txtName.setText(item);
            }
        }else{
            // Positions past the filtered list are hidden rather than bound.
            convertView.setVisibility(View.GONE);
        }
        return convertView;
    }


    public int getCount(){
        return data.size();
    }

    public String getItem(int position){
        return data.get(position);
    }

    public void updateFields(int position, Boolean show){
        if(position < fieldsToShow.size()){
            // Example: originalData [A, B, C] with flags all true; updateFields(1, false) sets the
            // flags to [true, false, true] and data becomes [A, C]. fieldsToShow needs an entry
            // for each originalData entry, and an out-of-range position changes nothing but still
            // notifies.
            fieldsToShow.set(position,show);
            data = new ArrayList<>();

            for(int i = 0; i < originalData.size();i++){
                if(fieldsToShow.get(i)){
                    data.add(originalData.get(i));
                }
            }

        }
        notifyDataSetChanged();
    }

    public void setGlobalPosition(int i) {
        this.globalPosition = i;
        // Notifies so the closed view redraws with the new entry.
        this.notifyDataSetChanged();
    }
}
