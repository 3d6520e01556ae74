/*
 * Flattens an ordered set of named sections, each backed by a list-style Adapter, into one
 * RecyclerView list where every section starts with a header row. addSection records the name both
 * as a map key and as an entry in an ArrayAdapter of header strings, so both stay in insertion
 * order. Positions are resolved by walking the sections and subtracting each section's size (its
 * item count plus one for the header). onBindViewHolder builds a fresh row through the section
 * adapter's getView, then copies its text, visibility, colour and clicks onto the recycled holder.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Type 0 is always a header; item types are shifted by one plus the type counts of earlier
 * sections, so they never collide with 0.
 */
public class WeekSectionRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * Insertion order matters: position lookups iterate this map and must match the order of
     * entries in headers.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<>();
    /**
     * getView picks the header by the section's index in map iteration order, so the two stay
     * aligned only while each section name is added once.
     */
    public ArrayAdapter<String> headers;

    public WeekSectionRecycleViewAdapter(final Context context, final int sectionResourceId) {
        headers = new ArrayAdapter<>(context, sectionResourceId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder viewHolder;
        //determine the viewType and create appropriate row using LayoutInflater
        if (viewType == TYPE_SECTION_HEADER) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_header_week, parent, false);
            viewHolder = new WeekSectionHeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.list_item_planner, parent, false);
            viewHolder = new WeekSectionViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A new row is built by the section adapter with no convertView, so that adapter's own
        // binding logic decides the content; the holder then mirrors it. For headers, the view
        // comes from the ArrayAdapter and must contain a TypefaceTextView with id
        // list_header_title, or the cast or lookup fails.
        View view = getView(position, null, null);
        if(getItemViewType(position) == TYPE_SECTION_HEADER){
            WeekSectionHeaderViewHolder mHolder = (WeekSectionHeaderViewHolder)holder;

            TypefaceTextView txtTitle = (TypefaceTextView) view.findViewById(R.id.list_header_title);
            mHolder.txtTitle.setText(txtTitle.getText());
        }else {
            WeekSectionViewHolder mHolder = (WeekSectionViewHolder) holder;
            TypefaceTextView noEvents = (TypefaceTextView) view.findViewById(R.id.txt_no_events);
            TypefaceTextView time = (TypefaceTextView) view.findViewById(R.id.txt_time);
            TypefaceTextView title = (TypefaceTextView) view.findViewById(R.id.txt_title);
            TypefaceTextView titleDescription = (TypefaceTextView) view.findViewById(R.id.txt_title_description);
            TypefaceTextView description = (TypefaceTextView) view.findViewById(R.id.txt_description);
            TypefaceTextView duration = (TypefaceTextView) view.findViewById(R.id.txt_duration);
            ImageView imgStudent = (ImageView) view.findViewById(R.id.img_student);
            ImageView imgGroup = (ImageView) view.findViewById(R.id.img_group);
            ImageView imgAnnotations = (ImageView) view.findViewById(R.id.img_annotations);
            ImageView imgCalendar = (ImageView) view.findViewById(R.id.img_calendar);
            ImageView imgPlanning = (ImageView) view.findViewById(R.id.img_planning);
            View groupColor = view.findViewById(R.id.view_groupcolor);

            mHolder.noEvents.setVisibility(noEvents.getVisibility());
            mHolder.groupColor.setVisibility(groupColor.getVisibility());
            mHolder.titleDescription.setVisibility(titleDescription.getVisibility());
            mHolder.description.setVisibility(description.getVisibility());
            mHolder.imgStudent.setVisibility(imgStudent.getVisibility());
            mHolder.imgGroup.setVisibility(imgGroup.getVisibility());
            mHolder.imgAnnotations.setVisibility(imgAnnotations.getVisibility());
            mHolder.imgCalendar.setVisibility(imgCalendar.getVisibility());
            mHolder.imgPlanning.setVisibility(imgPlanning.getVisibility());

            mHolder.time.setText(time.getText());
            mHolder.title.setText(title.getText());
            mHolder.titleDescription.setText(titleDescription.getText());
            mHolder.description.setText(description.getText());
            mHolder.duration.setText(duration.getText());


            // The time label's colour serves as the single accent for title, colour strip and the
            // icons, which are tinted by MULTIPLY so white icon pixels take that colour.
            int textColor = time.getCurrentTextColor();
            mHolder.time.setTextColor(textColor);
            mHolder.title.setTextColor(textColor);
            mHolder.groupColor.setBackgroundColor(textColor);
            mHolder.imgStudent.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            mHolder.imgGroup.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            mHolder.imgAnnotations.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            mHolder.imgCalendar.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            mHolder.imgPlanning.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);

            // Clicks on the displayed icons are forwarded to the matching icons of the throwaway
            // row, so any listeners the section adapter set on them still run with that row's
            // context.
            mHolder.imgGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgGroup.performClick();
                }
            });

            mHolder.imgStudent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgStudent.performClick();
                }
            });

            mHolder.imgCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgCalendar.performClick();
                }
            });

            mHolder.imgAnnotations.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgAnnotations.performClick();
                }
            });

            mHolder.imgPlanning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgPlanning.performClick();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with sections A (2 items, 1 view type) and B (3 items): position 4 is not below
        // A's size 3, so the offset becomes 2 and position 1; in B, 1 < 4 gives 2 +
        // B.getItemViewType(0).
        int sectionAdapterOffset = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0)
                return TYPE_SECTION_HEADER;
            if (position < size)
                return sectionAdapterOffset + adapter.getItemViewType(position - 1);
            sectionAdapterOffset += adapter.getViewTypeCount();
            position -= size;
        }
        // Reached only when the position lies beyond the last section.
        return -1;
    }

    @Override
    public int getItemCount() {
        int total = 0;
        // Each section counts its header even when its adapter is empty, so an empty section still
        // shows a header row.
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    public static class WeekSectionViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.txt_no_events)
        TypefaceTextView noEvents;
        @BindView(R.id.txt_time)
        TypefaceTextView time;
        @BindView(R.id.txt_title)
        TypefaceTextView title;
        @BindView(R.id.txt_title_description)
        TypefaceTextView titleDescription;
        @BindView(R.id.txt_description)
        TypefaceTextView description;
        @BindView(R.id.txt_duration)
        TypefaceTextView duration;
        @BindView(R.id.img_student)
        ImageView imgStudent;
        @BindView(R.id.img_group)
        ImageView imgGroup;
        @BindView(R.id.img_annotations)
        ImageView imgAnnotations;
        @BindView(R.id.img_calendar)
        ImageView imgCalendar;
        @BindView(R.id.img_planning)
        ImageView imgPlanning;
        @BindView(R.id.view_groupcolor)
        View groupColor;

        public WeekSectionViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public static class WeekSectionHeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.list_header_title)
        TypefaceTextView txtTitle;

        WeekSectionHeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * The adapter is stored under the section name; putting an existing name again replaces its
     * adapter but keeps its place in the map.
     */
    public void addSection(final String section, final CalendarPlannerAdapter adapter) {
        this.headers.add(section);
        this.sections.put(section, adapter);
    }

    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return section;
            if (position < size)
                return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // sectionnum counts the sections already skipped and indexes the header string for
            // this section.
            if (position == 0)
                return headers.getView(sectionnum, convertView, parent);
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    public boolean isEnabled(int position) {
        // Headers report not enabled; a position past the end yields -1 and so reports enabled.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }
}
