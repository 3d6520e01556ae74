/*
 * Lists backup entries as one text row per BackupListItems, showing the entry's title. getView
 * either reuses a tagged row or inflates the given layout and finds its description view. It then
 * stores the item's index and file name on the ViewHolder. Code that gets a row's tag can read
 * both through the holder's getters.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class BackupListAdapter extends AbstractListAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<BackupListItems> items;
    private final int layout;

    public View.OnClickListener listener;

    public static class ViewHolder {
        int id;
        /**
         * Holds the backup's file name, taken from the item's description field rather than the
         * title shown on screen.
         */
        String filename;
        TypefaceTextView description;

        public TypefaceTextView getDescription() {
            return description;
        }

        public String getFilename() {
            return filename;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    public BackupListAdapter(Context context, ArrayList<BackupListItems> items, int layout) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.layout = layout;
    }

    public ArrayList<BackupListItems> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        try {
            BackupListAdapter.ViewHolder holder;
            if (convertView != null && convertView.getTag() != null) {
                holder = (BackupListAdapter.ViewHolder) convertView.getTag();
            } else {
                View rowView = mInflater.inflate(layout, null);
                holder = new BackupListAdapter.ViewHolder();
                holder.description = (TypefaceTextView) rowView.findViewById(R.id.txt_description);
                rowView.setTag(holder);
                convertView = rowView;
            }

            final BackupListItems Item = items.get(position);
            if (Item != null) {
                // The holder's id is the item's list index, which
                // convertFileNamesToBackupListItems assigns in list order.
                holder.id = Item.getItemIndex();
                holder.filename = Item.getItemDescription();
                holder.description.setText(Item.getItemTitle());
            }
            return convertView;
        } catch (Exception e) {
            // The row is returned as it stands, which is null if inflating a fresh row failed.
            e.printStackTrace();
            return convertView;
        }

    }

    @Override
    public void scrollIdle(AbsListView view) {
    }

    @Override
    public void setScrollStatus(boolean status) {
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }


}
