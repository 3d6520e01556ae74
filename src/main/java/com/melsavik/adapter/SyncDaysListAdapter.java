/*
 * Lists sync period choices as "N day(s)" rows with an optional checkbox. withCheckBoxes is fixed
 * at construction: when true, the checkbox is tinted and shown once when a row is inflated, and
 * its checked state is refreshed from the item on every bind. The row's ViewHolder keeps the
 * item's day count, which getValue exposes from the row tag.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class SyncDaysListAdapter extends AbstractListAdapter {
	private final int layout;
	private final LayoutInflater mInflater;
	private final ArrayList<SyncDaysListItem> items;
	public View.OnClickListener listener;
	private final Boolean withCheckBoxes;

	public SyncDaysListAdapter(Context context, ArrayList<SyncDaysListItem> items, int layout,
			Boolean withCheckBoxes) {
		super(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.layout = layout;
		this.withCheckBoxes = withCheckBoxes;
	}

	@Override
	public ArrayList<SyncDaysListItem> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public boolean isEnabled(int arg0) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		try {
			ViewHolder holder;

			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				vi = mInflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.name = (TypefaceTextView) vi.findViewById(R.id.tv_name);
				holder.cbSelected = (CheckBox) vi.findViewById(R.id.cb_selected);

				// Styling happens only on inflation because recycled rows keep it. mutate gives
				// this checkbox its own drawable state, so the tint does not spread to other views
				// sharing the drawable.
				if (withCheckBoxes) {
					holder.cbSelected.getBackground().mutate().setColorFilter(context.getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);
					holder.cbSelected.setVisibility(View.VISIBLE);
				}

				vi.setTag(holder);
			}

			final SyncDaysListItem item = items.get(position);

			if (item != null) {
				// Kept on the holder so code holding the row can read the day count without the
				// list.
				holder.value = item.getSyncDays();

				// Only counts above 1 take the plural string: 1 gives "1 " plus R.string.day, 3
				// gives "3 " plus R.string.days, and 0 or negative values also get the singular.
				holder.name.setText(String.format("%s %s", item.getSyncDays(), item.getSyncDays()>1?context.getString(R.string.days):context.getString(R.string.day)));
				if (withCheckBoxes) {
					holder.cbSelected.setChecked(item.getSelected());
				}
			}

			return vi;
		} catch (Exception e) {
			e.printStackTrace();
			return vi;
		}
	}

	static public class ViewHolder {
		int value;

		TypefaceTextView name;
		CheckBox cbSelected;

		public int getValue() {
			return value;
		}
	}

	@Override
	public void setScrollStatus(boolean scrollingList) {

	}

	@Override
	public void scrollIdle(AbsListView listView) {

	}
}
