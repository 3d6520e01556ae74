/*
 * Builds the dialog that exports a group's plannings as one JSON string for sharing, with
 * checkboxes for which parts go out and an optional date range. newInstance stores the Group in
 * the arguments, and onCreate reads it back, sets the default range and builds the Gson setup.
 * initializeViewsByType then fills the two date fields and wires the checkboxes and date pickers.
 * Each date field opens a picker whose result returns through onActivityResult under request code
 * 8 or 9 and is written into that field as text. onSaveByType later parses those texts, filters
 * the group's events and planning units, orders them by start date and serializes their plannings,
 * or shows a warning and returns null when none match.
 */
package com.melsavik.dialog.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.DatePickerDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DateHelper;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.NonUTCDate;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningUnit;
import com.melsavik.synchronization.SharedStructure;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharePlanningStructureDlgFragment extends ShareStructureDlgFragment {

    @BindView(R.id.cb_planning_export_all)
    CheckBox mCbPlanningExportAll;

    @BindView(R.id.cb_planning_export_planning)
    CheckBox mCbPlanningExportSection;

    @BindView(R.id.cb_planning_export_followUp)
    CheckBox mCbPlanningExportFollowUp;

    @BindView(R.id.cb_planning_export_activity)
    CheckBox mCbPlanningExportActivity;

    @BindView(R.id.txt_planning_export_all)
    TypefaceTextView tvExportPlanningAll;
    @BindView(R.id.txt_planning_export_section)
    TypefaceTextView tvPlanningExportSection;
    @BindView(R.id.txt_planning_export_followUp)
    TypefaceTextView tvPlanningExportFollowUp;
    @BindView(R.id.txt_planning_export_activity)
    TypefaceTextView tvPlanningExportActivity;
    @BindView(R.id.title_start_date)
    TypefaceTextView tvExportPlanningStartDate;
    @BindView(R.id.title_end_date)
    TypefaceTextView tvExportPlanningEndDate;

    @BindView(R.id.ll_export_planning_dates)
    ViewGroup llExportPlanningDates;

    @BindView(R.id.edit_start_date)
    EditText editStartDate;

    @BindView(R.id.edit_end_date)
    EditText editEndDate;

    /**
     * Group whose events and planning units are exported; read from the arguments in onCreate and
     * also the source of the dialog color.
     */
    private Group group;
    /**
     * Reference to the fragment for use inside the anonymous listeners, where this would mean the
     * listener: it is the target of the date pickers and the owner of the warning dialog.
     */
    private SharePlanningStructureDlgFragment self = this;
    private Gson gson;
    /**
     * Default bounds of the range: the group's start and end date, or the current time when the
     * group has none. They fill the date fields at setup and replace any field text that fails to
     * parse during the export filter.
     */
    private Date minStartDate;
    private Date maxEndDate;
    /**
     * Locale date format from the activity, shared for writing the picked start date and for
     * parsing both fields back, so the filter only sees what this format can read.
     */
    private DateFormat dateFormat;

    /**
     * Packs the Group into the arguments under the key "Group", which onCreate reads back;
     * arguments are kept when the fragment is re-created.
     */
    public static SharePlanningStructureDlgFragment newInstance(Group group) {

        SharePlanningStructureDlgFragment dialogFragmentSharePlanning = new SharePlanningStructureDlgFragment();
        Bundle b = new Bundle();
        b.putSerializable("Group", group);
        dialogFragmentSharePlanning.setArguments(b);

        return dialogFragmentSharePlanning;
    }

    @Override
    protected String getTitleLabel() {
        return getString(R.string.share_planification);
    }

    @Override
    protected String getCheckboxShareLabel() {
        return getString(R.string.share_planification_withSchool);
    }

    /**
     * Reads the Group and derives the default range, then builds the Gson used by onSaveByType and
     * handed to each Planning. LOWER_CASE_WITH_UNDERSCORES writes a field such as startDate as
     * start_date, the registered SynchronizationManager adapters handle Date, NonUTCDate and
     * Boolean values, and its exclusion strategy decides which fields are skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }
        // Without group dates both bounds are the moment of creation, e.g. a group with no dates
        // opens with both fields showing today.
        minStartDate = group.getStartDate() != null ? group.getStartDate() : new Date();
        maxEndDate = group.getEndDate() != null ? group.getEndDate() : new Date();
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new SynchronizationManager.DateSerializer())
                .registerTypeAdapter(NonUTCDate.class, new SynchronizationManager.NonUTCDateSerializer())
                .registerTypeAdapter(Boolean.class, new SynchronizationManager.BooleanSerializer())
                .setExclusionStrategies(new SynchronizationManager.RelationsExclusionStrategy())
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // Set before super.onCreateView so it is ready for initializeViewsByType and onSaveByType,
        // which format and parse both date fields with it.
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        View v = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        loginManager = LoginAndLicenseManager.getInstance();

        return v;
    }

    /**
     * Receives the dates from the two pickers: code 8 was set as the request for the start field
     * and code 9 for the end field. Only an OK result whose extras hold a "Date" changes a field;
     * anything else leaves the text as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 8:

                if (resultCode == Activity.RESULT_OK) {

                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("Date")) {
                        Date date_aux = (Date) data.getExtras().get("Date");
                        editStartDate.setText(dateFormat.format(date_aux));
                    }
                }
                break;

            case 9:

                if (resultCode == Activity.RESULT_OK) {

                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("Date")) {
                        Date date_aux = (Date) data.getExtras().get("Date");
                        // The end field is written with a format built from mContext, while the
                        // start field uses the shared dateFormat; both are the system short date
                        // format, and the filter parses this text back with dateFormat.
                        DateFormat dateFormatCustom = android.text.format.DateFormat.getDateFormat(mContext);
                        editEndDate.setText(dateFormatCustom.format(date_aux));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onBindViewByType(ViewGroup containerView) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The bound planning views live in this layout, added into the container the base class
        // supplies.
        containerView.addView(layoutInflater.inflate(R.layout.dlgfragment_share_structure_planning, null));
    }

    @Override
    protected void setColorToViewsByType() {
        // The group's color comes from its hex string; the app red is used only when there is no
        // group.
        int planifColor = group != null ? Color.parseColor(group.getColorHEX()) : ContextCompat.getColor(mContext, R.color.additio_red);
        super.setColorToViews(planifColor);

        List<CheckBox> cbExportPlanningList = Arrays.asList(mCbPlanningExportAll, mCbPlanningExportSection, mCbPlanningExportFollowUp, mCbPlanningExportActivity);
        List<TypefaceTextView> textExportPlannings = Arrays.asList(tvExportPlanningAll, tvPlanningExportSection, tvPlanningExportFollowUp, tvPlanningExportActivity, tvExportPlanningStartDate, tvExportPlanningEndDate);
        for (TextView tv : textExportPlannings) {
            tv.setTextColor(planifColor);
        }

        for (CheckBox cb : cbExportPlanningList) {
            Drawable drawCheck = cb.getBackground();
            if (drawCheck != null) {
                // mutate gives this checkbox its own drawable state, so the color filter doesn't
                // spill into other views that load the same drawable.
                drawCheck = drawCheck.mutate();
                // MULTIPLY scales the drawable's pixels by the color, so white areas take the
                // group color and transparent ones stay clear.
                drawCheck.setColorFilter(planifColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Produces the shared content as a JSON array with one entry per exported planning, or null
     * after showing a warning when nothing matches.
     */
    @Override
    protected String onSaveByType() {
        String content_year = null;

        // Which parts of each planning go into the export; the map is passed on to
        // Planning.parseForShare.
        Map<String, Boolean> mapChecks = new HashMap<>();
        mapChecks.put("sections", mCbPlanningExportSection.isChecked());
        mapChecks.put("followings", mCbPlanningExportFollowUp.isChecked());
        mapChecks.put("activities", mCbPlanningExportActivity.isChecked());

        // Final so the predicates below can read it; when true the date range is ignored and every
        // planning that is not a template is kept.
        final boolean checkedAll = mCbPlanningExportAll.isChecked();

        group.resetEventList();
        // Guava's filter returns a lazy view, so this predicate, including the parsing of both
        // date fields, runs when addAll below iterates it. An event passes only if it has a
        // planning that is not a template and, without Export All, a start date inside the range.
        Collection<Event> cevents = Collections2.filter(group.getEventList(), new Predicate<Event>() {
            @Override
            public boolean apply(Event event) {
                event.resetPlanningList();
                boolean res = event.getPlanning() == null ? false : !event.getPlanning().isTemplate();
                if (res && !checkedAll) {
                    Date maxDate = minStartDate;
                    Date minDate = maxEndDate;
                    // An unparseable field falls back to the default bound, e.g. an empty start
                    // field makes the range begin at minStartDate as stored, without startTime
                    // applied.
                    try {
                        maxDate = DateHelper.startTime(dateFormat.parse(editStartDate.getText().toString()));
                    } catch (Exception e) {
                    }
                    try {
                        minDate = DateHelper.endTime(dateFormat.parse(editEndDate.getText().toString()));
                    } catch (Exception e) {
                    }
                    // The start bound is inclusive, the end bound strict. With fields 1 Mar and 31 Mar, an event is kept
                    // only if it starts at or after startTime(1 Mar) and before endTime(31 Mar).
                    res = !event.getStartDate().before(maxDate) && event.getStartDate().before(minDate);
                }
                return res;
            }
        });
        group.resetPlanningUnitList();
        // Same rule as for events: a planning unit needs a non-template planning and, unless
        // Export All is on, a start date in the parsed range with the same fallbacks.
        Collection<PlanningUnit> cpunits = Collections2.filter(group.getPlanningUnitList(), new Predicate<PlanningUnit>() {
            @Override
            public boolean apply(PlanningUnit pu) {
                pu.resetPlanningList();
                boolean res = pu.getPlanning() == null ? false : !pu.getPlanning().isTemplate();
                if (res && !checkedAll) {
                    Date maxDate = minStartDate;
                    Date minDate = maxEndDate;
                    try {
                        maxDate = DateHelper.startTime(dateFormat.parse(editStartDate.getText().toString()));
                    } catch (Exception e) {
                    }
                    try {
                        minDate = DateHelper.endTime(dateFormat.parse(editEndDate.getText().toString()));
                    } catch (Exception e) {
                    }
                    res = !pu.getStartDate().before(maxDate) && pu.getStartDate().before(minDate);
                }
                return res;
            }
        });

        // Events go in before planning units, so the stable sort below keeps an event ahead of a
        // unit with the same start date.
        List<Object> elements = new ArrayList<>();
        elements.addAll(cevents);
        elements.addAll(cpunits);

        // Orders the mixed list by start date whatever the element's class, e.g. a unit starting 2
        // Mar comes before an event starting 5 Mar.
        Collections.sort(elements, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1.getClass() == Event.class) {
                    if (o2.getClass() == PlanningUnit.class)
                        return ((Event) o1).getStartDate().compareTo(((PlanningUnit) o2).getStartDate());
                    else if (o2.getClass() == Event.class)
                        return ((Event) o1).getStartDate().compareTo(((Event) o2).getStartDate());
                } else if (o1.getClass() == PlanningUnit.class) {
                    if (o2.getClass() == PlanningUnit.class)
                        return ((PlanningUnit) o1).getStartDate().compareTo(((PlanningUnit) o2).getStartDate());
                    else if (o2.getClass() == Event.class)
                        return ((PlanningUnit) o1).getStartDate().compareTo(((Event) o2).getStartDate());
                }
                return 0;
            }
        });

        // Copies the lazy transform view into a list in the sorted order; each element's planning
        // is non-null because the filters rejected those without one.
        List<Planning> planningList = new ArrayList<>(Collections2.transform(elements, new Function<Object, Planning>() {
            @Override
            public Planning apply(Object item) {
                return item.getClass() == Event.class ? ((Event) item).getPlanning() : ((PlanningUnit) item).getPlanning();
            }
        }));

        // An empty result also covers a range that excludes every item, e.g. a start date after
        // the end date, since no start can be both at or after the first and before the second.
        if (planningList.size() <= 0) {
            String text = getAlertMessage();
            CustomAlertDialog cad = new CustomAlertDialog(self, null);
            cad.showWarningDialog(getString(R.string.alert), text);

        } else {
            // Each planning is turned into a map using the section choices, then the whole list is
            // serialized with the same Gson.
            List<Map<String, Object>> planningForExport = preparePlanningsForExport(planningList, mapChecks);
            content_year = gson.toJson(planningForExport);
        }

        return content_year;
    }

    @Override
    protected SharedStructure.Type getSharedStructureType() {
        return SharedStructure.Type.PLANNING;
    }

    /**
     * Text of the warning that onSaveByType shows when no planning matches.
     */
    public String getAlertMessage() {
        return getString(R.string.share_planification_error);
    }


    @Override
    protected void initializeViewsByType(Bundle savedInstanceState) {

        // All four boxes start checked, so by default every part is exported with no date limit;
        // the listeners are attached afterwards, so these calls don't trigger them.
        mCbPlanningExportAll.setChecked(true);
        mCbPlanningExportSection.setChecked(true);
        mCbPlanningExportFollowUp.setChecked(true);
        mCbPlanningExportActivity.setChecked(true);

        /** setup listeners to keep one checked at least **/
        mCbPlanningExportSection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking Section while the other two are off rechecks Follow-up, so at least
                // one part is always exported; e.g. with Activity and Follow-up already off,
                // clearing Section turns Follow-up back on.
                if (!isChecked && !mCbPlanningExportFollowUp.isChecked() && !mCbPlanningExportActivity.isChecked())
                    mCbPlanningExportFollowUp.setChecked(true);
            }
        });

        mCbPlanningExportFollowUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same rule in turn: clearing Follow-up as the last checked part rechecks
                // Activity.
                if (!isChecked && !mCbPlanningExportSection.isChecked() && !mCbPlanningExportActivity.isChecked())
                    mCbPlanningExportActivity.setChecked(true);
            }
        });

        mCbPlanningExportActivity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Clearing Activity as the last checked part rechecks Section, closing the cycle
                // Section to Follow-up to Activity to Section.
                if (!isChecked && !mCbPlanningExportSection.isChecked() && !mCbPlanningExportFollowUp.isChecked())
                    mCbPlanningExportSection.setChecked(true);
            }
        });

        // Export All dates
        mCbPlanningExportAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // INVISIBLE hides the date row but keeps its space in the layout, so the dialog
                // doesn't change size when Export All is toggled.
                llExportPlanningDates.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
            }
        });

        editStartDate.setText(dateFormat.format(minStartDate));
        // Not focusable, so no keyboard opens and the date is set only through the picker on
        // click.
        editStartDate.setFocusable(false);
        editStartDate.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Opens the picker at the start field's date, capped at the end field's date. If
                // the start text doesn't parse but the end does, it opens one day before the end,
                // e.g. end 10 Mar gives 9 Mar; with neither, it opens at today.
                rootView.requestFocus();
                Date date_actual = null;
                Date maxDate = null;

                try {
                    date_actual = dateFormat.parse(editStartDate.getText().toString());
                } catch (Exception e) {
                }

                try {
                    if (!editEndDate.getText().toString().isEmpty()) {
                        maxDate = dateFormat.parse(editEndDate.getText().toString());
                    }
                } catch (Exception e) {
                }

                if (date_actual == null && maxDate != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(maxDate);
                    cal.add(Calendar.DATE, -1);
                    date_actual = cal.getTime();
                } else if (date_actual == null) {
                    date_actual = new Date();
                }

                DialogFragment newFragment = DatePickerDlgFragment.newInstance(date_actual, null, maxDate);
                // Request code 8 routes the picked date back into the start field in
                // onActivityResult.
                newFragment.setTargetFragment(self, 8);
                newFragment.show(self.getFragmentManager(), "datePicker");
            }
        });

        editEndDate.setText(dateFormat.format(maxEndDate));
        editEndDate.setFocusable(false);

        editEndDate.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Mirror of the start picker: it opens at the end field's date with the start date
                // as lower limit; if only the start parses it opens one day after it, e.g. start
                // 10 Mar gives 11 Mar, otherwise today.
                rootView.requestFocus();
                Date date = null;
                Date minDate = null;

                try {
                    date = dateFormat.parse(editEndDate.getText().toString());
                } catch (Exception e) {
                }

                try {
                    if (!editStartDate.getText().toString().isEmpty()) {
                        minDate = dateFormat.parse(editStartDate.getText().toString());
                    }
                } catch (Exception e) {
                }

                if (date == null && minDate != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(minDate);
                    cal.add(Calendar.DATE, +1);
                    date = cal.getTime();
                } else if (date == null) {
                    date = new Date();
                }

                DialogFragment newFragment = DatePickerDlgFragment.newInstance(date, minDate, null);
                // Request code 9 sends the result to the end field.
                newFragment.setTargetFragment(self, 9);
                newFragment.show(self.getFragmentManager(), "datePicker");
            }
        });
    }

    /*
     * Preparing Planning for Export
     * */
    private List<Map<String, Object>> preparePlanningsForExport(List<Planning> planningList, Map<String, Boolean> checkedSections) {
        // Keeps the order of planningList, which onSaveByType sorted by start date; each planning
        // builds its own map from the shared Gson and the section choices.
        List<Map<String, Object>> plannings = new ArrayList<>();
        for (Planning master : planningList) {
            plannings.add(master.parseForShare(gson, checkedSections));
        }
        return plannings;
    }
}
