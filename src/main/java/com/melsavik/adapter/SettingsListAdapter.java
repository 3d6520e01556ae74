/*
 * Renders settings rows, each with a description, an optional label, and either a switch or a
 * caret icon. A row with a switch gets the item's Settings object as the switch's tag and the
 * item's listener, so that listener can tell which setting changed. getView inflates a new row on
 * every call and never reads convertView back, so each bound view starts with no listener or state
 * left over from another row. Binding failures are only printed, and the partly bound row is still
 * returned.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class SettingsListAdapter extends AbstractListAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<SettingsListItems> items;
    public View.OnClickListener listener;
    private final int layout;

    public SettingsListAdapter(Context context, ArrayList<SettingsListItems> examFilesItems,
                               int layout) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = examFilesItems;
        this.layout = layout;
    }

    @Override
    public ArrayList<SettingsListItems> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the item; getItems or getSwitchAction give access to the data.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        try {
            // Inflating on every call costs more than reuse but means no old listener or checked
            // state is ever carried into another row.
            convertView = mInflater.inflate(this.layout, null);
            holder = new ViewHolder();

            holder.description = convertView.findViewById(R.id.txt_description);
            holder.label = convertView.findViewById(R.id.txt_label);
            holder.imgCaret = convertView.findViewById(R.id.img_caret);
            holder.swActive = convertView.findViewById(R.id.sw_active);

            convertView.setTag(holder);

            final SettingsListItems item = this.items.get(position);

            if (item != null) {
                // Stores the item's own itemPosition, which may differ from the adapter position
                // of the row.
                holder.setPosition(item.getItemPosition());
                holder.description.setText(item.getItemDescription());

                if (item.getItemLabel() != null) {
                    // A trailing space is added, so label "A" shows as "A ".
                    holder.label.setText(String.format("%s ", item.getItemLabel()));
                    holder.label.setVisibility(View.VISIBLE);
                } else {
                    holder.label.setVisibility(View.GONE);
                }

                // itemHasSwitch is a Boolean with no default, and unboxing it when null throws;
                // the catch then returns the row with only its text bound.
                if (item.getItemHasSwitch()) {
                    holder.swActive.setVisibility(View.VISIBLE);
                    holder.swActive.setTag(item.getSettings());
                    holder.imgCaret.setVisibility(View.GONE);
                    // The checked state is set before the listener is attached so the initial
                    // state does not trigger the item's action.
                    holder.swActive.setChecked(item.getSwitchOn());
                    holder.swActive.setOnCheckedChangeListener(item.getSwitchAction());
                } else {
                    holder.swActive.setVisibility(View.GONE);
                    if (item.getItemHasArrow()) {
                        holder.imgCaret.setVisibility(View.VISIBLE);
                        // mutate gives this view its own drawable state, so tinting it does not
                        // change other views that load the same drawable resource.
                        holder.imgCaret.getDrawable().mutate().setColorFilter(this.context.getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY);
                    } else {
                        // INVISIBLE keeps the caret's space so descriptions line up with rows that
                        // show it.
                        holder.imgCaret.setVisibility(View.INVISIBLE);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;

    }

    /**
     * Returns the listener of the item at this position, or null when that slot holds null; an
     * out-of-range position throws.
     */
    public CompoundButton.OnCheckedChangeListener getSwitchAction(int position) {

        final SettingsListItems item = this.items.get(position);

        if (item != null) {
            return item.getSwitchAction();
        } else {
            return null;
        }

    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the list order.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void scrollIdle(AbsListView view) {

    }

    @Override
    public void setScrollStatus(boolean scrollStatus) {

    }

    /**
     * Holds the row views plus the item's itemPosition; since views are never reused here, the
     * holder is stored but not read back.
     */
    public static class ViewHolder {

        TypefaceTextView description, label;
        Switch swActive;
        ImageView imgCaret;
        int position;

        public ViewHolder() {
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

    }

}
