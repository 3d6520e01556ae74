/*
 * Hosts a week calendar as the only page of a non-swipeable pager and sends dialog results back to
 * it. The search menu item opens a date picker with request code 38, and openEventDlg opens the
 * event dialog with code 32. onActivityResult then refreshes the week, jumps to the picked date's
 * week, opens group details, or, for code 135, sends the event for a group or a single student.
 * pagerCalendarWeek is assigned only in onCreateView, and the 32 and 38 branches use it.
 */
package com.melsavik.additio;

import android.app.Activity;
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
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.dialog.DatePickerDlgFragment;
import com.melsavik.dialog.EventDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.helper.communications.SendEdvoiceEventCaller;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.synchronization.EdvoiceSendEventBodyData;

import java.util.Calendar;
import java.util.Date;

/**
 * El fragment de la pantalla "Horario" el mostrara esta
 */
public class TimetableFragment extends AdditioFragment {
	/**
	 * Page index of the week calendar. It is the only page added to the adapter, so it is index 0.
	 */
	private static final int WEEK = 0;

    /**
     * Alias of this, passed as the date picker's target fragment and to the send callers.
     */
    private final TimetableFragment self = this;

	/**
	 * Filled by TimetableFragment_ViewBinding when ButterKnife.bind runs, and cleared by its
	 * unbind.
	 */
	@BindView(R.id.frame_container) RelativeLayout fragmentContainer;

    private CalendarWeekPager pagerCalendarWeek;

	/**
	 * Set to WEEK in onCreate and applied to the pager each time the view is created.
	 */
	private int calendarSelected;

    /**
     * Taken from the container on each onCreateView and handed to the send callers in the 135
     * branch.
     */
    private Context context;
	/**
	 * Overlay that onConfigurationChanged detaches from fragmentContainer and then forgets.
	 */
	private FloatingHelpLayout floatingHelp;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
		// The fragment instance and its fields survive activity recreation, so onCreate runs once
		// while onCreateView runs again for each new view.
		setRetainInstance(true);
		calendarSelected = WEEK;
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_timetable, container, false);
		context = container.getContext();
		
		ButterKnife.bind(this, rootView);

		NonSwipeableViewPager pager = rootView.findViewById(R.id.pager);
		// A new week pager is made for every view and replaces the reference that onActivityResult
		// calls into.
		pagerCalendarWeek = new CalendarWeekPager();		
    	PagerAdapter adapter = new PagerAdapter( getChildFragmentManager());
    	adapter.addFragment(pagerCalendarWeek);
    	pager.setAdapter(adapter);
    	// false jumps to the page without a scroll animation.
    	pager.setCurrentItem(calendarSelected, false);		
		return rootView;
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null if the inflated menu has no action_search, which would make
        // setVisible throw.
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(true);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_search) {
			// Opened on today's date. The chosen date returns through onActivityResult with code
			// 38 under the "Date" extra.
			DialogFragment searchCalendarDialog = DatePickerDlgFragment.newInstance(Calendar.getInstance().getTime());
			searchCalendarDialog.setTargetFragment(self, 38);
			searchCalendarDialog.show(this.getActivity().getSupportFragmentManager(), "datePicker");
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent data) {				
		switch(requestCode){
			case 32: // event dialog
				if (resultCode ==  Activity.RESULT_OK && data != null && data.getExtras() != null) {
					// The "Event" and "Group" keys are checked separately, so one result can both
					// refresh the week and open the group's details.
					if (data.getExtras().containsKey("Event")) {
						//Si estamos editando/borrando un evento
			    		pagerCalendarWeek.refreshWeek();
			    	}			    	
					if (data.getExtras().containsKey("Group")) {
						Group group = (Group) data.getExtras().get("Group");
						if (group != null) {
							Fragment groupDetailsFragment = new GroupDetailsFragment();
							Bundle dataBundle = new Bundle();
							dataBundle.putSerializable("Group", group);
							groupDetailsFragment.setArguments(dataBundle);				
							FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				            // Added over frame_container instead of replacing it, and pushed on
				            // the back stack so Back removes the details and shows the timetable
				            // again.
				            fragmentTransaction.add(R.id.frame_container, groupDetailsFragment, Constants.TAG_GROUP_DETAILS).addToBackStack(Constants.TAG_GROUP_DETAILS).commit();
						}						
			    	}
				}
				break;
			case 38: // date search dialog
				if (resultCode ==  Activity.RESULT_OK && data != null && data.getExtras() != null) {
					if (data.getExtras().containsKey("Date")) {						
						Date date = (Date) data.getExtras().get("Date");
						if (date != null) {
							pagerCalendarWeek.searchDateWeek(date);
						}
					}
				}
				break;
			case 135: // send event
				if (data!= null) {
					// Each extra has a default when it is absent: sendTarget 0, and null for
					// title, message, event and confirmation. For example, a result with only
					// "Event" sends with target 0 and no text.
					int sendTarget = 0;
					if (data.getExtras().containsKey("SendTarget")) {
						sendTarget = data.getExtras().getInt("SendTarget");
					}
					
					String title = null;
					if (data.getExtras().containsKey("Title")){
						title = data.getExtras().getString("Title") ;
					}
					
					String message = null;
					if (data.getExtras().containsKey("Message")) {
						message = data.getExtras().getString("Message");
					}
					
					Event event = null;
					if (data.getExtras().containsKey("Event")) {
						event = (Event) data.getExtras().getSerializable("Event");
					}
					
					Boolean confirmation = null;
					if (data.getExtras().containsKey("Confirmation")) {
						confirmation = data.getExtras().getBoolean("Confirmation");
					}
					
					// Nothing is sent unless the event belongs to a group. A non-null student
					// group id sends to that one student, using both GUIDs; otherwise the event
					// goes to the whole group.
					if (event!=null && event.getGroupId() != null) {
						
						EdvoiceSendEventBodyData sendEventBodyData = new EdvoiceSendEventBodyData(message, title, sendTarget, event, confirmation , "ANDROID");
				
						if (event.getStudentGroupId() != null) { //Evento para un alumno
							new SendEdvoiceEventCaller.SendEdvoiceEventSingle(this.getActivity(), self, context, sendEventBodyData, event.getGroup().getGuid(), event.getStudentGroup().getGuid(), sendTarget).execute();
						}else{ //Evento para todo el grupo
							new SendEdvoiceEventCaller.SendEdvoiceEventGroup(this.getActivity(), self, context, sendEventBodyData, event.getGroup().getGuid(), sendTarget).execute();
						}
					}
				
				}
				break;	
		}
	}

	/**
	 * Cambiamos la orientación de la pantalla, en caso de que el floating help esté abierto, lo cerramos. En caso contrario lo destruimos
	 * */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The cleanup runs 100 ms later on the container's queue. The reference is cleared whether
		// or not the overlay was attached.
		fragmentContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(floatingHelp != null){
					if (floatingHelp.getParent() != null) {
						fragmentContainer.removeView(floatingHelp);
					}
				}
				floatingHelp = null;
			}
		}, 100);
	}
	
	public void openEventDlg(Event event) {
		// Targets this fragment with code 32 so edits and deletions come back to onActivityResult.
		// It is shown through getFragmentManager, while the date picker uses the activity's
		// manager.
		DialogFragment addEventDialog = EventDlgFragment.newInstance(event);
		addEventDialog.setTargetFragment(this, 32);
		addEventDialog.setShowsDialog(true);
		addEventDialog.show(getFragmentManager(), "addEventDlgFragment");
	}
}
