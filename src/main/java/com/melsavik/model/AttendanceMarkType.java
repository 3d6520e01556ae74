package com.melsavik.model;

import com.melsavik.adapter.MarkTypeValueListItem;

import java.io.Serializable;

/**
 * One attendance value chosen for a calculated-attendance column: its icon, name and number. A
 * list of them is stored as JSON in the column configuration, and a student's attendance mark
 * counts as positive when its icon matches the icon of one of them.
 */
public class AttendanceMarkType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String iconImage;
	private String name;
	private Double numericValue;

	public AttendanceMarkType() {
	}

	public String getIconImage() {
		return iconImage;
	}

	public void setIconImage(String iconImage) {
		this.iconImage = iconImage;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getNumericValue() {
		return numericValue;
	}

	public void setNumericValue(Double numericValue) {
		this.numericValue = numericValue;
	}

	/**
	 * Takes the icon, name and number of the item's mark type value (the item's own fields when it
	 * carries none). Returns null for a null item or one without an icon, since attendance values
	 * are matched by icon.
	 */
	public static AttendanceMarkType convertFromMarkTypeValueListItem(MarkTypeValueListItem markTypeValueListItem) {
		if (markTypeValueListItem == null) {
			return null;
		}

		MarkTypeValue markTypeValue = markTypeValueListItem.getMarkTypeValue();
		AttendanceMarkType attendanceMarkType = new AttendanceMarkType();
		if (markTypeValue != null) {
			attendanceMarkType.setIconImage(markTypeValue.getIconImage());
			attendanceMarkType.setName(markTypeValue.getName());
			attendanceMarkType.setNumericValue(markTypeValue.getNumericValue());
		} else {
			attendanceMarkType.setIconImage(markTypeValueListItem.getIcon());
			attendanceMarkType.setName(markTypeValueListItem.getName());
			attendanceMarkType.setNumericValue(markTypeValueListItem.getNumericValue());
		}

		if (attendanceMarkType.getIconImage() == null) {
			return null;
		}
		return attendanceMarkType;
	}
}
