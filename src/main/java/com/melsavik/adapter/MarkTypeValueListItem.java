/*
 * A display row for one MarkTypeValue, built by convertMarkTypeValue. The converter copies the id,
 * name, numeric value and icon name, and keeps a reference to the source model. For picker mark
 * types, the name is extended with the numeric value rounded to at most two decimals: "A" with 7.5
 * gives "A - 7.5", and 8.0 gives "A - 8". The converter never sets the selected flag or color, so
 * they start as false and 0. getMarkTypeValueListItemByIdFromIterable returns the first item whose
 * id equals the given id, or null when none does.
 */
package com.melsavik.adapter;

import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;

import java.text.DecimalFormat;

public class MarkTypeValueListItem {

	private Long	id;
	private String	name;
	private String	icon;
	private Double	numericValue;
	private MarkTypeValue markTypeValue;
	private boolean	isSelected;
	private int		color;

	public Long getId() {

		return id;
	}

	public void setId(Long id) {

		this.id = id;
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

	public String getIcon() {

		return icon;
	}

	public void setIcon(String icon) {

		this.icon = icon;
	}

	public MarkTypeValue getMarkTypeValue() {

		return markTypeValue;
	}

	public void setMarkTypeValue(MarkTypeValue markTypeValue) {

		this.markTypeValue = markTypeValue;
	}

	public boolean isSelected() {

		return isSelected;
	}

	public void setSelected(boolean isSelected) {

		this.isSelected = isSelected;
	}

	public int getColor() {

		return color;
	}

	public void setColor(int color) {

		this.color = color;
	}

	public static MarkTypeValueListItem convertMarkTypeValue(MarkTypeValue markTypeValue) {

		MarkTypeValueListItem markTypeValueListItem = new MarkTypeValueListItem();

		try {

			markTypeValueListItem.setId(markTypeValue.getId());
			// Formatting with %s turns a null name into the text "null" instead of leaving it
			// null.
			markTypeValueListItem.setName(String.format("%s", markTypeValue.getName()));
			markTypeValueListItem.setNumericValue(markTypeValue.getNumericValue());
			markTypeValueListItem.setIcon(markTypeValue.getIconImage());
			markTypeValueListItem.setMarkTypeValue(markTypeValue);

			// Only values whose mark type is set, has a type, and has the picker type get the
			// numeric suffix; every other value keeps its plain name.
			if(markTypeValue.getMarkType() != null && markTypeValue.getMarkType().getType() != null
					&&markTypeValue.getMarkType().getType() == MarkType.MARK_TYPE_PICKER_TYPE){
				// The pattern drops trailing zeros and rounds to two decimals, so 7.456 becomes
				// "7.46".
				DecimalFormat format = new DecimalFormat("0.##");
				markTypeValueListItem.setName(String.format("%s - %s", markTypeValue.getName(), format.format(markTypeValue.getNumericValue())));
			}

		} catch (Exception e) {

		}

		return markTypeValueListItem;
	}

	public static MarkTypeValueListItem getMarkTypeValueListItemByIdFromIterable(Iterable<MarkTypeValueListItem> itemList, Long id) {

		MarkTypeValueListItem markTypeValueListItem = null;

		for (MarkTypeValueListItem item : itemList) {

			// Stops at the first match, so with duplicate ids the earlier item wins.
			if (item.getId().equals(id)) {

				markTypeValueListItem = item;
				break;
			}
		}

		return markTypeValueListItem;
	}
}
