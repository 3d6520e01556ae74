/*
 * Previews and imports a shared planning structure onto a group's sessions, pairing the plannings
 * in order with the sessions from a start date. onCreate parses the structure once and keeps the
 * plannings without a unit. loadSessions rebuilds the preview from that list whenever the start
 * date changes, and it fills the shared events and items lists that the adapter and the import
 * read. The import button runs confirmImport, then a confirm dialog, then importPlannings, which
 * writes in the background from copies of events and the tab mode.
 */
package com.melsavik.dialog.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.core.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.DropdownAdapter;
import com.melsavik.adapter.ImportPlanningSessionItem;
import com.melsavik.adapter.ImportPlanningSessionListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.DatePickerDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.DateHelper;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Group;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Places the plannings of a shared planning structure on the group's sessions. The plannings are
 * given to the sessions in order from a chosen start date; the preview lists each session with its
 * current planning and the one that replaces it. The tab mode decides where the columns of the
 * evaluable activities go, or that the activities are left out. On import the target fragment gets
 * RESULT_OK and reloads the planning.
 */
public class ImportPlanningSessionsDlgFragment extends CustomDialogFragment {

    /**
     * Request code given to the date picker; onActivityResult reloads the preview only for this
     * code.
     */
    private static final int REQUEST_START_DATE = 8;

    private Context context;
    private String structure;
    private Group group;
    private Date startDate;
    /**
     * Starts as the first spinner entry, so the value agrees with the spinner whether or not the
     * spinner reports its initial selection.
     */
    private Integer tabModeImport = Constants.TAB_MODE_SEARCH;

    /**
     * The shared plannings in file order, and the ones that take a session (not units).
     */
    private Map<Planning, Map<PlanningSection, List<Pair<PlanningSectionActivity, String>>>> plannings = new LinkedHashMap<>();
    /**
     * Filled once in onCreate, in file order; its size caps how many sessions loadSessions takes.
     */
    private List<Planning> sessionPlannings = new ArrayList<>();
    /**
     * Sessions chosen for import, at most one per session planning; confirmImport counts them and
     * importPlannings copies them.
     */
    private ArrayList<Event> events = new ArrayList<>();

    /**
     * Backing list handed to the adapter; it is cleared and refilled in place, so the adapter
     * keeps seeing the same list.
     */
    private ArrayList<ImportPlanningSessionItem> items = new ArrayList<>();
    private ImportPlanningSessionListAdapter adapter;

    private TypefaceTextView txtStartDate;
    private TypefaceTextView txtNoSessions;
    private TypefaceTextView txtOverwriteInfo;
    private ListView lvSessions;

    public ImportPlanningSessionsDlgFragment() {
    }

    /**
     * structure is the shared planning JSON, as returned by the structure import dialog.
     */
    public static ImportPlanningSessionsDlgFragment newInstance(String structure, Group group) {
        ImportPlanningSessionsDlgFragment fragment = new ImportPlanningSessionsDlgFragment();
        Bundle args = new Bundle();
        // These keys are read back in onCreate; the group is put in as a Serializable argument.
        args.putString("SharedStructure", structure);
        args.putSerializable("Group", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null) {
            structure = getArguments().getString("SharedStructure");
            group = (Group) getArguments().getSerializable("Group");
        }

        // Sessions from today on, or from the group's start when the course has not begun yet.
        Date today = DateHelper.startTime(new Date());
        // If the group starts after today, the preview begins at the group's start; otherwise it
        // begins at the start of today.
        startDate = group != null && group.getStartDate() != null && group.getStartDate().after(today) ? group.getStartDate() : today;

        try {
            // If parsing fails, the map is left empty, so no session plannings exist and the
            // dialog opens with the no-sessions text instead of failing.
            plannings = ShareStructureHelper.readPlanningStructure(structure, true, true);
        } catch (Exception e) {
            plannings = new LinkedHashMap<>();
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Only plannings without a unit are paired with sessions. For example, 5 shared plannings,
        // 2 of them with units, leave 3 session plannings in their file order.
        for (Planning planning : plannings.keySet()) {
            if (!planning.hasPlanningUnit()) {
                sessionPlannings.add(planning);
            }
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ImportPlanningSessionsDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog gets its content, which is
        // why it happens here, before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Used later for DAO access and by the background import, which can outlive the view.
        context = getActivity().getApplicationContext();
        // The group's colour tints the titles, the import button and the list; without a group
        // colour the app red is used.
        int color = group != null && group.getRGBColor() != null ? group.getRGBColor() : getResources().getColor(R.color.additio_red);

        View rootView = inflater.inflate(R.layout.dlgfragment_import_planning_sessions, container, false);

        txtStartDate = (TypefaceTextView) rootView.findViewById(R.id.txt_start_date);
        txtNoSessions = (TypefaceTextView) rootView.findViewById(R.id.txt_no_sessions);
        txtOverwriteInfo = (TypefaceTextView) rootView.findViewById(R.id.txt_overwrite_info);
        lvSessions = (ListView) rootView.findViewById(R.id.lv_sessions);

        ((TypefaceTextView) rootView.findViewById(R.id.txt_start_date_title)).setTextColor(color);
        ((TypefaceTextView) rootView.findViewById(R.id.txt_tabs_mode_title)).setTextColor(color);

        txtStartDate.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The picker is bounded by the group's start and end dates; the chosen date comes
                // back through onActivityResult with REQUEST_START_DATE.
                DialogFragment datePicker = DatePickerDlgFragment.newInstance(startDate, group.getStartDate(), group.getEndDate());
                datePicker.setTargetFragment(ImportPlanningSessionsDlgFragment.this, REQUEST_START_DATE);
                datePicker.show(getFragmentManager(), "DatePickerDlgFragment");
            }
        });

