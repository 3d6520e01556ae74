/*
 * Binds MarkTypeValueListItem rows into list views. Each row shows its name, an optional icon
 * looked up by drawable resource name, and a gray background when it is selected or white
 * otherwise. The ViewHolder stored as each view's tag carries the row's id, numeric value and
 * MarkTypeValue, so code that holds the view can read them from the tag. Text, background and icon
 * are set again on every bind, and views are recycled through the tag. Resource lookups use the
 * context field inherited from AbstractListAdapter.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.model.MarkTypeValue;

import java.util.ArrayList;

public class MarkTypeValueListAdapter extends AbstractListAdapter {

	public View.OnClickListener				listener;
	private final LayoutInflater			mInflater;
	/**
	 * Kept by reference; a change to a row's selected flag shows only after the rows are bound
	 * again.
	 */
	private final ArrayList<MarkTypeValueListItem>	items;
	private final int						layout;

	public MarkTypeValueListAdapter(Context context, ArrayList<MarkTypeValueListItem> objects, int layout) {

		super(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = objects;
		this.layout = layout;
	}

	@Override
	public ArrayList<MarkTypeValueListItem> getItems() {

		return items;
	}

	@Override
	public boolean isEnabled(int position) {

		return true;
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns the position, not the row; use getItems() to get the item itself.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public void setScrollStatus(boolean isScrolling) {

	}

	@Override
	public void scrollIdle(AbsListView view) {

	}

	/**
	 * Rellena la vista para la grilla.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder item = null;
		int resId = 0;

		try {
			// Only views that already carry a holder tag are reused; otherwise a new view is
			// inflated without a parent.
			if (convertView != null && convertView.getTag() != null) {
				item = (ViewHolder) convertView.getTag();
			} else {
				vi = mInflater.inflate(layout, null);
				item = new ViewHolder();

				item.value = (TypefaceTextView) vi.findViewById(R.id.txt_value);
				item.icon = (ImageView) vi.findViewById(R.id.iv_icon);
				vi.setTag(item);

			}

			MarkTypeValueListItem row = items.get(position);
			if (row != null) {
				// Set on every bind, so a recycled view never keeps the highlight of the row it
				// showed before.
				vi.setBackgroundColor(row.isSelected() ? context.getResources().getColor(R.color.background_transparent_gray) : Color.WHITE);
				item.setId(row.getId());
				item.setNumericValue(row.getNumericValue());
				item.value.setText(row.getName());
				item.markTypeValue = row.getMarkTypeValue();

				// A null or empty icon name hides the icon entirely. A non-empty name that matches
				// no drawable still leaves the icon view visible, but with no image.
				if (row.getIcon() != null && !row.getIcon().isEmpty()) {
					item.icon.setVisibility(View.VISIBLE);
					// The icon is stored as a drawable resource name and resolved at bind time. A
					// result of 0 means no such drawable exists, and the image is then cleared.
					resId = context.getResources().getIdentifier(row.getIcon(), "drawable", context.getPackageName());
					if (resId > 0) {
						item.icon.setImageDrawable(context.getResources().getDrawable(resId));
					} else {
						item.icon.setImageDrawable(null);
					}
					item.value.setGravity(Gravity.LEFT);
				} else {
					item.icon.setVisibility(View.GONE);
				}

			}
		} catch (Exception e) {
			// Binding errors are only logged, and the view is returned as far as it got.
			e.printStackTrace();
		}

		return vi;
	}

	/**
	 * Besides the views, it holds copies of the bound row's data so that code working with the
	 * view can read it through the view's tag.
	 */
	public static class ViewHolder {
		TypefaceTextView		value;
		Long					id;
		ImageView				icon;
		Double					numericValue;
		MarkTypeValue			markTypeValue;

		public Long getId() {

			return id;
		}

		public void setId(Long id) {

			this.id = id;
		}

		public Double getNumericValue() {

			return numericValue;
		}

		public void setNumericValue(Double numericValue) {

			this.numericValue = numericValue;
		}

		public MarkTypeValue getMarkTypeValue() {

			return markTypeValue;
		}

	}
}
