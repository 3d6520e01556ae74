/*
 * Edits a planning section activity and writes it, together with the column of an evaluated
 * activity, through the DAO session. The arguments carry the section, the optional activity and
 * its type. onCreate reloads these from the session, derives the group and preloads the selections
 * from any existing column; onCreateView then binds the views, wires the pickers and calls
 * updateViews. Picker results come back through onActivityResult, which stores the chosen mark
 * type, rubric or tab (or refreshes the cached skill and standard links) and redraws. save and
 * delete both end in returnResult, which calls the target fragment's onActivityResult directly and
 * then dismisses the dialog.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.standardskill.StandardSkillColumnConfigDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.ColumnConfigStandard;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionActivity;
import com.melsavik.model.Rubric;
import com.melsavik.model.Skill;
import com.melsavik.model.Tab;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates or edits one activity of a planning section. An activity without evaluation only has a
 * title. An evaluated activity also becomes a column of the group: on creation the user picks its
 * mark type (or rubric) and its tab, and the column is created with the activity's title; once it
 * exists its skills, specific skills and standards can be linked from here. The target fragment
 * gets RESULT_OK after a save and 23 after a deletion, both with the "PlanningSection" extra.
 */
public class PlanningSectionActiviyDlgFragment extends CustomDialogFragment {

    /**
     * Request codes passed to each child picker as its target request code; onActivityResult
     * switches on them to know which selection came back.
     */
    private static final int REQUEST_MARK_TYPE = 18;
    private static final int REQUEST_TAB = 63;
    private static final int REQUEST_SKILLS = 136;
    private static final int REQUEST_STANDARDS = 137;
    private static final int REQUEST_SPECIFIC_SKILLS = 138;
    /**
     * Result code sent to the target fragment by delete, so it can tell a deletion apart from a
     * save, which sends RESULT_OK.
     */
    private static final int RESULT_DELETED = 23;

    @BindView(R.id.txt_title)
    TypefaceTextView txtTitle;
    @BindView(R.id.txt_save)
    TypefaceTextView txtSave;
    @BindView(R.id.txt_cancel)
    TypefaceTextView txtCancel;
    @BindView(R.id.txt_actions)
    TypefaceTextView txtActions;
    @BindView(R.id.et_title)
    FloatLabeledEditText etTitle;
    @BindView(R.id.tv_marktype_title)
    TypefaceTextView tvMarkTypeTitle;
    @BindView(R.id.tv_tab_title)
    TypefaceTextView tvTabTitle;
    @BindView(R.id.tv_skills_title)
    TypefaceTextView tvSkillsTitle;
    @BindView(R.id.tv_specific_skills_title)
    TypefaceTextView tvSpecificSkillsTitle;
    @BindView(R.id.tv_standards_title)
    TypefaceTextView tvStandardsTitle;
    @BindView(R.id.tv_marktype_config)
    TypefaceTextView tvMarktypeConfig;
    @BindView(R.id.tv_tab_config)
    TypefaceTextView tvTabConfig;
    @BindView(R.id.tv_skills_config)
    TypefaceTextView tvSkillsConfig;
    @BindView(R.id.tv_specific_skills_config)
    TypefaceTextView tvSpecificSkillsConfig;
    @BindView(R.id.tv_standards_config)
    TypefaceTextView tvStandardsConfig;
    @BindView(R.id.tv_marktype)
    TypefaceTextView tvMarktype;
    @BindView(R.id.tv_tab)
    TypefaceTextView tvTab;
    @BindView(R.id.tv_skills)
    TypefaceTextView tvSkills;
    @BindView(R.id.tv_specific_skills)
    TypefaceTextView tvSpecificSkills;
    @BindView(R.id.tv_standards)
    TypefaceTextView tvStandards;
    @BindView(R.id.iv_marktype_caret)
    ImageView ivMarkTypeCaret;
    @BindView(R.id.iv_tab_caret)
    ImageView ivTabCaret;
    @BindView(R.id.iv_skills_caret)
    ImageView ivSkillsCaret;
    @BindView(R.id.iv_specific_skills_caret)
    ImageView ivSpecificSkillsCaret;
    @BindView(R.id.iv_standards_caret)
    ImageView ivStandardsCaret;
    @BindView(R.id.ll_evaluative)
    ViewGroup llEvaluative;
    @BindView(R.id.ll_skills)
    ViewGroup llSkills;
    @BindView(R.id.ll_specific_skills)
    ViewGroup llSpecificSkills;
    @BindView(R.id.ll_standards)
    ViewGroup llStandards;

