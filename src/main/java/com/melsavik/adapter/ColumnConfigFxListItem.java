/*
 * Holds the display data for one column config row: title, subtitle, group color, calculated and
 * category flags, nesting level, an optional percent and a selected marker, plus the ColumnConfig
 * itself for values such as the folded state. The converters fill it from a ColumnConfig, and a
 * static lookup finds an item by id in any iterable.
 */
package com.melsavik.adapter;

import com.melsavik.model.ColumnConfig;

public class ColumnConfigFxListItem {

	private Long id;
	private String title;
	private String subtitle;
	/**
	 * Primitive int, so an item always has a color; the converter takes it from the tab's group.
	 */
	private int color;
	private Boolean isCalculated;
	private Boolean isCategory;
	/**
	 * Nesting depth used for indentation; the adapter multiplies it unboxed, so it must be set
	 * before binding.
	 */
	private Integer level;
	private ColumnConfig columnConfig;
	private Double asPercent;
	private String guid;
	private boolean alreadySelected;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public Boolean getIsCalculated() {
		return isCalculated;
	}

	public void setIsCalculated(Boolean isCalculated) {
		this.isCalculated = isCalculated;
	}

	public Boolean getCategory() {
		return isCategory;
	}

	public void setCategory(Boolean isCategory) {
		this.isCategory = isCategory;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public ColumnConfig getColumnConfig() {
		return columnConfig;
	}

	public void setColumnConfig(ColumnConfig columnConfig) {
		this.columnConfig = columnConfig;
	}


	public Double getAsPercent() {
		return asPercent;
	}

	public void setAsPercent(Double asPercent) {
		this.asPercent = asPercent;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	public boolean isAlreadySelected() {
		return alreadySelected;
	}

	public void setAlreadySelected(boolean alreadySelected) {
		this.alreadySelected = alreadySelected;
	}

	public static ColumnConfigFxListItem convertColumnConfig(ColumnConfig columnConfig) {

		ColumnConfigFxListItem item = new ColumnConfigFxListItem();
		item.setId(columnConfig.getId());
		item.setTitle(columnConfig.getTitle());
		item.setSubtitle(columnConfig.getSubtitle1());
		item.setIsCalculated(columnConfig.getIsCalculatedColumn());
		item.setCategory(columnConfig.isCategoryColumn());
		// Level is the number of parent columns, so a top-level column gets 0 and no indentation.
		item.setLevel(ColumnConfig.getParentsCount(columnConfig));
		// Percent starts at 0 rather than null, so the adapter shows "0" unless the two-argument
		// overload supplies a value.
		item.setAsPercent(Double.valueOf(0));
		// Requires the column to have a tab and the tab a group; a null in that chain throws here.
		item.setColor(columnConfig.getTab().getGroup().getRGBColor());
		item.setColumnConfig(columnConfig);
		item.setGuid(columnConfig.getGuid());
		item.setAlreadySelected(Boolean.FALSE);

		return item;
	}

	public static ColumnConfigFxListItem convertColumnConfig(ColumnConfig columnConfig, Double asPercent) {

		ColumnConfigFxListItem item = convertColumnConfig(columnConfig);
		// Overwrites the default 0 with the given value, which may be null and then shows as empty
		// text.
		item.setAsPercent(asPercent);

		return item;
	}
	
	/**
	 * Scans the whole iterable without stopping, so with duplicate ids the last match is returned;
	 * returns null when nothing matches, and an item with a null id throws a NullPointerException
	 * on equals.
	 */
	public static ColumnConfigFxListItem getColumnConfigListItemByIdFromIterable(Iterable<ColumnConfigFxListItem> list, Long columnConfigId){
		
		ColumnConfigFxListItem item = null;
		
		for(ColumnConfigFxListItem item1 : list){
			if(item1.getId().equals(columnConfigId)){
				item = item1;
			}
		}
		
		return item;
	}
}
