/*
 * ListView adapter for the planning import preview. getView reuses or inflates a row, binds its
 * views into a ViewHolder with ButterKnife and stores the holder as the row tag. onBindViewHolder
 * then writes the session date and both planning titles, and shows the given colour on the strip
 * only for overwritten rows. getOverwrittenPlanningsCount counts the rows that will replace an
 * existing planning, and the base class's scroll hooks do nothing here.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;

public class ImportPlanningSessionListAdapter extends AbstractListAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<ImportPlanningSessionItem> items;
    /**
     * Strip colour for overwritten rows; other rows get 0, which is fully transparent.
     */
    private final int color;

    /**
     * Constructor for ImportPlanningSessionListAdapter.
     * @param context
     * @param items
     * @param color
     */
    public ImportPlanningSessionListAdapter(Context context, ArrayList<ImportPlanningSessionItem> items, int color) {
        super(context);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.color = color;
    }

    @Override
    public ArrayList<ImportPlanningSessionItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's event id, not the row object, while getItemId returns the position.
        return items.get(position).getId();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public static class ViewHolder {
        @BindView(R.id.view_group_color)
        View vGroupColor;
        @BindView(R.id.txt_column1)
        TypefaceTextView sessionStartDate;
        @BindView(R.id.txt_column2)
        TypefaceTextView currentPlanning;
        @BindView(R.id.txt_column3)
        TypefaceTextView newPlanning;

        Long id;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            View view;
            ViewHolder viewHolder;

            ImportPlanningSessionItem item;

                // A view without a tag is handled like a missing one, so only rows this adapter
                // built and tagged are reused.
                if (convertView != null && convertView.getTag() != null) {

                    viewHolder = (ViewHolder) convertView.getTag();
                } else {
                    // inflate layout
                    view = mInflater.inflate(R.layout.list_item_import_planning_session,null);
                    // The new row was inflated without a parent, so its root's XML layout params
                    // are not applied; it becomes the view returned below.
                    convertView = view;

                    viewHolder = new ViewHolder();
                    ButterKnife.bind(viewHolder, view);

                    view.setTag(viewHolder);
                }

                // A null item leaves a reused row showing its previous contents.
                item = items.get(position);

                if (item != null) {

                    viewHolder.setId(item.getId());
                    onBindViewHolder(viewHolder, item);
                }

        } catch (Exception e) {
            // Any failure is only printed, and the method still returns convertView, which may be
            // a row that was not filled.
            e.printStackTrace();
        }

        return convertView;

    }

    public int getOverwrittenPlanningsCount(){

        // Collections2.filter returns a live view over items, so size() walks the whole list on
        // every call and reflects current flags.
        Collection<ImportPlanningSessionItem> filtered = Collections2.filter(items,
                new Predicate<ImportPlanningSessionItem>() {
                    public boolean apply(ImportPlanningSessionItem p) {
                        return p.isOverwritten();
                    }
                });

        return filtered.size();
    }

    private void onBindViewHolder(ViewHolder holder, ImportPlanningSessionItem item) {

        if(item.isOverwritten()) {
            holder.vGroupColor.setBackgroundColor(color);
        } else {
            // Resetting to 0 matters because rows are recycled; otherwise a reused row would keep
            // the colour from an earlier overwritten row.
            holder.vGroupColor.setBackgroundColor(0);
        }
        holder.sessionStartDate.setText(item.getSessionDate());
        holder.currentPlanning.setText(item.getCurrentPlanning());
        holder.newPlanning.setText(item.getNewPlanning());
    }

    @Override
    public void scrollIdle(AbsListView view) {

    }

    @Override
    public void setScrollStatus(boolean fastScroll) {

    }

}
