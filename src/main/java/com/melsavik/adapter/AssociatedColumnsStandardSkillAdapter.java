/*
 * Shows a read-only list of associated columns, with one row per helper showing its label and its
 * weight text. getView reuses a recycled row when it carries a ViewHolder tag. Otherwise it
 * inflates a new row and binds it through ButterKnife, then writes the item's values into the
 * holder's views. The adapter stores the caller's ArrayList itself, so getCount follows whatever
 * that list holds when the list asks.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.helper.AssociatedColumnsStandardSkillHelper;

import java.util.ArrayList;

public class AssociatedColumnsStandardSkillAdapter extends AbstractListAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<AssociatedColumnsStandardSkillHelper> items;

    public AssociatedColumnsStandardSkillAdapter(final Context context,
                                                 final ArrayList<AssociatedColumnsStandardSkillHelper> items) {
        super(context);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
    }

    @Override
    public ArrayList<AssociatedColumnsStandardSkillHelper> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        // Returns the position itself, not the helper; callers that want the helper use
        // getItems().
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {

        final AssociatedColumnsStandardSkillHelper item = items.get(position);
        AssociatedColumnsStandardSkillAdapter.ViewHolder holder;

        // A recycled row without a tag has no holder to reuse, so it is treated like a missing row
        // and replaced by a freshly inflated one.
        if (convertView == null || convertView.getTag() == null) {
            holder = new ViewHolder();
            final View rowView = mInflater.inflate(
                    R.layout.list_item_associated_column_standard_skill,
                    null);
            ButterKnife.bind(holder, rowView);
            rowView.setTag(holder);
            convertView = rowView;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry leaves the row unchanged, so a recycled row keeps the label and weight it
        // showed before.
        if (item != null) {

            holder.position = position;

            holder.txtColumnTitle.setText(item.getColumnLabel());
            holder.txtWeight.setText(item.getColumnWeight());

        }

        return convertView;
    }

    public static class ViewHolder {
        @BindView(R.id.txt_associated_column_title)
        TypefaceTextView txtColumnTitle;
        @BindView(R.id.et_column_standard_skill_weight)
        TextView txtWeight;

        public Integer position;
    }

    @Override
    public void scrollIdle(AbsListView view) {

    }

    @Override
    public void setScrollStatus(boolean status) {

    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
