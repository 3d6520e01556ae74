/*
 * Wraps a Tab for list display and search. It carries the tab's id, title and group colour, a
 * selected flag, the tab's column configuration items and the Tab itself. convertTab builds one
 * from a Tab, marks it selected and converts its columns with a reference back to the new item;
 * convertTabList maps a list in order. The select and deselect helpers send each change through
 * ColumnConfigListItem.setSelected, along with a DaoSession and the full tab list.
 */
package com.melsavik.adapter;

import com.melsavik.model.DaoSession;
import com.melsavik.model.Tab;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.List;

public class TabListItem implements Searchable {

	private Long id;
	private String title;
	private int color;
	private Boolean selected;
	private ArrayList<ColumnConfigListItem> columnConfigListItemList;
	private Tab tab;

	@Override
	public String getSearchableText() {

		// Search matches on the title only.
		return getTitle();
	}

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

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public ArrayList<ColumnConfigListItem> getColumnConfigListItemList() {
		return columnConfigListItemList;
	}

	public void setColumnConfigListItemList(ArrayList<ColumnConfigListItem> columnConfigListItemList) {
		this.columnConfigListItemList = columnConfigListItemList;
	}

	public Tab getTab() {
		return tab;
	}

	public void setTab(Tab tab) {
		this.tab = tab;
	}

	/**
	 * Returns the columns whose flag is true, treating null as unselected; the filtered view from
	 * Collections2.filter is copied into a new ArrayList, so later changes to the column list do
	 * not show through.
	 */
	public ArrayList<ColumnConfigListItem> getSelectedColumnConfigListItemList()
	{
		return new ArrayList<ColumnConfigListItem>(Collections2.filter(columnConfigListItemList, new Predicate<ColumnConfigListItem>() {
																			@Override
																			public boolean apply(ColumnConfigListItem item) {
																				return (item.getSelected() != null && item.getSelected());
																			}
																		}));
	}

	public static ArrayList<TabListItem> convertTabList( List<Tab> tabList )
	{
		ArrayList<TabListItem> tabListItemList = new ArrayList<TabListItem>();

		for (Tab tab : tabList) {
			tabListItemList.add(convertTab(tab));
		}

		return tabListItemList;
	}

	public static TabListItem convertTab( Tab tab )
	{
		TabListItem tabListItem = new TabListItem();

		tabListItem.setId(tab.getId());
		tabListItem.setTitle(tab.getTitle());
		// Every converted tab starts selected.
		tabListItem.setSelected(true);
		tabListItem.setColor(tab.getGroup().getRGBColor());
		tabListItem.setTab(tab);
		// The new item is passed in so each column item can refer back to its tab entry.
		tabListItem.setColumnConfigListItemList(ColumnConfigListItem.convertColumnConfigList(tab.getAllColumnConfigList(), tabListItem ));

		return tabListItem;
	}

	/**
	 * Linear scan that returns null when no id matches and keeps the last match if ids repeat.
	 */
	public static TabListItem getTabListItemByIdFromIterable( Iterable<TabListItem> items, final Long id )
	{
		TabListItem filtered = null;

		for( TabListItem item: items) {
			if( item.getId().equals(id) ) {
				filtered = item;
			}
		}

		return filtered;


	}

	public void selectAllColumnConfigListItems(DaoSession daoSession, ArrayList<TabListItem> tabListItemList )
	{
		// Only columns whose state actually differs are passed to setSelected.
		for (ColumnConfigListItem columnConfigListItem : getColumnConfigListItemList()) {
			if (!columnConfigListItem.getSelected())
				columnConfigListItem.setSelected(daoSession, true, tabListItemList);
		}
	}

	public void deselectAllColumnConfigListItems(DaoSession daoSession, ArrayList<TabListItem> tabListItemList )
	{
		// Mirror of selectAll: only columns currently selected are switched off.
		for (ColumnConfigListItem columnConfigListItem : getColumnConfigListItemList()) {
			if (columnConfigListItem.getSelected())
				columnConfigListItem.setSelected(daoSession, false, tabListItemList);
		}
	}

	/**
	 * Copies only id, title, colour and the selected flag; the copy's column list and Tab stay
	 * null.
	 */
	public static TabListItem duplicate(TabListItem tabListItem) {
		TabListItem tabListItemDup = new TabListItem();

		tabListItemDup.setId(tabListItem.getId());
		tabListItemDup.setTitle(tabListItem.getTitle());
		tabListItemDup.setColor(tabListItem.getColor());
		tabListItemDup.setSelected(tabListItem.getSelected());

		return tabListItemDup;
	}
}
