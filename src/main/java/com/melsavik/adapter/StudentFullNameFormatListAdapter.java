/*
 * Shows a list of full-name format options in a caller-chosen row layout, optionally with a
 * red-tinted selection checkbox per row. getView reuses a recycled row when it carries a
 * ViewHolder tag, and otherwise inflates the layout and caches its views in a new holder. It then
 * copies the option's name and, when checkboxes are enabled, its selected state into the row. The
 * holder keeps the displayed name so code holding a row's tag can read it through getValue.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class StudentFullNameFormatListAdapter extends AbstractListAdapter {

    public View.OnClickListener listener;

    private final LayoutInflater mInflater;

    private final ArrayList<StudentFullNameFormatListItem> items;

    private final int layout;
    private final Boolean withCheckBoxes;

    public StudentFullNameFormatListAdapter(Context context, ArrayList<StudentFullNameFormatListItem> items, int layout, Boolean withCheckBoxes) {
        super(context);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.layout = layout;
        this.withCheckBoxes = withCheckBoxes;
    }

    @Override
    public void setScrollStatus(boolean scrollStatus) {

    }

    @Override
    public void scrollIdle(AbsListView view) {

    }

    @Override
    public ArrayList<StudentFullNameFormatListItem> getItems() {
        return items;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the list item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View itemView = convertView;
        try {
            // Only a row already tagged by this adapter is reused. Any other row, or none, leads
            // to a fresh inflation.
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolder) convertView.getTag();
                itemView = convertView;
            } else {
                itemView = mInflater.inflate(this.layout, null);

                viewHolder = new ViewHolder();

                viewHolder.name = itemView.findViewById(R.id.tv_name);
                viewHolder.cbSelected = itemView.findViewById(R.id.cb_selected);

                // The tint and visibility are set only when the row is created. withCheckBoxes is
                // final, so every row built by one adapter gets the same setup.
                if (withCheckBoxes) {
                    viewHolder.cbSelected.getBackground().mutate().setColorFilter(context.getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);
                    viewHolder.cbSelected.setVisibility(View.VISIBLE);
                }

                itemView.setTag(viewHolder);
            }
            StudentFullNameFormatListItem curItemSection = items.get(position);

            if (curItemSection != null) {

                // Stores the name on the holder so it stays readable from the row tag after
                // binding.
                viewHolder.value = curItemSection.getName();

                viewHolder.name.setText(curItemSection.getName());

                if (withCheckBoxes) {
                    viewHolder.cbSelected.setChecked(curItemSection.getSelected());
                }
            }
            return itemView;
        } catch (Exception e) {
            e.printStackTrace();
            return itemView;
        }
    }

    public static class ViewHolder {

        TypefaceTextView name;
        CheckBox cbSelected;
        String value;

        public String getValue() {
            return value;
        }
    }
}
