/*
 * Holds a tab's skills-and-standards settings as a map of flags and item lists backed by JSON.
 * build parses the tab's stored string with org.json into plain maps and lists, then fills in
 * missing keys with defaults; the accessors read and replace entries in that shared map, and
 * toString writes it back out with Gson. The empty flag starts true and turns false once a stored
 * string exists or any setter runs. Item lists are matched to tabs and skills by their "guid"
 * entries.
 */
package com.melsavik.helper;

import com.melsavik.model.Tab;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabConfiguration {

	/**
	 * While true, toString returns null instead of JSON, even though build has added defaults to
	 * data.
	 */
	private boolean empty = true;
	private Map<String, Object> data = new HashMap<String, Object>();

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	private TabConfiguration() {
		super();
	}

	/**
	 * With no tab or no stored string, data holds only the defaults below; keys already present
	 * are kept as stored. Example: a stored {"add_average_row":0} keeps 0 there and gains
	 * add_average_column 0, add_conditional_colors 1 and empty lists for the other keys.
	 */
	public static TabConfiguration build(Tab tabModel) {
		final TabConfiguration model = new TabConfiguration();
		String stdConfig = tabModel != null ? tabModel.getSkillsAndStandardsConfig() : null;
		// Set before parsing, so a string that fails to parse still counts as saved data and
		// toString will write out the defaults.
		if (stdConfig != null) {
			model.empty = false;
		}
		model.data = deserializeConfiguration(stdConfig);
		if (!model.data.containsKey("add_average_column")) {
			model.data.put("add_average_column", 0);
		}
		if (!model.data.containsKey("add_average_column_items")) {
			model.data.put("add_average_column_items", new ArrayList<Map<String, Object>>());
		}
		if (!model.data.containsKey("add_average_column_items_skill")) {
			model.data.put("add_average_column_items_skill", new ArrayList<Map<String, Object>>());
		}
		if (!model.data.containsKey("add_average_column_items_specific_skill")) {
			model.data.put("add_average_column_items_specific_skill", new ArrayList<Map<String, Object>>());
		}
		if (!model.data.containsKey("add_average_column_items_standard")) {
			model.data.put("add_average_column_items_standard", new ArrayList<Map<String, Object>>());
		}
		if (!model.data.containsKey("add_average_row")) {
			model.data.put("add_average_row", 1);
		}
		if (!model.data.containsKey("add_conditional_colors")) {
			model.data.put("add_conditional_colors", 1);
		}
		if (!model.data.containsKey("tabs")) {
			model.data.put("tabs", new ArrayList<Map<String, Object>>());
		}
		return model;
	}

	public boolean isAverageColumnEnabled() {
		if (data.containsKey("add_average_column")) {
			// The cast needs an Integer here; any value above 0 counts as enabled.
			return (int) data.get("add_average_column") > 0;
		}
		return false;
	}

	public void setAverageColumnEnabled(int value) {
		empty = false;
		data.put("add_average_column", value);
	}

	public boolean isAverageRowEnabled() {
		if (data.containsKey("add_average_row")) {
			return (int) data.get("add_average_row") > 0;
		}
		return false;
	}

	public void setAverageRowEnabled(int value) {
		this.empty = false;
		data.put("add_average_row", value);
	}

	public boolean isConditionalColorsEnabled() {
		if (data.containsKey("add_conditional_colors")) {
			return (int) data.get("add_conditional_colors") > 0;
		}
		return false;
	}

	public void setConditionalColorsEnabled(int value) {
		this.empty = false;
		data.put("add_conditional_colors", value);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getAverageUsableItems(Tab tabModel) {
		List<Map<String, Object>> items;
		if(tabModel.getGroup() != null && tabModel.getGroup().isMigrated_6_0()) {
			if(tabModel.isSkillsTab()) {
				items = (List<Map<String, Object>>) data.get("add_average_column_items_skill");
			} else if(tabModel.isSpecificSkillsTab()) {
				items = (List<Map<String, Object>>) data.get("add_average_column_items_specific_skill");
			} else {
				items = (List<Map<String, Object>>) data.get("add_average_column_items_standard");
			}
		} else {
			items = (List<Map<String, Object>>) data.get("add_average_column_items");
		}
		return items == null ? new ArrayList<Map<String, Object>>() : items;
	}

	/**
	 * Uses the same branching as getAverageUsableItems, so a list written here is read back from
	 * the same key.
	 */
	public void setAverageUsableItems(List<Map<String, Object>> tabs, Tab tabModel) {
		empty = false;
		if(tabModel.getGroup() != null && tabModel.getGroup().isMigrated_6_0()) {
			if(tabModel.isSkillsTab()) {
				data.put("add_average_column_items_skill", tabs);
			} else if(tabModel.isSpecificSkillsTab()) {
				data.put("add_average_column_items_specific_skill", tabs);
			} else {
				data.put("add_average_column_items_standard", tabs);
			}
		} else {
			data.put("add_average_column_items", tabs);
		}
	}

	public boolean hasAverageUsableItemByGuid(final String standardSkillGuid, Tab tabModel) {
		return findAverageUsableItemByGuid(standardSkillGuid, tabModel) != null;
	}

	/**
	 * Returns the first item whose "guid" equals the given value, or null; items without a guid
	 * never match, and the given guid must not be null since equals is called on it.
	 */
	public Map<String, Object> findAverageUsableItemByGuid(final String standardSkillGuid, Tab tabModel) {
		List<Map<String, Object>> items = getAverageUsableItems(tabModel);
		Optional<Map<String, Object>> item = Iterables.tryFind(items, new Predicate<Map<String, Object>>() {

			@Override
			public boolean apply(Map<String, Object> std) {
				String guid = (String) std.get("guid");
				return standardSkillGuid.equals(guid);
			}
		});
		return item.isPresent() ? item.get() : null;
	}

	/**
	 * Keeps only the items whose guid is in stdGuids, in their current order, and stores them as a
	 * new list. Example: items with guids a, b, c and stdGuids {c, a} leave a then c.
	 */
	public void recalculateAverageUsable(Collection<String> stdGuids, Tab tabModel) {
		List<Map<String, Object>> items = getAverageUsableItems(tabModel);
		List<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> std : items) {
			String guid = (String) std.get("guid");
			if (stdGuids.contains(guid)) {
				newItems.add(std);
			}
		}
		setAverageUsableItems(newItems, tabModel);
	}

	@SuppressWarnings("unchecked")
	public void setTrimesterTabItems(List<Map<String, Object>> tabs) {
		this.empty = false;
		data.put("tabs", tabs);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getTrimesterTabItems() {
		// Trimester tab entries live under "tabs" whatever the tab type, unlike the average items.
		List<Map<String, Object>> tabs = (List<Map<String, Object>>) data.get("tabs");
		return tabs == null ? new ArrayList<Map<String, Object>>() : tabs;
	}

	public Boolean hasTrimesterUsableTabByGuid(final String tabGuid) {
		return findTrimesterUsableTabByGuid(tabGuid) != null;
	}

	public Map<String, Object> findTrimesterUsableTabByGuid(final String tabGuid) {
		List<Map<String, Object>> items = getTrimesterTabItems();
		Optional<Map<String, Object>> item = Iterables.tryFind(items, new Predicate<Map<String, Object>>() {

			@Override
			public boolean apply(Map<String, Object> std) {
				String guid = (String) std.get("guid");
				return tabGuid.equals(guid);
			}
		});
		return item.isPresent() ? item.get() : null;
	}

	/**
	 * Filters like recalculateAverageUsable, but on the "tabs" list.
	 */
	public void recalculateTrimesterTabs(Collection<String> tabGuids) {
		List<Map<String, Object>> items = getTrimesterTabItems();
		List<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> std : items) {
			String guid = (String) std.get("guid");
			if (tabGuids.contains(guid)) {
				newItems.add(std);
			}
		}
		setTrimesterTabItems(newItems);
	}

	@Override
	public String toString() {
		return empty ? null : serializeConfiguration(data);
	}

	@Override
	public boolean equals(Object o) {
		// Only data is compared, so two configurations with equal maps are equal even if one is
		// empty and the other not.
		if (o == null || !(o instanceof TabConfiguration)) {
			return false;
		}
		TabConfiguration that = (TabConfiguration) o;
		return this.data.equals(that.getData());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> deserializeConfiguration(String configuration) {
		Map<String, Object> configMap = new HashMap<String, Object>();
		if (configuration != null) {
			try {
				JSONObject json = new JSONObject(configuration);
				configMap = jsonToMap(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return configMap;
	}

	private static String serializeConfiguration(Map<String, Object> data) {
		final Gson gson = new Gson();
		return gson.toJson(data);
	}

	private static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
		Map<String, Object> retMap = new HashMap<String, Object>();
		if (json != JSONObject.NULL) {
			retMap = toMap(json);
		}
		return retMap;
	}

	/**
	 * Converts recursively: nested objects become HashMaps and arrays become ArrayLists, so data
	 * holds plain Java collections that Gson can write and equals can compare by content. Other
	 * values are stored as org.json returned them.
	 */
	private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);
			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

}
