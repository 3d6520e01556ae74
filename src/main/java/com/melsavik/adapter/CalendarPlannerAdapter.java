/*
 * Lists a day's planner entries in a ListView, one row per CalendarEventItems, sorted in their
 * natural order when the adapter is built. getView inflates or reuses a row through its ViewHolder
 * and fills in the time, title, end time, optional annotation and description. It also sets a
 * group of icons tinted with the entry's color. Rows themselves are disabled; interaction goes
 * through the icons, which pass the row's item to an ICalendarPlannerOptionsEvents callback. An
 * item without a title turns on the no-events message instead of filling the other fields.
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

public class CalendarPlannerAdapter extends AbstractListAdapter {
	private final int layout;
	private final ICalendarPlannerOptionsEvents options;
	private final LayoutInflater mInflater;
	private final ArrayList<CalendarEventItems> items;
	public View.OnClickListener listener=null;
	/**
	 * When true, the group color strip is hidden in every row.
	 */
	private final Boolean fromGroupTab;

	public CalendarPlannerAdapter(Context context, ArrayList<CalendarEventItems> items, int layout, Boolean fromGroupTab, ICalendarPlannerOptionsEvents options) {
		super(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Sorts the caller's list in place; the adapter keeps that same list.
		Collections.sort(items);
		
		this.items = items;
		this.layout = layout;	
		this.options = options;
		this.fromGroupTab = fromGroupTab;
	}
	
	@Override
	public ArrayList<CalendarEventItems> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the entry; use getItems to reach the entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is enabled, so list selection and item clicks do not fire; only the icon
		// listeners respond.
		return false;
	}
	
	/**
	 * Required by AbstractListAdapter; does nothing here, as does scrollIdle.
	 */
	@Override
	public void setScrollStatus(boolean scrolling) {

	}
	
	@Override
	public void scrollIdle(AbsListView view) {

	}
	
	public static class ViewHolder {
		TypefaceTextView no_events;
		TypefaceTextView time;
		TypefaceTextView title;
		TypefaceTextView title_description;
		TypefaceTextView duration;
		TypefaceTextView description;
		ImageView imgStudent;
		ImageView imgGroup;
		ImageView imgCalendar;
		ImageView imgAnnotations;
		ImageView imgPlanning;
		View groupColor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try{
		ViewHolder holder = null;

		// Views without a holder tag are inflated, and their child views are looked up once.
		if (view == null || ((view != null) && (view.getTag() == null))) {
			view = mInflater.inflate(layout, null);

			holder = new ViewHolder();
			holder.no_events = (TypefaceTextView) view.findViewById(R.id.txt_no_events);
			holder.time = (TypefaceTextView) view.findViewById(R.id.txt_time);
			holder.title = (TypefaceTextView) view.findViewById(R.id.txt_title);
			holder.title_description = (TypefaceTextView) view.findViewById(R.id.txt_title_description);
			holder.description = (TypefaceTextView) view.findViewById(R.id.txt_description);
			holder.duration = (TypefaceTextView) view.findViewById(R.id.txt_duration);
			holder.imgStudent = (ImageView) view.findViewById(R.id.img_student);
			holder.imgGroup = (ImageView) view.findViewById(R.id.img_group);
			holder.imgCalendar = (ImageView) view.findViewById(R.id.img_calendar);
			holder.imgAnnotations = (ImageView) view.findViewById(R.id.img_annotations);
			holder.imgPlanning = (ImageView) view.findViewById(R.id.img_planning);
			holder.groupColor = view.findViewById(R.id.view_groupcolor);

			view.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView
			// and the ImageView.
			holder = (ViewHolder) view.getTag();
		}

		final CalendarEventItems item = items.get(position);

		if (item != null) {
			
			if (fromGroupTab) {
				holder.groupColor.setVisibility(View.GONE);	
			} else {
				holder.groupColor.setVisibility(View.VISIBLE);
			}

			// A null title marks the placeholder row: the no-events text is shown, and the other
			// fields keep what the recycled view held.
			if (item.getItemTitle()==null) {
				holder.no_events.setVisibility(View.VISIBLE);
			} else {
				holder.no_events.setVisibility(View.GONE);
				holder.time.setText(item.getItemStartTime());
				holder.title.setText(item.getItemTitle());
				// A non-empty classroom is appended to the title in parentheses.
				if(item.getItemClassroom()!=null&&!item.getItemClassroom().isEmpty()) {
					holder.title.setText(item.getItemTitle() + " (" + item.getItemClassroom() + ")");
				}
				int color;
				
				// Color 0 means unset and falls back to black. The result tints the time, title,
				// color strip and icons.
				if (item.getItemColor() == 0) {
					color = context.getResources().getColor(R.color.additio_new_black);
				} else {
					color = item.getItemColor();
				}

				holder.time.setTextColor(color);
				holder.title.setTextColor(color);
				holder.groupColor.setBackgroundColor(color);

				// A description shows both the annotation title and the description text, with
				// doubled line breaks collapsed: "a\n\nb" becomes "a\nb".
				if (item.getItemDescription() != null) {
					holder.title_description.setVisibility(View.VISIBLE);
					holder.title_description.setText(item.getItemAnnotationTitle().trim());					
					holder.description.setVisibility(View.VISIBLE);
					holder.description.setText(item.getItemDescription().replace("\n\n", "\n").trim());
				} else {
					holder.title_description.setVisibility(View.GONE);
					holder.description.setVisibility(View.GONE);
				}

				// The duration field shows the item's end time.
				holder.duration.setText((item.getItemEndTime()));
				// MULTIPLY tints the icon drawings with the entry color.
				holder.imgStudent.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				holder.imgGroup.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				holder.imgAnnotations.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				holder.imgCalendar.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				holder.imgPlanning.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				holder.groupColor.setBackgroundColor(color);
				

				// Both the calendar icon and the annotation icon depend on the event id.
				if(item.getItemEventId()!=null) {
					holder.imgCalendar.setVisibility(View.VISIBLE);
				}else{
					holder.imgCalendar.setVisibility(View.GONE);
				}

				if(item.getItemStudentId()!=null) {
					holder.imgStudent.setVisibility(View.VISIBLE);
				}else{
					holder.imgStudent.setVisibility(View.GONE);
				}

				if(item.getItemGroupId()!=null) {
					holder.imgGroup.setVisibility(View.VISIBLE);
				}else{
					holder.imgGroup.setVisibility(View.GONE);
				}

				if(item.getItemEventId()!=null) {
					holder.imgAnnotations.setVisibility(View.VISIBLE);
				}else{
					holder.imgAnnotations.setVisibility(View.GONE);
				}

				if(item.getItemPlanningId()!=null) {
					holder.imgPlanning.setVisibility(View.VISIBLE);
				}else{
					holder.imgPlanning.setVisibility(View.GONE);
				}

				// Each listener captures this row's item, so a recycled view reports the entry it
				// was last bound to.
				holder.imgGroup.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						options.onClickGroup(v, item);
					}
				});

				holder.imgStudent.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						options.onClickStudent(v, item);
					}
				});
				
				holder.imgCalendar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						options.onClickCalendar(v, item);
					}
				});

				holder.imgAnnotations.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						options.onClickAnnotation(v, item);
					}
				});
				
				holder.imgPlanning.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						options.onClickPlanning(v, item);
					}
				});
			}
		}

		return view;
		
	} catch (Exception e) {
		// Any error while binding is printed, and the view as far as built is returned.
		e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Callbacks for the five icons, each given the clicked view and its entry.
	 */
	public interface ICalendarPlannerOptionsEvents{
		public void onClickGroup(View v, CalendarEventItems item);
		
		public void onClickStudent(View v, CalendarEventItems item);
		
		public void onClickCalendar(View v, CalendarEventItems item);

		public void onClickAnnotation(View v, CalendarEventItems item);
		
		public void onClickPlanning(View v, CalendarEventItems item);
	}
}
