/*
 * Renders AnnotationListItem rows with title, modification time, session range, description,
 * group, student, attachment badge and label chips, and hides each part whose data is missing.
 * Every call inflates a new row and ViewHolder, so nothing carries over between positions. Colors
 * fall back to a default when an item's color is 0. getLabelsFilter builds a Filter that refills
 * the inherited items list in place from a separate source list. It keeps the items that hold all
 * required labels and whose text contains the query, then asks the list to redraw.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melsavik.additio.R;
import com.melsavik.custom.AdditioLabelsTextView;
import com.melsavik.custom.TypefaceTextView;

import de.pecheur.chips.SimpleChipCreator;

import java.util.ArrayList;
import java.util.List;

public class AnnotationListAdapter extends SearchableListAdapter<AnnotationListItem> {

	/** Vistas de cada elemento de la lista */
	private final LayoutInflater mInflater;

	/** Layout de cada elemento */
	private final int layout;

	/**
	 * When true, the color bar takes the item's color as it is, including 0 for items without a
	 * group.
	 */
	private final boolean drawColorBar;

	/**
	 * Constructor controlador del adaptador.
	 * 
	 * @param context
	 *            Contexto donde se usa el adaptador.
	 */
	public AnnotationListAdapter(Context context, ArrayList<AnnotationListItem> items, int layout,
			boolean drawColorBar) {
		super(context, items);

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.layout = layout;
		this.drawColorBar = drawColorBar;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		try {
			// Each row is inflated anew, so no state is carried over from a recycled view
			view = mInflater.inflate(layout, null);
			final ViewHolder holder = new ViewHolder();
			holder.title = (TypefaceTextView) view.findViewById(R.id.txt_title);
			holder.lastModified = (TypefaceTextView) view.findViewById(R.id.txt_lastmodified);
			holder.time = (TypefaceTextView) view
					.findViewById(R.id.txt_date);
			holder.description = (TypefaceTextView) view
					.findViewById(R.id.txt_description);
			holder.group = (TypefaceTextView) view
					.findViewById(R.id.txt_related_info);
			holder.student = (TypefaceTextView) view
					.findViewById(R.id.txt_student);
			holder.groupColor = view.findViewById(R.id.view_groupcolor);
			holder.relatedInfo = (RelativeLayout) view.findViewById(R.id.layout_related_info);

			holder.ivIconFile = (ImageView) view.findViewById(R.id.iv_icon_file);
			holder.ivFilesBallon = (ImageView) view.findViewById(R.id.iv_ballon);
			holder.tvFilesBallon = (TypefaceTextView) view.findViewById(R.id.tv_ballon);

			holder.flFiles = (FrameLayout) view.findViewById(R.id.fl_icon_file);
			holder.etLabels = (AdditioLabelsTextView) view.findViewById(R.id.chipView);

			view.setTag(holder);

			AnnotationListItem item = items.get(position);

			if (item != null) {
				// This is the fallback for every colored text whenever the item's color is 0.
				int colorPrimario = context.getResources().getColor(R.color.additio_new_black);

				if (item.getItemTitle() != null && !item.getItemTitle().isEmpty()) {
					// The note id is stored only here, so a row without a title keeps id 0, which
					// the label click below passes on as the row id.
					holder.setNoteId(item.getItemId());
					holder.title.setText(item.getItemTitle());
					holder.title.setTextColor(item.getItemColor() == 0 ? colorPrimario : item
							.getItemColor());
					holder.title.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the title's space in the layout, unlike the GONE used for
					// the other fields.
					holder.title.setVisibility(View.INVISIBLE);
				}

				if (item.getItemLastModified() != null && !item.getItemLastModified().isEmpty()) {
					// When the value is empty, the field keeps the text from the layout, since the
					// row was just inflated.
					holder.lastModified.setText(item.getItemLastModified() +" ");
				}

				if (item.getItemTime() != null) {
					// The pattern joins the session label and the time with a colon and adds a
					// trailing space, so label L and time T give "L:T ".
					holder.time.setText(String.format(
							"%s:%s ",
							context.getResources().getString(R.string.annotation_session),
							item.getItemTime()));
					holder.time.setTextColor(item.getItemColor() == 0 ? colorPrimario : item
							.getItemColor());
					holder.time.setVisibility(View.VISIBLE);
				} else {
					holder.time.setVisibility(View.GONE);
				}

				if (item.getItemDescription() != null && !item.getItemDescription().isEmpty()) {
					holder.description.setVisibility(View.VISIBLE);
					// replace works on non-overlapping pairs, so three newlines in a row become
					// two, not one; trim then strips the surrounding whitespace.
					holder.description.setText(item.getItemDescription().replace("\n\n", "\n").trim());
				} else {
					holder.description.setVisibility(View.GONE);
				}

				if (item.getItemRelatedInfo() != null && !item.getItemRelatedInfo().isEmpty()) {
					holder.group.setText(item.getItemRelatedInfo());
					holder.group.setTextColor(item.getItemColor() == 0 ? colorPrimario : item
							.getItemColor());
					holder.group.setVisibility(View.VISIBLE);
					holder.relatedInfo.setVisibility(View.VISIBLE);
				} else {
					holder.group.setVisibility(View.GONE);
					holder.relatedInfo.setVisibility(View.GONE);
				}

				if (item.getItemStudent() != null && !item.getItemStudent().isEmpty()) {
					holder.student.setText(item.getItemStudent());
					holder.student.setTextColor(item.getItemColor() == 0 ? colorPrimario : item
							.getItemColor());
					holder.student.setVisibility(View.VISIBLE);
				} else {
					holder.student.setVisibility(View.GONE);
				}

				if (item.getItemFilesNumber() > 0) {

					holder.flFiles.setVisibility(View.VISIBLE);

					// The badge falls back to a red color rather than to the default text color.
					int color = item.getItemColor() == 0 ? context.getResources().getColor(R.color.textcolor_red) : item
							.getItemColor();

					// MULTIPLY tints the icon and balloon pixels with the chosen color.
					holder.ivIconFile.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
					holder.ivFilesBallon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
					holder.tvFilesBallon.setText(String.format("%d", item.getItemFilesNumber()));

				} else {
					holder.flFiles.setVisibility(View.GONE);
				}

				// A null itemLabels list is treated as empty and the labels view is hidden.
				if (item.getItemLabels() != null && item.getItemLabels().size() > 0) {
					holder.etLabels.setVisibility(View.VISIBLE);

					List<String> list = item.getItemLabels();

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							context, de.pecheur.chips.R.layout.chips_dropdown_item_1, list);
					holder.etLabels.setAdapter(adapter);
					holder.etLabels.setCreator(new SimpleChipCreator(false));
					holder.etLabels.setOnFocusShrinkChips(false);

					// Tapping the chips forwards a click for the whole row. The four getParent
					// calls climb from the chip view to the ListView, so the cast holds only while
					// the row layout keeps that nesting depth.
					final View finalConvertView = view;
					holder.etLabels.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							((ListView) view.getParent().getParent().getParent().getParent()).performItemClick(finalConvertView, position, holder.getNoteId());
						}
					});

					holder.etLabels.buildTextFromLabelCollection(list);

				} else {
					holder.etLabels.setVisibility(View.GONE);
				}

				if (drawColorBar) {
					holder.groupColor.setBackgroundColor(item.getItemColor());
				}
			}

			return view;
		} catch (Exception e) {
			e.printStackTrace();
			return view;
		}

	}

	static public class ViewHolder {

		long noteId;

		TypefaceTextView title;
		TypefaceTextView lastModified;
		TypefaceTextView time;
		TypefaceTextView description;
		TypefaceTextView group;
		TypefaceTextView student;
		View groupColor;
		RelativeLayout relatedInfo;

		FrameLayout flFiles;
		ImageView ivIconFile;
		ImageView ivFilesBallon;
		TypefaceTextView tvFilesBallon;

		AdditioLabelsTextView etLabels;

		public Long getNoteId() {
			return noteId;
		}

		public void setNoteId(long id) {
			this.noteId = id;
		}

	}

	/**
	 * filterItems must be the full, unfiltered list: publishResults clears items and refills it
	 * with the matches, so filtering items itself would only narrow it further on each run.
	 */
	public Filter getLabelsFilter(final List<String> labelsToFilter, final ArrayList<AnnotationListItem> filterItems) {

		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Under the Filter contract this runs on the UI thread, after performFiltering has
				// run on a worker thread.
				AnnotationListAdapter.this.items.clear();
				AnnotationListAdapter.this.items.addAll((ArrayList<AnnotationListItem>) results.values);
				AnnotationListAdapter.this.notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				// The constraint must not be null; matching ignores case because both sides are
				// uppercased.
				String query = constraint.toString().toUpperCase();

				final FilterResults results = new FilterResults();

				final ArrayList<AnnotationListItem> mResultList = new ArrayList<>();

				// A null or empty source yields no results, which empties the list.
				if (filterItems != null && filterItems.size() > 0) {

					for (AnnotationListItem object : filterItems) {

						// Each item needs a non-null label list that holds every required label,
						// and an empty labelsToFilter lets all items pass. With labels A and B,
						// required label A, searchable text TitleDesc and query tit, TIT is found
						// in TITLEDESC and the item is kept.
						if (object.getItemLabels().containsAll(labelsToFilter) && object.getSearchableText().toUpperCase().contains(query)) {
							mResultList.add(object);
						}
					}
				}
				results.values = mResultList;
				return results;
			}
		};

		return filter;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void setScrollStatus(boolean busy) {

	}

	@Override
	public void scrollIdle(AbsListView view) {

	}

}
