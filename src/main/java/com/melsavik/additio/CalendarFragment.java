package com.melsavik.additio;

import android.content.Context;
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

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.controllers.AdditioViewController;
import com.melsavik.controllers.CalendarMonthViewController;
import com.melsavik.controllers.CalendarPlannerViewController;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.DatePickerDlgFragment;
import com.melsavik.dialog.EventDlgFragment;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.helper.communications.SendEdvoiceEventCaller;
import com.melsavik.model.Event;
import com.melsavik.synchronization.EdvoiceSendEventBodyData;

import java.util.Calendar;
import java.util.Date;

/**
 * Class CalendarFragment: calendar view.
 */
public class CalendarFragment extends AdditioFragment {

    /**
     * Bundle key for the selected tab, so the chosen mode survives the fragment being recreated.
     */
    private static final String KEY_CALENDAR_SELECTED_TAB = "KEY_CALENDAR_SELECTED_TAB";
    /**
     * Mode values are stored as view tags and in the saved state, so they must stay distinct ints.
     */
    private static final int PLANNER = 0;
    private static final int MONTH = 1;
    // Context
    private Context mContext;
    // Root view of the layout
    private View mRootView;
    /**
     * Lets the anonymous listeners below pass this fragment, where "this" would be the inner
     * class.
     */
    private final CalendarFragment self = this;
    // Controllers
    @BindView(R.id.calendar_planner_view_controller)
    CalendarPlannerViewController mCalendarPlannerViewController;
    @BindView(R.id.calendar_month_view_controller)
    CalendarMonthViewController mCalendarMonthViewController;
    // Views
    @BindView(R.id.txt_planner)
    TypefaceTextView txtPlanner;
    @BindView(R.id.txt_month)
    TypefaceTextView txtMonth;
    @BindView(R.id.layout_planner)
    LinearLayout layoutPlanner;
    @BindView(R.id.layout_month)
    LinearLayout layoutMonth;
    @BindView(R.id.view_planner)
    View viewPlanner;
    @BindView(R.id.view_month)
    View viewMonth;
    @BindView(R.id.frame_container)
    RelativeLayout fragmentContainer;
    // Selected calendar
    private int calendarSelected;
    // Interfaces
    private ICalendar changeCalendarHandler;
    /**
     * Change between any calendar mode option: planner or month.
     * <p><b>Note:</b></p>
     * It will always show only one.
     */
    private final View.OnClickListener changeCalendarOnClickListener = new View.OnClickListener() {
        // The tag is the Integer set in initializeViews; tapping the already selected mode does
        // nothing.
        @Override
        public void onClick(View v) {
            // Check if selected option is different than the previous one
            if (((int) v.getTag()) != calendarSelected) {
                // Selected option
                calendarSelected = (int) v.getTag();
                // Mark it as selected
                selectOption(calendarSelected);
                // Notify the listener
                if (changeCalendarHandler != null) {
                    // Get the refresh calendar action
                    AdditioViewController refreshAction = (calendarSelected == PLANNER ? mCalendarPlannerViewController : mCalendarMonthViewController);
                    // Only the controller of the newly shown mode is refreshed.
                    changeCalendarHandler.onCalendarModeChange(refreshAction);
                }
            }
        }
    };
    // Floating message
    private FloatingHelpLayout floatingHelp;

    // Required empty public constructor
    public CalendarFragment() {
    }