    private Context context;
    /**
     * Anonymous listeners below pass self as a target fragment or dialog owner, because inside
     * them `this` is the listener, not the fragment.
     */
    private PlanningSectionActiviyDlgFragment self = this;

    private PlanningSection planningSection;
    private PlanningSectionActivity planningSectionActivity;
    private Group group;
    /**
     * Set from the "type" argument, then replaced by the stored activity's own type once that
     * activity is reloaded; isEvaluative compares against it.
     */
    private Integer activityType;

    /**
     * For a new column these are filled by the pickers. For an existing column they are copied
     * from it in onCreate and only displayed. They are not written to the saved state, so
     * setRetainInstance keeps them across recreation.
     */
    private MarkType selectedMarkType;
    private Rubric selectedRubric;
    private Tab selectedTab;

    public PlanningSectionActiviyDlgFragment() {
    }

    /**
     * Edits an existing activity of the section.
     */
    public static PlanningSectionActiviyDlgFragment newInstance(PlanningSection planningSection, PlanningSectionActivity planningSectionActivity) {
        // With a null activity this falls back to the type without evaluation, so editing nothing
        // opens the plain title form.
        return newInstance(planningSection, planningSectionActivity, planningSectionActivity != null ? planningSectionActivity.getType() : PlanningSectionActivity.TYPE_NOT_EVALUATIVE);
    }

    /**
     * Creates a new evaluated activity, which becomes a column.
     */
    public static PlanningSectionActiviyDlgFragment newInstanceEvaluative(PlanningSection planningSection) {
        return newInstance(planningSection, null, PlanningSectionActivity.TYPE_EVALUATIVE);
    }

    /**
     * Creates a new activity without evaluation.
     */
    public static PlanningSectionActiviyDlgFragment newInstanceNotEvaluative(PlanningSection planningSection) {
        return newInstance(planningSection, null, PlanningSectionActivity.TYPE_NOT_EVALUATIVE);
    }

