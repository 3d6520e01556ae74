/*
 * Binds each weekly lesson slot to a swipeable row that shows its weekday, start and end time,
 * repeat frequency, a tinted settings icon and an optional line of dates and classroom. getView
 * inflates a row or reuses one, keeps its child views in a ViewHolder, and rebinds texts and click
 * listeners on every bind so they capture the current position and item. Clicks open spinner,
 * time-picker or settings dialogs aimed at the parent fragment given through setDialogFragment,
 * with the row position in their arguments. A delete passes the position, read from the delete
 * button's tag, to the ISwipeActions callback.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.GroupLessonsDlgFragment;
import com.melsavik.dialog.SpinnerDlgFragment;
import com.melsavik.dialog.TimePickerDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ImageHelper;
import com.melsavik.model.GroupLessons;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GroupLessonsListAdapter extends AbstractListAdapter {
	private final LayoutInflater mInflater;
	private final ArrayList<GroupLessons> items;
	/**
	 * Layout resource inflated for every row.
	 */
	private final int layout;
	/**
	 * When false, rows are drawn greyed out at inflation and the settings icon ignores clicks.
	 */
	private final Boolean enable;
	/**
	 * Receives delete requests; the adapter never removes entries from items itself.
	 */
	private final ISwipeActions swipeActions;

	// Listener del elemento seleccionado
	public View.OnClickListener listener;
	private final Context context;
	// dialogfragment padre
	private DialogFragment dialogFragmentParent;

	public GroupLessonsListAdapter(Context context, ArrayList<GroupLessons> items, int layout, Boolean enable,
			ISwipeActions swipeActions) {
		super(context);
		this.context = context;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.layout = layout;
		this.enable = enable;
		this.swipeActions = swipeActions;
	}

	public ArrayList<GroupLessons> getItems() {
		return this.items;
	}

	@SuppressWarnings("unchecked")
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ViewHolder holder = null;

		try {

			// Both label lists are rebuilt on each bind and captured by the click listeners below.
			List<String> weekDayList = loadWeekList();
			List<String> frequencyList = (List<String>) loadFrequencyList();

			// A recycled view without a ViewHolder tag is inflated again, because the holder cast
			// below depends on it.
			if (convertView == null || convertView.getTag() == null) {
				convertView = this.mInflater.inflate(this.layout, null);
				holder = new ViewHolder();

				holder.weekday = (TypefaceTextView) convertView.findViewById(R.id.tv_weekday);
				holder.startTime = (TypefaceTextView) convertView.findViewById(R.id.tv_start_time);
				holder.endTime = (TypefaceTextView) convertView.findViewById(R.id.tv_end_time);
				holder.frequency = (TypefaceTextView) convertView.findViewById(R.id.tv_frequency);
				holder.settings = (ImageView) convertView.findViewById(R.id.iv_settings);
				holder.lessonData = (TypefaceTextView) convertView.findViewById(R.id.tv_lesson_data);

				holder.delete = (Button) convertView.findViewById(R.id.btn_delete);
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Integer position = (Integer) v.getTag();
						deleteItem(position);
					}
				});

				// Runs only at inflation, which is enough because enable is final for the
				// adapter's lifetime.
				if (!this.enable) {
					holder.weekday.setEnabled(false);
					holder.startTime.setEnabled(false);
					holder.endTime.setEnabled(false);
					holder.frequency.setEnabled(false);
					holder.settings.setEnabled(false);
					holder.lessonData.setEnabled(false);

					holder.weekday.setBackgroundColor(ImageHelper.getRGBColor("ededed"));
					holder.startTime.setBackgroundColor(ImageHelper.getRGBColor("ededed"));
					holder.endTime.setBackgroundColor(ImageHelper.getRGBColor("ededed"));
					holder.frequency.setBackgroundColor(ImageHelper.getRGBColor("ededed"));
					holder.lessonData.setBackgroundColor(ImageHelper.getRGBColor("ededed"));
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			((SwipeListView) parent).recycle(convertView, position);

			final GroupLessons item = this.items.get(position);

			if (item != null) {
				holder.id = item.getId();
				// getDay() is a zero-based index into the Monday-first list, so 0 shows Monday; an
				// index outside 0..6 throws, and the outer catch returns the row partly bound.
				holder.weekday.setText(weekDayList.get(item.getDay()));

				Configuration config = context.getResources().getConfiguration();
				Boolean isTablet = ((AppCommons) context.getApplicationContext()).getIsTablet();
				// Set wherever the extra lesson line gets content; it decides that line's
				// visibility at the end.
				Boolean hasChanges = false;
				// On phones, column widths depend on orientation; tablets keep the widths from the
				// layout.
				if (!isTablet) {
					ViewGroup.LayoutParams paramsTxWeekday = holder.weekday.getLayoutParams();
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						try {
							paramsTxWeekday.width = (int) context.getResources().getDimension(R.dimen.lesson_day_width);
							String pkg = context.getPackageName();
							// Looks up a portrait label named by position, so day 0 maps to
							// title_weekday1; if no such resource exists, getString throws and the
							// empty catch keeps the list label.
							int resId = context.getResources().getIdentifier(
									String.format("title_weekday%d", item.getDay() + 1), "string", pkg);
							String day_week_aux = context.getString(resId);
							if (day_week_aux != null) {
								holder.weekday.setText(day_week_aux);
							}
						} catch (Exception e) {
						}

					} else {
						paramsTxWeekday.width = (int) context.getResources()
								.getDimension(R.dimen.lesson_day_lanscape_width);
					}
					holder.weekday.setLayoutParams(paramsTxWeekday);
				}

				// Listeners are replaced on each bind so a reused view opens dialogs for its
				// current position.
				holder.weekday.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialogFragmentParent != null) {
							Bundle arguments = new Bundle();
							arguments.putInt("position", position);
							arguments.putInt("width", Math.round(context.getResources().getDimension(
									R.dimen.spinner_medium_width)));

							DialogFragment spinnerDlg = SpinnerDlgFragment.newInstance(new ArrayList<String>(
									weekDayList), Helper.getViewPositionOnScreen(v), arguments);
							spinnerDlg.setTargetFragment(dialogFragmentParent, 58);
							spinnerDlg.show(dialogFragmentParent.getFragmentManager(), "spinnerDlg");
						}
					}
				});

				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				// A null start time clears the text, so a reused row shows no stale time.
				holder.startTime.setText(item.getStartTime() != null ? timeFormat.format(item.getStartTime()) : null);
				holder.startTime.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialogFragmentParent != null) {
							Bundle arguments = new Bundle();
							arguments.putInt("position", position);
							// The start-time picker receives null for the two extra time
							// arguments.
							DialogFragment timePickerDlg = TimePickerDlgFragment.newInstance(item.getStartTime(), null,
									null, arguments);

							timePickerDlg.setTargetFragment(dialogFragmentParent, 16);
							timePickerDlg.show(dialogFragmentParent.getFragmentManager(), "datePicker");
						}
					}
				});

				holder.endTime.setText(item.getEndTime() != null ? timeFormat.format(item.getEndTime()) : null);
				holder.endTime.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialogFragmentParent != null) {
							Bundle arguments = new Bundle();
							arguments.putInt("position", position);

							// se pone la hora de fin del día
							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.HOUR_OF_DAY, 23);
							cal.set(Calendar.MINUTE, 59);
							cal.set(Calendar.SECOND, 59);
							DialogFragment timePickerDlg = TimePickerDlgFragment.newInstance(item.getEndTime(),
									item.getStartTime(), cal.getTime(), arguments);
							timePickerDlg.setTargetFragment(dialogFragmentParent, 17);
							timePickerDlg.show(dialogFragmentParent.getFragmentManager(), "datePicker");
						}
					}
				});

				// Values 0 and 1 index frequencyList directly; a value equal to
				// REPEAT_EVERY_2_WEEKS_A gets the short A label, and any other value of 2 or more
				// gets the short B label.
				if (item.getRepeat() >= 2) {
					if (item.getRepeat() == GroupLessons.REPEAT_EVERY_2_WEEKS_A) {
						holder.frequency
								.setText(context.getResources().getString(R.string.classRepeatitionEveryFortnight_A_short));
					} else {
						holder.frequency
								.setText(context.getResources().getString(R.string.classRepeatitionEveryFortnight_B_short));
					}

				} else {
					holder.frequency.setText(frequencyList.get(item.getRepeat()));
				}

				isTablet = ((AppCommons) context.getApplicationContext()).getIsTablet();
				if (!isTablet) {
					ViewGroup.LayoutParams paramsTxFrequency = holder.frequency.getLayoutParams();
					if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						paramsTxFrequency.width = (int) context.getResources().getDimension(
								R.dimen.lesson_frecuency_landscape_width);
					} else {
						paramsTxFrequency.width = (int) context.getResources().getDimension(
								R.dimen.lesson_frecuency_width);
					}

					holder.frequency.setLayoutParams(paramsTxFrequency);
				}

				holder.frequency.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialogFragmentParent != null) {
							Bundle arguments = new Bundle();
							arguments.putInt("position", position);
							arguments.putInt("width",
									Math.round(context.getResources().getDimension(R.dimen.spinner_max_width)));
							DialogFragment spinnerDlg = SpinnerDlgFragment.newInstance(new ArrayList<String>(
									frequencyList), Helper.getViewPositionOnScreen(v), arguments);
							spinnerDlg.setTargetFragment(dialogFragmentParent, 59);
							spinnerDlg.show(dialogFragmentParent.getFragmentManager(), "spinnerDlg");
						}
					}
				});

				// Lessons without a group use the red text colour; grouped ones take the group's
				// colour.
				Integer rgbColor = context.getResources().getColor(R.color.textcolor_red);

				if (item.getGroupId() != null) {
					rgbColor = item.getGroup().getRGBColor();
				}

				// A disabled adapter tints every settings icon with the same fixed colour instead
				// of the group's.
				holder.settings.setColorFilter(new PorterDuffColorFilter(
						(enable == false) ? ImageHelper.getRGBColor("ededed") : rgbColor, PorterDuff.Mode.MULTIPLY));

				holder.settings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks enable here too, because the icon stays clickable through this
						// listener even when disabled.
						if (enable && dialogFragmentParent != null) {
							Bundle arguments = new Bundle();
							arguments.putInt("position", position);
							DialogFragment groupLessonsDlg = GroupLessonsDlgFragment.newInstance(item, position);
							groupLessonsDlg.setTargetFragment(dialogFragmentParent, 58);
							groupLessonsDlg.show(dialogFragmentParent.getFragmentManager(), "groupLessonsDlg");
						}
					}
				});

				holder.delete.setTag(position);

				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
				String lessonData = "";
				// separador entre fechas y aula; vacío si no hay fechas que mostrar
				String separator = "|";
				// For grouped lessons, dates appear only where they differ from the group's,
				// compared after Helper.getZeroTimeDate on both sides.
				if (item.getGroupId() != null) {
					if (item.getStartDate() != null
							&& item.getEndDate() != null
							&& (Helper.getZeroTimeDate(item.getGroup().getStartDate()).compareTo(
									Helper.getZeroTimeDate(item.getStartDate())) != 0 || Helper.getZeroTimeDate(
									item.getGroup().getEndDate()).compareTo(Helper.getZeroTimeDate(item.getEndDate())) != 0)) {
						lessonData = String.format("%s - %s", dateFormat.format(item.getStartDate()),
								dateFormat.format(item.getEndDate()));
						hasChanges = true;

						// si solamente modifica uno de los dos
					} else if (item.getStartDate() == null
							&& item.getEndDate() != null
							&& Helper.getZeroTimeDate(item.getGroup().getEndDate()).compareTo(
									Helper.getZeroTimeDate(item.getEndDate())) != 0) {
						lessonData = String.format("%s - %s", dateFormat.format(item.getGroup().getStartDate()),
								dateFormat.format(item.getEndDate()));
						hasChanges = true;
					} else if (item.getStartDate() != null
							&& item.getEndDate() == null
							&& Helper.getZeroTimeDate(item.getGroup().getStartDate()).compareTo(
									Helper.getZeroTimeDate(item.getStartDate())) != 0) {
						lessonData = String.format("%s - %s", dateFormat.format(item.getStartDate()),
								dateFormat.format(item.getGroup().getEndDate()));
						hasChanges = true;
					} else {
						// With no dates to show, the empty separator leaves only spaces before the
						// classroom, which trim() removes.
						separator = "";
					}

					// A classroom appears only when it differs from the group's; with dates it
					// reads "<start> - <end> | <label>: B2", and without them, after trim,
					// "<label>: B2".
					if (item.getClassroom() != null && !item.getClassroom().isEmpty()
							&& !item.getClassroom().equals(item.getGroup().getClassroom())) {
						lessonData = String.format("%s %s %s: %s", lessonData, separator,
								context.getResources().getString(R.string.group_classroom), item.getClassroom());
						hasChanges = true;
					}
				} else {
					// sin grupo se muestra el rango de fechas de la clase si está completo
					if (item.getStartDate() != null && item.getEndDate() != null) {
						lessonData = String.format("%s - %s", dateFormat.format(item.getStartDate()),
								dateFormat.format(item.getEndDate()));
						hasChanges = true;
					} else {
						separator = "";
					}

					if (item.getClassroom() != null && !item.getClassroom().isEmpty()) {
						lessonData = String.format("%s %s %s: %s", lessonData, separator,
								context.getResources().getString(R.string.group_classroom), item.getClassroom());
						hasChanges = true;
					}
				}

				// trim() drops the leading spaces left when lessonData was empty before the
				// classroom was appended.
				holder.lessonData.setText(lessonData.trim());

				if (hasChanges) {
					holder.lessonData.setVisibility(View.VISIBLE);
				} else {
					holder.lessonData.setVisibility(View.GONE);
				}

			}
		} catch (Exception e) {
			// Any binding error is only logged, and the row is returned as far as it got.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Caches a row's child views in the view's tag; id holds the bound item's id, and the two
	 * setters let callers change a row's time text without a full rebind.
	 */
	public static class ViewHolder {
		Long id;
		TypefaceTextView weekday;
		TypefaceTextView startTime;
		TypefaceTextView endTime;
		Button delete;
		TypefaceTextView frequency;
		ImageView settings;
		TypefaceTextView lessonData;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public void setStartTimeText(String text) {
			this.startTime.setText(text);
		}

		public void setEndTimeText(String text) {
			this.endTime.setText(text);
		}

	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int index) {
		return this.items.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when an item before them is deleted.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void scrollIdle(AbsListView view) {
	}

	@Override
	public void setScrollStatus(boolean isFastScrolling) {
	}

	public void setStartTimeListener() {
	}

	/**
	 * Only forwards the position; the callback owner must update items and refresh the list.
	 */
	public void deleteItem(int position) {
		this.swipeActions.onDeletedItem(position);
	}

	/**
	 * Must be called before row clicks can open any dialog.
	 */
	public void setDialogFragment(DialogFragment dialogFragment) {
		this.dialogFragmentParent = dialogFragment;
	}

	public interface ISwipeActions {
		public void onDeletedItem(int position);
	}

	/**
	 * Monday-first order, so the index matches GroupLessons.getDay() and the spinner position.
	 */
	private List<String> loadWeekList() {
		List<String> items = new ArrayList<String>();

		Resources res = this.context.getResources();
		items.add(res.getString(R.string.weekDayMonday));
		items.add(res.getString(R.string.weekDayTuesday));
		items.add(res.getString(R.string.weekDayWednesday));
		items.add(res.getString(R.string.weekDayThursday));
		items.add(res.getString(R.string.weekDayFriday));
		items.add(res.getString(R.string.weekDaySaturday));
		items.add(res.getString(R.string.weekDaySunday));

		return items;
	}

	/**
	 * Order matters: indexes 0 and 1 are the labels for repeat values 0 and 1 read in getView.
	 */
	private ArrayList<String> loadFrequencyList() {
		ArrayList<String> items = new ArrayList<String>();

		Resources res = this.context.getResources();
		items.add(res.getString(R.string.classRepeatitionEveryDay));
		items.add(res.getString(R.string.classRepeatitionEveryWeek));
		items.add(res.getString(R.string.classRepeatitionEveryFortnight_A));
		items.add(res.getString(R.string.classRepeatitionEveryFortnight_B));

		return items;
	}

}
