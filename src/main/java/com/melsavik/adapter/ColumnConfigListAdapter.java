/*
 * Binds a list of column-configuration items to rows built from one layout resource, reusing
 * recycled rows through a ViewHolder stored in each row's tag. For each position, getView fills in
 * the title and colour, the optional selection checkbox, a folder or calculated icon, and a left
 * indent based on the item's nesting level. The checkbox flag is fixed by the constructor. The
 * checkbox listener must be set through setCheckBoxOnCheckedChangeListener before rows are bound,
 * or they bind with no listener.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class ColumnConfigListAdapter extends AbstractListAdapter {

    private final LayoutInflater mInflater;
    /**
     * Held by reference, so changes the caller makes to this list are what getCount and getView
     * see on their next call.
     */
    private final ArrayList<ColumnConfigListItem> items;
    /**
     * Layout inflated for every new row; it must contain every id looked up in getView, or the row
     * falls into the catch block.
     */
    private final int layout;
    /**
     * When false, the checkbox is hidden once when a row is inflated, and its checked state and
     * listener are never bound.
     */
    private Boolean withCheckBoxes = false;
    /**
     * Shared by all rows; a row identifies its item through the id stored as the checkbox tag.
     */
    private CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener;

    public ColumnConfigListAdapter(final Context c, ArrayList<ColumnConfigListItem> items, int layout) {
        super(c);
        this.mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.layout = layout;
    }

    /**
     * Same as the three-argument constructor, but chooses whether rows show a selection checkbox.
     */
    public ColumnConfigListAdapter(final Context c, ArrayList<ColumnConfigListItem> items, int layout, Boolean withCheckBoxes) {
        super(c);
        this.mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.layout = layout;
        this.withCheckBoxes = withCheckBoxes;
    }

    @Override
    public ArrayList<ColumnConfigListItem> getItems() {
        return this.items;
    }

    @Override
    public void setScrollStatus(boolean status) {

    }

    @Override
    public void scrollIdle(AbsListView view) {
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns the boxed position, not the list entry; use getItems to reach the data.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            ViewHolder viewHolder;

            // A recycled view that has no tag is treated as new and inflated again, so every
            // returned view carries a ViewHolder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(this.layout, null);
                viewHolder = new ViewHolder();


                viewHolder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_item_content);
                viewHolder.title = (TypefaceTextView) convertView.findViewById(R.id.tv_title);
                viewHolder.viewColor = convertView.findViewById(R.id.view_group_color);
                viewHolder.cbSelected = (CheckBox) convertView.findViewById(R.id.cb_selected);
                viewHolder.ivCalculated = (ImageView) convertView.findViewById(R.id.iv_calculated);
                viewHolder.ivCategory = (ImageView) convertView.findViewById(R.id.iv_category);

                // Done only at inflation, which is enough because withCheckBoxes cannot change
                // after construction.
                if (!withCheckBoxes) {
                    viewHolder.cbSelected.setVisibility(View.GONE);
                }

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final ColumnConfigListItem cl = this.items.get(position);

            if (cl != null) {

                viewHolder.id = cl.getId();
                // Lets the shared checkbox listener read which item's box was toggled.
                viewHolder.cbSelected.setTag(cl.getId());

                viewHolder.title.setText(cl.getTitle());
                viewHolder.title.setTextColor(cl.getColor());
                viewHolder.viewColor.setBackgroundColor(cl.getColor());

                if (withCheckBoxes) {
                    // The listener is detached before setChecked so that binding a recycled row
                    // does not report the new item's stored state as a user change.
                    viewHolder.cbSelected.setOnCheckedChangeListener(null);
                    viewHolder.cbSelected.setChecked(cl.getSelected());
                    viewHolder.cbSelected.setOnCheckedChangeListener(this.checkBoxOnCheckedChangeListener);
                }

                // Both icons are reset first because a recycled row may still show the previous
                // item's icon. Non-calculated items end with neither icon, calculated category
                // items with a closed or open folder, and other calculated items with the
                // calculated icon.
                viewHolder.ivCalculated.setVisibility(View.GONE);
                viewHolder.ivCategory.setVisibility(View.GONE);
                if (cl.getIsCalculated() != null && cl.getIsCalculated()) {
                    if (cl.getCategory() != null && cl.getCategory()) {
                        if (cl.getColumnConfig().isFolded()) {
                            viewHolder.ivCategory.setImageResource(R.drawable.ic_folder);
                        } else {
                            viewHolder.ivCategory.setImageResource(R.drawable.ic_folder_open);
                        }
                        viewHolder.ivCategory.setVisibility(View.VISIBLE);
                        viewHolder.ivCategory.setColorFilter(cl.getColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
                    }
                    else{
                        viewHolder.ivCalculated.setVisibility(View.VISIBLE);
                        viewHolder.ivCalculated.setColorFilter(cl.getColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
                    }
                }

                // getDimension gives pixels, multiplied by the level, which getLevel reports as 0
                // when unset; for example, 16 px at level 2 gives 32 px of left padding, and level
                // 0 gives none.
                float dpPadding = context.getResources().getDimension(R.dimen.list_item_category_column_nesting_padding);
                viewHolder.llContent.setPadding((int) (dpPadding * cl.getLevel()), 0, 0, 0);

                // mutate keeps this tint from reaching other checkboxes that share the same
                // drawable state.
                Drawable background = viewHolder.cbSelected.getBackground();
                if (background != null) {
                    background.mutate().setColorFilter(cl.getColor(), PorterDuff.Mode.MULTIPLY);
                }

            }

        } catch (Exception e) {
            // Any binding error is only printed, and the row is returned with whatever was bound
            // before the failure.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Takes effect for rows bound after this call, and only when checkboxes are enabled.
     */
    public void setCheckBoxOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkBoxOnCheckedChangeListener = listener;
    }

    public static class ViewHolder {
        LinearLayout llContent;
        TypefaceTextView title;
        View viewColor;
        CheckBox cbSelected;
        ImageView ivCalculated;
        ImageView ivCategory;
        /**
         * Id of the item this row was last bound to; it changes when the row is recycled.
         */
        Long id;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public CheckBox getCbSelected() {
            return cbSelected;
        }

        public void setCbSelected(CheckBox cbSelected) {
            this.cbSelected = cbSelected;
        }

        public View getViewColor() {
            return viewColor;
        }

        public void setViewColor(View viewColor) {
            this.viewColor = viewColor;
        }
    }

    public View.OnClickListener listener;

}
