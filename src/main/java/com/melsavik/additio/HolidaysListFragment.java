/*
 * Shows the stored holidays in a list and opens a dialog to add or edit one. A menu item toggles
 * whether past holidays are shown, and other menu items share or import a holiday structure.
 * loadList queries every holiday ordered by start date into mHolidaysList, filters it, and
 * converts it into mHolidayListItems, which the adapter displays. filterList re-filters the cached
 * mHolidaysList without querying again. Dialogs opened with setTargetFragment report back through
 * onActivityResult: code 11 reloads after a save, 128 shows the share code, and 129 starts the
 * import. An import reads the holidays, checks for events in their date ranges, asks the user when
 * any exist, then builds the structure and reloads.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.HolidayListAdapter;
import com.melsavik.adapter.HolidayListItems;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.ColoredAlertDialog;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.dialog.CollaborateInfoDlgFragment;
import com.melsavik.dialog.HolidaysDlgFragment;
import com.melsavik.dialog.share.ImportStructureHolidayDlgFragment;
import com.melsavik.dialog.share.ShareHolidayStructureDlgFragment;
import com.melsavik.dialog.share.ShareStructureCodeDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Holiday;
import com.melsavik.model.HolidayDao;
import com.melsavik.model.Settings;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HolidaysListFragment extends AdditioFragment {

    // XML
    @BindView(R.id.fragment_container)
    RelativeLayout fragmentContainer;
    @BindView(R.id.rv_holidays_list)
    RecyclerView listView;

    // State
    private final HolidaysListFragment self = this;
    /**
     * When false, both loadList and filterList keep only the holidays accepted by
     * Holiday.holidaysNotPassedFilter; the options menu item flips it.
     */
    private Boolean showPastHolidays = false;

    // App context
    private Context mContext;
    /**
     * Set in onCreateView and used from background tasks to query holidays.
     */
    private HolidayDao mHolidayDao;
    private LoginAndLicenseManager loginManager;
    private View mRootView;

    // data structure
    private ArrayList<Holiday> mHolidaysList;
    /**
     * Rebuilt in onActivityCreated and after every load or filter, always around the same
     * mHolidayListItems instance.
     */
    private HolidayListAdapter mHolidayListAdapter;
    /**
     * The rows on screen. They are cleared and refilled only in onPostExecute, on the UI thread; a
     * non-empty list makes onActivityCreated skip reloading.
     */
    private ArrayList<HolidayListItems> mHolidayListItems;

    // Floating Help
    private FloatingHelpLayout floatingHelp;

    // Listener
    private View.OnClickListener clickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are created once per instance. setRetainInstance keeps this instance across
        // activity recreation, so the loaded rows survive a rotation.
        mHolidaysList = new ArrayList<>();
        mHolidayListItems = new ArrayList<>();
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list_holidays, container, false);

        // The parent container's context is used for the DAO, the progress dialogs, the adapter
        // and the help layout.
        mContext = container.getContext();

        mHolidayDao = ((AppCommons) mContext.getApplicationContext())
                .getDaoSession().getHolidayDao();

        loginManager = LoginAndLicenseManager.getInstance();

        ButterKnife.bind(this, mRootView);

        // The smallest screen width sizes the modal layout below, for example 800 px.
        int MIN_PIXELS = Helper.getSmallestScreenWidth(mContext);

        RelativeLayout layoutMain = mRootView.findViewById(R.id.layout_main);
        LinearLayout.LayoutParams modalParams = (LinearLayout.LayoutParams) layoutMain.getLayoutParams();

        // Tablets get 95% of the smallest width (800 → 760). Phones lose padding and margins and
        // get 1.2× the width in landscape (720 → 864) with the modal background, or the full width
        // in portrait with a white background.
        if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            modalParams.width = (int) (MIN_PIXELS * 0.95f);
        } else {
            LinearLayout llContainer = mRootView.findViewById(R.id.ll_container);
            llContainer.setPadding(0, 0, 0, 0);
            modalParams.setMargins(0, 0, 0, 0);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                modalParams.width = (int) (MIN_PIXELS * 1.2f);
                layoutMain.setBackground(getResources().getDrawable(R.drawable.modal_background));
            } else {
                modalParams.width = MIN_PIXELS;
                layoutMain.setBackgroundColor(getResources().getColor(R.color.background_white));
            }
        }
        layoutMain.setLayoutParams(modalParams);

        ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The layout manager reports no vertical scrolling, so the RecyclerView never scrolls its
        // rows itself.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        listView.setLayoutManager(linearLayoutManager);
        listView.setHasFixedSize(false);

        final FloatingAddButtonController floatingButton = mRootView.findViewById(R.id.floating_add_button);
        floatingButton.changeBackgroundColor(getResources().getColor(R.color.additio_red));
        floatingButton.setFromList(true);
        // Opens an empty holiday dialog with request code 11; on RESULT_OK, onActivityResult
        // reloads the list.
        floatingButton.setListClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment holidaysDialog
                        = HolidaysDlgFragment.newInstance();
                holidaysDialog.setTargetFragment(HolidaysListFragment.this, 11);
                holidaysDialog.setShowsDialog(true);
                holidaysDialog.show(getFragmentManager(), "addHolidayDlgFragment");
            }
        });

        addFloatingHelp();

        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches results from the target-fragment dialogs by request code. Code 131, from the
        // collaborate info dialog, falls to default and does nothing.
        switch (requestCode) {
            case 11: // Holiday dialog
                if (resultCode == Activity.RESULT_OK) {
                    loadList();
                }
                break;
            case 128: // Share structure
                // A breadcrumb is written to the crash log only outside development mode.
                if (!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().log("HOLIDAYS CODE_SHARE_STRUCTURE");
                }
                // Proceeds only when the result is OK and carries a code extra. That code is then
                // shown with the holiday share texts.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey(ShareStructureCodeDlgFragment.TAG_CODE)) {

                    ShareStructureCodeDlgFragment shareStructureCodeDlgFragment = ShareStructureCodeDlgFragment.newInstance(data.getExtras().getString(ShareStructureCodeDlgFragment.TAG_CODE), getString(R.string.share_holidays), getString(R.string.share_holidays_code_info), getString(R.string.share_holidays_code_email_subject), getString(R.string.share_holidays_code_email_body), null);
                    shareStructureCodeDlgFragment.show(getFragmentManager(), "ShareStructureCodeDlgFragment");
                }
                break;
            case 129: // Import structure
                if (!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().log("HOLIDAYS CODE_IMPORT_STRUCTURE");
                }
                // The shared structure string under "SharedStructure" is handed to
                // importStructure.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("SharedStructure")) {
                    importStructure(data.getExtras().getString("SharedStructure"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The click listener is built only while the adapter is still null, which is the first
        // creation of this retained instance. The adapter itself is rebuilt every time because the
        // views are new.
        if (mHolidayListAdapter == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Each row view carries its ViewHolder as its tag. The id is looked up in the
                    // full mHolidaysList, not the filtered rows, and the matching holiday opens in
                    // an edit dialog with the same request code 11.
                    HolidayListAdapter.ViewHolder holder = (HolidayListAdapter.ViewHolder) view.getTag();
                    if (holder != null && holder.getId() != null) {
                        Holiday selectedEntity = Holiday.getEntityFromIterableById(mHolidaysList, holder.getId());
                        if (selectedEntity != null) {
                            DialogFragment holidaysDialog
                                    = HolidaysDlgFragment.newInstance(selectedEntity);
                            holidaysDialog.setTargetFragment(HolidaysListFragment.this, 11);
                            holidaysDialog.setShowsDialog(true);
                            holidaysDialog.show(getFragmentManager(), "addHolidaysDlgFragment");
                        }
                    }
                }
            };

        }
        // The adapter is built around the retained rows, so a recreated view shows them at once.
        mHolidayListAdapter = new HolidayListAdapter(mHolidayListItems, R.layout.list_item_holiday, clickListener, mContext);
        listView.setAdapter(mHolidayListAdapter);
        // Loads only when no rows exist. An empty database therefore triggers a new query each
        // time the activity is created.
        if (mHolidayListItems.size() < 1) {
            loadList();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On phones only, the width is recomputed as in onCreateView (landscape 1.2×, portrait
        // 1×); the background is left unchanged.
        if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            if (mRootView != null) {
                RelativeLayout layoutMain = mRootView.findViewById(R.id.layout_main);
                if (layoutMain != null) {
                    int MIN_PIXELS = Helper.getSmallestScreenWidth(mContext);
                    ViewGroup.LayoutParams params = layoutMain.getLayoutParams();
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        params.width = (int) (MIN_PIXELS * 1.2f);
                    } else {
                        params.width = MIN_PIXELS;
                    }
                    layoutMain.setLayoutParams(params);
                }
            }
        }

        // After a 100 ms delay the old help layout is detached and dropped, so addFloatingHelp
        // creates a fresh one for the new configuration.
        fragmentContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatingHelp != null && floatingHelp.getParent() != null) {
                    fragmentContainer.removeView(floatingHelp);
                }
                floatingHelp = null;
                addFloatingHelp();
            }
        }, 100);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings_holidays, menu);

        // Import is shown only with a collaborate license. Share is shown to any logged-in user,
        // and its handler checks the license again.
        boolean licenseCollaboration = loginManager != null && loginManager.userHasCollaborateLicense();

        MenuItem shareItem = menu.findItem(R.id.action_settings_holidays_share);
        shareItem.setVisible(loginManager != null && loginManager.userIsLogged());
        shareItem.setChecked(false);

        MenuItem importItem = menu.findItem(R.id.action_settings_holidays_import);
        importItem.setVisible(licenseCollaboration);
        importItem.setChecked(false);

        MenuItem showPastHolidays = menu.findItem(R.id.action_show_past_holidays);
        showPastHolidays.setVisible(true);
        // The checkbox mirrors the field, which the retained instance keeps across recreation.
        showPastHolidays.setChecked(this.showPastHolidays);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings_holidays_share:
                // Without a collaborate license, the info dialog opens instead of the share
                // dialog.
                if (loginManager != null && loginManager.userHasCollaborateLicense()) {

                    ShareHolidayStructureDlgFragment shareStructureDlgFragment = ShareHolidayStructureDlgFragment.newInstance();
                    shareStructureDlgFragment.setTargetFragment(self, 128);
                    shareStructureDlgFragment.show(getFragmentManager(), "ShareStructureDlgFragment");
                } else {

                    DialogFragment collaborateDialog = CollaborateInfoDlgFragment.newInstance();
                    collaborateDialog.setShowsDialog(true);
                    collaborateDialog.setTargetFragment(self, 131);
                    collaborateDialog.show(getFragmentManager(), "CollaborateInfoDlgFragment");
                }
                return false;
            case R.id.action_settings_holidays_import:

                ImportStructureHolidayDlgFragment importStructureDialog = ImportStructureHolidayDlgFragment.newInstance();
                importStructureDialog.setTargetFragment(self, 129);
                importStructureDialog.show(getFragmentManager(), "ImportStructureHolidayDlgFragment");
                return false;
            case R.id.action_show_past_holidays:
                // Toggles the checkbox and the field together. filterList then re-filters the
                // cached holidays without a database query.
                if (item.isChecked()) {
                    item.setChecked(false);
                    showPastHolidays = false;
                } else {
                    item.setChecked(true);
                    showPastHolidays = true;
                }

                filterList();
                return false;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Add the floating help unless the settings hide it
     */
    private void addFloatingHelp() {
        Settings hideHelpSetting = Settings.getHideHelpMenu(((AppCommons) mContext.getApplicationContext()).getDaoSession());
        // The help is shown only when the setting's value equals the string "false". An existing
        // floatingHelp is reused rather than rebuilt.
        if (hideHelpSetting.getValue().equals("false")) {
            if (floatingHelp == null) {
                floatingHelp = new FloatingHelpLayout(mContext, this);
            }
            floatingHelp.addToContainer(fragmentContainer, false);
        }
    }

    /**
     * Runs the query in the background and swaps the rows in on completion. The caller sees the
     * new rows only after onPostExecute.
     */
    private void loadList() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            private final ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
            private final ArrayList<HolidayListItems> loadedItems = new ArrayList<>();

            @Override
            public void onPreExecute() {
                // The progress dialog appears only when nothing is listed yet.
                if (mHolidayListItems.size() < 1) {
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.show();
                }
            }

            @Override
            public void doInBackground() {
                try {
                    // Every holiday, past or future, ordered by start date; past ones are dropped
                    // only by the filter below.
                    Query<Holiday> queryHolidays = mHolidayDao.queryBuilder()
                            .orderAsc(HolidayDao.Properties.StartDate)
                            .build();
                    // mHolidaysList is replaced from the background thread. The click listener and
                    // filterList read this field later.
                    mHolidaysList = new ArrayList<>(queryHolidays.list());
                } catch (Exception e) {
                    // On failure, mHolidaysList keeps its earlier content. Items are still
                    // converted, but onPostExecute discards them.
                    mSavedWithoutErrors = false;
                }

                // only the items that are not passed, if needed
                ArrayList<Holiday> filteredHolidayList;
                if (showPastHolidays) {
                    filteredHolidayList = mHolidaysList;
                } else {
                    filteredHolidayList = new ArrayList<>(Collections2.filter(mHolidaysList, Holiday.holidaysNotPassedFilter));
                }

                loadedItems.addAll(HolidayListItems.convertHolidayList(filteredHolidayList, mContext));

            }

            @Override
            public void onPostExecute() {
                // Only a successful query replaces the rows; on failure the previous rows stay.
                if (mSavedWithoutErrors) {
                    // update holiday list
                    mHolidayListItems.clear();
                    mHolidayListItems.addAll(loadedItems);
                    mHolidayListAdapter = new HolidayListAdapter(mHolidayListItems, R.layout.list_item_holiday, clickListener, mContext);
                    listView.setAdapter(mHolidayListAdapter);
                }
                // The dialog is dismissed whether or not the load succeeded, and only if it was
                // shown.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Recomputes the rows from the cached mHolidaysList using the current showPastHolidays. No
     * query and no progress dialog are involved.
     */
    private void filterList() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            private final ArrayList<HolidayListItems> filteredItems = new ArrayList<>();

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // only the items that are not passed, if needed
                    ArrayList<Holiday> filteredHolidayList;
                    if (showPastHolidays) {
                        filteredHolidayList = mHolidaysList;
                    } else {
                        filteredHolidayList = new ArrayList<>(Collections2.filter(mHolidaysList, Holiday.holidaysNotPassedFilter));
                    }

                    filteredItems.addAll(HolidayListItems.convertHolidayList(filteredHolidayList, mContext));
                } catch (Exception e) {
                    // A conversion failure leaves the displayed rows unchanged.
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    // update holiday list
                    mHolidayListItems.clear();
                    mHolidayListItems.addAll(filteredItems);
                    mHolidayListAdapter = new HolidayListAdapter(mHolidayListItems, R.layout.list_item_holiday, clickListener, mContext);
                    listView.setAdapter(mHolidayListAdapter);
                }
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Create all objects from the imported structure.
     *
     * @param data with the imported data
     */
    private void importStructure(final String data) {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            // The progress dialog is bound to the hosting activity, unlike loadList, which uses
            // mContext.
            private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            boolean eventsOnHolidays = false;
            boolean existsEventsWithPlannings = false;
            private final List<Holiday> newHolidays = new ArrayList<>();

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
                // The holidays are parsed from the shared string but not saved yet; saving happens
                // in importStructureCreation after the user decides.
                newHolidays.addAll(ShareStructureHelper.readHolidayStructure(mContext, data));

                for (Holiday day : newHolidays) {
                    // The loop stops at the first holiday whose events have a planning. Both flags
                    // accumulate over the holidays checked so far.
                    if (existsEventsWithPlannings) {
                        break;
                    }
                    // Only events inside the holiday's start–end range that have a GroupLessonsId
                    // count. Example with holidays A (events, no planning), B (events with a
                    // planning) and C: after A, eventsOnHolidays=true and
                    // existsEventsWithPlannings=false; after B, both are true; C is never queried.
                    QueryBuilder<Event> queryBuilder = Event.queryEventListBetweenDates(daoSession, day.getStartDate(), day.getEndDate());
                    List<Event> events = queryBuilder.where(EventDao.Properties.GroupLessonsId.isNotNull()).list();
                    eventsOnHolidays = eventsOnHolidays || events.size() > 0;

                    Collection<Event> filterPlannings = Collections2.filter(
                            events,
                            new Predicate<Event>() {
                                @Override
                                public boolean apply(Event event) {
                                    return event.getPlanning() != null;
                                }
                            });
                    // Each iteration overwrites this flag, but the break above keeps it true once
                    // it is set.
                    existsEventsWithPlannings = filterPlannings.size() > 0;
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The decision is made on the UI thread after the progress dialog closes, because
                // it may open a dialog.
                manageHolidaysCases(newHolidays, eventsOnHolidays, existsEventsWithPlannings);
            }

        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Three cases. No events in any imported range means the import runs at once and keeps events
     * and plannings. Events without plannings use the confirm dialog. Events with plannings use
     * the colored dialog, where cancel imports nothing.
     */
    private void manageHolidaysCases(List<Holiday> newHolidays, boolean eventsOnHolidays, boolean existsEventsWithPlannings) {
        if (eventsOnHolidays) {
            if (existsEventsWithPlannings) {
                DialogInterface.OnClickListener dialogClickListenerDaysWithEvents = getDialogClickListenerDaysWithEvents(newHolidays);

                ColoredAlertDialog dialog = ColoredAlertDialog.newInstance(self, ContextCompat.getColor(mContext, R.color.additio_red));
                // The positive button carries the R.string.no label and the negative carries
                // R.string.yes. Through the shared listener, "no" keeps events and plannings and
                // "yes" drops both.
                dialog.setTitle(getString(R.string.alert))
                        .setMessage(getString(R.string.holidays_question_delete_events_planning))
                        .setPositiveButton(getString(R.string.no), dialogClickListenerDaysWithEvents)
                        .setNeutralButton(getString(R.string.cancel), null)
                        .setNegativeButton(getString(R.string.yes), dialogClickListenerDaysWithEvents)
                        .create().show();
            } else {
                DialogInterface.OnClickListener dialogClickListenerDaysWithEvents = getDialogClickListenerDaysWithEvents(newHolidays);

                // The same listener decides here as well; which confirm button maps to positive or
                // negative depends on CustomAlertDialog.
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogClickListenerDaysWithEvents);
                customAlertDialog.showConfirmDialogCustom(getString(R.string.alert),
                        getString(R.string.holidays_dialog_alert),
                        getString(R.string.holidays_preserveEvents),
                        getString(R.string.holidays_dialog_alert_eliminate));
            }
        } else {
            importStructureCreation(newHolidays, true, true);
        }
    }

    /**
     * BUTTON_POSITIVE imports while keeping events and plannings, and BUTTON_NEGATIVE imports
     * while dropping both. Any other button, such as neutral, imports nothing. The dialog is
     * dismissed in every case.
     */
    private DialogInterface.OnClickListener getDialogClickListenerDaysWithEvents(final List<Holiday> newHolidays) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        importStructureCreation(newHolidays, true, true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        importStructureCreation(newHolidays, false, false);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        };
    }

    /**
     * Saves the parsed holidays with the chosen keep flags, passed straight to
     * ShareStructureHelper.buildHolidayStructure.
     */
    private void importStructureCreation(final List<Holiday> newHolidays, final boolean keepEventsOnHolidays, final boolean keepPlanningsOnHolidays) {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {

            }

            @Override
            public void doInBackground() {
                try {
                    ShareStructureHelper.buildHolidayStructure(mContext, newHolidays, keepEventsOnHolidays, keepPlanningsOnHolidays);
                } catch (Exception e) {
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    // Success reloads from the database so the imported holidays appear in the
                    // list.
                    loadList();
                } else {
                    // A failure leaves the list as it was and shows a warning.
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                    customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.group_structure_import_error_common_title));
                }

            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }
}
