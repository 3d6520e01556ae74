/*
 * Fills the rows of a dropdown list with string titles, reusing row views through a ViewHolder
 * stored in the view tag. The row whose position equals selectedItem is underlined and every other
 * row has the underline cleared. When the tabs list is non-empty it is read by the same position
 * as items, and the tab's kind picks the skills, specific skills or standards icon, or hides the
 * icon.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.model.Tab;

import java.util.ArrayList;

/**
 * Adapter para el DropDown de las listas.
 *
 */
public class DropDownListAdapter extends AbstractListAdapter {

    private final ArrayList<String> items;
    /**
     * Parallel to items by index: when non-empty it must hold at least as many entries as items,
     * since getView reads tabs.get(pos).
     */
    private final ArrayList<Tab> tabs;
    private final LayoutInflater mInflater;
    private final int layout;
    private Integer selectedItem;
    public View.OnClickListener listener;

    public DropDownListAdapter(Context context, ArrayList<String> items,
                               ArrayList<Tab> tabs, int layout) {
        super(context);
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.tabs = tabs;
        this.layout = layout;

    }

    @Override
    public ArrayList<String> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns the position itself, not the title; the titles come from getItems.
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View inView, ViewGroup parent) {

        try {

            ViewHolder holder;

            if (inView != null && inView.getTag() != null) {
                holder = (ViewHolder) inView.getTag();
            } else {
                // Inflated without a parent, then the holder is cached in the tag so later calls
                // with this view skip the lookups.
                inView = mInflater.inflate(layout, null);
                holder = new ViewHolder();

                holder.title = (TypefaceTextView) inView
                        .findViewById(R.id.item_title);

                holder.icon = (ImageView) inView.findViewById(R.id.item_icon);

                inView.setTag(holder);

            }

            String entity = items.get(pos);

            if (entity != null) {

                holder.title.setText(entity);

                // Unboxes selectedItem, so setSelectedItem must be called before rows are bound; a
                // null value throws here, the catch below swallows it and the icon step is
                // skipped.
                if (pos == selectedItem) {
                    holder.title.setPaintFlags(holder.title.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    // Clearing the flag matters because a reused view may still carry the
                    // underline from the selected row it showed before.
                    holder.title.setPaintFlags(holder.title.getPaintFlags()
                            & (~Paint.UNDERLINE_TEXT_FLAG));
                }
            }

            if (entity != null && tabs.size() > 0) {
                Tab tab = tabs.get(pos);

                if (tab.isSkillsTab()) {
                    holder.icon.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.ic_key_skills));
                    holder.icon.setVisibility(View.VISIBLE);
                } else if (tab.isSpecificSkillsTab()) {
                    holder.icon.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.ic_specific_skills));
                    holder.icon.setVisibility(View.VISIBLE);
                } else if (tab.isStandardsTab()) {
                    holder.icon.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.ic_standards));
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    // Tabs of any other kind show no icon, and GONE gives up the icon's space as
                    // well.
                    holder.icon.setVisibility(View.GONE);
                }
            } else {
                holder.icon.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return inView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * No-op: nothing in this adapter depends on scrolling.
     */
    @Override
    public void setScrollStatus(boolean isScrolling) {

    }

    @Override
    public void scrollIdle(AbsListView view) {

    }

    /**
     * Takes effect on the next bind; this setter does not refresh the list.
     */
    public void setSelectedItem(Integer selectedItem) {
        this.selectedItem = selectedItem;
    }

    public ArrayList<Tab> getTabs() {
        return tabs;
    }

    public static class ViewHolder {

        TypefaceTextView title;
        ImageView icon;

    }
}
