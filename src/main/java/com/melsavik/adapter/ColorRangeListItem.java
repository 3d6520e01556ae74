/*
 * Holds a flat, display-ready copy of one ColorRange: id, the two bounds with their inclusion
 * flags, and the color already converted to an RGB int by ColorRange.getRGBColor. The static
 * converters build one item per range, or a new list of items in the same order as the input;
 * later changes to the item do not flow back to the source range through these setters.
 */
package com.melsavik.adapter;

import com.melsavik.model.ColorRange;

import java.util.ArrayList;
import java.util.List;

public class ColorRangeListItem {

	private Long id;
	private Double fromValue;
	private Boolean fromIncluded;
	private Double toValue;
	private Boolean toIncluded;
	private Integer color;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Double getFromValue() {
		return fromValue;
	}

	public void setFromValue(Double fromValue) {
		this.fromValue = fromValue;
	}

	public Boolean getFromIncluded() {
		return fromIncluded;
	}

	public void setFromIncluded(Boolean fromIncluded) {
		this.fromIncluded = fromIncluded;
	}

	public Double getToValue() {
		return toValue;
	}

	public void setToValue(Double toValue) {
		this.toValue = toValue;
	}

	public Boolean getToIncluded() {
		return toIncluded;
	}

	public void setToIncluded(Boolean toIncluded) {
		this.toIncluded = toIncluded;
	}

	public Integer getColor() {
		return color;
	}

	public void setColor(Integer color) {
		this.color = color;
	}

	/**
	 * Returns a new list, empty for an empty input; a null input fails in the for-each with a
	 * NullPointerException.
	 */
	public static ArrayList<ColorRangeListItem> convertColorRangeList(List<ColorRange> colorRanges) {

		ArrayList<ColorRangeListItem> colorRangeListItems = new ArrayList<ColorRangeListItem>();
		for (ColorRange colorRange : colorRanges) {
			colorRangeListItems.add(convertColorRange(colorRange));
		}

		return colorRangeListItems;
	}

	public static ColorRangeListItem convertColorRange(ColorRange colorRange) {

		ColorRangeListItem colorRangeListItem = new ColorRangeListItem();
		colorRangeListItem.setId(colorRange.getId());
		// Stores the RGB form from getRGBColor, not the raw color value of the range.
		colorRangeListItem.setColor(colorRange.getRGBColor());
		colorRangeListItem.setFromIncluded(colorRange.getFromIncluded());
		colorRangeListItem.setFromValue(colorRange.getFromValue());
		colorRangeListItem.setToIncluded(colorRange.getToIncluded());
		colorRangeListItem.setToValue(colorRange.getToValue());

		return colorRangeListItem;
	}
}