    /**
     * setRetainInstance keeps the fields across rotation, but onCreateView still runs again and
     * rebinds every view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options menu
        setHasOptionsMenu(true);
        // Force UI to be retained on change configuration (rotation, ...)
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the root view of the layout
        mRootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        // Get context
        mContext = container.getContext();
        // Bind view
        ButterKnife.bind(this, mRootView);
        // Refresh the selected controller when the calendar mode changes
        changeCalendarHandler = new ICalendar() {
            @Override
            public void onCalendarModeChange(AdditioViewController refreshAction) {
                // refresh() declares both not-attached exceptions; they are only printed, so a
                // failed refresh leaves the controller as it was.
                try {
                    //refresh to show changes
                    refreshAction.refresh();
                } catch (ViewAttachedToActivity.ViewNotAttachedToActivityException vataEx) {
                    vataEx.printStackTrace();
                } catch (ViewAttachedToFragment.ViewNotAttachedToFragmentException vatfEx) {
                    vatfEx.printStackTrace();
                }
            }
        };
        // Attach activity
        mCalendarPlannerViewController.attachActivity(getActivity());
        // Both controllers get the activity and this fragment before anything can trigger
        // refresh() or handleResult().
        mCalendarPlannerViewController.attachFragment(self);
        // Attach activity
        mCalendarMonthViewController.attachActivity(getActivity());
        mCalendarMonthViewController.attachFragment(self);
        // Initialize graphic resources
        initializeViews();
        // Add floating add button
        addFloatingAddButton();
        // Default calendar mode is calendar planner
        calendarSelected = PLANNER;
        // Without saved state the planner is shown; getInt also yields 0 (PLANNER) if the key is
        // absent.
        if (savedInstanceState != null) {
            calendarSelected = savedInstanceState.getInt(KEY_CALENDAR_SELECTED_TAB);
        }
        selectOption(calendarSelected);

        return mRootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the restore in onCreateView shows the same mode.
        outState.putInt(KEY_CALENDAR_SELECTED_TAB, calendarSelected);
    }

    // Create options menu of the Fragment:
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The host menu must define action_search, because findItem returns null otherwise.
        MenuItem menuItem = menu.findItem(R.id.action_search);
        menuItem.setVisible(true);
    }

    // Find out which option the user has pressed:
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();


        if (itemId == R.id.action_search) {
            Date date = Calendar.getInstance().getTime();

            DialogFragment datePickerDlg = DatePickerDlgFragment.newInstance(date);
            // Request code 38 sends the picked date back to onActivityResult, where the visible
            // controller gets the first chance to handle it.
            datePickerDlg.setTargetFragment(this, 38);
            datePickerDlg.show(getFragmentManager(), "datePicker");

            // We have process this onOptionsItemSelected.
            return true;

        } else {
            // This fragment couldn't process this onOptionsItemSelected.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only the visible controller sees the result; the shared handling below runs only if that
     * controller returns false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean childHandled = false;

        super.onActivityResult(requestCode, resultCode, data);
        if (calendarSelected == PLANNER) {
            childHandled = mCalendarPlannerViewController.handleResult(requestCode, resultCode, data);
        } else if (calendarSelected == MONTH) {
            childHandled = mCalendarMonthViewController.handleResult(requestCode, resultCode, data);
        }

        if (!childHandled) {
            // A 135 result carries send options as extras; each is read only if present.
            if (requestCode == 135) {
                if (data != null) {

                    // Target stays 0 when the result has no "SendTarget" extra.
                    int target = 0;

                    if (data.getExtras().containsKey("SendTarget")) {
                        target = data.getExtras().getInt("SendTarget");
                    }
                    String title = null;
                    String message = null;
                    Event event2 = null;
                    // Boxed so that a missing "Confirmation" stays null instead of false.
                    Boolean confirmation = null;

                    if (data.getExtras().containsKey("Title")) {
                        title = data.getExtras().getString("Title");
                    }
                    if (data.getExtras().containsKey("Message")) {
                        message = data.getExtras().getString("Message");
                    }
                    if (data.getExtras().containsKey("Event")) {
                        event2 = (Event) data.getExtras().getSerializable("Event");
                    }
                    if (data.getExtras().containsKey("Confirmation")) {
                        confirmation = data.getExtras().getBoolean("Confirmation");
                    }


                    // Only events with a group are sent; other results are dropped without notice.
                    if (event2 != null && event2.getGroupId() != null) {
                        EdvoiceSendEventBodyData bodyData = new EdvoiceSendEventBodyData(message, title, target, event2, confirmation, "ANDROID");
                        // With a student group, both guids go to the single send; otherwise only
                        // the group guid goes to the group send.
                        if (event2.getStudentGroupId() != null) {
                            SendEdvoiceEventCaller.SendEdvoiceEventSingle sendEdvoiceEventSingle = new SendEdvoiceEventCaller.SendEdvoiceEventSingle(getActivity(), self, mContext, bodyData, event2.getGroup().getGuid(), event2.getStudentGroup().getGuid(), target);
                            sendEdvoiceEventSingle.execute();
                        } else {
                            SendEdvoiceEventCaller.SendEdvoiceEventGroup sendEdvoiceEventGroup = new SendEdvoiceEventCaller.SendEdvoiceEventGroup(getActivity(), self, mContext, bodyData, event2.getGroup().getGuid(), target);
                            sendEdvoiceEventGroup.execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * After a rotation the floating help message is removed, not laid out again.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Remove the floating help message after the configuration change
        fragmentContainer.postDelayed(new Runnable() {
            public void run() {
                if (floatingHelp != null) {
                    if (floatingHelp.getParent() != null) {
                        fragmentContainer.removeView(floatingHelp);
                    }
                }
                floatingHelp = null;
            }
        }, 100);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Add floating button on the bottom.
     * <p><b>Note:</b></p>
     * Only are able to add.
     */
    private void addFloatingAddButton() {

        // The layout must contain floating_add_button, since the result is used without a null
        // check.
        FloatingAddButtonController afab = mRootView.findViewById(R.id.floating_add_button);
        afab.changeBackgroundColor(getResources().getColor(R.color.additio_red));

        // Set that it comes from the fragment with a list
        afab.setFromList(true);
        // Set the handler to process when the item is selected on the list
        afab.setListClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create an empty event to be edited
                Event event;

                // Starts from a blank Event that createNewCalendarEvent fills with calendar
                // defaults.
                event = Event.createNewCalendarEvent(new Event());

                // Open the custom dialog with that built event to edit
                DialogFragment dateFragment = EventDlgFragment.newInstance(event);
                // Request code 32 returns the edited event to this fragment's onActivityResult.
                dateFragment.setTargetFragment(CalendarFragment.this, 32);

                dateFragment.setShowsDialog(true);
                dateFragment.show(getFragmentManager(), "addEventDlgFragment");

            }
        });
    }

    /**
     * Controller of the calendar view class notifier to handle calendar view mode event.
     */
    interface ICalendar {
        /**
         * Handler for when calendar view mode changes.
         */
        void onCalendarModeChange(AdditioViewController mCalendarController);
    }

    /**
     * Select calendar option.
     *
     * @param option Indicate which option the user has selected.
     */
    private void selectOption(int option) {
        // Hide all views
        viewPlanner.setVisibility(View.INVISIBLE);
        viewMonth.setVisibility(View.INVISIBLE);
        mCalendarPlannerViewController.setVisibility(View.GONE);
        mCalendarMonthViewController.setVisibility(View.GONE);

        // The branch reads calendarSelected, not option; both callers assign calendarSelected
        // first, so the two match.
        if (calendarSelected == PLANNER) {
            viewPlanner.setVisibility(View.VISIBLE);
            mCalendarPlannerViewController.setVisibility(View.VISIBLE);
        } else if (calendarSelected == MONTH) {
            viewMonth.setVisibility(View.VISIBLE);
            mCalendarMonthViewController.setVisibility(View.VISIBLE);
        }
        calendarSelected = option;
    }

    /**
     * Initialize views
     */
    private void initializeViews() {
        // Set texts
        txtPlanner.setText(getString(R.string.txtWeek).toUpperCase(getResources().getConfiguration().locale));
        txtMonth.setText(getString(R.string.txtMonth).toUpperCase(getResources().getConfiguration().locale));
        // Calendar planner option
        layoutPlanner.setTag(PLANNER);
        layoutPlanner.setOnClickListener(changeCalendarOnClickListener);
        // Calendar month option
        layoutMonth.setTag(MONTH);
        layoutMonth.setOnClickListener(changeCalendarOnClickListener);
    }
}
