/*
 * Sorts the caller's list of calendar event items in place and binds each one to a row of the
 * given layout. getView builds a ViewHolder for a new row, or reuses the one stored as the row's
 * tag, then fills in the time, end time, title with optional classroom, time left and description.
 * It tints the texts, color bar and icons with the item's color and shows an icon for each linked
 * student, group, planning or annotation. Taps on those icons go, with the bound item, to the
 * options callbacks. Any exception while binding is printed, and the row is returned as far as it
 * got.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implement and inflate the list of elements
 */

public class TodayListAdapter extends AbstractListAdapter {
	/**
	 * Layout resource inflated for every new row.
	 */
	private final int layout;
	private final LayoutInflater mInflater;
	private final ArrayList<CalendarEventItems> items;
	/**
	 * Receives each icon tap together with the item of the tapped row.
	 */
	private final CalendarPlannerAdapter.ICalendarPlannerOptionsEvents options;


	public View.OnClickListener listener;

	/**
	 * ViewHolder use to inflate the desired layout into a row
	 */

	public static class ViewHolder {
		/**
		 * Child views are looked up once when a row is inflated, so rebinding a recycled row skips
		 * findViewById.
		 */
		View groupColor;
		TypefaceTextView time;
		TypefaceTextView timeLeft;
		TypefaceTextView title;
		TypefaceTextView title_description;
		TypefaceTextView description;
		TypefaceTextView duration;
		ImageView imgStudent;
		ImageView imgGroup;
		ImageView imgPlanning;
		ImageView imgCalendar;
		ImageView imgAnnotations;

	}

	@Override
	public ArrayList<CalendarEventItems> getItems() {
		// Returns the stored list itself, already sorted by the constructor; callers reach the
		// event objects through it because getItem yields only the position.
		return this.items;
	}

	/**
	 * Calls superclass constructor and initializes the LayoutInflater service so
	 * that we can inflate the desired layout when calling getView()
	 * @param context
	 *            Context
	 * @param items
	 *            List of CalendarEventItems for populate the list(gridview)
	 */

	public TodayListAdapter(Context context,
			ArrayList<CalendarEventItems> items, int layout, CalendarPlannerAdapter.ICalendarPlannerOptionsEvents options) {
		super(context);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The items must be Comparable; sorting here reorders the caller's own list, since the
		// same reference is kept in items.
		Collections.sort(items);

		this.items = items;
		this.layout = layout;
		this.options = options;
	}

	/**
	 * Returns the number of elements of the List
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the position itself as the item.
	 */
	@Override
	public Object getItem(final int position) {
		return position;
	}

	/**
	 * Return the id of the position "position" in the list.
	 */
	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * Rows are not selectable.
	 */
	@Override
	public boolean isEnabled(final int i) {
		return false;
	}

