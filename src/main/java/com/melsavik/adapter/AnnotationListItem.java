/*
 * Holds the display values for one note row and converts Note objects into them.
 * convertNoteToAnnotationItemList sorts the notes newest first and converts each one with its
 * position. convertNoteToAnnotationItem precomputes the formatted times, group color and title,
 * student name, file count and label names. getSearchableText supplies the text that the label
 * filter matches against.
 */
package com.melsavik.adapter;

import android.content.Context;

import com.melsavik.model.Label;
import com.melsavik.model.Note;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AnnotationListItem implements Searchable {

	/**
	 * Position of the note in the sorted list at conversion time.
	 */
	private int itemIndex;

	private long itemId;
	private Boolean itemDiary;
	private String itemStudent;
	/**
	 * Stays 0 when the note has no group, and the adapter treats 0 as "use the default color".
	 */
	private int itemColor;
	private String itemTitle;
	private String itemLastModified;
	private String itemTime;
	private String itemDescription;
	private String itemRelatedInfo;
	private int itemFilesNumber;
	/**
	 * Stays null when the note has no label list.
	 */
	private List<String> itemLabels;

	public int getItemIndex() {
		return itemIndex;
	}

	public void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public String getItemTime() {
		return itemTime;
	}

	public void setItemTime(String itemTime) {
		this.itemTime = itemTime;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public String getItemRelatedInfo() {
		return itemRelatedInfo;
	}

	public void setItemRelatedInfo(String itemRelatedInfo) {
		this.itemRelatedInfo = itemRelatedInfo;
	}

	public String getItemStudent() {
		return itemStudent;
	}

	public void setItemStudent(String itemStudent) {
		this.itemStudent = itemStudent;
	}

	public int getItemColor() {
		return itemColor;
	}

	public void setItemColor(int itemColor) {
		this.itemColor = itemColor;
	}

	public List<String> getItemLabels() {
		return itemLabels;
	}

	public void setItemLabels(List<String> itemLabels) {
		this.itemLabels = itemLabels;
	}

	public Boolean getItemDiary() {
		return itemDiary;
	}

	public void setItemDiary(Boolean itemDiary) {
		this.itemDiary = itemDiary;
	}

	/**
	 * Metodo que convierte una lista de objetos Note en AnnotationListItem
	 *
	 * @param annotationList
	 *            lista de anotaciones
	 * @return Lista de objetos AnnotationListItem que pueden mostrarse desde
	 *         las listas
	 */
	public static ArrayList<AnnotationListItem> convertNoteToAnnotationItemList(Context context, List<Note> annotationList) {

		// Sorts the caller's list in place, so the indexes follow the newest-first order.
		Collections.sort(annotationList, new AnnotationsComparator());

		ArrayList<AnnotationListItem> annList = new ArrayList<AnnotationListItem>();
        int index = 0;
		for (Note note : annotationList) {
			annList.add(AnnotationListItem.convertNoteToAnnotationItem(context, note, index));
            index++;
		}

		return annList;
	}

	@Override
	public String getSearchableText() {
		// A missing title or description counts as empty text.
		String title = this.getItemTitle() != null ? this.getItemTitle() : "";
		String description = this.getItemDescription() != null ? this.getItemDescription() : "";
		// Title and description are joined with no separator, so Hi and there give Hithere, and a
		// query such as ith matches across the boundary.
		return title.concat(description);
	}

	/**
	 * Method for convert an Note object
	 * in a AnotationListItem to show it in lists.
	 */
	public static AnnotationListItem convertNoteToAnnotationItem(Context context, Note note, int index) {
		AnnotationListItem item = new AnnotationListItem();
        item.setItemIndex(index);
		item.setItemId(note.getId());
		item.setItemTitle(note.getTitle());

		if (note.getDate() != null) {
			// Today is read at conversion time, so the chosen format does not change later while
			// the item lives.
			Calendar today = Calendar.getInstance();
			Calendar date = Calendar.getInstance();
			date.setTime(note.getDate());

			SimpleDateFormat sdfDayAndHour = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm");

			// The year and day-of-year fields are compared. A matching day shows just HH:mm; any other
			// day shows dd/MM/yyyy HH:mm.
			if (today.get(Calendar.YEAR) != date.get(Calendar.YEAR)
					|| today.get(Calendar.DAY_OF_YEAR) != date.get(Calendar.DAY_OF_YEAR)) {
				item.setItemLastModified(sdfDayAndHour.format((note.getDate())));
			} else {
				item.setItemLastModified(sdfHour.format((note.getDate())));
			}
		}

		if (note.getEvent() != null) {
			// Gives the event's start as dd/MM/yy HH:mm, followed by " - " and the end hour, with
			// no end day.
			SimpleDateFormat sdfDay2 = new SimpleDateFormat("dd/MM/yy");
			SimpleDateFormat sdfHour2 = new SimpleDateFormat("HH:mm");
			item.setItemTime(sdfDay2.format(
					note.getEvent().getStartDate()) + " " +
					sdfHour2.format(note.getEvent().getStartDate()) + " - " +
					sdfHour2.format(note.getEvent().getEndDate()));

		}

		// note.getType() must be non-null, since equals is called on it.
		item.setItemDiary(note.getType().equals(Note.NOTE_DAIRY_TYPE));
		item.setItemDescription(note.getText());

		if (note.getStudentGroup() != null) {
			// Joins name and surname with one space.
			item.setItemStudent(note.getStudentGroup().getStudent().getName() + " " + note.getStudentGroup().getStudent().getSurname());
		}

		if (note.getGroup() != null) {

			item.setItemColor(note.getGroup().getRGBColor());

			item.setItemRelatedInfo(note.getGroup().getTitle());
		}

		item.setItemFilesNumber(note.getNumberOfRelatedFiles(context));

		if (note.getLabelList() != null) {
			// Guava's transform gives a lazy view that maps on each access; copying it into an
			// ArrayList fixes the names at conversion time.
			Collection<String> labelsNames = Collections2.transform(note.getLabelList(), new Function<Label, String>() {
				@Override
				public String apply(Label from) {
					return from.getName();
				}
			});

			item.setItemLabels(new ArrayList<>(labelsNames));
		}

		return item;
	}

	public String getItemLastModified() {
		return itemLastModified;
	}

	public void setItemLastModified(String itemLastModified) {
		this.itemLastModified = itemLastModified;
	}

	public int getItemFilesNumber() {
		return itemFilesNumber;
	}

	public void setItemFilesNumber(int itemFilesNumber) {
		this.itemFilesNumber = itemFilesNumber;
	}

	/**
	 * Orders notes by date, newest first, and places notes without a date last. When obj1's date
	 * is earlier than obj2's, compare returns date2.compareTo(date1), which is positive, so obj2
	 * sorts first. If only obj1's date is null the result is 1 and obj1 goes after; if only obj2's
	 * is null the result is -1.
	 */
	static class AnnotationsComparator implements Comparator<Note> {

		@Override
		public int compare(Note obj1, Note obj2) {
			Date date2 = obj2.getDate();
			Date date1 = obj1.getDate();

			if (date2 == null) {
				if (date1 == null) {
					return 0;
				}
				return -1;
			}

			if (date1 == null) {
				return 1;
			}

			return date2.compareTo(date1);
		}
	}
}
