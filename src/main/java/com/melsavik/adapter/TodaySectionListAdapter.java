/*
 * Joins several child adapters into one flat list in which each section starts with a header row
 * drawn from a string adapter on list_header_today. Sections keep insertion order. Every lookup
 * walks them, subtracting each section's size (its items plus one header) until the position falls
 * inside one. Header rows use view type 0, and each section's own types are shifted past those of
 * earlier sections so they never collide.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.melsavik.additio.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class TodaySectionListAdapter extends BaseAdapter {
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;

	public TodaySectionListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header_today);
	}

	/**
	 * Adding a name twice replaces that section's adapter in its first place, while the header
	 * list gets a second entry.
	 */
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (final Adapter adapter : sections.values()) {
			// Example: sections of 3 and 0 items give 4 + 1 = 5 rows.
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
		int typeOffset = TYPE_SECTION_HEADER + 1; // item types start after the header type
		for (final String section : sections.keySet()) {
			final Adapter adapter = sections.get(section);
			final int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				// Example: section A with 2 items and B with 1, each with one type; position 4
				// skips A's 3 rows, lands on B's item 0 and returns offset 2 plus 0.
				return typeOffset + adapter.getItemViewType(position - 1);
			}
			position -= size;
			typeOffset += adapter.getViewTypeCount();
		}
		// -1 means the position lies past the last section.
		return -1;
	}

	@Override
	public boolean isEnabled(final int position) {
		// Header rows are never selectable.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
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
		int secCount = 0;
		for (final Object section : sections.keySet()) {
			final Adapter adapter = sections.get(section);
			final int size = adapter.getCount() + 1;
			if (position == 0) {
				// secCount counts the sections already passed, which is this section's index in
				// the headers adapter.
				return headers.getView(secCount, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
			secCount++;

		}
		return null;
	}

}
