/*
 * ListView adapter for a list of languages. getView reuses or inflates the given layout, finds the
 * name text and checkbox by id and keeps them in a ViewHolder stored as the row tag. It then
 * writes the item's language name and, in checkbox mode, its selected state. The checkbox is made
 * visible and tinted red only when withCheckBoxes is true. The holder's value lets click handlers
 * read the row's language from its tag.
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

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class LanguageListAdapter extends AbstractListAdapter {

    private final LayoutInflater mInflater;
    public View.OnClickListener listener;
    private final ArrayList<LanguageListItem> items;
    /**
     * False unless the four-argument constructor sets it; it is read when a row is first built and
     * again on every bind.
     */
    private Boolean withCheckBoxes = false;
    private final int layout;

    public static class ViewHolder {
        TypefaceTextView name;
        CheckBox cbSelected;
        /**
         * Set from the item's language on each bind, so code holding a row's tag can tell which
         * language that row shows.
         */
        String value;

        public String getValue() {
            return value;
        }
    }

    /**
     * Constructor for LanguageListAdapter.
     *
     * @param context
     * @param items
     * @param layout
     */
    public LanguageListAdapter(Context context, ArrayList<LanguageListItem> items, int layout) {
        super(context);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.layout = layout;

    }

    /**
     * Constructor for LanguageListAdapter.
     *
     * @param context
     * @param items
     * @param layout
     * @param withCheckBoxes
     */

    public LanguageListAdapter(Context context, ArrayList<LanguageListItem> items, int layout, Boolean withCheckBoxes) {
        super(context);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.layout = layout;
        this.withCheckBoxes = withCheckBoxes;

    }


    @Override
    public ArrayList<LanguageListItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the item; the LanguageListItem objects are reachable
        // through getItems().
        return position;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            View view;
            ViewHolder viewHolder;

            LanguageListItem item;

                // Untagged views are inflated afresh, so a recycled row keeps its holder and its
                // already tinted checkbox.
                if (convertView != null && convertView.getTag() != null) {

                    viewHolder = (ViewHolder) convertView.getTag();
                } else {
                    // inflate layout
                    view = mInflater.inflate(layout, null);
                    convertView = view;

                    viewHolder = new ViewHolder();
                    viewHolder.name = (TypefaceTextView) view.findViewById(R.id.tv_name);
                    viewHolder.cbSelected = (CheckBox) view.findViewById(R.id.cb_selected);

                    if (withCheckBoxes) {
                        // mutate() gives this row its own drawable state, so the red multiply
                        // filter does not carry over to other views that share the same background
                        // drawable.
                        Drawable customDrawable = viewHolder.cbSelected.getBackground();
                        customDrawable.mutate().setColorFilter(context.getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);
                        // Only checkbox mode changes visibility here; otherwise the checkbox keeps
                        // whatever visibility the layout gives it.
                        viewHolder.cbSelected.setVisibility(View.VISIBLE);
                    }

                    view.setTag(viewHolder);
                }


                item = items.get(position);

                if (item != null) {

                    viewHolder.value = item.getLanguage();

                    viewHolder.name.setText(item.getLanguage());

                    // Rows are recycled, so the checked state is written on every bind; otherwise
                    // one row's tick would carry over into another row.
                    if (withCheckBoxes)
                        viewHolder.cbSelected.setChecked(item.getSelected());
                }


        } catch (Exception e) {
            // Errors are printed and the row, possibly unfilled, is still returned, so one bad
            // item does not stop the list from drawing.
            e.printStackTrace();
        }

        return convertView;

    }

    @Override
    public void scrollIdle(AbsListView view) {

    }

    @Override
    public void setScrollStatus(boolean fastScroll) {

    }

}
