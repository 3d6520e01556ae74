/*
 * Holds one sync period choice for SyncDaysListAdapter: a number of days and a selected flag,
 * which is a Boolean that starts out null.
 */
package com.melsavik.adapter;

public class SyncDaysListItem {
	private int syncDays;
	private Boolean selected;

	public int getSyncDays() {
		return syncDays;
	}
	public void setSyncDays(int syncDays) {
		this.syncDays = syncDays;
	}
	public Boolean getSelected() {
		return selected;
	}
	public void setSelected(Boolean selected) {
		this.selected = selected;
	}
	
	
}
