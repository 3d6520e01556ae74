/*
 * Shows TabListItem rows with a coloured title, a colour strip, an optional checkbox and a summary
 * of how many of the tab's columns are selected. It passes the same list to SearchableListAdapter,
 * but getCount, getItems and getView read this class's items field directly. Checkbox changes go
 * to an external listener set through setCheckBoxOnCheckedChangeListener, and each checkbox's tag
 * carries its tab id for that listener.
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
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class TabListAdapter extends SearchableListAdapter<TabListItem> {
	private final int layout;
	private final LayoutInflater mInflater;
	private final ArrayList<TabListItem> items;
	private final Context mContext;
	public View.OnClickListener listener;
	private final Boolean withCheckBoxes;
	/**
	 * Hides the column summary block when false; the four-argument constructor sets it to true.
	 */
	private final Boolean showSelectedColumns;

	public TabListAdapter(Context context, ArrayList<TabListItem> items, int layout, Boolean withCheckBoxes) {
		this(context, items, layout, withCheckBoxes, true );
	}

	public TabListAdapter(Context context, ArrayList<TabListItem> items, int layout, Boolean withCheckBoxes, Boolean showSelectedColumns) {
		super(context, items);
		this.mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.layout = layout;
		this.withCheckBoxes = withCheckBoxes;
		this.showSelectedColumns = showSelectedColumns;
	}

	@Override
	public ArrayList<TabListItem> getItems() {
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
				holder.title = (TypefaceTextView) vi.findViewById(R.id.tv_title);
				holder.viewColor = vi.findViewById(R.id.view_group_color);
				holder.cbSelected = (CheckBox) vi.findViewById(R.id.cb_selected);

				holder.ivRight = (ImageView) vi.findViewById(R.id.iv_right);
				holder.selectedColumnsSize = (TypefaceTextView) vi.findViewById(R.id.tv_columns_selected);
				holder.rlSelectedColumns = (ViewGroup) vi.findViewById(R.id.rl_selected_columns);

				// Both flags are fixed for the adapter's lifetime, so visibility is set only when
				// a row is inflated, and recycled rows keep it.
				if (!withCheckBoxes) {
					holder.cbSelected.setVisibility(View.GONE);
				}

				if( !showSelectedColumns ) {
					holder.rlSelectedColumns.setVisibility(View.GONE);
				}

				vi.setTag(holder);

			}

			final TabListItem item = items.get(position);

			if (item != null) {
				holder.setId(item.getId());

				// Tagging the checkbox with the tab id lets the shared change listener tell which
				// tab changed.
				holder.cbSelected.setTag(item.getId());

				holder.title.setText(item.getTitle());
				holder.title.setTextColor(item.getColor());
				holder.viewColor.setBackgroundColor(item.getColor());

				if (withCheckBoxes) {
					// The listener is detached while the stored state is restored, so rebinding a
					// recycled row does not report a change that the user never made.
					holder.cbSelected.setOnCheckedChangeListener(null);
					holder.cbSelected.setChecked(item.getSelected());
					holder.cbSelected.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
				}

				// The checkbox background is tinted with the tab's colour on every bind, even when
				// the checkbox is hidden; mutate keeps the tint from reaching other checkboxes
				// that share the drawable.
				Drawable background = holder.cbSelected.getBackground();

				if (background != null) {
					background.mutate().setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
				}

				int numColumnsSelected = ColumnConfigListItem.getSelectedCount(item.getColumnConfigListItemList());

				// The order of these checks decides the text. An empty column list shows "any
				// columns" and hides the arrow. Then come none selected, all selected, exactly
				// one, and otherwise a count. For example, 5 columns with 3 selected formats 3
				// into the plural string, and 1 column with 1 selected hits "all" before the
				// single-column branch.
				if (item.getColumnConfigListItemList().size() == 0) {
					holder.selectedColumnsSize.setText(mContext.getResources().getString(R.string.copyGroupStructure_selectedAnyColumns));
					// INVISIBLE rather than GONE keeps the arrow's space in the layout.
					holder.ivRight.setVisibility(View.INVISIBLE);
				} else if (numColumnsSelected == 0) {
					holder.selectedColumnsSize.setText(mContext.getResources().getString(R.string.copyGroupStructure_noColumns));
					holder.ivRight.setVisibility(View.VISIBLE);
				} else if (item.getColumnConfigListItemList().size() == numColumnsSelected) {
					holder.selectedColumnsSize.setText(mContext.getResources().getString(R.string.copyGroupStructure_selectedAllColumns));
					holder.ivRight.setVisibility(View.VISIBLE);
				} else if (numColumnsSelected == 1) {
					String selectedColumnsText = mContext.getResources().getString(R.string.copy_group_structure_dialog_selected_1_columns);
					selectedColumnsText = String.format(selectedColumnsText, 1);
					holder.selectedColumnsSize.setText(selectedColumnsText);

					holder.ivRight.setVisibility(View.VISIBLE);
				} else {
					String selectedColumnsText = mContext.getResources().getString(R.string.copyGroupStructure_selectedColumns);
					selectedColumnsText = String.format(selectedColumnsText, numColumnsSelected);
					holder.selectedColumnsSize.setText(selectedColumnsText);

					holder.ivRight.setVisibility(View.VISIBLE);
				}

				// A selected tab gets dark summary text and an arrow tinted with the tab colour;
				// an unselected one greys both out.
				if (item.getSelected()) {
					holder.selectedColumnsSize.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));
					holder.ivRight.setColorFilter(item.getColor(),
							PorterDuff.Mode.MULTIPLY);
				} else {
					holder.selectedColumnsSize.setTextColor(mContext.getResources().getColor(R.color.background_darkgray));
					holder.ivRight.setColorFilter(mContext.getResources().getColor(R.color.background_darkgray),
							PorterDuff.Mode.MULTIPLY);
				}
			}
			return vi;
		} catch (Exception e) {
			e.printStackTrace();
			return vi;
		}
	}

	/**
	 * Caches the row's child views and is stored as the row tag; id records the tab id last bound
	 * to the row.
	 */
	static public class ViewHolder {
		Long id;

		CheckBox cbSelected;
		TypefaceTextView title;
		View viewColor;

		ImageView ivRight;
		ViewGroup rlSelectedColumns;

		TypefaceTextView selectedColumnsSize;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public CheckBox getCbSelected() {
			return cbSelected;
		}

		public void setCbSelected(CheckBox cbSelected) {
			this.cbSelected = cbSelected;
		}

		public View getViewColor() {
			return viewColor;
		}

		public void setViewColor(View viewColor) {
			this.viewColor = viewColor;
		}
	}

	/**
	 * Null until set, in which case binding installs no change listener.
	 */
	private CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener;

	/**
	 * The listener is read at each bind, so rows bound before this call keep the old one until
	 * they are rebound, for example by notifyDataSetChanged.
	 */
	public void setCheckBoxOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) 
	{
		checkBoxOnCheckedChangeListener = listener;
	}

	@Override
	public void setScrollStatus(boolean scrollingList) {

	}

	@Override
	public void scrollIdle(AbsListView listView) {

	}

}