        // Spinner position i maps to the i-th mode added.
        final LinkedHashMap<String, Integer> tabModes = new LinkedHashMap<>();
        tabModes.put(getString(R.string.share_planning_options_1), Constants.TAB_MODE_SEARCH);
        tabModes.put(getString(R.string.share_planning_options_2), Constants.TAB_MODE_SINGLE);
        tabModes.put(getString(R.string.share_planning_options_3), Constants.TAB_MODE_DUPLICATE);
        tabModes.put(getString(R.string.share_planning_options_4), Constants.TAB_MODE_WITHOUT_ACTIVITIES);
        // Labels in insertion order, so the spinner position gives a label and the label gives the
        // mode.
        final List<String> tabModeList = new ArrayList<>(tabModes.keySet());
        Spinner spTabsMode = (Spinner) rootView.findViewById(R.id.sp_tabs_mode);
        DropdownAdapter tabModeAdapter = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, tabModeList);
        tabModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTabsMode.setAdapter(tabModeAdapter);
        spTabsMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, position 3 gives the fourth label, which maps to
                // TAB_MODE_WITHOUT_ACTIVITIES, and the import then creates no activity columns.
                tabModeImport = tabModes.get(tabModeList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TypefaceTextView txtImport = (TypefaceTextView) rootView.findViewById(R.id.txt_import);
        txtImport.setTextColor(color);
        txtImport.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                confirmImport();
            }
        });

        TypefaceTextView txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        // The adapter must exist before loadSessions, which refreshes it and reads its overwritten
        // count.
        adapter = new ImportPlanningSessionListAdapter(getActivity(), items, color);
        lvSessions.setAdapter(adapter);

        loadSessions();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog size is applied each time the dialog resumes.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On phones the size is recomputed after a rotation; on tablets it is left as set in
        // onResume.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the picker returned OK with a Date in its extras; otherwise the current
        // start date and preview stay.
        if (requestCode == REQUEST_START_DATE && resultCode == Activity.RESULT_OK && data != null
                && data.getExtras() != null && data.getExtras().get("Date") != null) {
            // Normalised to the start of the day, as in onCreate, so the query includes that whole
            // day.
            startDate = DateHelper.startTime((Date) data.getExtras().get("Date"));
            loadSessions();
        }
    }

    /**
     * Reads the group's sessions from the start date to the end of the course and pairs them with
     * the plannings. Sessions left over when the plannings run out keep their planning and are not
     * listed.
     */
    private void loadSessions() {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        txtStartDate.setText(dateFormat.format(startDate));

        events.clear();
        items.clear();

        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        // The range ends at the end of the group's last day when that comes after the start;
        // otherwise it ends at the end of the start day, so at least that day is queried.
        Date endDate = group.getEndDate() != null && group.getEndDate().after(startDate) ? DateHelper.endTime(group.getEndDate()) : DateHelper.endTime(startDate);
        List<Event> groupEvents = Event.queryEventListBetweenDates(daoSession, startDate, endDate)
                .where(EventDao.Properties.GroupId.eq(group.getId())).build().list();

        // Stops at the shorter list. With 10 sessions and 4 plannings, the first 4 sessions
        // returned are taken; with 2 sessions and 4 plannings, the last 2 plannings are not
        // placed.
        for (int i = 0; i < groupEvents.size() && i < sessionPlannings.size(); i++) {
            events.add(groupEvents.get(i));
        }
        items.addAll(ImportPlanningSessionItem.convertDataToItemList(getActivity(), events, sessionPlannings));
        adapter.notifyDataSetChanged();

        boolean hasSessions = !items.isEmpty();
        txtNoSessions.setVisibility(hasSessions ? View.GONE : View.VISIBLE);
        lvSessions.setVisibility(hasSessions ? View.VISIBLE : View.GONE);

        // This count of sessions whose planning gets replaced is also used by confirmImport for
        // the starter limit and the confirm message.
        int overwritten = adapter.getOverwrittenPlanningsCount();
        txtOverwriteInfo.setVisibility(overwritten > 0 ? View.VISIBLE : View.GONE);
        txtOverwriteInfo.setText(getString(R.string.importPlanningSessions_overwrite_info, overwritten));
    }

    private void confirmImport() {
        // Nothing to import, so a warning is shown and the import does not start.
        if (events.isEmpty()) {
            new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.importPlanningSessions_no_sessions));
            return;
        }

        // Starter users keep their limit of plannings; replaced plannings do not add to it.
        int newPlannings = events.size() - adapter.getOverwrittenPlanningsCount();
        if (LoginAndLicenseManager.getInstance().userIsStarter() && Planning.getPlanningCount(context) + newPlannings > 500) {
            StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 7, context);
            return;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts the import; any other button just closes the
                // confirm dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    importPlannings();
                }
            }
        };
        new CustomAlertDialog(this, listener).showConfirmDialog(getString(R.string.alert),
                getString(R.string.importPlanningSessions_confirm_message, events.size(), adapter.getOverwrittenPlanningsCount()));
    }

    private void importPlannings() {
        // The sessions and the tab mode are copied on the UI thread, so a later change of start
        // date or spinner does not alter the running import.
        final ArrayList<Event> sessions = new ArrayList<>(events);
        final Integer tabMode = tabModeImport;

        AdditioAsyncTask task = new AdditioAsyncTask() {
            // Built when the task object is created, on the UI thread, and shown in onPreExecute.
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            Boolean mImportedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // The columns of the evaluable activities are created first, so the
                    // activities can be linked to them.
                    Map<String, ColumnConfig> importedColumns = null;
                    if (!tabMode.equals(Constants.TAB_MODE_WITHOUT_ACTIVITIES)) {
                        // When activities are left out, importedColumns stays null and is passed
                        // as null to buildPlanningSessions.
                        importedColumns = ShareStructureHelper.importPlanningTabsStructure(context, structure, group, tabMode);
                    }
                    // A fresh read, so the stored plannings are not the preview's objects.
                    Map<Planning, Map<PlanningSection, List<Pair<PlanningSectionActivity, String>>>> toImport =
                            ShareStructureHelper.readPlanningStructure(structure, true, true);
                    ShareStructureHelper.buildPlanningSessions(context, sessions, toImport, tabMode, importedColumns);

                    // Clears the group's cached lists, so its plannings, units and tabs are read
                    // again from the database next time.
                    group.resetPlanningList();
                    group.resetPlanningUnitList();
                    group.resetTabList();
                } catch (Exception e) {
                    // Any failure leaves the dialog open and shows a generic warning in
                    // onPostExecute instead of reporting success.
                    mImportedWithoutErrors = false;
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mImportedWithoutErrors) {
                    if (getTargetFragment() != null) {
                        // The target gets RESULT_OK with an empty intent; reloading the planning
                        // is up to the target.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                    }
                    dismiss();
                } else {
                    new CustomAlertDialog(ImportPlanningSessionsDlgFragment.this, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }
}
