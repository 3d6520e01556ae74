/*
 * Flattens several child adapters into one list, with a header row before each section drawn from
 * a string adapter on a caller-supplied layout. Positions are resolved by walking the sections in
 * insertion order and subtracting each section's item count plus one. Header rows take view type
 * 0, and child types are offset by 1 plus the type counts of all earlier sections.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeekSectionListAdapter extends BaseAdapter {
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;

	public WeekSectionListAdapter(Context context, int layout) {
		// ArrayAdapter with only a layout needs that layout's root to be a TextView, which
		// receives each section name.
		headers = new ArrayAdapter<String>(context, layout);
	}

	/**
	 * Adding a name twice replaces that section's adapter in place while adding a second header
	 * entry.
	 */
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (final Adapter adapter : sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers plus every type of every section; e.g. two single-type sections
		// give 3.
		int total = 1;
		for (final Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (final Object section : sections.keySet()) {
			final Adapter adapter = sections.get(section);
			final int size = adapter.getCount() + 1;

			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				// Example: with sections of 2 and 1 items, position 1 is the first section's item
				// 0 and returns 1 + its child type.
				return type + adapter.getItemViewType(position - 1);
			}

			position -= size;
			type += adapter.getViewTypeCount();
		}
		// -1 marks a position past the end; getItem and getView return null there.
		return -1;
	}

	@Override
	public boolean isEnabled(final int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public Object getItem(int position) {
		for (final Object section : sections.keySet()) {
			final Adapter adapter = sections.get(section);
			final int size = adapter.getCount() + 1;

			if (position == 0) {
				return section;
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}

			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		int sectionPosition = 0;
		for (final Object section : sections.keySet()) {
			final Adapter adapter = sections.get(section);
			final int size = adapter.getCount() + 1;

			if (position == 0) {
				// sectionPosition counts the sections skipped, which is this header's index in
				// headers.
				return headers.getView(sectionPosition, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}

			position -= size;
			sectionPosition++;
		}
		return null;
	}
}
