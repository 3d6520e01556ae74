/*
 * Shows a list of work groups, one row per WorkGroupListItems entry, with the title and a colour
 * strip drawn in the group's colour. getView inflates the given layout once per row view and
 * caches its subviews in a tag holder, which is reused whenever a convert view carries a tag.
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

public class WorkGroupListAdapter extends AbstractListAdapter {

    public View.OnClickListener listener;
    private final LayoutInflater mInflater;
    private final ArrayList<WorkGroupListItems> items;
    private final int layout;

    // Constructor
    public WorkGroupListAdapter(Context c, ArrayList<WorkGroupListItems>
            items, int layout) {
        super(c);
        mInflater = (LayoutInflater)
                c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.layout = layout;
    }

    @Override
    public ArrayList<WorkGroupListItems> getItems() {
        return items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        // Returns the position itself, boxed, not the list entry; callers must read getItems() to
        // get the item.
        return pos;
    }

    public long getItemId(int pos) {
        return pos;
    }

    public static class ViewHolder {
        TypefaceTextView title;
        View viewGroupColor;
        /**
         * Set from the item on each bind so a click handler on the row can recover the work group
         * id from the tag.
         */
        Long id;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }

    public void scrollIdle(AbsListView view) {
    }

    @Override
    public void setScrollStatus(boolean scrollStatus) {
    }

    public View getView(int pos, View view, ViewGroup parent) {
        View vi = view;
        try {
            WorkGroupListItems item;
            ViewHolder holder;
            // A convert view without a tag is treated as foreign and replaced by a fresh inflation
            // rather than cast.
            if ((view == null) || (view.getTag() == null)) {
                vi = mInflater.inflate(layout, null);

                holder = new ViewHolder();

                holder.title = (TypefaceTextView)
                        vi.findViewById(R.id.txt_title);
                holder.viewGroupColor = vi.findViewById(R.id.view_work_group_color);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            item = items.get(pos);
            // A null entry leaves the holder showing whatever a previous bind put there.
            if (item != null) {
                holder.setId(item.getId());
                holder.title.setText(item.getItemTitle());

                holder.title.setTextColor(item.getItemColor());
                holder.viewGroupColor.setBackgroundColor(item.getItemColor());
            }
            return vi;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return vi;
    }
}
