/*
 * Shows the shared planning controller without a group and keeps the search action and subtitle in
 * step with the controller's mode. onCreateView attaches the controller to the activity and this
 * fragment, and sets its mode listener before selecting the week view; onDestroyView detaches
 * both. refresh() and onActivityResult() both end in updateSubtitle(), which reads the subtitle
 * from the controller. The date picker sends its result back through onActivityResult with
 * REQUEST_GO_TO_DATE, and the controller handles it there.
 */
package com.melsavik.additio;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.controllers.PlanningViewController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.DatePickerDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

/**
 * The planner of the drawer: the week and year planning of every group at once, in the planning
 * view that a group's planning tab shows for that group alone. Dialog results go to the planning
 * view, and the search action moves the week view to a chosen date.
 */
public class ProgrammerFragment extends AdditioFragment {

    // Request code of the date picker, also the one the week view answers to
    private static final int REQUEST_GO_TO_DATE = 72;

    /**
     * Null until onCreateView runs; the null checks in onCreateOptionsMenu, onActivityResult and
     * refresh cover calls that come before the view exists.
     */
    private PlanningViewController planningViewController;
    private TypefaceTextView txtSubtitle;

    public static Fragment newInstance() {
        return new ProgrammerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ProgrammerFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_programmer, container, false);

        txtSubtitle = rootView.findViewById(R.id.txt_subtitle);
        planningViewController = rootView.findViewById(R.id.planning_view_controller);
        // Both attachments are needed before refresh(): the controller's not-attached exceptions
        // are caught there, and onDestroyView undoes both.
        planningViewController.attachActivity(getActivity());
        planningViewController.attachFragment(this);
        // No group is set: without one the planning covers every group.
        planningViewController.setListener(new PlanningViewController.PlanningModeChangeListener() {
            @Override
            public void onChangeMode(int mode) {
                // Searching a date only applies to the week view.
                if (getActivity() != null) {
                    // Rebuilding the menu runs onCreateOptionsMenu again, which shows the search
                    // item only in WEEK mode.
                    getActivity().invalidateOptionsMenu();
                }
                refresh();
            }
        });
        // The listener is set first, so if selecting WEEK fires onChangeMode, the menu is already
        // rebuilt and the view refreshed.
        planningViewController.selectOption(PlanningViewController.WEEK);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the planning and subtitle are reloaded each time the fragment
        // comes back to the foreground.
        refresh();
    }

    @Override
    public void onDestroyView() {
        if (planningViewController != null) {
            planningViewController.detachFragment();
            planningViewController.detachActivity();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            // Visible while there is no controller yet (the menu can be built before the view) or
            // when the mode is WEEK.
            item.setVisible(planningViewController == null || planningViewController.getMode() == PlanningViewController.WEEK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // The picker opens on today's date; the target fragment and request code route its
            // answer to onActivityResult below.
            DialogFragment datePicker = DatePickerDlgFragment.newInstance(Calendar.getInstance().getTime());
            datePicker.setTargetFragment(this, REQUEST_GO_TO_DATE);
            datePicker.show(getFragmentManager(), "DatePickerDlgFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (planningViewController != null) {
            // Every result is passed on whatever its request code, and the controller picks the
            // codes it handles; the subtitle is reread afterwards because the result can change
            // what is shown.
            planningViewController.handleResult(requestCode, resultCode, data);
            updateSubtitle();
        }
    }

    private void refresh() {
        if (planningViewController == null) {
            return;
        }
        try {
            planningViewController.refresh();
        } catch (ViewAttachedToActivity.ViewNotAttachedToActivityException
                | ViewAttachedToFragment.ViewNotAttachedToFragmentException e) {
            // Not attached yet: the next resume refreshes it.
            e.printStackTrace();
        }
        // Runs even when the refresh threw, so the subtitle matches whatever state the controller
        // has.
        updateSubtitle();
    }

    private void updateSubtitle() {
        // Dereferences the controller without a check; both callers check it for null first.
        String subtitle = planningViewController.getSubtitle();
        txtSubtitle.setText(subtitle);
        // GONE rather than INVISIBLE, so an empty subtitle takes no space in the layout.
        txtSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