    /**
     * Shared by the three public factories. The activity is only put into the bundle when present,
     * so in onCreate getSerializable returns null for a new one. A null type is stored as the type
     * without evaluation.
     */
    private static PlanningSectionActiviyDlgFragment newInstance(PlanningSection planningSection, PlanningSectionActivity planningSectionActivity, Integer type) {
        PlanningSectionActiviyDlgFragment fragment = new PlanningSectionActiviyDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("PlanningSection", planningSection);
        if (planningSectionActivity != null) {
            args.putSerializable("PlanningSectionActivity", planningSectionActivity);
        }
        args.putInt("type", type != null ? type : PlanningSectionActivity.TYPE_NOT_EVALUATIVE);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        // The application context must be the AppCommons application, because it is cast to reach
        // the DAO session here and in save.
        context = getActivity().getApplicationContext();
        DaoSession daoSession = ((AppCommons) context).getDaoSession();

        if (getArguments() != null) {
            planningSection = (PlanningSection) getArguments().getSerializable("PlanningSection");
            planningSectionActivity = (PlanningSectionActivity) getArguments().getSerializable("PlanningSectionActivity");
            // The default only applies when the "type" key is absent; every factory writes it.
            activityType = getArguments().getInt("type", PlanningSectionActivity.TYPE_NOT_EVALUATIVE);
        }

        // The entities are read again so they are attached to the session, also after a restore.
        if (planningSection != null && planningSection.getId() != null) {
            PlanningSection loaded = daoSession.getPlanningSectionDao().load(planningSection.getId());
            if (loaded != null) {
                planningSection = loaded;
            }
        }
        if (planningSectionActivity != null && planningSectionActivity.getId() != null) {
            PlanningSectionActivity loaded = daoSession.getPlanningSectionActivityDao().load(planningSectionActivity.getId());
            if (loaded != null) {
                planningSectionActivity = loaded;
                // The stored type wins over the argument, so an existing activity always opens in
                // the mode it was saved with.
                activityType = loaded.getType();
            }
        }

        // Needs a non-null section whose planning and group can be reached; every coloured label
        // and every skill list below reads this group.
        group = planningSection.getPlanning().getGroup();

        // An existing column makes the form show its current mark type or rubric and tab instead
        // of prompts; for a new activity getColumnConfig returns null and the selections stay
        // empty.
        ColumnConfig columnConfig = getColumnConfig();
        if (columnConfig != null) {
            selectedMarkType = columnConfig.getMarkType();
            selectedRubric = columnConfig.getRubric();
            selectedTab = columnConfig.getTab();
        }

        // Retaining the instance keeps the loaded entities and the picker selections alive when
        // the activity is recreated, for example on rotation.
        setRetainInstance(true);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("PlanningSectionActiviyDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed before the layout is inflated, because a window feature has to
        // be requested before the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.dlgfragment_planning_section_activity, container, false);
        ButterKnife.bind(this, rootView);

        boolean evaluative = isEvaluative();
        txtTitle.setText(evaluative ? R.string.menu_planning_section_add_activity_action_planningSection_evaluableActivity
                : R.string.menu_planning_section_add_activity_action_planningSection_noEvaluableActivity);

        etTitle.setHint(getString(R.string.planningSectionActivity_name));
        // The stored title is loaded only on the first creation of the view and only for an
        // existing activity; a new activity starts with an empty field.
        if (savedInstanceState == null && planningSectionActivity != null) {
            etTitle.setText(planningSectionActivity.getTitle());
        }

        // The group's colour tints the save button, the hint, the five row labels and the five
        // carets. MULTIPLY multiplies each caret pixel by that colour.
        int color = group.getRGBColor();
        txtSave.setTextColor(color);
        etTitle.setHintTextColor(color);
        for (TypefaceTextView label : new TypefaceTextView[]{tvMarkTypeTitle, tvTabTitle, tvSkillsTitle, tvSpecificSkillsTitle, tvStandardsTitle}) {
            label.setTextColor(color);
        }
        for (ImageView caret : new ImageView[]{ivMarkTypeCaret, ivTabCaret, ivSkillsCaret, ivSpecificSkillsCaret, ivStandardsCaret}) {
            caret.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        // Each button hides the soft keyboard first, then acts. The debounce interval is the same
        // group-details constant for all of them.
        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());
                save();
            }
        });
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());
                cancel();
            }
        });

        // Only a stored activity has actions.
        txtActions.setVisibility(planningSectionActivity != null ? View.VISIBLE : View.GONE);
        txtActions.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());
                showActions(v);
            }
        });

        // The mark type and the tab are chosen when the column is created; afterwards the column
        // itself is edited from the grid.
        boolean creatingColumn = evaluative && getColumnConfig() == null;
        // The carets and the click handlers on the mark type and tab rows exist only while the
        // column is still to be created; otherwise these rows are read-only text.
        ivMarkTypeCaret.setVisibility(creatingColumn ? View.VISIBLE : View.GONE);
        ivTabCaret.setVisibility(creatingColumn ? View.VISIBLE : View.GONE);
        if (creatingColumn) {
            rootView.findViewById(R.id.rl_marktype).setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    // The second argument is 1 when a rubric is currently chosen and 0 otherwise.
                    // The picker returns its choice to onActivityResult under REQUEST_MARK_TYPE.
                    DialogFragment picker = MarkTypePickerDlgFragment.newInstance(group, selectedRubric != null ? 1 : 0, false, true, false);
                    picker.setTargetFragment(self, REQUEST_MARK_TYPE);
                    picker.show(getFragmentManager(), "markTypePicker");
                }
            });
            rootView.findViewById(R.id.rl_tab).setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    DialogFragment picker = TabPickerDlgFragment.newInstance(group);
                    picker.setTargetFragment(self, REQUEST_TAB);
                    picker.show(getFragmentManager(), "TabPickerDlgFragment");
                }
            });
        }

        // Each row opens the same linking dialog with its own type number and request code; any of
        // the three request codes makes onActivityResult reload the column's links.
        llSkills.setOnClickListener(standardSkillsListener(0, REQUEST_SKILLS));
        llSpecificSkills.setOnClickListener(standardSkillsListener(2, REQUEST_SPECIFIC_SKILLS));
        llStandards.setOnClickListener(standardSkillsListener(1, REQUEST_STANDARDS));

        updateViews();

        return rootView;
    }

    /**
     * Opens the skills (0), standards (1) or specific skills (2) linked to the activity's column.
     */
    private View.OnClickListener standardSkillsListener(final int type, final int requestCode) {
        return new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The column is looked up at click time rather than captured, so a row tapped
                // after a save sees the activity's current column. Without a column nothing opens;
                // updateViews also hides these rows in that case.
                ColumnConfig columnConfig = getColumnConfig();
                if (columnConfig == null) {
                    return;
                }
                // Text columns cannot take skills or standards, as in the grid.
                if (columnConfig.getMarkType() != null && columnConfig.getMarkType().getType() != null && columnConfig.getMarkType().getType() == MarkType.MARK_TYPE_OPEN_TEXT_TYPE) {
                    new CustomAlertDialog(self, null).showMessageDialog(getString(R.string.columnConfig_error_linkingSkillsToATextColumnConfig));
                    return;
                }
                // The read-only flag follows the group. The fifth argument is false for skills
                // (type 0) and true for standards and specific skills.
                DialogFragment dialog = StandardSkillColumnConfigDlgFragment.newInstance(type, group, columnConfig,
                        group.isReadOnly(), type == 0 ? Boolean.FALSE : Boolean.TRUE, null);
                dialog.setShowsDialog(true);
                dialog.setTargetFragment(self, requestCode);
                dialog.show(getFragmentManager(), "StandardSkillColumnConfigDlgFragment");
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The back key goes through cancel, so unsaved input triggers the same confirmation as the
        // cancel button. Only ACTION_DOWN is handled and consumed, so one press acts once.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    cancel();
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only phones resize the dialog again after a configuration change; on tablets the size
        // set in onResume is kept. setDialogDimensions is inherited from CustomDialogFragment.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    @Override
    public void onDestroyView() {
        // With a retained instance the dialog's dismiss message is cleared, so destroying the view
        // during recreation does not dismiss the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers, and results without extras, leave every selection untouched and skip
        // the redraw.
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_MARK_TYPE:
                // A picker result carries either a mark type or a rubric; one clears the other.
                if (data.getExtras().containsKey("MarkType") && data.getExtras().get("MarkType") != null) {
                    selectedMarkType = (MarkType) data.getExtras().get("MarkType");
                    selectedRubric = null;
                } else if (data.getExtras().containsKey("Rubric") && data.getExtras().get("Rubric") != null) {
                    selectedRubric = (Rubric) data.getExtras().get("Rubric");
                    selectedMarkType = null;
                }
                break;
            case REQUEST_TAB:
                // A result without a tab keeps the previous selection.
                if (data.getExtras().get("Tab") != null) {
                    selectedTab = (Tab) data.getExtras().get("Tab");
                }
                break;
            case REQUEST_SKILLS:
            case REQUEST_SPECIFIC_SKILLS:
            case REQUEST_STANDARDS:
                // The linking dialog changed the links in the database. Resetting the cached
                // to-many lists makes the next getColumnConfigSkillList and
                // getColumnConfigStandardList read them again, so updateViews shows the new
                // acronyms and codes.
                ColumnConfig columnConfig = getColumnConfig();
                if (columnConfig != null) {
                    columnConfig.resetColumnConfigSkillList();
                    columnConfig.resetColumnConfigStandardList();
                }
                break;
            default:
                // Unknown request codes return before updateViews, so the views are only redrawn
                // for the five codes handled above.
                return;
        }
        updateViews();
    }

    private boolean isEvaluative() {
        // Calling equals on the constant makes a null activityType count as not evaluative instead
        // of throwing.
        return PlanningSectionActivity.TYPE_EVALUATIVE.equals(activityType);
    }

    private ColumnConfig getColumnConfig() {
        // Returns null for a new activity and for one without a column id, so the relation getter
        // is only reached when there is a column to load. Most callers use this null to tell
        // "create the column" apart from "edit links".
        return planningSectionActivity != null && planningSectionActivity.getColumnConfigId() != null ? planningSectionActivity.getColumnConfig() : null;
    }

    /**
     * Redrawn after onCreateView and after every handled picker result. It reads only the fields
     * and the session, so it can run any number of times.
     */
    private void updateViews() {
        boolean evaluative = isEvaluative();
        llEvaluative.setVisibility(evaluative ? View.VISIBLE : View.GONE);

        // A mark type name is preferred over a rubric name. The picker result clears the other
        // one, so normally only one of them is set; with neither set, the prompt is shown.
        String markTypeName = selectedMarkType != null ? selectedMarkType.getName() : (selectedRubric != null ? selectedRubric.getName() : null);
        showValue(tvMarktype, tvMarktypeConfig, markTypeName);
        showValue(tvTab, tvTabConfig, selectedTab != null ? selectedTab.getTitle() : null);

        // Skills and standards are linked to an existing column, and only when the group uses them.
        ColumnConfig columnConfig = getColumnConfig();
        boolean hasColumn = evaluative && columnConfig != null;
        // Each row needs both a column and a non-empty list of that kind in the group. For
        // example, a group with key skills but no standards shows only the skills and specific
        // skills rows.
        llSkills.setVisibility(hasColumn && !group.getGroupKeySkillList().isEmpty() ? View.VISIBLE : View.GONE);
        llSpecificSkills.setVisibility(hasColumn && !group.getGroupSpecificSkillList().isEmpty() ? View.VISIBLE : View.GONE);
        llStandards.setVisibility(hasColumn && !group.getGroupStandardList().isEmpty() ? View.VISIBLE : View.GONE);

        if (hasColumn) {
            List<String> keySkills = new ArrayList<>();
            List<String> specificSkills = new ArrayList<>();
            for (ColumnConfigSkill columnConfigSkill : columnConfig.getColumnConfigSkillList()) {
                Skill skill = columnConfigSkill.getSkill();
                if (skill == null) {
                    continue;
                }
                // Skills are split by their skill group's type; one without a group or type counts
                // as a key skill. For example, links to A1 (key) and S2 (specific) show "A1" in
                // the skills row and "S2" in the specific skills row.
                boolean specific = skill.getSkillGroup() != null && skill.getSkillGroup().getType() != null
                        && skill.getSkillGroup().getType() == Constants.TYPE_SPECIFIC_SKILL;
                (specific ? specificSkills : keySkills).add(skill.getAcronym());
            }
            List<String> standards = new ArrayList<>();
            for (ColumnConfigStandard columnConfigStandard : columnConfig.getColumnConfigStandardList()) {
                if (columnConfigStandard.getStandard() != null) {
                    standards.add(columnConfigStandard.getStandard().getCode());
                }
            }
            // An empty list joins to "", which showValue treats like null and answers with the
            // prompt.
            showValue(tvSkills, tvSkillsConfig, join(keySkills));
            showValue(tvSpecificSkills, tvSpecificSkillsConfig, join(specificSkills));
            showValue(tvStandards, tvStandardsConfig, join(standards));
        }
    }

    /**
     * Shows the value, or the "choose" prompt when there is none.
     */
    private void showValue(TypefaceTextView valueView, TypefaceTextView configView, String value) {
        // Exactly one of the two views is visible after each call: the value, or the prompt that
        // invites the user to choose.
        if (value != null && !value.isEmpty()) {
            valueView.setText(value);
            valueView.setVisibility(View.VISIBLE);
            configView.setVisibility(View.GONE);
        } else {
            valueView.setVisibility(View.GONE);
            configView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null entries are skipped and the separator is only written between kept values, so ["A",
     * null, "B"] gives "A, B" and an empty list gives "".
     */
    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(value);
        }
        return builder.toString();
    }

    private boolean hasChanges() {
        // For a new activity, any non-blank title or any picker choice counts as a change. For an
        // existing one only the title is compared, untrimmed, with a stored null treated as "": a
        // stored "Quiz" against the field text "Quiz " is a change.
        String title = etTitle.getTextString();
        if (planningSectionActivity == null) {
            return !title.trim().isEmpty() || selectedMarkType != null || selectedRubric != null || selectedTab != null;
        }
        return !title.equals(planningSectionActivity.getTitle() != null ? planningSectionActivity.getTitle() : "");
    }

    private void cancel() {
        // With changes, the dialog only closes when the positive button of the confirmation is
        // pressed; any other button leaves the form open.
        if (hasChanges()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dismiss();
                    }
                }
            };
            new CustomAlertDialog(this, listener).showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
        } else {
            dismiss();
        }
    }

    private void save() {
        final String title = etTitle.getTextString().trim();
        // The title is trimmed before the check and before storage, so a title of only spaces is
        // rejected.
        if (title.isEmpty()) {
            new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.planningSectionActivity_requiredFields));
            return;
        }

        // A column is created only for an evaluated activity that has none yet. It needs a mark
        // type or a rubric, plus a tab, before anything is written.
        boolean createsColumn = isEvaluative() && getColumnConfig() == null;
        if (createsColumn) {
            if ((selectedMarkType == null && selectedRubric == null) || selectedTab == null) {
                new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.planningSectionActivity_requiredColumnFields));
                return;
            }
            // The Starter plan keeps its limit of 150 columns for evaluated activities too.
            DaoSession daoSession = ((AppCommons) context).getDaoSession();
            if (LoginAndLicenseManager.getInstance().userIsStarter() && ColumnConfig.getNonAssistColumnConfigCount(daoSession) >= 150) {
                StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 1, context);
                return;
            }
        }

        // An existing activity without changes is reported to the target as saved without touching
        // the database.
        if (planningSectionActivity != null && !hasChanges()) {
            returnResult(Activity.RESULT_OK);
            return;
        }

        DaoSession daoSession = ((AppCommons) context).getDaoSession();
        SQLiteDatabase db = daoSession.getDatabase();
        boolean savedWithoutErrors = true;
        boolean creatingActivity = planningSectionActivity == null;
        // The previous title is kept so that the in-memory activity can be restored if the
        // transaction fails.
        String storedTitle = creatingActivity ? null : planningSectionActivity.getTitle();

        // The column, its values and the activity are written in one transaction. If
        // setTransactionSuccessful is not reached, endTransaction rolls back everything written
        // after beginTransaction.
        db.beginTransaction();
        try {
            if (planningSectionActivity == null) {
                planningSectionActivity = new PlanningSectionActivity();
                planningSectionActivity.setPlanningSection(planningSection);
                planningSectionActivity.setType(activityType);
                planningSectionActivity.setTitle(title);
                // The cached list is reset before reading the maximum position, so the count comes
                // fresh from the database; if getMaxPosition returns 5, the new activity gets
                // position 6.
                planningSection.resetPlanningSectionActivityList();
                planningSectionActivity.setPosition(PlanningSectionActivity.getMaxPosition(planningSection.getPlanningSectionActivityList()) + 1);

                if (createsColumn) {
                    // The column is inserted before the activity, so the activity row is inserted
                    // already pointing at it.
                    planningSectionActivity.setColumnConfig(createColumnConfig(daoSession, title));
                }

                daoSession.getPlanningSectionActivityDao().insert(planningSectionActivity);
            } else {
                planningSectionActivity.setTitle(title);
                daoSession.getPlanningSectionActivityDao().update(planningSectionActivity);

                // The column shows the activity's title.
                ColumnConfig columnConfig = getColumnConfig();
                if (columnConfig != null) {
                    columnConfig.setTitle(title);
                    columnConfig.update();
                }
            }
            // Reset again after the write, so readers of the section, such as the target fragment,
            // load the list including this activity.
            planningSection.resetPlanningSectionActivityList();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            savedWithoutErrors = false;
            // After a rollback a new activity is dropped from memory, so a retry inserts it
            // afresh; an existing one gets its previous title back.
            if (creatingActivity) {
                planningSectionActivity = null;
            } else {
                planningSectionActivity.setTitle(storedTitle);
            }
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            db.endTransaction();
        }

        if (savedWithoutErrors) {
            returnResult(Activity.RESULT_OK);
        } else {
            // On failure the dialog stays open with the user's input and shows a generic error.
            new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
        }
    }

    /**
     * Adds the activity's column after the last column of the chosen tab, with a value for every
     * student of the group.
     */
    private ColumnConfig createColumnConfig(DaoSession daoSession, String title) {
        // The tab is reloaded by id from the session before use; its id comes from selectedTab,
        // which save has already checked for null. Resetting its list makes the position below
        // come from the database.
        Tab tab = daoSession.getTabDao().load(selectedTab.getId());
        tab.resetColumnConfigList();

        ColumnConfig columnConfig = new ColumnConfig();
        columnConfig.setDefaults();
        columnConfig.setTitle(title);
        // A rubric column has its mark type cleared; otherwise the picked mark type is used. save
        // guarantees one of the two is set.
        if (selectedRubric != null) {
            columnConfig.setRubric(selectedRubric);
            columnConfig.setMarkType(null);
        } else {
            columnConfig.setMarkType(selectedMarkType);
        }
        columnConfig.setTab(tab);
        // The column goes one past the tab's current maximum position, so it lands after the tab's
        // last column.
        columnConfig.setPosition(ColumnConfig.getMaxPosition(tab.getColumnConfigList()) + 1);
        daoSession.getColumnConfigDao().insert(columnConfig);

        // Colour ranges are copied only from a mark type, never for a rubric column. They are
        // copied, and the student values created, after the insert, when the column has its id.
        if (columnConfig.getMarkTypeId() != null) {
            columnConfig.cloneMarkTypeColorRanges(daoSession);
        }
        columnConfig.createRelatedColumnValues(daoSession);
        // Reset after the insert so later reads of the tab include the new column.
        tab.resetColumnConfigList();

        return columnConfig;
    }

    private void showActions(View anchor) {
        // The menu has a single Delete entry, so any item click goes to the delete confirmation.
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.getMenu().add(0, 0, 0, getString(R.string.delete));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                confirmDelete();
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * After the activity deletion is confirmed, an activity with a column asks whether the column
     * goes too.
     */
    private void confirmDelete() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                // The column question is asked only when the activity has a column. Pressing its
                // positive button deletes the column too; any other button still deletes the
                // activity but keeps the column.
                if (getColumnConfig() != null) {
                    DialogInterface.OnClickListener columnListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            delete(which == DialogInterface.BUTTON_POSITIVE);
                        }
                    };
                    new CustomAlertDialog(self, columnListener).showConfirmDialog(getString(R.string.alert), getString(R.string.planningSectionActivity_columnConfig_delete_message));
                } else {
                    delete(false);
                }
            }
        };
        new CustomAlertDialog(this, listener).showConfirmDialog(getString(R.string.alert), getString(R.string.planningSectionActivity_delete_message));
    }

    private void delete(boolean deleteColumn) {
        ColumnConfig columnConfig = getColumnConfig();
        if (deleteColumn && columnConfig != null) {
            // The tab is taken before the column is deleted so its cached column list can be reset
            // afterwards.
            Tab tab = columnConfig.getTab();
            columnConfig.delete();
            if (tab != null) {
                tab.resetColumnConfigList();
            }
        }
        // The activity is deleted in every case; the section's list is then reset so later reads
        // no longer contain it.
        planningSectionActivity.delete();
        planningSection.resetPlanningSectionActivityList();

        returnResult(RESULT_DELETED);
    }

    private void returnResult(int resultCode) {
        // The result is delivered by calling the target's onActivityResult directly with the
        // target request code and the section as the "PlanningSection" extra. Without a target the
        // dialog is only dismissed.
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("PlanningSection", planningSection);
            intent.putExtras(bundle);
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
        dismiss();
    }
}
