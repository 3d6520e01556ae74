/*
 * Binds a list of Student objects to rows that show the full name, a rounded photo and one small
 * coloured tag per group membership, and filters that list by surname. Two list references are
 * kept. originalItems is the full set. filteredItems is what getCount, getItems and getView read.
 * Both start as the same list given to the constructor. The filter builds a new list from
 * originalItems on the Filter's worker thread, and publishResults swaps it into filteredItems and
 * refreshes the list. getItem and getItemId return the position itself, so callers reach the
 * Student through getItems().
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavik.additio.R;
import com.melsavik.helper.ImageHelper;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;

import java.util.ArrayList;

public class StudentListWithGroupsAdapter extends AbstractListAdapter implements Filterable {
	private final int layout;
	private final LayoutInflater mInflater;
	private final Context context;
	public View.OnClickListener listener;
	/**
	 * Full, unfiltered set; every filter pass reads from here, so widening the query after
	 * narrowing it brings rows back.
	 */
	protected ArrayList<Student> originalItems;
	protected ArrayList<Student> filteredItems;

	public StudentListWithGroupsAdapter(Context context, ArrayList<Student> items, int layout) {
		super(context);
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.originalItems = items;
		this.filteredItems = items;
		this.layout = layout;
	}

	@Override
	public ArrayList<Student> getItems() {
		return filteredItems;
	}

	@Override
	public int getCount() {
		return filteredItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the boxed position, not the Student.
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

			// Only rows carrying a ViewHolder tag are reused; any other row is replaced by a
			// freshly inflated one with no parent.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				vi = mInflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.groups = (LinearLayout) vi.findViewById(R.id.ll_groups);
				holder.name = (TextView) vi.findViewById(R.id.tv_name);
				holder.photo = (ImageView) vi.findViewById(R.id.iv_photo);
				vi.setTag(holder);
			}

			final Student item = filteredItems.get(position);

			if (item != null) {
				holder.setId(item.getId());

				final String name = item.getName() + " " + item.getSurname();
				holder.name.setText(name);

				if (item.getPicture() != null) {
					holder.photo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					holder.photo.setImageBitmap(ImageHelper.getRoundBitmap(ImageHelper.byteArrayToBitmap(item.getPicture())));
				} else {
					holder.photo.setImageBitmap(null);
				}

				// A recycled row still holds the group tags of the student it showed before, so
				// they are cleared before this student's are added.
				holder.groups.removeAllViews();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				item.resetStudentGroupList();
				for (StudentGroup studentGroup : item.getStudentGroupList()) {
					// Each group gets its own small inflated view, and its title text and colour
					// strip both use the group's RGB colour.
					FrameLayout view = (FrameLayout) inflater.inflate(R.layout.list_item_small_group, null);
					TextView name_text = (TextView) view.findViewById(R.id.tv_title);
					name_text.setText(studentGroup.getGroup().getTitle());
					name_text.setTextColor(studentGroup.getGroup().getRGBColor());

					View color = view.findViewById(R.id.view_group_color);
					color.setBackgroundColor(studentGroup.getGroup().getRGBColor());

					holder.groups.addView(view);
				}
			}

			return vi;
		} catch (Exception e) {
			e.printStackTrace();
			return vi;
		}
	}

	/**
	 * Caches the row's child views and is stored as the row's tag; id records the id of the
	 * student last bound to it.
	 */
	static public class ViewHolder {
		Long id;
		TextView name;
		ImageView photo;
		LinearLayout groups;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

	}

	@Override
	public Filter getFilter() {

		return new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// Runs on the UI thread and replaces the reference rather than copying, so
				// getCount and getView see the new set once notifyDataSetChanged fires.
				filteredItems = (ArrayList<Student>) results.values;
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<Student> FilteredArrayNames = new ArrayList<Student>();

				// If originalItems is null, a copy of the current filteredItems becomes the full
				// set before matching.
				if (originalItems == null)
					originalItems = new ArrayList<Student>(filteredItems);

				// A null or empty query publishes originalItems itself, restoring every row.
				if (constraint == null || constraint.length() == 0) {

					results.count = originalItems.size();
					results.values = originalItems;
				} else {
					// Case-insensitive substring match on surname only: for example, the query
					// "Ar" becomes "ar" and keeps a student with surname "Garcia".
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < originalItems.size(); i++) {
						String data = originalItems.get(i).getSurname();
						if (data.toLowerCase().contains(constraint.toString())) {
							FilteredArrayNames.add(originalItems.get(i));
						}
					}
					results.count = FilteredArrayNames.size();
					results.values = FilteredArrayNames;
				}
				return results;
			}
		};
	}

	@Override
	public void setScrollStatus(boolean scrollingList) {

	}

	@Override
	public void scrollIdle(AbsListView listView) {

	}
}
