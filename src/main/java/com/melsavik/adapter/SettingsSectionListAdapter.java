/*
 * Flattens several sections, each backed by a list adapter, into one RecyclerView list in which
 * each section shows a header row followed by its items. A position is mapped to a section by
 * walking the sections in insertion order and subtracting each section's size, which is its item
 * count plus one for the header; getItemViewType, getItem and getView all repeat this walk. Rows
 * are filled by asking the section adapter for a fresh view and copying its text, visibility, tag
 * and switch state onto the recycled holder. getView also records that row's switch action, which
 * onBindViewHolder then attaches, so the two must run in that order.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsSectionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Interface click listener.
     */
    public interface SettingsSectionItemClick {
        void onClick(View view);
    }

    public ArrayAdapter<String> headers;
    /**
     * Insertion order fixes the order of sections on screen and must match the order of names in
     * headers, which getView indexes by section number; names must be distinct, since a repeated
     * name adds a second header but replaces the existing map entry.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<>();

    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * Set as a side effect of getView for the item view it built most recently, not kept per row.
     */
    private CompoundButton.OnCheckedChangeListener switchAction;
    private Context context;
    private SettingsSectionItemClick clickListener;

    public SettingsSectionListAdapter(Context context) {
        headers = new ArrayAdapter<>(context, R.layout.list_header_settings);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Kept here because onBindViewHolder needs resources for the caret tint, and the
        // constructor does not store its context.
        context = parent.getContext();
        if (viewType == TYPE_SECTION_HEADER) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_header_settings, parent, false);
            vh = new SettingsSectionHeaderViewHolder(v);

        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.list_item_settings, parent, false);
            vh = new SettingsSectionViewHolder(v);

        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Builds a throwaway view from the section adapter with nothing to recycle; its widgets
        // serve only as the source of the values copied below.
        View view = getView(position, null, null);
        if(getItemViewType(position) == TYPE_SECTION_HEADER) {
            SettingsSectionHeaderViewHolder VisibleHolder = (SettingsSectionHeaderViewHolder) holder;
            TypefaceTextView txtTitle = view.findViewById(R.id.list_header_title);
            VisibleHolder.txtTitle.setText(txtTitle.getText());
        } else {
            SettingsSectionViewHolder VisibleHolder = (SettingsSectionViewHolder) holder;
            TypefaceTextView description = view.findViewById(R.id.txt_description);
            TypefaceTextView label = view.findViewById(R.id.txt_label);
            Switch swActive = view.findViewById(R.id.sw_active);
            ImageView imgCaret = view.findViewById(R.id.img_caret);

            VisibleHolder.description.setText(description.getText());
            VisibleHolder.label.setText(label.getText());
            VisibleHolder.label.setVisibility(label.getVisibility());
            VisibleHolder.swActive.setVisibility(swActive.getVisibility());
            VisibleHolder.imgCaret.setVisibility(imgCaret.getVisibility());
            // mutate gives this drawable its own state, so the red multiply tint does not spread
            // to other views that share the same drawable.
            VisibleHolder.imgCaret.getDrawable().mutate().setColorFilter(context.getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY);

            // A row without a visible switch is clickable as a whole and carries the source view's
            // tag for the click listener to read, while a row with a switch responds only through
            // the switch.
            if(VisibleHolder.swActive.getVisibility() != View.VISIBLE){
                VisibleHolder.itemView.setTag(view.getTag());
                VisibleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            if (clickListener != null) {
                                clickListener.onClick(view);
                            }
                    }
                });
            }else{
                VisibleHolder.itemView.setOnClickListener(null);
                VisibleHolder.itemView.setTag(null);
                // The old listener is removed before setChecked, so restoring the state of a
                // recycled row does not fire a change event meant for another item.
                VisibleHolder.swActive.setOnCheckedChangeListener(null);
                VisibleHolder.swActive.setTag(swActive.getTag());
                VisibleHolder.swActive.setChecked(swActive.isChecked());
                if(switchAction!=null) {
                    VisibleHolder.swActive.setOnCheckedChangeListener(switchAction);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Item types start at 1 because 0 marks headers, and each section is offset by the view
        // type counts of the sections before it. For example, if the first section has 2 items and
        // 2 types, position 2 gives 1 plus that adapter's type at index 1, and position 3 is the
        // second header, giving 0. A position past the end gives -1, which onCreateViewHolder
        // treats as an item row.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if(position == 0) return TYPE_SECTION_HEADER;
            if(position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        int total = 0;
        // An empty section still counts one row for its header.
        for(Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    public void addSection(String section, Adapter adapter) {
        this.headers.add(section);
        this.sections.put(section, adapter);
    }

    public void setClickListener(SettingsSectionItemClick clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Returns the section name for a header position and the section adapter's own item otherwise,
     * or null past the end.
     */
    public Object getItem(int position) {
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if(position == 0) return section;
            if(position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            // check if position inside this section
            if(position == 0) return headers.getView(sectionnum, convertView, parent);
            if(position < size) {
                // The section adapter is cast to SettingsListAdapter here, so each adapter passed
                // to addSection must be of that type.
                switchAction = ((SettingsListAdapter)adapter).getSwitchAction(position - 1);
                return adapter.getView(position - 1, convertView, parent);
            }
            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    public static class SettingsSectionHeaderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.list_header_title) TypefaceTextView txtTitle;

        SettingsSectionHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public static class SettingsSectionViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.txt_description) TypefaceTextView description;
        @BindView(R.id.txt_label) TypefaceTextView label;
        @BindView(R.id.img_caret) ImageView imgCaret;
        @BindView(R.id.sw_active) Switch swActive;

        SettingsSectionViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
