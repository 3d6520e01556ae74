/*
 * Provides the dialog that imports a shared group structure into the group passed to newInstance,
 * with an extra spinner that chooses how the incoming tabs map onto the group's existing tabs. The
 * group and optional tab travel through the arguments bundle and are restored in onCreate.
 * initializeViewsByType builds the label-to-mode map and the spinner, and each selection writes
 * tabModeImport. That value is read by canImport and handed on by onImportByType. Before import,
 * starterUserCanImport enforces the 150 non-assistance column limit and canImport enforces the
 * 50-tab limit. Both parse the structure JSON with the same Gson setup built from the
 * SynchronizationManager serializers.
 */
package com.melsavik.dialog.share;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.melsavik.adapter.DropdownAdapter;
import com.melsavik.adapter.SharedStructureListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.NonUTCDate;
import com.melsavik.model.Tab;
import com.melsavik.synchronization.SharedStructure;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.common.reflect.TypeToken;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportStructureGroupDlgFragment extends ImportStructureDlgFragment {
	@BindView(R.id.txt_import_planning_tabs_mode) TypefaceTextView txtImportPlanningTabsMode;
    @BindView(R.id.tv_import_planning_tabs_mode) Spinner spinnerImportPlanningTabsMode;
    private Group group;
    private Tab selectedTab;
    /**
     * Holds the Constants.TAB_MODE_* value of the spinner's current entry, and starts at 0 until
     * the selection listener first runs.
     */
    private Integer tabModeImport = 0;
    /**
     * Maps each localized option label to its mode constant, and its insertion order is the order
     * shown in the spinner. Two labels that translate to the same text would collapse into one
     * entry.
     */
    private LinkedHashMap<String, Integer> tabImportModeMap;
    /**
     * Used only as the receiver for getString calls in initializeViewsByType, which is the same as
     * calling them on this.
     */
    private ImportStructureGroupDlgFragment self = this;

    /**
     * Both values are stored as Serializable. The tab may be null, and then the "current tab"
     * option is not offered.
     */
    public static ImportStructureGroupDlgFragment newInstance(Group group, Tab tab) {
        ImportStructureGroupDlgFragment dlgFragment = new ImportStructureGroupDlgFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("Group", group);
        arguments.putSerializable("Tab", tab);
        dlgFragment.setArguments(arguments);
        return dlgFragment;
    }

    /**
     * The tab is read only when a non-null group is present, so without a group both fields stay
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey("Group") && getArguments().getSerializable("Group") != null)  {
                group = (Group) getArguments().getSerializable("Group");
                selectedTab = (Tab) getArguments().getSerializable("Tab");
            }
        }
    }
    /**
     * Passes the chosen tab mode under the key "tabModeImport" in the bundle the import receives.
     */
    @Override
    protected void onImportByType(Bundle arguments) {
        arguments.putInt("tabModeImport", tabModeImport);
    }

    /**
     * The planning-options layout is inflated with no parent and then appended to the list
     * container, which holds the spinner and its caption.
     */
    @Override
    protected void onBindViewByType(ViewGroup linearLayoutList) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlgfragment_import_structure_planning, null);
        linearLayoutList.addView(view);
    }

    /**
     * The group's hex colour, for example "#3F51B5", overrides the default red. Color.parseColor
     * throws IllegalArgumentException if the stored string cannot be parsed.
     */
    @Override
    protected void setColorToViewsByType() {

        int color = ContextCompat.getColor(mContext, R.color.additio_red);
        if (group != null) {
           color = Color.parseColor(group.getColorHEX());
        }
        txtImportPlanningTabsMode.setTextColor(color);

        super.setColorToViews(color);
    }

    @Override
    protected SharedStructure.Type getSharedStructureType() {
        return SharedStructure.Type.GROUP;
    }

    @Override
    protected void initializeViewsByType() {
        txtTitle.setText(getString(R.string.group_structure_import));
        tvImportStructureInfoList.setText(getString(R.string.group_structure_import_school_info));
        tvImportStructureInfoCode.setText(getString(R.string.group_structure_import_code_info));

        txtImportPlanningTabsMode.setText(getString(R.string.share_group_options_title));
        tabImportModeMap = new LinkedHashMap<>();
        tabImportModeMap.put(self.getString(R.string.share_planning_options_1),  Constants.TAB_MODE_SEARCH);
        tabImportModeMap.put(self.getString(R.string.share_planning_options_2),  Constants.TAB_MODE_SINGLE);
        tabImportModeMap.put(self.getString(R.string.share_planning_options_3),  Constants.TAB_MODE_DUPLICATE);
        // The extra "current tab" mode is added only for a saved tab (non-null id) that is not
        // assistance, skills, specific skills, standards, Google Classroom or Moodle. In that case
        // the spinner shows four options, otherwise three.
        if (selectedTab != null && selectedTab.getId() != null && !selectedTab.isAssistance() && !selectedTab.isSkillsTab() && !selectedTab.isSpecificSkillsTab() && !selectedTab.isStandardsTab() && !selectedTab.isGoogleClassroomTab() && !selectedTab.isMoodleTab()) {
            tabImportModeMap.put(self.getString(R.string.share_planning_options_5),  Constants.TAB_MODE_CURRENT);
        }
        // A snapshot of the keys in map order, so spinner position i maps back to its label and
        // then to its mode.
        final List<String> tabImportModeList = new ArrayList<>(tabImportModeMap.keySet());
        DropdownAdapter tabImportModeAdapter = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, tabImportModeList);
        spinnerImportPlanningTabsMode.setAdapter(tabImportModeAdapter);
        spinnerImportPlanningTabsMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
                // For example, position 2 gives the third label and stores
                // Constants.TAB_MODE_DUPLICATE.
                tabModeImport = tabImportModeMap.get(tabImportModeList.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterview) { }
        });
    }

    @Override
    protected String getMessageItemNoFound() {
        return mContext.getResources().getString(R.string.group_structure_import_error_structureNotFound_message);
    }

    @Override
    protected String getImportConfirmationMessage(SharedStructureListItem sharedStructureListItem) {
        return mContext.getResources().getString(R.string.group_structure_import_confirm_message, sharedStructureListItem.getTitle(), group.getTitle());
    }

    /**
     * Counts every column config inside the incoming tabs and rejects the import if the stored
     * non-assistance columns plus that count would exceed 150. The structure is read as an untyped
     * map, so each tab arrives as a Gson LinkedTreeMap whose "columnConfigs" entry is a list.
     */
    @Override
    protected Boolean starterUserCanImport(SharedStructureListItem sharedStructureListItem) {
		String groupStr = sharedStructureListItem.getStructure();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new SynchronizationManager.DateSerializer())
                .registerTypeAdapter(NonUTCDate.class, new SynchronizationManager.NonUTCDateSerializer())
                .registerTypeAdapter(Boolean.class, new SynchronizationManager.BooleanSerializer())
                .setExclusionStrategies(new SynchronizationManager.RelationsExclusionStrategy())
                .create();

        Type type = new TypeToken<Map<String, Object>>() {}.getType();
        Map<String, Object> jsonMap = gson.fromJson(groupStr, type);

        ArrayList<Object> lstTabs = new ArrayList<>();
        if (jsonMap.containsKey("tabs")) {
            lstTabs = (ArrayList<Object>) jsonMap.get("tabs");
        }

        int tabsColumnConfigsCount = 0;
        for (Object tcfg : lstTabs) {
            LinkedTreeMap<String, Object> linkedTreeMap = (LinkedTreeMap<String, Object>) tcfg;
            ArrayList<Object> listColumnConfigs = (ArrayList<Object>) linkedTreeMap.get("columnConfigs");

            tabsColumnConfigsCount += listColumnConfigs.size();
        }

        // Two checks apply here. With 150 stored columns the import is refused even if the
        // incoming tabs add none. With 140 stored and 12 incoming, 152 is over 150 and the import
        // is also refused.
        DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
        // At most 150 non-assistance columns in total
        if (ColumnConfig.getNonAssistColumnConfigCount(daoSession) >= 150 || ColumnConfig.getNonAssistColumnConfigCount(daoSession) + tabsColumnConfigsCount > 150) {
            return false;
        }

        return true;
    }

    /**
     * CURRENT and SINGLE modes skip the tab-count check entirely. SEARCH and DUPLICATE count how
     * many tabs the group would hold after import and refuse the import above 50.
     */
    @Override
    protected Boolean canImport(SharedStructureListItem sharedStructureListItem) {

    	if (tabModeImport.equals(Constants.TAB_MODE_CURRENT) || tabModeImport.equals(Constants.TAB_MODE_SINGLE)) {
    		return true;
		}

		final String tabsStr = sharedStructureListItem.getStructure();
		int tabsCount = 0;
		Gson gsonTabs = new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.registerTypeAdapter(Date.class, new SynchronizationManager.DateSerializer())
				.registerTypeAdapter(NonUTCDate.class, new SynchronizationManager.NonUTCDateSerializer())
				.registerTypeAdapter(Boolean.class, new SynchronizationManager.BooleanSerializer())
				.setExclusionStrategies(new SynchronizationManager.RelationsExclusionStrategy())
				.create();

		Type typeTabs = new TypeToken<Map<String, Object>>() {}.getType();
		Map<String, Object> jsonMapTabs = gsonTabs.fromJson(tabsStr, typeTabs);

		List<Object> lstTabs = new ArrayList<>();
		if (jsonMapTabs.containsKey("tabs")) {
			lstTabs = (List<Object>) jsonMapTabs.get("tabs");
		}
		// The count starts from the tabs the group already has, and only tabs that would be added
		// are counted on top.
		tabsCount = group.getTabList().size();
		for (Object tcfg : lstTabs) {
			// Each untyped tab map is written back to JSON and read again as a Tab with the same
			// Gson settings, so the typed flag getters work on it.
			Tab tab = gsonTabs.fromJson(gsonTabs.toJson(tcfg), Tab.class);

			if (tab.isSkillsTab() || tab.isSpecificSkillsTab() || tab.isStandardsTab()) {
				// Si la pestaña a importar es de estándares/competencias entonces no afecta a la cantidad de pestañas y nunca se evaluaría esta pestaña
				continue;
			}

			// In SEARCH mode, a group tab with the same title replaces the copy, so that imported
			// tab reuses an existing one instead of adding one.
			Tab nTab = new Tab();
			nTab.updateFieldsFromEntity(tab);
			Tab gTab = null;
			if (tabModeImport.equals(Constants.TAB_MODE_SEARCH)) {
				gTab = group.findTabByTitle(nTab.getTitle());
				if (gTab != null) {
					nTab = gTab;
				}
			}
			// In DUPLICATE mode every non-skill tab counts. In SEARCH mode only tabs whose copy
			// still has no id count. For example, with 48 existing tabs and 3 incoming tabs of
			// which one title matches, SEARCH gives 50 and passes, while DUPLICATE gives 51 and
			// fails.
			if (nTab.getId() == null || tabModeImport.equals(Constants.TAB_MODE_DUPLICATE)) {
				tabsCount += 1;
			}
		}

		// At most 50 tabs per group
		if (tabsCount > 50) {
			return false;
		}

        return true;
    }

    /**
     * Returns the tab-limit warning string.
     */
    @Override
    protected String getImportErrorMessage() {
            return getString(R.string.max_tab_number_warning);
    }

    /**
     * This dialog shows no text for an empty list.
     */
    @Override
    protected String getNoItemsLabel() {
        return "";
    }
}