	/**
	 * Implement the inflate of the datas of each element
	 */
	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		try {
			final ViewHolder holder;
			// A recycled view with no holder tag is treated like no view and inflated fresh, so
			// the cast below only meets rows this adapter tagged.
			if (view == null || view.getTag() == null) {
				view = mInflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.timeLeft = view.findViewById(R.id.txt_time_to_start);
				holder.time = view.findViewById(R.id.txt_time);
				holder.title = view.findViewById(R.id.txt_title);
				holder.title_description = view.findViewById(R.id.txt_title_description);
				holder.description = view.findViewById(R.id.txt_description);
				holder.duration = view.findViewById(R.id.txt_duration);
				holder.imgStudent = view.findViewById(R.id.img_student);
				holder.imgGroup = view.findViewById(R.id.img_group);
				holder.imgPlanning = view.findViewById(R.id.img_planning);
				holder.imgCalendar = view.findViewById(R.id.img_calendar);
				holder.imgAnnotations = view.findViewById(R.id.img_annotations);
				holder.groupColor = view.findViewById(R.id.view_groupcolor);

				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}
			final CalendarEventItems item = items.get(position);
			// A null entry leaves the row showing whatever the recycled view last held.
			if (item != null) {
				holder.time.setText(item.getItemStartTime());
				holder.duration.setText(item.getItemEndTime());
				holder.title.setText(item.getItemTitle());

				// The classroom is appended only when non-empty, e.g. title "Math" and classroom
				// "B12" give "Math (B12)".
				if (item.getItemClassroom() != null && !item.getItemClassroom().isEmpty()) {
					holder.title.setText(item.getItemTitle() + " (" + item.getItemClassroom() + ")");
				}
				// Visibility is set in both branches because a reused row keeps the state of the
				// item it showed before.
				if (item.getItemTimeLeft() != null && !item.getItemTimeLeft().isEmpty()) {
					holder.timeLeft.setVisibility(View.VISIBLE);
					holder.timeLeft.setText(item.getItemTimeLeft());
				} else {
					holder.timeLeft.setVisibility(View.GONE);
				}
				int color;
				// A color of 0 means none was set and falls back to medium gray; any other value
				// is used as the ARGB color, so fully transparent black cannot be chosen.
				if (item.getItemColor() == 0) {
					color = context.getResources().getColor(R.color.textcolor_medium_gray);
				} else {
					color = item.getItemColor();
				}
				holder.time.setTextColor(color);
				holder.title.setTextColor(color);
				holder.groupColor.setBackgroundColor(color);

				// Only the description decides whether both the annotation title and the
				// description show; both are trimmed.
				if (item.getItemDescription() != null) {
					holder.title_description.setVisibility(View.VISIBLE);
					holder.title_description.setText(item.getItemAnnotationTitle().trim());

					holder.description.setVisibility(View.VISIBLE);
					holder.description.setText(item.getItemDescription().trim());
				} else {
					holder.title_description.setVisibility(View.GONE);
					holder.description.setVisibility(View.GONE);
				}

				// MULTIPLY tints each icon with the row color.
				holder.imgStudent.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				holder.imgGroup.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				holder.imgPlanning.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				holder.imgAnnotations.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				holder.imgCalendar.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

				holder.groupColor.setBackgroundColor(color);

				// The calendar icon is always hidden here, though it still gets a listener below.
				holder.imgCalendar.setVisibility(View.GONE);


				// Each icon shows only when its matching id is non-null.
				if (item.getItemStudentId() != null) {
					holder.imgStudent.setVisibility(View.VISIBLE);
				} else {
					holder.imgStudent.setVisibility(View.GONE);
				}
				if (item.getItemGroupId() != null) {
					holder.imgGroup.setVisibility(View.VISIBLE);
				} else {
					holder.imgGroup.setVisibility(View.GONE);
				}
				if (item.getItemPlanningId() != null) {
					holder.imgPlanning.setVisibility(View.VISIBLE);
				} else {
					holder.imgPlanning.setVisibility(View.GONE);
				}
				if (item.getItemAnnotationId() != null) {
					holder.imgAnnotations.setVisibility(View.VISIBLE);
				} else {
					holder.imgAnnotations.setVisibility(View.GONE);
				}
				// New listeners are set on every bind so they capture the current item; a recycled
				// row would otherwise report taps for the item it showed first.
				holder.imgGroup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						options.onClickGroup(v, item);
					}
				});

				holder.imgStudent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						options.onClickStudent(v, item);
					}
				});

				holder.imgCalendar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						options.onClickCalendar(v, item);
					}
				});

				holder.imgAnnotations.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						options.onClickAnnotation(v, item);
					}
				});

				holder.imgPlanning.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						options.onClickPlanning(v, item);
					}
				});

			}
		} catch (final Exception e) {
			// Binding errors are only printed; the view is returned partly filled, or as passed in
			// if inflation itself failed.
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * No scroll handling is needed for this list.
	 */
	@Override
	public void scrollIdle(AbsListView view) {

	}

	@Override
	public void setScrollStatus(boolean status) {

	}
}
