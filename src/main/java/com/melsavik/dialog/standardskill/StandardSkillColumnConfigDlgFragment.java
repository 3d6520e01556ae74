/*
 * Lets the user pick which standards or skills a column configuration is linked to, each with a
 * weight, and writes that choice back to the database. The integer type argument picks the mode: 0
 * shows the group's skills split into key and specific tabs, 1 shows the group's standards, and 2
 * shows only specific skills. Background tasks fill the shared lists keyItems, specificItems and
 * itemsDisplay, and itemsBefore receives duplicates of the starting selection. Checkbox, row and
 * select-all clicks change the items in place. Saving compares the current selection with
 * itemsBefore, then replaces the column's relations inside one database transaction. onCreate must
 * read the arguments before onCreateView and onStart run, because both branch on type, group,
 * columnConfig and showOnlyOneTab.
 */
package com.melsavik.dialog.standardskill;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;

import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.adapter.StandardSkillItemPreview;
import com.melsavik.adapter.StandardSkillItemSection;
import com.melsavik.adapter.StandardSkillListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.ColumnConfigStandard;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupSkillDao;
import com.melsavik.model.GroupStandardDao;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillDao;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardDao;
import com.melsavik.model.StandardSkill;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * The base dialog supplies the members used here but not declared in this class, such as
 * mDaoSession, mContext, txtTitle, txtTitleBack, txtSave and txtInfoTarget, plus the type,
 * read-only and compareSelectedItems helpers.
 */
