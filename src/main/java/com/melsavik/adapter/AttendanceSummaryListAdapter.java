/*
 * Shows attendance totals as rows that each have an icon, a label, a count and a percentage, read
 * from AttendanceSummaryListItem objects. The row layout is passed in by the caller. The first
 * time a row is built, getView looks up its four views by id and keeps them in a ViewHolder tag,
 * then reuses them when a tagged row is recycled. Any exception while building or filling a row is
 * printed, and the row is returned as it stands.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AttendanceSummaryListAdapter extends AbstractListAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<AttendanceSummaryListItem> items;
    private final int layout;

    public View.OnClickListener listener;

    public static class ViewHolder {
        Long id;
        ImageView icon;
        TypefaceTextView tvDescription;
        TypefaceTextView tvValue;
        TypefaceTextView tvPercent;
    }

    public AttendanceSummaryListAdapter(Context context, ArrayList<AttendanceSummaryListItem> items, int layout) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.layout = layout;
    }

    public ArrayList<AttendanceSummaryListItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) { return position; }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        try {
            ViewHolder holder;
            // Only a tagged row can be reused; otherwise a new row is inflated from layout and its
            // views are looked up once.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                View rowView = mInflater.inflate(layout, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) rowView.findViewById(R.id.iv_icon);
                holder.tvDescription = (TypefaceTextView) rowView.findViewById(R.id.txt_description);
                holder.tvValue = (TypefaceTextView) rowView.findViewById(R.id.txt_value);
                holder.tvPercent = (TypefaceTextView) rowView.findViewById(R.id.txt_percent);

                rowView.setTag(holder);
                convertView = rowView;
            }

            final AttendanceSummaryListItem item = items.get(position);
            if (item != null) {
                holder.id = item.getId();
                holder.tvDescription.setText(item.getName());
                holder.tvValue.setText(String.format("%d", item.getValue()));
                // The percent keeps at most two decimals and drops trailing zeros, so 33.333 shows
                // as "33.33%" and 25.0 as "25%", using the default locale's separator.
                DecimalFormat df = new DecimalFormat("#.##");
                holder.tvPercent.setText(String.format("%s%s", df.format(item.getPercent()), "%"));
                if (item.getIcon() != null && !item.getIcon().isEmpty()) {
                    holder.icon.setVisibility(View.VISIBLE);
                    // The icon string is treated as a drawable resource name. getIdentifier
                    // returns 0 when no such drawable exists, and then the image is cleared but
                    // the view stays visible.
                    int iconId = context.getResources().getIdentifier(item.getIcon(), "drawable", context.getPackageName());
                    if (iconId > 0) {
                        holder.icon.setImageDrawable(context.getResources().getDrawable(iconId));
                    } else {
                        holder.icon.setImageDrawable(null);
                    }
                } else {
                    // Without an icon name the icon view is hidden and takes no space.
                    holder.icon.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // The row is then returned unchanged, which is null if inflating a fresh row was what
            // failed.
            e.printStackTrace();
        }
        return convertView;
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
