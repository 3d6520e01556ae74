/*
 * Shows storage entries, each with a name, an optional path line and a checkbox that reflects the
 * item's selected flag. getView inflates a row once, caches its views in a ViewHolder stored as
 * the view's tag, and then binds the cached views to the item at each position. The holder also
 * keeps the bound item's name, which getValue returns.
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

public class FileStorageListAdapter extends AbstractListAdapter {

    private final LayoutInflater mInflater;

    private final ArrayList<FileStorageListItem> items;

    private final int layout;

    public View.OnClickListener listener;

    public static class ViewHolder {

        TypefaceTextView name;

        TypefaceTextView path;

        CheckBox cbSelected;

        /**
         * The name of the item last bound to this row; it is rewritten on every bind.
         */
        String value;

        public String getValue() {
            return value;
        }
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public boolean isEnabled(int position) {

        return true;
    }

    @Override
    public void scrollIdle(AbsListView listView) {

    }

    public FileStorageListAdapter(Context context, ArrayList<FileStorageListItem> items, int layout) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.layout = layout;
    }

    @Override
    public void setScrollStatus(boolean scrollStatus) {

    }

    @Override
    public ArrayList<FileStorageListItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the boxed position, not the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        try {

            // Any tagged view is reused, since every row uses the same layout with the same fixed
            // set of views.
            if (convertView != null && convertView.getTag() != null) {

                holder = (ViewHolder) convertView.getTag();

            } else {

                convertView = mInflater.inflate(layout, null);

                holder = new ViewHolder();

                holder.name = (TypefaceTextView) convertView.findViewById(R.id.tv_name);
                holder.path = (TypefaceTextView) convertView.findViewById(R.id.tv_path);

                holder.cbSelected = (CheckBox) convertView.findViewById(R.id.cb_selected);
                // mutate() gives this checkbox its own copy of the background drawable, so the red
                // MULTIPLY filter does not tint other views that share the drawable.
                holder.cbSelected.getBackground().mutate().setColorFilter(context.getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);

                holder.cbSelected.setVisibility(View.VISIBLE);

                convertView.setTag(holder);
            }

            FileStorageListItem item = items.get(position);

            if (item != null) {

                //name
                holder.value = item.getName();
                holder.name.setText(item.getName());
                holder.cbSelected.setChecked(item.getSelected());

                //path
                if(item.getPath() != null && !item.getPath().isEmpty()){

                    holder.path.setVisibility(View.VISIBLE);
                    holder.path.setText(item.getPath());
                }else{
                    holder.path.setVisibility(View.GONE);
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return convertView;
    }

}
