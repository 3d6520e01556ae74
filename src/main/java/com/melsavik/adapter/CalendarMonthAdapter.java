/*
 * Builds the cells of a month grid for an Android GridView. refreshDays walks every date from the
 * start of the week that holds the 1st to the end of the week that holds the last day, storing
 * each date key in order with a holiday flag. getView inflates or reuses a cell and styles it
 * through initializeCalendarMonthDayView. The week start and whether weekends are hidden come from
 * stored settings read once in the constructor. Event rows come from setItems, indexed by the same
 * position as the dates, and clicks go to an ICalendarMonthOptionsEvents callback. Cell size
 * depends on the screen size set by the two setters and on the week count that refreshDays
 * computes.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.Helper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Holiday;
import com.melsavik.model.HolidayDao;
import com.melsavik.model.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CalendarMonthAdapter extends BaseAdapter {
	/**
	 * Calendar for the month on display; refreshDays replaces it, and isCurrentMonthDate uses it
	 * to gray out days of neighbouring months.
	 */
	private GregorianCalendar month;

	private final Context context;
	/**
	 * Event lists per grid position: index i holds the events of the i-th date key of dayString.
	 * refreshDays clears it.
	 */
	private final List<List<CalendarEventItems>> items;
	private final DateFormat dateFormat;
	/**
	 * Date of the calendar passed to the constructor, in DATE_FORMAT; the cell whose key equals it
	 * is drawn with the today colors.
	 */
	private final String currentDateString;

	private HolidayDao holidayDao;

	/**
	 * Number of grid rows, daysInCalendar / 7; the available height is divided among them.
	 */
	private int maxWeeknumber;

	private int screenWidth = 0;
	private int screenHeight = 0;

	private Boolean startOnMonday = true;
	private Boolean hideWeekends = false;
	/**
	 * Columns in the grid: 7, or 5 when weekends are hidden.
	 */
	private int numWeekDays = 7;

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Date keys in DATE_FORMAT mapped to whether they fall inside a holiday. As a TreeMap with
	 * yyyy-MM-dd keys, it keeps them in chronological order, and that order defines each cell's
	 * position.
	 */
	private final Map<String, Boolean> dayString;
	private final ICalendarMonthOptionsEvents options;

	public CalendarMonthAdapter(Context context, GregorianCalendar monthCalendar, ICalendarMonthOptionsEvents options) {
		this.context = context;
		this.dayString = new TreeMap<String, Boolean>();

		DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
		// Obtain user settings

		if (daoSession != null) {
			String mondayFirstWeekDay = Settings.getMondayFirstWeekDay(daoSession).getValue();
			// A missing setting value counts as true, so weeks start on Monday by default.
			startOnMonday = mondayFirstWeekDay == null || mondayFirstWeekDay.equals("true");

			String hideWeekendsSetting = Settings.getHideWeekends(daoSession).getValue();
			// Same default as above: a missing value hides weekends. Without a DAO session both
			// flags keep their field defaults and no holiday DAO is set.
			hideWeekends = (hideWeekendsSetting == null || hideWeekendsSetting.equals("true")) ? true : false;

			this.holidayDao = daoSession.getHolidayDao();
		}

		if (hideWeekends) {
			numWeekDays = 5;
		}

		this.month = (GregorianCalendar) monthCalendar.clone();
		this.items = new ArrayList<List<CalendarEventItems>>();
		this.dateFormat = new SimpleDateFormat(DATE_FORMAT);
		this.currentDateString = dateFormat.format(this.month.getTime());
		
		this.options = options;
		
		// Fills dayString and maxWeeknumber. It stores the caller's calendar object itself, not
		// the clone made above.
		refreshDays(monthCalendar);
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	/**
	 * Pads one-character item dates with a leading zero (5 becomes 05), changing the passed items
	 * in place, then copies the lists by reference. Call it after refreshDays, which clears them.
	 */
	public void setItems(List<List<CalendarEventItems>> items) {
		this.items.clear();
		for (int i = 0; i != items.size(); i++) {
			List<CalendarEventItems> dayItems = items.get(i);
			for (int j = 0; j != dayItems.size(); j++) {

				if (dayItems.get(j).getItemDate().length() == 1) {
					dayItems.get(j).setItemDate(String.format("0%s", dayItems.get(j).getItemDate()));
				}
			}
		}

		this.items.addAll(items);
	}

	public int getCount() {
		// One grid cell per date key; zero if refreshDays built no keys.
		return dayString.size();
	}

	public Object getItem(int position) {
		// Returns the date key at that position, copying the key set on each call.
		return new ArrayList<String>(dayString.keySet()).get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public static class ViewHolder {
		 TypefaceTextView day;
		 LinearLayout list;
	}

	public View getView(int position, View convertView, ViewGroup menu) {
		View view = convertView;
		try {
			ViewHolder holder = null;

			// A view without a holder tag is inflated anew, so only views built here are reused.
			if (view == null || ((view != null) && (view.getTag() == null))) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(R.layout.gridview_item_calendar_month, null);
				view.invalidate();

				holder = new ViewHolder();
				holder.day = (TypefaceTextView) view.findViewById(R.id.txt_day);
				holder.list = (LinearLayout) view.findViewById(R.id.linear_layout);
				view.setTag(holder);
			} else {
				// Reuse the ViewHolder of the recycled view.
				holder = (ViewHolder) convertView.getTag();
			}

			initializeCalendarMonthDayView(position, view, holder);
			return view;
		} catch (Exception e) {
			// Any failure while building the cell is printed, and the view as far as built,
			// possibly null, is returned.
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Returns the view unchanged; it is called for the today cell.
	 */
	public View setSelected(View view) {
		
		return view;
	}

	public void refreshDays(GregorianCalendar targetMonth) {
		// Keeps the passed calendar itself, so setting the first day of week below also changes
		// the caller's object.
		this.month = targetMonth;
		
		// Clears the event lists too, so setItems must be called again after each refresh.
		items.clear();
		dayString.clear();

		if (startOnMonday)
		{
			this.month.setFirstDayOfWeek(Calendar.MONDAY);
		}
		else
		{
			this.month.setFirstDayOfWeek(Calendar.SUNDAY);
		}

		// determine the cell for current month's beginning
		GregorianCalendar firstDayMonth = (GregorianCalendar) month.clone();
		// First day of the month and its weekday, e.g. Calendar.WEDNESDAY.
		firstDayMonth.set(GregorianCalendar.DAY_OF_MONTH, firstDayMonth.getActualMinimum(GregorianCalendar.DAY_OF_MONTH));
		int monthStartDay = firstDayMonth.get(Calendar.DAY_OF_WEEK);

		GregorianCalendar beginCal = (GregorianCalendar) firstDayMonth.clone();
		// Moves to the week-start day of that same week; if this lands after the 1st, the next
		// step goes back one week so the grid starts on or before the 1st.
		beginCal.set(GregorianCalendar.DAY_OF_WEEK, beginCal.getFirstDayOfWeek());

		if (beginCal.getTime().after(firstDayMonth.getTime())) {
			beginCal.add(Calendar.WEEK_OF_YEAR, -1);
		}

		int weekStartDay = beginCal.get(GregorianCalendar.DAY_OF_WEEK);

		// determine the cell for current month's ending
		GregorianCalendar endCal = (GregorianCalendar) month.clone();
		endCal.set(GregorianCalendar.DAY_OF_MONTH, endCal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
		int lastMonthDay = endCal.get(Calendar.DAY_OF_WEEK);

		GregorianCalendar endCal2 = (GregorianCalendar) endCal.clone();
		endCal2.set(GregorianCalendar.DAY_OF_WEEK, endCal2.getFirstDayOfWeek());
		// The week-start day of the last day's week plus 6 days gives the weekday that ends the
		// grid's last row.
		endCal2.add(Calendar.DAY_OF_YEAR, 6);
		int monthEndDay = endCal2.get(GregorianCalendar.DAY_OF_WEEK);

		int beginDelta = 0;
		// Leading days from the previous month: with a Monday start and a month beginning on
		// Wednesday, 4 - 2 = 2. A negative difference wraps around by adding 7.
		int diff = monthStartDay - weekStartDay;
		if (diff < 0)
			beginDelta += 7 + diff;
		else
			beginDelta += diff;

		int beginDeltaEnd = 0;
		// Trailing days: with a Monday start and the month ending on Friday, Sunday(1) - Friday(6)
		// = -5, plus 7 gives 2 days (Saturday, Sunday).
		diff = monthEndDay - lastMonthDay;
		if (diff < 0)
			beginDeltaEnd += 7 + diff;
		else
			beginDeltaEnd += diff;

		int daysInMonth = month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		// Whole weeks that cover the month, e.g. 2 + 31 + 2 = 35 cells, five rows.
		int daysInCalendar = beginDelta+daysInMonth+beginDeltaEnd;

		GregorianCalendar monthCal = (GregorianCalendar) beginCal.clone();

		// Without a holiday DAO no date keys are added, so the grid has no cells.
		if(holidayDao != null) {
			// Holidays not flagged deleted, loaded once and checked against every date.
			List<Holiday> holidays = holidayDao.queryBuilder().where(HolidayDao.Properties.Deleted.eq(0))
					.build().list();

			for (int i = 0; i < daysInCalendar; i++) {

				Date date = monthCal.getTime();
				String mdate = dateFormat.format(monthCal.getTime());

				boolean isHoliday = false;

				for (Holiday holiday: holidays) {
					// Strict comparison: a date equal to a holiday's start or end instant does not
					// count as inside it.
					if(date.after(holiday.getStartDate()) && date.before(holiday.getEndDate())) {
						isHoliday = true;
						break;
					}				
				}

				// When weekends are hidden, Saturdays and Sundays get no key, so only weekdays
				// become cells.
				if(!hideWeekends) {
					dayString.put(mdate, isHoliday);
				} else {
					int daySwitchIndex = monthCal.get(GregorianCalendar.DAY_OF_WEEK);
					switch (daySwitchIndex) {
						case Calendar.SUNDAY:
							break;
						case Calendar.SATURDAY:
							break;
						default:
							dayString.put(mdate, isHoliday);
							break;
					}
				}

				monthCal.add(GregorianCalendar.DAY_OF_MONTH, 1);
			}
		}

		// Rows across the full week span; hidden weekends do not change this count.
		maxWeeknumber = daysInCalendar / 7;
	}

	/**
	 * Sizes the cell and colors it by weekday, holiday, month and today. It then sets its click
	 * listeners and adds its event rows.
	 */
	private void initializeCalendarMonthDayView(int position, View convertView, ViewHolder holder) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int actionBarHeight = 0;

		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, displayMetrics);
		}

		int navBarHeight = context.getResources().getDimensionPixelSize(R.dimen.grid_calendar_nav_height);

		// Height left after the action bar and the calendar nav bar, e.g. 1200 - (112 + 88) = 1000
		// px, split into 200 px rows for five weeks. setScreenWidth and setScreenHeight must have
		// been called first.
		int cellHeight = screenHeight - (actionBarHeight + navBarHeight);

		convertView.setLayoutParams(new AbsListView.LayoutParams((screenWidth / numWeekDays), (cellHeight / maxWeeknumber)));
		// The minimum height uses the full screen height per row.
		convertView.setMinimumHeight(screenHeight / maxWeeknumber);

		// Removes event rows left over from a recycled cell.
		holder.list.removeAllViews();

		String day = new ArrayList<String>(dayString.keySet()).get(position);
		String[] s = day.split("-");
		// Day number without leading zeros: a key ending in -05 gives 5.
		String dayFormatted = s[2].replaceFirst("^0*", "");
		convertView.setTag(R.string.events_month_cell_tag, dayFormatted);

		int dayOfWeek = Helper.getDayOfWeek(day, DATE_FORMAT);
		int colorNumber;
		int backgroundCellId = R.drawable.gridview_cell_weekend;

		// Sunday: red text and weekend background. Saturday: black text with weekend background.
		// Other days: black text and the normal cell.
		if (dayOfWeek == Calendar.SUNDAY)
		{
			colorNumber = context.getResources().getColor(R.color.textcolor_red);
			
		}
		else if (dayOfWeek == Calendar.SATURDAY)
		{
			colorNumber = context.getResources().getColor(R.color.additio_new_black);
		}
		else
		{
			colorNumber = context.getResources().getColor(R.color.additio_new_black);
			backgroundCellId = R.drawable.gridview_cell;
		}
		
		boolean isHoliday = dayString.get(day);
		
		// A holiday overrides the weekday background.
		if (isHoliday)
		{
			backgroundCellId = R.drawable.gridview_cell_holidays;
		}
		
		GregorianCalendar firstDayMonth = (GregorianCalendar) this.month.clone();
		firstDayMonth.set(GregorianCalendar.DAY_OF_MONTH, firstDayMonth.getActualMinimum(GregorianCalendar.DAY_OF_MONTH));

		// Days from neighbouring months get the grayed background and a label that cannot be
		// clicked. The weekend or holiday background applies only inside the month.
		if (!isCurrentMonthDate(day)) {
			convertView.setBackgroundResource(R.drawable.gridview_cell_grayed);
			holder.day.setTextColor(colorNumber);
			holder.day.setClickable(false);
			holder.day.setFocusable(false);
			holder.day.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
		} else {

			holder.day.setClickable(true);
			holder.day.setFocusable(true);
			holder.day.setTextColor(colorNumber);
			holder.day.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					options.onClickDay(v);					
				}
			});
			
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					return options.onLongClickCell(view);
				}
			});

			convertView.setBackgroundResource(backgroundCellId);
		}

		// Today's cell gets white text on the today color; other cells reset to transparent
		// because views are recycled.
		if (day.equals(currentDateString)) {
			holder.day.setTextColor(context.getResources().getColor(R.color.textcolor_white));
			holder.day.setBackgroundColor(context.getResources().getColor(R.color.calendar_today));
			convertView = setSelected(convertView);
		} else {
			holder.day.setBackgroundColor(Color.TRANSPARENT);
		}

		// set the text of the day
		holder.day.setText(dayFormatted);

		day = new ArrayList<String>(dayString.keySet()).get(position);

		if (day.length() == 1)
			day = "0" + day;

		// Tags the whole cell with its date key. The cell forwards clicks to onClickDay at every
		// position, including grayed days.
		convertView.setTag(R.string.events_day_cell_tag, day);
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				options.onClickDay(v);					
			}
		});

		// Events are read at the same position as the date, and only when setItems supplied a list
		// that long.
		if (items != null && position < items.size()) {

			List<CalendarEventItems> eventsMonthDayItems = items.get(position);
			if (day.length() > 0 && eventsMonthDayItems != null) {
				holder.day.setTag(R.string.events_day_cell_tag, day);
				initializeMonthDayEventsViews(holder, eventsMonthDayItems);
			}
		}
	}

	private boolean isCurrentMonthDate(String item) {
		// Compares the year and month of the key with the displayed month.
		Date date = Helper.convertStringToDate(item, DATE_FORMAT);
		Calendar selectedCalendar = Calendar.getInstance();
		selectedCalendar.setTime(date);
		return (selectedCalendar.get(Calendar.YEAR) == month.get(Calendar.YEAR) && selectedCalendar.get(Calendar.MONTH) == month
				.get(Calendar.MONTH));
	}

	private void initializeMonthDayEventsViews(ViewHolder holder, List<CalendarEventItems> eventsMonthDayItems) {
		// Sorts the list in place by the items' natural order, then adds one row per event.
		Collections.sort(eventsMonthDayItems);

		if (eventsMonthDayItems.size() > 0) {
			for (CalendarEventItems eventsMonthDayItem : eventsMonthDayItems) {
				RelativeLayout.LayoutParams paramsEvent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				RelativeLayout rl = createMonthDayEventView(eventsMonthDayItem);

				holder.list.addView(rl, paramsEvent);
			}
		}
	}

	/**
	 * Builds one event row: the start time aligned left and the title to its right. Both are
	 * tagged with the item id and forward clicks to onClickEvent.
	 */
	private RelativeLayout createMonthDayEventView(final CalendarEventItems eventsMonthDayItem) {
		RelativeLayout rl = new RelativeLayout(context);
		rl.setPadding(5, 0, 5, 0);

		RelativeLayout.LayoutParams paramsEvent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TypefaceTextView eventTimeView = new TypefaceTextView(context);
		eventTimeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		eventTimeView.setText(String.format("%s ", eventsMonthDayItem.getItemStartTime()));
		eventTimeView.setTextColor(context.getResources().getColor(R.color.additio_new_black));
		// The typeface is loaded from assets for each row.
		eventTimeView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/inter_light.ttf"), Typeface.NORMAL);
		eventTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_11));
		eventTimeView.setSingleLine();
		eventTimeView.setFocusable(false);
		eventTimeView.setTag(eventsMonthDayItem.getItemId());

		int eventTimeViewId;
		
		// View.generateViewId exists from API 17. Older versions use a fixed id, which only has to
		// be found inside this row's RelativeLayout for the RIGHT_OF rule.
		if (Build.VERSION.SDK_INT > 16) {
			eventTimeViewId = View.generateViewId();
		} else {
			eventTimeViewId = R.id.eventTimeId;
		}

		eventTimeView.setId(eventTimeViewId);
		eventTimeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				options.onClickEvent(v);					
			}
		});

		paramsEvent.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		rl.addView(eventTimeView, paramsEvent);

		paramsEvent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TypefaceTextView eventTitleView = new TypefaceTextView(context);
		eventTitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		eventTitleView.setText(eventsMonthDayItem.getItemTitle());

		int itemColor = eventsMonthDayItem.getItemColor();

		// Color 0 means unset and falls back to medium gray.
		if (itemColor == 0) {
			itemColor = context.getResources().getColor(R.color.textcolor_medium_gray);
		}
		
		eventTitleView.setTextColor(itemColor);

		eventTitleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/inter_medium.ttf"), Typeface.NORMAL);
		eventTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_11));
		// Long titles stay on one line and end in an ellipsis.
		eventTitleView.setEllipsize(TextUtils.TruncateAt.END);
		eventTitleView.setSingleLine();
		eventTitleView.setFocusable(false);
		eventTitleView.setTag(eventsMonthDayItem.getItemId());
		eventTitleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				options.onClickEvent(v);					
			}
		});

		paramsEvent.addRule(RelativeLayout.RIGHT_OF, eventTimeViewId);
		rl.addView(eventTitleView, paramsEvent);

		return rl;
	}
	
	/**
	 * Callbacks the hosting screen implements: clicks on a day label or cell, clicks on an event
	 * row, and long presses on in-month cells.
	 */
	public interface ICalendarMonthOptionsEvents{
		public void onClickDay(View v);
		
		public void onClickEvent(View v);
		
		boolean onLongClickCell(View view);
	}
}