public class StandardSkillColumnConfigDlgFragment extends
        StandardSkillBaseDlgFragment {

    /**
     * An explicit reference to the fragment, used inside the anonymous listeners and tasks below
     * to reach the fragment's own members.
     */
    private StandardSkillColumnConfigDlgFragment self = this;

    /**
     * Shows key skills in mode 0 and standards in mode 1; lvSpecificSkill shows specific skills.
     * The visibility code keeps at most one of the two lists shown at a time.
     */
    @BindView(R.id.lv_standard_skill) ListView lvStandardSkill;
    @BindView(R.id.lv_specific_skill) ListView lvSpecificSkill;
    @BindView(R.id.txt_standard_skill_weight) TypefaceTextView mTxtWeightLabel;
    @BindView(R.id.tv_standard_skill_selector_label) TypefaceTextView txtInfoLabel;
    @BindView(R.id.cb_select_all) CheckBox mCbSelectAll;
    @BindView(R.id.txt_select_all) TypefaceTextView mTxtSelectAll;
    @BindView(R.id.ll_select_all) ViewGroup llSelectAll;
    @BindView(R.id.cb_select_all_specific) CheckBox mCbSelectAllSpecific;
    @BindView(R.id.txt_select_all_specific)  TypefaceTextView mTxtSelectAllSpecific;
    @BindView(R.id.ll_select_all_specific) ViewGroup llSelectAllSpecific;
    @BindView(R.id.txt_no_standard_skill_items) TypefaceTextView txtNoItems;

    @BindView(R.id.layout_key_skills) LinearLayout llKeySkillsTab;
    @BindView(R.id.line_key_skills) View lineKeySkills;
    @BindView(R.id.txt_key_skills) TextView tvKeySkillsTabTitle;
    @BindView(R.id.layout_specific_skills) LinearLayout llSpecificSkillsTab;
    @BindView(R.id.line_specific_skills) View lineSpecificSkills;
    @BindView(R.id.txt_specific_skills) TextView tvSpecificSkillsTabTitle;
    @BindView(R.id.layout_skills_tabs) LinearLayout llSkillsTabs;

    /**
     * Both adapters are built over the same itemsDisplay list, so refilling that list changes the
     * rows of either one; only the adapter of the visible tab is notified after a load.
     */
    private StandardSkillListAdapter standardSkillListAdapter;
    private StandardSkillListAdapter specificSkillsListAdapter;
    /**
     * Holds the selectable items of the key tab in mode 0 and the standard items in mode 1; the
     * select-all row and the save path read from it.
     */
    private ArrayList<StandardSkillItem> keyItems = new ArrayList<>();
    /**
     * Holds the specific-skill items. Right after loadSkillsRelatedToColumn it contains only the
     * specific skills already linked to the column; a specific-tab load then replaces it with
     * every specific skill of the group.
     */
    private ArrayList<StandardSkillItem> specificItems = new ArrayList<>();
    /**
     * Receives duplicated items captured at load time; hasChanges compares its selected entries
     * against the live selection.
     */
    private ArrayList<StandardSkillItem> itemsBefore = new ArrayList<>();
    protected StandardDao mStandardDao;
    protected SkillDao mSkillDao;
    /**
     * Backing list for both adapters: the selectable items first, then an optional section header
     * and preview rows.
     */
    private ArrayList<StandardSkillItem> itemsDisplay = new ArrayList<>();
    private Group group;
    private ColumnConfig columnConfig;
    /**
     * Callback run after the dialog is dismissed. It lives only in this instance and is not placed
     * in the arguments bundle.
     */
    private Runnable runnable = null;
    /**
     * Only read in mode 0. When it is true, both tab headers are hidden and selectedTab keeps its
     * default value.
     */
    private Boolean showOnlyOneTab;
    /**
     * Holds Constants.TYPE_KEY_SKILL or Constants.TYPE_SPECIFIC_SKILL once onCreateView or a tab
     * click assigns it. The load tasks and the click listeners use it to decide which list to read
     * or refill.
     */
    private int selectedTab;

    /**
     * Short form of the factory: editable, both tabs allowed and no dismiss callback.
     */
    public static StandardSkillColumnConfigDlgFragment newInstance(final int type, final Group group,
                                                                   final ColumnConfig columnConfig) {
        return newInstance(type, group, columnConfig, false, false, null);
    }

    /**
     * Type, configuration, group and flags go into the arguments bundle so onCreate can read them
     * back. The Runnable cannot be stored there, so it is set straight on the new instance.
     */
    public static StandardSkillColumnConfigDlgFragment newInstance(final int type, final Group group,
                                                                   final ColumnConfig columnConfig, Boolean readOnly,
                                                                   Boolean showOnlyOneTab, final Runnable run) {
        final StandardSkillColumnConfigDlgFragment fragment = new StandardSkillColumnConfigDlgFragment();
        final Bundle args = new Bundle();
        args.putInt("type", type);
        args.putSerializable("ColumnConfig", columnConfig);
        args.putSerializable("Group", group);
        args.putBoolean("readOnly", readOnly);
        args.putBoolean("showOnlyOneTab", showOnlyOneTab);
        fragment.runnable = run;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each argument is read only when present, so a missing key leaves the field at its
        // default; Group and ColumnConfig are also skipped when stored as null.
        if (getArguments() != null && getArguments().containsKey("type")) {
            setType(getArguments().getInt("type"));
        }

        if (getArguments() != null && getArguments().containsKey("Group")
                && getArguments().getSerializable("Group") != null) {
            group = (Group) getArguments().getSerializable("Group");
        }

        if (getArguments() != null && getArguments().containsKey("ColumnConfig")
                && getArguments().getSerializable("ColumnConfig") != null) {
            columnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
        }

        if (getArguments() != null && getArguments().containsKey("readOnly")) {
            setReadOnly(getArguments().getBoolean("readOnly"));
        }

        if (getArguments() != null && getArguments().containsKey("showOnlyOneTab")) {
            showOnlyOneTab = getArguments().getBoolean("showOnlyOneTab");
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The bound views used below are available only after the base view has been created.
        final View view = super.onCreateView(inflater, container,
                savedInstanceState);

        // The DAOs are taken from the session here, before onStart triggers any load that uses
        // them.
        mStandardDao = mDaoSession.getStandardDao();
        mSkillDao = mDaoSession.getSkillDao();

        // Read-only mode hides the save button and both select-all rows; the adapters were also
        // told about read-only mode, and the click listeners return early.
        if (isReadOnly()){
            txtSave.setVisibility( View.GONE );
            llSelectAll.setVisibility( View.GONE );
            llSelectAllSpecific.setVisibility( View.GONE );
        }

        // Mode 2 shows only specific skills, so both tab headers are hidden and the specific list
        // is made the visible one.
        if (self.getType() == 2){
            //Cuando el estandar contiene skill de tipo especifica solamente se va a ver las skills de este tipo.
            selectedTab = Constants.TYPE_SPECIFIC_SKILL;
            llSpecificSkillsTab.setVisibility(View.GONE);
            llKeySkillsTab.setVisibility(View.GONE);
            lineKeySkills.setVisibility(View.INVISIBLE);
            lineSpecificSkills.setVisibility(View.VISIBLE);
            lvSpecificSkill.setVisibility(View.VISIBLE);
            lvStandardSkill.setVisibility(View.GONE);

            if (!isReadOnly()) {
                llSelectAllSpecific.setVisibility(View.VISIBLE);
                llSelectAll.setVisibility(View.GONE);
            }
        }


        // Mode 0 chooses the starting tab. Each loadSkillListByType call below runs a full skill
        // query on this thread.
        if (self.getType() == 0) {
             if (showOnlyOneTab){
                  llSpecificSkillsTab.setVisibility(View.GONE);
                  llKeySkillsTab.setVisibility(View.GONE);
              } else {
                    /* Si en la configuracion de columna hay skills clave en vez de ver las skills
                    ( de tipo grupo clave o especifica) por defecto se ven las clave */

                    if (loadSkillListByType(Constants.TYPE_KEY_SKILL).size() > 0) {
                        selectedTab = Constants.TYPE_KEY_SKILL;
                        if (loadSkillListByType(Constants.TYPE_SPECIFIC_SKILL).size() == 0) {
                            llSpecificSkillsTab.setVisibility(View.GONE);
                            llKeySkillsTab.setVisibility(View.GONE);
                        }
                    } else {
                        llKeySkillsTab.setVisibility(View.GONE);
                        llSpecificSkillsTab.setVisibility(View.GONE);
                        selectedTab = Constants.TYPE_SPECIFIC_SKILL;
                    }

                    // selectedTab is set before loadSkillList because that task's onPostExecute
                    // uses it to choose which list to refill. Passing fromOtherTab as true keeps
                    // the selections already made on both tabs.
                    llKeySkillsTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            selectedTab = Constants.TYPE_KEY_SKILL;
                            txtTitle.setText(getString(R.string.selectModal_selectSkills_title));
                            txtTitleBack.setText(getString(R.string.selectModal_selectSkills_title));
                            txtNoItems.setText(getString(R.string.selectModal_selectSkills_emptyMessage_apps));
                            lineSpecificSkills.setVisibility(View.INVISIBLE);
                            lineKeySkills.setVisibility(View.VISIBLE);
                            loadSkillList(Constants.TYPE_KEY_SKILL, true);
                            lvStandardSkill.setVisibility(View.VISIBLE);
                            lvSpecificSkill.setVisibility(View.GONE);
                            if (!isReadOnly()) {
                                llSelectAll.setVisibility(View.VISIBLE);
                                llSelectAllSpecific.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Mirror of the key-tab handler for specific skills: it sets the tab first,
                    // then retitles the dialog and reloads the specific list while keeping current
                    // selections.
                    llSpecificSkillsTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedTab = Constants.TYPE_SPECIFIC_SKILL;
                            txtTitle.setText(getString(R.string.selectModal_selectSpecificSkills_title));
                            txtTitleBack.setText(getString(R.string.selectModal_selectSpecificSkills_title));
                            txtNoItems.setText(getString(R.string.selectModal_selectSpecificSkills_emptyMessage_apps));
                            lineKeySkills.setVisibility(View.INVISIBLE);
                            lineSpecificSkills.setVisibility(View.VISIBLE);
                            loadSkillList(Constants.TYPE_SPECIFIC_SKILL, true);
                            lvSpecificSkill.setVisibility(View.VISIBLE);
                            lvStandardSkill.setVisibility(View.GONE);
                            if (!isReadOnly()) {
                                llSelectAllSpecific.setVisibility(View.VISIBLE);
                                llSelectAll.setVisibility(View.GONE);
                            }
                        }
                    });
                }
        } else {
            // Modes other than 0 have a single list, so the whole tab row is hidden.
            llSkillsTabs.setVisibility(View.GONE);
        }


        return view;
    }


    /**
     * Runs on every start. reload passes fromOtherTab as false, so each start rebuilds the lists
     * from the stored column configuration and drops any unsaved ticks.
     */
    @Override
    public void onStart() {
        super.onStart();
        reload();
    }

    /**
     * Adds this mode's layout, with both lists, tabs and select-all rows, into the root supplied
     * by the base dialog.
     */
    @Override
    protected void onBindViewByType(final ViewGroup rootView) {
        final LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView.addView(layoutInflater.inflate(R.layout.dlgfragment_standardskill_column, null));
    }

    /**
     * Uses the app's red colour by default and the group's colour whenever a column configuration
     * was passed, so group must be set whenever columnConfig is. This method needs both adapters
     * to exist, because it passes the colour to them.
     */
    @Override
    protected void setColorToViewsByType() {
        int color = ContextCompat.getColor(mContext,R.color.additio_red) ;

        if (columnConfig != null) {
            color = group.getRGBColor();
        }

        tvKeySkillsTabTitle.setTextColor(color);
        lineKeySkills.setBackgroundColor(color);
        tvSpecificSkillsTabTitle.setTextColor(color);
        lineSpecificSkills.setBackgroundColor(color);

        standardSkillListAdapter.setColor(color);
        specificSkillsListAdapter.setColor(color);

        lvStandardSkill.setDivider(new ColorDrawable(color));
        lvStandardSkill.setDividerHeight(1);
        lvSpecificSkill.setDivider(new ColorDrawable(color));
        lvSpecificSkill.setDividerHeight(1);

        mTxtSelectAll.setTextColor(color);

        // mutate gives this checkbox its own drawable state, so the colour filter is not shared
        // with other views that use the same background resource.
        Drawable buttonDrawable = mCbSelectAll.getBackground();

        if (buttonDrawable != null) {
            buttonDrawable = buttonDrawable.mutate();
            buttonDrawable.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        mTxtSelectAllSpecific.setTextColor(color);

        buttonDrawable = mCbSelectAllSpecific.getBackground();

        if (buttonDrawable != null) {
            buttonDrawable = buttonDrawable.mutate();
            buttonDrawable.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        self.setColorToViews(color);
    }

    /**
     * Needs columnConfig to be non-null, since its title is read right away. It creates both
     * adapters over itemsDisplay and attaches the listeners that change the selection.
     */
    @Override
    protected void initializeViewsByType(final Bundle savedInstanceState) {
        txtInfoTarget.setVisibility(View.GONE);
        final String groupName = getString(R.string.selectModal_columnConfig) + " "
                + columnConfig.getTitle();
        txtInfoLabel.setText(groupName);

        standardSkillListAdapter = new StandardSkillListAdapter(mContext, itemsDisplay, true, isReadOnly());
        standardSkillListAdapter.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);

        specificSkillsListAdapter = new StandardSkillListAdapter(mContext, itemsDisplay, true, isReadOnly());
        specificSkillsListAdapter.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);

        lvStandardSkill.setAdapter(standardSkillListAdapter);
        lvSpecificSkill.setAdapter(specificSkillsListAdapter);

        standardSkillListAdapter.setViewOnClickListener(lvStandardSkillOnItemClickListener);
        specificSkillsListAdapter.setViewOnClickListener(lvStandardSkillOnItemClickListener);
        // Row taps are handled through the adapters' view click listener, so the ListView's own
        // item-click handling is switched off.
        lvStandardSkill.setOnItemClickListener(null);
        lvSpecificSkill.setOnItemClickListener(null);

        llSelectAll.setOnClickListener(txtSelectAllListener);
        llSelectAllSpecific.setOnClickListener(txtSelectAllSpecificListener);

        // The select-all checkboxes only show state; taps on their surrounding rows flip them
        // through txtSelectAllListener and txtSelectAllSpecificListener.
        mCbSelectAll.setClickable(false);
        mCbSelectAll.setChecked(false);
        mCbSelectAllSpecific.setClickable(false);
        mCbSelectAllSpecific.setChecked(false);

        // Titles and empty messages per mode. Mode 0 repeats the key-skill check from onCreateView
        // so the title matches the tab chosen there.
        switch (self.getType()) {
            case 0:
                if (loadSkillListByType(Constants.TYPE_KEY_SKILL).size() > 0) {
                    txtTitle.setText(getString(R.string.selectModal_selectSkills_title));
                    txtTitleBack.setText(getString(R.string.selectModal_selectSkills_title));
                    txtNoItems.setText(getString(R.string.selectModal_selectSkills_emptyMessage_apps));
                } else {
                    txtTitle.setText(getString(R.string.selectModal_selectSpecificSkills_title));
                    txtTitleBack.setText(getString(R.string.selectModal_selectSpecificSkills_title));
                    txtNoItems.setText(getString(R.string.selectModal_selectSpecificSkills_emptyMessage_apps));
                }

                break;
            case 1:
                txtTitle.setText(getString(R.string.selectModal_selectStandards_title));
                txtTitleBack.setText(getString(R.string.selectModal_selectStandards_title));
                txtNoItems.setText(getString(R.string.selectModal_selectStandards_emptyMessage_apps));
                break;
            case 2:
                txtTitle.setText(getString(R.string.selectModal_selectSpecificSkills_title));
                txtTitleBack.setText(getString(R.string.selectModal_selectSpecificSkills_title));
                txtNoItems.setText(getString(R.string.selectModal_selectSpecificSkills_emptyMessage_apps));
                break;
            default:
                break;
        }

    }

    /**
     * Writes to the database only when the selection differs from the loaded one; otherwise the
     * dialog just closes.
     */
    @Override
    protected void onSaveAction() {

        if (self.hasChanges()) {
            saveChange();
        } else {
            dismiss();
        }

    }
    /**
     * With unsaved changes, the dialog asks for confirmation and closes only on the positive
     * button; any other button leaves it open with its edits.
     */
    @Override
    protected void onCancelAction() {
        if (self.hasChanges()) {
            final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface arg0, final int arg1) {
                    switch (arg1) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dismiss();
                            break;
                    }
                }
            };

            final CustomAlertDialog alert = new CustomAlertDialog(self, dialogListener);
            alert.showConfirmDialog(getString(R.string.alert),
                    getString(R.string.closeWithoutSave_message));
        } else {
            dismiss();
        }
    }

    /**
     * The callback runs on every dismissal, whether after a save, a cancel or a close without
     * changes.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Starts the load for the current mode. In modes 0 and 2 it also shows the list and select-all
     * row that match the tab being loaded.
     */
    private void reload() {
        switch (self.getType()) {
            case 0:

                if (selectedTab == Constants.TYPE_KEY_SKILL) {
                    loadSkillList(Constants.TYPE_KEY_SKILL, false);
                    lvStandardSkill.setVisibility(View.VISIBLE);
                    llSelectAll.setVisibility(View.VISIBLE);
                    lvSpecificSkill.setVisibility(View.GONE);
                    llSelectAllSpecific.setVisibility(View.GONE);
                 } else {
                    loadSkillList(Constants.TYPE_SPECIFIC_SKILL, false);
                    lvSpecificSkill.setVisibility(View.VISIBLE);
                    llSelectAllSpecific.setVisibility(View.VISIBLE);
                    lvStandardSkill.setVisibility(View.GONE);
                    llSelectAll.setVisibility(View.GONE);
                }

                break;
            case 1:
                loadStandardList();
                break;
            case 2:

                loadSkillList(Constants.TYPE_SPECIFIC_SKILL, false);
                lvSpecificSkill.setVisibility(View.VISIBLE);
                llSelectAllSpecific.setVisibility(View.VISIBLE);
                lvStandardSkill.setVisibility(View.GONE);
                llSelectAll.setVisibility(View.GONE);

                break;
            default:
                break;
        }
    }
    
    /**
     * Writes the relations, then puts columnConfig in the bundle whatever the result; saveChange
     * forwards the bundle only when the result is true.
     */
    private boolean saveChanges(Bundle bundle, List<StandardSkillItem> standardSkillItemSelected) {
        final boolean result = handleColumnStandardSkillRelations(standardSkillItemSelected);
        bundle.putSerializable("ColumnConfig", columnConfig);
        return result;
    }


    /**
     * Returns the first column-skill relation whose skill id equals this skill's id, or null when
     * there is none; relations with no skill id never match.
     */
    private ColumnConfigSkill belongsTo(final Skill skill, List<ColumnConfigSkill> ccSkills ) {

        ColumnConfigSkill result = null;

        final Optional<ColumnConfigSkill> relations = Iterables.tryFind(ccSkills,
                new Predicate<ColumnConfigSkill>() {

                    @Override
                    public boolean apply(final ColumnConfigSkill t) {
                        if (t.getSkillId() == null)
                            return false;
                        return t.getSkillId().equals(skill.getId());
                    }
                });

        if (relations.isPresent()) {
            result = relations.get();
        }

        return result;

    }

    /**
     * Standard counterpart of the skill lookup: returns the first relation whose standard id
     * equals this standard's id, or null.
     */
    private ColumnConfigStandard belongsTo(final Standard standard, List<ColumnConfigStandard> ccStandards) {

        ColumnConfigStandard result = null;

        final Optional<ColumnConfigStandard> relations = Iterables.tryFind(ccStandards,
                new Predicate<ColumnConfigStandard>() {

                    @Override
                    public boolean apply(final ColumnConfigStandard t) {
                        return t.getStandardId().equals(standard.getId());
                    }
                });

        if (relations.isPresent()) {
            result = relations.get();
        }

        return result;

    }

    /**
     * Key selections come first, then specific ones; in mode 1 this is just the selected
     * standards.
     */
    private List<StandardSkillItem> getStandardSkillItemSelected() {
        ArrayList<StandardSkillItem> result = getSelectedItems(keyItems);
        result.addAll(getSelectedItems(specificItems));
        return result;
    }

    /**
     * Gathers the same selection as getStandardSkillItemSelected into a new list, so the in-place
     * sorting done by checkChangesOnSelectedItems never reorders the member lists.
     */
    private boolean hasChanges() {
        ArrayList<StandardSkillItem> result = getSelectedItems(keyItems);
        result.addAll(getSelectedItems(specificItems));
        return checkChangesOnSelectedItems(result,getSelectedItems(itemsBefore));
    }

    /**
     * An item whose selected flag is null counts as not selected. The filtered view is copied into
     * a new ArrayList so callers can sort or extend it.
     */
    private ArrayList<StandardSkillItem> getSelectedItems(ArrayList<StandardSkillItem> skillItems){
        Collection<StandardSkillItem> result = Collections2.filter(skillItems, new Predicate<StandardSkillItem>() {
            @Override
            public boolean apply(@Nullable StandardSkillItem input) {
                return input.getSelected() != null && input.getSelected();
            }
        });

        return new ArrayList<StandardSkillItem>(result);
    }

    /**
     * A select-all box is checked when every item in its list is selected. For example, 3 of 3
     * gives checked and 2 of 3 gives unchecked, and an empty list also gives checked because 0
     * equals 0.
     */
    private void updateCheckboxSelectAll(){
        Collection<StandardSkillItem> result = Collections2.filter(keyItems, new Predicate<StandardSkillItem>() {
            @Override
            public boolean apply(@Nullable StandardSkillItem input) {
                return input.getSelected();
            }
        });

        mCbSelectAll.setChecked((result.size() == keyItems.size()));

        //Metodo que actualiza el checkbox de specific skills.
        boolean specificItemsChecked = false;

        // While the key tab is shown, specificItems may hold only the specific skills already
        // linked to the column, so the full specific list is rebuilt from the database. Its
        // selection flags come from the current picks, which gives a true all-selected count.
        if (selectedTab == Constants.TYPE_KEY_SKILL) {
            ArrayList<StandardSkillItem> itemSelectedByListAdapter = new ArrayList<>();
            itemSelectedByListAdapter.addAll(loadItemsFromSkills( self.loadSkillListByType(Constants.TYPE_SPECIFIC_SKILL)));

            Collection<StandardSkillItem> resultSpecific = Collections2.filter(itemSelectedByListAdapter, new Predicate<StandardSkillItem>() {
                @Override
                public boolean apply(@Nullable StandardSkillItem input) {
                    return input.getSelected();
                }
            });
            specificItemsChecked = (resultSpecific.size() == itemSelectedByListAdapter.size());
        } else {
            Collection<StandardSkillItem> resultSpecific = Collections2.filter(specificItems, new Predicate<StandardSkillItem>() {
                @Override
                public boolean apply(@Nullable StandardSkillItem input) {
                    return input.getSelected();
                }
            });

            specificItemsChecked = (resultSpecific.size() == specificItems.size());
        }

        mCbSelectAllSpecific.setChecked(specificItemsChecked);
    }

    /**
     * Prepara el join que se usara en la query.
     *
     * @param table       nombre de la tabla a unir.
     * @param aliasTable  alias de la tabla.
     * @param column      columna a la que se unira en la tabla padre.
     * @param parentTable nombre de la tabla padre.
     * @param parentefCol nombre de la columna de la tabla padre.
     * @return join de las tablas.
     */
    private String innerJoin(final String table, final String aliasTable, final String column,
                             final String parentTable, final String parentefCol) {
        // Builds a join clause. For example, table GROUP_STANDARD, alias gs, a column c, parent
        // alias s and parent column p give " INNER JOIN GROUP_STANDARD AS gs ON gs.c = s.p".
        return String.format(" INNER JOIN %1$s AS %2$s ON %2$s.%3$s = %4$s.%5$s", table, aliasTable, column,
                parentTable, parentefCol);
    }

    /**
     * Carga los estandares.
     *
     * @return Lista de estandares.
     */
    private List<Standard> loadStandards() {

        // The subquery selects distinct ids of standards whose deleted flag is 0 and that have a
        // GROUP_STANDARD row for this group whose deleted flag is also 0. The outer query keeps
        // standards whose id is in that set.
        final int not_deleted = 0;
        final String tableAliasS = "s";
        final String tableAliasGS = "gs";
        String checkStandard = String.format("SELECT DISTINCT(%3$s.%1$s) FROM %2$s AS %3$s", StandardDao.Properties.Id.columnName, "STANDARD", tableAliasS);
        String whereStandard = " WHERE ";
        whereStandard += String.format("%1$s.%2$s = %3$s", tableAliasS, StandardDao.Properties.Deleted.columnName,
                not_deleted);
        whereStandard += " AND ";
        whereStandard += String.format("%1$s.%2$s = %3$s", tableAliasGS, GroupStandardDao.Properties.Deleted.columnName,
                not_deleted);

        // Retorna la lista de estandares que estan en los grupo.
        final QueryBuilder<Standard> qbStandard = mStandardDao.queryBuilder();
        String condition = StandardDao.Properties.Id.columnName + " IN (";
        condition += checkStandard;
        condition += innerJoin("GROUP_STANDARD", tableAliasGS, GroupStandardDao.Properties.StandardId.columnName,
                tableAliasS, StandardDao.Properties.Id.columnName);
        condition += whereStandard;
        condition += " AND ";
        // The group id is written straight into the SQL text, so group must be set before this
        // runs.
        condition += String.format("%1$s.%2$s = %3$s", tableAliasGS, GroupStandardDao.Properties.GroupId.columnName,
                group.getId());
        condition += ")";
        qbStandard.where(new WhereCondition.StringCondition(condition)).orderAsc(StandardDao.Properties.Position);

        List<Standard> result = qbStandard.list();

        // The in-memory sort decides the final order. Collections.sort is stable, so standards the
        // comparator treats as equal keep the position order from the query.
        Collections.sort(result, Standard.comparator);

        return result;
    }

    /**
     * Carga las skills del grupo.
     *
     * @return Lista de skills.
     */
    private List<Skill> loadSkills() {
        // Same query shape as loadStandards, built over SKILL and GROUP_SKILL. The DAO is fetched
        // from the session again on each call.
        mSkillDao = mDaoSession.getSkillDao();

        final int not_deleted = 0;
        final String tableAliasS = "s";
        final String tableAliasGS = "gs";
        String checkSkill = String.format("SELECT DISTINCT(%3$s.%1$s) FROM %2$s AS %3$s", SkillDao.Properties.Id.columnName, "SKILL", tableAliasS);
        String whereSkill = " WHERE ";
        whereSkill += String.format("%1$s.%2$s = %3$s", tableAliasS, SkillDao.Properties.Deleted.columnName, not_deleted);
        whereSkill += " AND ";
        whereSkill += String.format("%1$s.%2$s = %3$s", tableAliasGS, GroupSkillDao.Properties.Deleted.columnName, not_deleted);

        // Retorna la lista de las skills visivles
        final QueryBuilder<Skill> qbSkill = mSkillDao.queryBuilder();
        String condition = SkillDao.Properties.Id.columnName + " IN (";
        condition += checkSkill;
        condition += innerJoin("GROUP_SKILL", tableAliasGS, GroupSkillDao.Properties.SkillId.columnName,
                tableAliasS, SkillDao.Properties.Id.columnName);
        condition += whereSkill;
        condition += " AND ";
        condition += String.format("%1$s.%2$s = %3$s", tableAliasGS, GroupSkillDao.Properties.GroupId.columnName,
                group.getId());
        condition += ")";
        qbSkill.where(new WhereCondition.StringCondition(condition)).orderAsc(SkillDao.Properties.Position);
        List<Skill> result = qbSkill.list();

        // As with standards, Skill.comparator gives the final order, and ties keep the position
        // order from the query.
        Collections.sort(result, Skill.comparator);

        return result;

    }

    /**
     * Replaces the column's relations inside one transaction. Selected items are gathered into a
     * TreeMap keyed by database id, so they reach the model in ascending id order and a repeated
     * id keeps only its last entry.
     */
    private boolean handleColumnStandardSkillRelations(final List<StandardSkillItem> selectedItems) {

        final SQLiteDatabase db = mDaoSession.getDatabase();
        db.beginTransaction();
        boolean resultSaveRelation;
        try {
            // Mode 1 goes through the standard path, while modes 0 and 2 share the skill path. Any
            // other type changes nothing but still commits and reports success.
            switch (super.getType()) {
                case 1:
                    //Codigo que maneja los standares relacionados a la columna
                    TreeMap<Long, Pair<Standard, StandardSkillItem>> itemSelected = new TreeMap<>();
                    for (StandardSkillItem skill : selectedItems) {
                        // Each item id is loaded back as an entity. If an id no longer loads, the
                        // exception below rolls everything back.
                        Standard standard = mStandardDao.load(skill.getId());
                        itemSelected.put(standard.getId(), new Pair<>(standard, skill));
                    }

                    columnConfig.manageStandards(mDaoSession, itemSelected);
                    break;
                case 2:
                case 0:
                    //Codigo que maneja las skills relacionados a la columna
                    TreeMap<Long, Pair<Skill, StandardSkillItem>> skillSelected = new TreeMap<>();

                    for (StandardSkillItem item : selectedItems) {
                        Skill skill = mSkillDao.load(item.getId());
                        skillSelected.put(skill.getId(), new Pair<>(skill, item));
                    }

                    columnConfig.manageSkills(mDaoSession, skillSelected);
                    break;
                default:
                    break;
            }

            //Si todo fue bn, se da commit a la transacion
            db.setTransactionSuccessful();
            resultSaveRelation = true;

        } catch (final Exception ex) {
            // endTransaction commits only when setTransactionSuccessful was reached, so on any
            // exception the partial writes are rolled back and false is returned. Outside
            // development mode the exception is also recorded in Crashlytics.
            resultSaveRelation = false;
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        db.endTransaction();
        return resultSaveRelation;
    }
    /**
     * Listener del txtSelectAll
     */
    private View.OnClickListener txtSelectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final boolean isChecked = !mCbSelectAll.isChecked();
            mCbSelectAll.setChecked(isChecked);
            for (final StandardSkillItem item : keyItems) {
                if (item.getSelected() != isChecked) {
                    item.setSelected(isChecked);
                    if (!isChecked) {
                        item.setWeight("1");
                    }
                }
            }
            standardSkillListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Specific-tab counterpart of txtSelectAllListener: it flips the box, applies the state to
     * every specific item, resets weights of deselected items to "1" and refreshes the specific
     * adapter.
     */
    private View.OnClickListener txtSelectAllSpecificListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean isChecked = !mCbSelectAllSpecific.isChecked();
            mCbSelectAllSpecific.setChecked(isChecked);
            for (final StandardSkillItem item : specificItems) {
                if (item.getSelected() != isChecked) {
                    item.setSelected(isChecked);
                    if (!isChecked) {
                        item.setWeight("1");
                    }
                }
            }
            specificSkillsListAdapter.notifyDataSetChanged();
        }
    };




    /**
     * Both lists are sorted by id in place so compareSelectedItems can compare them position by
     * position. Its result is negated, so true here means the selections differ.
     */
    private boolean checkChangesOnSelectedItems(final List<StandardSkillItem> list1, final List<StandardSkillItem> list2) {

        Collections.sort(list1, new Comparator<StandardSkillItem>() {
            @Override
            public int compare(StandardSkillItem lhs, StandardSkillItem rhs) {
                return lhs.getId().compareTo(rhs.getId());
            }

        });

        Collections.sort(list2, new Comparator<StandardSkillItem>() {

            @Override
            public int compare(StandardSkillItem lhs, StandardSkillItem rhs) {
                return lhs.getId().compareTo(rhs.getId());
            }

        });

        return !self.compareSelectedItems(list1, list2, true);
    }


    /**
     * Carga la lista de estandares.
     */
    private void loadStandardList() {
        final AdditioAsyncTask task = new AdditioAsyncTask() {

            private ArrayList<StandardSkillItem> tempListItems = new ArrayList<>();
            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);

            Boolean mSavedWithoutErrors = true;


            @Override
            public void onPreExecute() {
                itemsDisplay.clear();
                keyItems.clear();
                itemsBefore.clear();
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    final List<Standard> standards = self.loadStandards();
                    final List<ColumnConfigStandard> ccStandards = self.columnConfig.getColumnConfigStandardList();


                    // A standard already linked to the column starts selected with its stored
                    // weight. Any other standard starts unselected with weight "1". Standard items
                    // carry no colour.
                    final List<StandardSkillItem> listItems = new ArrayList<>(StandardSkillItem.convertItems(standards, false,
                            new StandardSkillItem.ItemBuilder<Standard>() {

                                @Override
                                public StandardSkillItem convertItem(final Standard standard, final boolean readOnly) {
                                    final StandardSkillItem item = new StandardSkillItem();
                                    item.setId(standard.getId());
                                    item.setTitle(standard.getCode());
                                    item.setDescription(standard.getDescription());
                                    item.setColor(null);
                                    //Verifica si este estandar se encuentra relacionado con la columna
                                    final ColumnConfigStandard groupTypeStandard = self.belongsTo(standard, ccStandards);
                                    if (groupTypeStandard != null) {
                                        item.setWeight(groupTypeStandard.getWeight());
                                        item.setSelected(true);
                                    } else {
                                        item.setSelected(false);
                                        item.setWeight("1");
                                    }
                                    return item;
                                }
                            }));

                    tempListItems.addAll(listItems);

                } catch (Exception e) {
                    e.printStackTrace();
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mSavedWithoutErrors) {
                    if (tempListItems.size() > 0) {
                        // The same items fill the display list and keyItems. itemsBefore receives
                        // their duplicates, and hasChanges compares against those. The transformed
                        // view is iterated once here by addAll.
                        itemsDisplay.addAll(tempListItems);
                        keyItems.addAll(tempListItems);
                        itemsBefore.addAll(Collections2.transform(tempListItems, new Function<StandardSkillItem, StandardSkillItem>() {
                            @Nullable
                            @Override
                            public StandardSkillItem apply(@Nullable StandardSkillItem input) {
                                return StandardSkillItem.duplicate(input);
                            }
                        }));

                        standardSkillListAdapter.notifyDataSetChanged();
                        updateViewsAfterChanges();
                    } else if (keyItems.size() > 0) {
                        txtNoItems.setVisibility(View.GONE);
                    } else {
                        txtNoItems.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }

    }

    /**
     * Metodo que nos sirve para cargar la lista de items a partir de las skills
     */

    private ArrayList<StandardSkillItem> loadItemsFromSkills(List<Skill> skills) {

        return new ArrayList<>(StandardSkillItem.convertItems(skills, false, new StandardSkillItem.ItemBuilder<Skill>() {
            @Override
            public StandardSkillItem convertItem(final Skill skill, final boolean readOnly) {

                final StandardSkillItem item = new StandardSkillItem();

                item.setId(skill.getId());
                item.setTitle(skill.getAcronym());
                item.setDescription(skill.getDescription());
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse;
                // inside the load task that ends the load as a failure.
                item.setColor(Color.parseColor(skill.getColorHEX()));

                boolean flag = false;
                // getStandardSkillItemSelected is rebuilt for every skill, so the cost grows with
                // skills times current picks.
                for (StandardSkillItem standardSkillItem : getStandardSkillItemSelected()) {
                    if (item.getId().equals(standardSkillItem.getId()) && standardSkillItem.getSelected()) {
                        item.setWeight(standardSkillItem.getWeight());
                        item.setSelected(true);
                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    item.setSelected(false);
                    item.setWeight("1");
                }

                return item;
            }
        }));

    }


    /**
     * Seeds keyItems and specificItems with the skills already linked to the column, so
     * loadItemsFromSkills can read the stored selection and weights from them. Only selected items
     * are kept, and any type other than key goes to the specific list.
     */
    private void loadSkillsRelatedToColumn() {
        final List<Skill> skills = self.loadSkills();
        //Metodo que carga la informacion de columnConfig para mantener el estatus de las skills seleccionadas
        final List<ColumnConfigSkill> ccSkills = self.columnConfig.getColumnConfigSkillList();
        final List<StandardSkillItem> listItems = new ArrayList<>(StandardSkillItem.convertItems(skills, false,new StandardSkillItem.ItemBuilder<Skill>() {
                    @Override
                    public StandardSkillItem convertItem(final Skill skill, final boolean readOnly) {

                        final StandardSkillItem item = new StandardSkillItem();

                        item.setId(skill.getId());
                        item.setTitle(skill.getAcronym());
                        item.setDescription(skill.getDescription());
                        item.setColor(Color.parseColor(skill.getColorHEX()));
                        // The skill group's type drives the split between keyItems and
                        // specificItems in the loop below.
                        item.setType(skill.getSkillGroup().getType());


                        final ColumnConfigSkill groupTypeSkill = self.belongsTo(skill, ccSkills);
                        if (groupTypeSkill != null) {
                            item.setWeight(groupTypeSkill.getWeight());
                            item.setSelected(true);
                        } else {
                            item.setSelected(false);
                            item.setWeight("1");
                        }
                        return item;
                    }

                })
        );

        for (StandardSkillItem standardSkillItem : listItems){
            if (standardSkillItem.getSelected()) {
                if (standardSkillItem.getType() == Constants.TYPE_KEY_SKILL) {
                    keyItems.add(standardSkillItem);
                } else {
                    specificItems.add(standardSkillItem);
                }
            }
        }
    }

    /**
     * Runs the full group skill query and then filters in memory by the skill group's type, so
     * each call hits the database again.
     */
    private List<Skill> loadSkillListByType(int type) {

        List<Skill> skillList = self.loadSkills();
        List<Skill> skillByType = new ArrayList<>();
        for (final Skill skill : skillList) {
            if (skill.getSkillGroup().getType() == type) {
                skillByType.add(skill);
            }
        }

        return skillByType;
    }

    /**
     * Carga la lista de skills.
     */
    private void loadSkillList(int skillsType, boolean fromOtherTab) {
        final AdditioAsyncTask task = new AdditioAsyncTask() {

            private ArrayList<StandardSkillItem> tempListItems = new ArrayList<>();
            private ArrayList<StandardSkillItem> tempListItemsPreview = new ArrayList<>();
            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);

            Boolean mSavedWithoutErrors = true;


            @Override
            public void onPreExecute() {
                // Both adapters are notified right after the clear so neither list shows stale
                // rows while loading.
                itemsDisplay.clear();
                standardSkillListAdapter.notifyDataSetChanged();
                specificSkillsListAdapter.notifyDataSetChanged();

                if(!fromOtherTab) {
                    keyItems.clear();
                    specificItems.clear();
                    itemsBefore.clear();


                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.show();
                }
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    if (!fromOtherTab) {
                        //Cargamos informacion de la columnConfig para mantener el estatus de las skills seleccionadas
                        self.loadSkillsRelatedToColumn();
                    }

                    final List<Skill> skills = self.loadSkillListByType(skillsType);
                    //Cargamos las skill con un item otro tipo de objeto que contiene informacion sobre el status que guardaremos en la DB
                    final ArrayList<StandardSkillItem> auxiliarList = self.loadItemsFromSkills(skills);
                    tempListItems.addAll(auxiliarList);

                    // Marks each row selected when its id is among the current picks and
                    // unselected with weight "1" otherwise; a selected row keeps the weight set by
                    // loadItemsFromSkills.
                    for (StandardSkillItem item : tempListItems ){
                        boolean flag = false;
                        for (StandardSkillItem standardSkillItem : getStandardSkillItemSelected()) {
                            if (item.getId().equals(standardSkillItem.getId())) {
                                item.setSelected(true);
                                item.setWeight(item.getWeight());
                                flag = true;
                                break;
                            }
                        }

                        if (!flag) {
                            item.setSelected(false);
                            item.setWeight("1");
                        }
                    }

                    // Builds read-only preview rows: for each standard linked to the column, every
                    // skill of that standard that is also one of the group's skills of the
                    // requested type.
                    List<ColumnConfigStandard> ccStandards = self.columnConfig.getColumnConfigStandardList();
                    List<StandardSkillItemPreview> listItems = new ArrayList<>();

                    List<GroupSkill> groupSkills;

                    // The requested type picks the group's key or specific skill list. Membership
                    // is tested with List.contains, so it depends on how Skill defines equality.
                    if (skillsType == Constants.TYPE_KEY_SKILL) {
                        groupSkills = self.columnConfig.getTab().getGroup().getGroupKeySkillList();
                    } else {
                        groupSkills = self.columnConfig.getTab().getGroup().getGroupSpecificSkillList();
                    }

                    List<Skill> groupSkillsList = new ArrayList<>();
                    for (GroupSkill groupSkill :
                            groupSkills) {
                        groupSkillsList.add(groupSkill.getSkill());
                    }


                    for (ColumnConfigStandard ccStandard : ccStandards) {
                        Standard standard = ccStandard.getStandard();

                        if (standard != null) {
                            for (StandardSkill standardSkilla : standard.getStandardSkillList()) {
                                final StandardSkill standardSkill = standardSkilla;
                                Skill skill = standardSkill.getSkill();

                                //Verificar si la skill esta en el grupo
                                if ((skill != null) && (groupSkillsList.contains(skill)) ) {
                                    //Se convierte en StandardSkillItemPreview object
                                    StandardSkillItemPreview _previewItem = new StandardSkillItem.ItemBuilder<Skill>() {

                                        @Override
                                        public StandardSkillItemPreview convertItem(final Skill skill, final boolean readOnly) {
                                            final StandardSkillItemPreview previewItem = new StandardSkillItemPreview();
                                            previewItem.setId(skill.getId());
                                            previewItem.setTitle(skill.getAcronym());
                                            previewItem.setDescription(skill.getDescription());
                                            previewItem.setColor(Color.parseColor(skill.getColorHEX()));
                                            try {
                                                final DecimalFormat df = new DecimalFormat("0.##");
                                                // The weight is formatted with at most two decimals:
                                                // 1.5 gives "1.5", 2.0 gives "2" and 0.333 gives
                                                // "0.33". A null weight passes the string "1", which
                                                // DecimalFormat cannot format, so the catch sets
                                                // "1".
                                                previewItem.setWeight(df.format(standardSkill.getWeight() != null ? standardSkill.getWeight() : "1"));

                                            } catch (final Exception e) {
                                                previewItem.setWeight("1");
                                            }

                                            previewItem.setSelected(true);

                                            return previewItem;
                                        }

                                    }.convertItem(skill, true);

                                    // A skill reached through several linked standards gets one
                                    // preview row per standard.
                                    listItems.add(_previewItem);
                                }
                            }
                        }
                    }

                    // The section header is added only when at least one preview row exists, so no
                    // empty heading appears.
                    if (listItems.size() > 0) {

                        StandardSkillItemSection section = new StandardSkillItemSection();
                        section.setTitle(getString(R.string.standardSkill_skill_related));

                        tempListItemsPreview.add(section);
                        tempListItemsPreview.addAll(listItems);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mSavedWithoutErrors) {
                    if (tempListItems.size() > 0) {

                        // Selectable rows come first, so row positions match the indexes used by
                        // lvStandardSkillOnItemClickListener; the header and previews follow.
                        itemsDisplay.addAll(tempListItems);
                        itemsDisplay.addAll(tempListItemsPreview);

                        // The list refilled is chosen by selectedTab rather than skillsType, so
                        // callers must set selectedTab to the type being loaded before starting
                        // the task.
                        if (selectedTab == Constants.TYPE_KEY_SKILL) {
                            keyItems.clear();
                            keyItems.addAll(tempListItems);
                        } else{
                            specificItems.clear();
                            specificItems.addAll(tempListItems);
                        }

                        // On a fresh load the snapshot covers every key and specific skill. Their
                        // selection comes from the picks at this moment: the refilled tab plus the
                        // stored selection of the other type.
                        if (!fromOtherTab) {
                            List<Skill> skillLists = self.loadSkillListByType(Constants.TYPE_KEY_SKILL);
                            skillLists.addAll(self.loadSkillListByType(Constants.TYPE_SPECIFIC_SKILL));
                            final ArrayList<StandardSkillItem> auxiliarListBefore = self.loadItemsFromSkills(skillLists);
                            itemsBefore.addAll(Collections2.transform(auxiliarListBefore, new Function<StandardSkillItem, StandardSkillItem>() {
                                @Override
                                public StandardSkillItem apply(@Nullable StandardSkillItem input) {
                                    return StandardSkillItem.duplicate(input);
                                }
                            }));
                        }

                        if (selectedTab == Constants.TYPE_SPECIFIC_SKILL) {
                            specificSkillsListAdapter.notifyDataSetChanged();
                        } else {
                            standardSkillListAdapter.notifyDataSetChanged();
                        }

                        updateViewsAfterChanges();

                    } else if (selectedTab == Constants.TYPE_KEY_SKILL && keyItems.size() > 0) {
                        txtNoItems.setVisibility(View.GONE);
                    } else if (selectedTab == Constants.TYPE_SPECIFIC_SKILL && specificItems.size() > 0) {
                        txtNoItems.setVisibility(View.GONE);
                    } else {
                        txtNoItems.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }

    }

    /**
     * The checkbox tag is read as the item's id, and the item is looked up in the list of the
     * current tab.
     */
    private CompoundButton.OnCheckedChangeListener listCheckBoxesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

            if(isReadOnly()){
                return;
            }

            final long tag = (Long) buttonView.getTag();

            if (selectedTab == Constants.TYPE_SPECIFIC_SKILL) {

                final Optional<StandardSkillItem> result = Iterables.tryFind(specificItems,
                        new Predicate<StandardSkillItem>() {

                            @Override
                            public boolean apply(@Nullable StandardSkillItem input) {
                                return input.getId() == tag;
                            }
                        });

                if (result.isPresent()) {
                    final StandardSkillItem item = result.get();
                    // A callback that matches the item's current state does nothing. A real change
                    // updates the select-all boxes and then redraws the rows.
                    if (item.getSelected() != isChecked) {
                        item.setSelected(isChecked);
                        if (!isChecked) {
                            item.setWeight("1");
                        }
                        updateViewsAfterChanges();

                        specificSkillsListAdapter.notifyDataSetChanged();
                    }
                }

            } else{
                final Optional<StandardSkillItem> result = Iterables.tryFind(keyItems,
                        new Predicate<StandardSkillItem>() {

                            @Override
                            public boolean apply(@Nullable StandardSkillItem input) {
                                return input.getId() == tag;
                            }
                        });

                if (result.isPresent()) {
                    final StandardSkillItem item = result.get();
                    if (item.getSelected() != isChecked) {
                        item.setSelected(isChecked);
                        if (!isChecked) {
                            item.setWeight("1");
                        }
                        updateViewsAfterChanges();

                        standardSkillListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Guarda los cambios.
     */
    private void saveChange() {

        final AdditioAsyncTask asyncTask = new AdditioAsyncTask() {

            private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(),
                    R.style.ProgressDialog);
            private final Bundle mBundle = new Bundle();

            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                final String msg = getString(R.string.skillsAndStandards_alert_recalculating);
                progressDialog.setMessage(msg);
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                final List<StandardSkillItem> selected = getStandardSkillItemSelected();
                final Bundle bundle = new Bundle();
                // The result bundle filled by saveChanges is mBundle, which onPostExecute forwards
                // to the target fragment.
                mSavedWithoutErrors = saveChanges(mBundle, selected);
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    final Intent data = new Intent();
                    data.putExtras(mBundle);

                    // On success the target fragment receives RESULT_OK with the updated
                    // ColumnConfig. dismissAllowingStateLoss is used because the task may finish
                    // after the fragment's state has been saved. On failure the dialog stays open.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);

                    self.dismissAllowingStateLoss();
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        asyncTask.execute();
        if (!asyncTask.isShutdown()) {
            asyncTask.shutdown();
        }
    }

    /**
     * A tap on a row toggles the item at the holder's position in the current tab's list. This
     * relies on itemsDisplay starting with that list's items in the same order; deselecting resets
     * the weight to "1".
     */
    private View.OnClickListener lvStandardSkillOnItemClickListener = new View.OnClickListener(){
        @Override
        public void onClick(final View view) {

            if (isReadOnly()){
                return;
            }

            final StandardSkillListAdapter.ViewHolder holder = (StandardSkillListAdapter.ViewHolder) view.getTag();
            final List<StandardSkillItem> currentList = selectedTab == Constants.TYPE_SPECIFIC_SKILL ? specificItems : keyItems;
            final StandardSkillItem item = currentList.get(holder.position);
            final Boolean isChecked = !item.getSelected();
            item.setSelected(isChecked);

            if (!isChecked) {
                item.setWeight("1");
            }

            updateViewsAfterChanges();

            if (selectedTab == Constants.TYPE_SPECIFIC_SKILL) {
                specificSkillsListAdapter.notifyDataSetChanged();
            } else {
                standardSkillListAdapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Called after each single-item selection change so the two select-all boxes match the lists.
     */
    private void updateViewsAfterChanges () {
        updateCheckboxSelectAll();
    }

}
