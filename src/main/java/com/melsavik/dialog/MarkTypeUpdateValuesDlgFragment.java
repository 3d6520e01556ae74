/*
 * Lets the user choose groups, and for attendance mark types a date range, then rewrites stored
 * column values whose text or icon matches one of the mark type values passed in, and recalculates
 * the values that depend on them. newInstance packs the mark type, the caller's groups and the
 * values into the arguments, which onCreate reads back. onCreateView builds the dialog and the
 * date range, and onActivityCreated sets up the folder list before loadGroupList fills it with
 * every group preselected. Row clicks and the select-all box edit selectedGroups, which update
 * reads. OK runs updateColumnValues in one database transaction, then notifies the target fragment
 * and dismisses.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.adapter.GroupListItems;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.DateHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.GroupDao;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarkTypeUpdateValuesDlgFragment extends CustomDialogFragment {

	/**
	 * Groups supplied by the caller; read only to derive the attendance date range, so for
	 * attendance mark types this list must hold at least one group.
	 */
	private ArrayList<Group> currentGroups;
	/**
	 * Row models, one per group, whose selected flags drive the rows; loadGroupList replaces the
	 * list, so select-all acts on nothing until loading finishes.
	 */
	private ArrayList<GroupListItems> groupListItems;
	private MarkType markType;
	private View rootView;
	private Context mContext;
	private RecyclerView folderListView;
	private FolderListAdapter folderListAdapter;
	/**
	 * Fragment reference handed to each FolderListAdapter built inside anonymous classes.
	 */
	private MarkTypeUpdateValuesDlgFragment self = this;
	private TypefaceTextView tvStartDate;
	private TypefaceTextView tvEndDate;
	/**
	 * Null unless the mark type is attendance or a picker returned a date; kept at the start of
	 * the day, while endDate is kept at the end of the day, so the range covers both days whole.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Top-level rows: folder rows (type -1) followed by ungrouped group rows (type 0);
	 * mapGroupsFolded holds the group rows inside each folder.
	 */
	private ArrayList<FolderItem> listFolderItems = new ArrayList<FolderItem>();
	private Map<Folder, ArrayList<FolderItem>> mapGroupsFolded = new HashMap<Folder, ArrayList<FolderItem>>();
	/**
	 * Values matched against stored column values; a match supplies the new numeric value.
	 */
	private ArrayList<MarkTypeValue> markTypeValuesWithChanges;
	/**
	 * Every group, loaded in the background by loadGroupList; null until that load succeeds.
	 */
	private List<Group> groupList;
	/**
	 * Groups the update applies to; filled by loadGroupList and changed by row clicks and
	 * select-all.
	 */
	private ArrayList<Group> selectedGroups = new ArrayList<>();
	private CheckBox cbSelectAll;
	private TypefaceTextView txtNoGroups;
	/**
	 * Sets every row's flag to the box state. When checked, each group is loaded by id and added
	 * unless already present; contains relies on Group equality.
	 */
	private CompoundButton.OnCheckedChangeListener cbSelectAllListener =
			new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
				{
					DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
					for (GroupListItems groupItem : groupListItems)
					{
						groupItem.setSelected(isChecked);

						Group group = Group.getEntityById(daoSession, new Group(), groupItem.getId());
						if (isChecked && !selectedGroups.contains(group))
							selectedGroups.add(group);
					}

					// The loop adds nothing when unchecked, so clearing here leaves no group
					// selected.
					if (!isChecked)
						selectedGroups.clear();

					// A fresh adapter is set instead of a change notification so every row redraws
					// with its new flag.
					folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, self, true);
					folderListView.setAdapter(folderListAdapter);
				}
			};

	/**
	 * Stores the three inputs in the argument bundle, so they come back in onCreate when the
	 * fragment is recreated.
	 */
	public static MarkTypeUpdateValuesDlgFragment newInstance(MarkType markType,
															  ArrayList<Group> currentGroups,
															  ArrayList<MarkTypeValue> markTypeValues)
	{
		MarkTypeUpdateValuesDlgFragment fragment = new MarkTypeUpdateValuesDlgFragment();

		Bundle args = new Bundle();
		args.putSerializable("MarkType", markType);
		args.putSerializable("CurrentGroups", currentGroups);
		args.putSerializable("MarkTypeValues", markTypeValues);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, 0);

		// Each argument is read only if present; onCreateView calls markType.isAttendance(), so
		// the MarkType argument is required.
		if (getArguments() != null && getArguments().containsKey("MarkType"))
			markType = (MarkType) getArguments().getSerializable("MarkType");

		if (getArguments() != null && getArguments().containsKey("CurrentGroups"))
			currentGroups = (ArrayList<Group>) getArguments().getSerializable("CurrentGroups");

		if (getArguments() != null && getArguments().containsKey("MarkTypeValues"))
			markTypeValuesWithChanges = (ArrayList<MarkTypeValue>) getArguments().getSerializable("MarkTypeValues");

		// Starts empty, so select-all before loading completes loops over nothing.
		groupListItems = new ArrayList<>();

		if (!Constants.DEVELOPMENT_MODE)
			FirebaseCrashlytics.getInstance().log("MarkTypeUpdateValuesDlgFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A window feature has to be requested before content is added, which is why this runs
		// first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Application context; later cast to AppCommons to reach the DAO session and the tablet
		// flag.
		mContext = getActivity().getApplicationContext();

		View rootView = inflater.inflate(R.layout.dlgfragment_marktype_update_values, container, false);
		this.rootView = rootView;

		folderListView = (RecyclerView) rootView.findViewById(R.id.rv_folder_list_items);
		txtNoGroups = (TypefaceTextView) rootView.findViewById(R.id.txt_no_groups);

		cbSelectAll = (CheckBox) rootView.findViewById(R.id.cb_select_all);
		cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
		// Tints the checkbox background red by multiplying; mutate keeps the tint off other views
		// sharing the same drawable.
		Drawable buttonDrawableCheckbox = cbSelectAll.getBackground();
		if (buttonDrawableCheckbox != null)
		{
			buttonDrawableCheckbox = buttonDrawableCheckbox.mutate();
			buttonDrawableCheckbox.setColorFilter(getContext().getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);
		}
		// The listener is detached while the initial checked state is set, so that setup does no
		// group lookups or adapter rebuild.
		cbSelectAll.setOnCheckedChangeListener(null);
		cbSelectAll.setChecked(true);
		cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);

		txtNoGroups = (TypefaceTextView) rootView.findViewById(R.id.txt_no_groups);
		txtNoGroups.setVisibility(View.GONE);

		tvStartDate = (TypefaceTextView) rootView.findViewById(R.id.tv_startDate);
		tvEndDate = (TypefaceTextView) rootView.findViewById(R.id.tv_endDate);

		// The range spans all caller groups: with group A on days 10 to 200 and group B on days 5
		// to 180, the result starts at day 5 and ends at day 200.
		if (markType.isAttendance())
		{
			// Seeding from get(0) needs a non-empty currentGroups.
			startDate = DateHelper.startTime(currentGroups.get(0).getStartDate());
			endDate = DateHelper.endTime(currentGroups.get(0).getEndDate());

			for (Group group : currentGroups)
			{
				// Compares against the group's raw start date while the stored value is truncated
				// to the start of the day.
				if (startDate == null || startDate.compareTo(group.getStartDate()) > 0)
					startDate = DateHelper.startTime(group.getStartDate());

				if (endDate == null || endDate.compareTo(group.getEndDate()) < 0)
					endDate = DateHelper.endTime(group.getEndDate());
			}

			// Opens the start picker with the current start and the parsed end label as third
			// argument; an empty or unparsable label passes null. Request code 75 routes the
			// chosen date back to onActivityResult.
			tvStartDate.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
				@Override
				public void onDebouncedClick(View v) {
					rootView.requestFocus();
					DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
					Date dateEndTmp = null;
					try {
						if (!tvEndDate.getText().toString().isEmpty())
							dateEndTmp =  dateFormat.parse(tvEndDate.getText().toString());
					} catch (Exception e) {
						dateEndTmp = null;
					}

					DialogFragment newFragment = DatePickerDlgFragment.newInstance(startDate, null, dateEndTmp);
					// The target link is what lets the picker deliver its result to this
					// fragment's onActivityResult.
					newFragment.setTargetFragment(MarkTypeUpdateValuesDlgFragment.this, 75);
					newFragment.show(getFragmentManager(), "datePicker");

				}
			});

			tvEndDate.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
				@Override
				public void onDebouncedClick(View v) {
					rootView.requestFocus();
					DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
					Date dateStartTmp = null;
					try {
						if (!tvStartDate.getText().toString().isEmpty())
							dateStartTmp = dateFormat.parse(tvStartDate.getText().toString());
					} catch (Exception e) {
						dateStartTmp = null;
					}

					// Mirror of the start picker: the parsed start label goes in as second
					// argument and request code 76 marks an end date.
					DialogFragment newFragment = DatePickerDlgFragment.newInstance(endDate, dateStartTmp, null);
					newFragment.setTargetFragment(MarkTypeUpdateValuesDlgFragment.this, 76);
					newFragment.show(getFragmentManager(), "datePicker");
				}
			});
		}
		else
		{
			// Non-attendance types have no date filter; startDate and endDate stay null and the
			// hidden labels fall back to today and 30 days later.
			LinearLayout llDates = (LinearLayout)rootView.findViewById(R.id.ll_dates);
			llDates.setVisibility(View.GONE);
		}

		// The labels show the range derived from the groups, or today and 30 days later when no
		// range exists. startDate and endDate change when a picker returns a date.
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		java.util.Calendar now = java.util.Calendar.getInstance();
		tvStartDate.setText(dateFormat.format(startDate != null ? startDate : now.getTime()));
		now.add(java.util.Calendar.DATE, 30);
		tvEndDate.setText(dateFormat.format(endDate != null ? endDate : now.getTime()));

		TypefaceTextView txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);
		// Closes without notifying the target fragment and without writing anything.
		txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				cancel();
			}
		});

		TypefaceTextView txtOk = (TypefaceTextView) rootView.findViewById(R.id.txt_ok);
		txtOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				update();
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The adapter starts over the still-empty lists; loadGroupList fills them and installs a
		// new adapter.
		folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, this, true);
		((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
		folderListView.setLayoutManager(new LinearLayoutManager(mContext){
			@Override
			public boolean canScrollVertically() {
				return true;
			}
		});
		folderListView.setAdapter(folderListAdapter);
		folderListView.setHasFixedSize(false);

		// Loading starts only once the list view has its adapter and layout manager.
		loadGroupList();

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Toggles one group: it is reloaded by id and refreshed from the database, then removed if
	 * already selected or added otherwise, with the row flag kept in step. The adapter is rebuilt
	 * so the row shows the new state.
	 */
	private Runnable clickListener(final GroupListItems item) {
		return new Runnable() {
			@Override public void run() {
				// mContext already holds the application context, so the direct cast reaches
				// AppCommons.
				GroupDao groupDao = ((AppCommons) mContext).getDaoSession().getGroupDao();
				Group group = groupDao.load(item.getId());
				groupDao.refresh(group);
				if (selectedGroups.contains(group))
				{
					selectedGroups.remove(group);
					item.setSelected(false);
				}
				else
				{
					selectedGroups.add(group);
					item.setSelected(true);
				}

				folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, self, true);
				folderListView.setAdapter(folderListAdapter);
			}
		};
	}

	@Override
	public void onResume() {

		super.onResume();
		// Dialog size is reapplied every time the fragment resumes.
		setDialogDimensions();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Codes 75 and 76 match those given to the start and end pickers; other codes and results
		// without a Date extra are ignored.
		switch (requestCode) {
		case 75:
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
					&& data.getExtras().containsKey("Date")) {
				Date date = (Date) data.getExtras().get("Date");
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                tvStartDate.setText(dateFormat.format(date));
                // Truncated to the start of the day, and the end date below to the end of the day,
                // so dates on both bounds count.
                startDate = DateHelper.startTime(date);
			}
			break;
		case 76:
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
					&& data.getExtras().containsKey("Date")) {
				Date date = (Date) data.getExtras().get("Date");
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                tvEndDate.setText(dateFormat.format(date));
                endDate = DateHelper.endTime(date);
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Phones only; tablets keep their dimensions on rotation.
		if (!((AppCommons) mContext.getApplicationContext()).getIsTablet())
			setDialogDimensions();
	}

	/**
	 * Builds the list from the rows' selected flags, matched by id against groupList and returned
	 * in groupList order; groupList must already be loaded.
	 */
	private ArrayList<Group> getSelectedGroups() {

		ArrayList<Group> selectedGroups = new ArrayList<>();
		ArrayList<Long> listGroupsIds = new ArrayList<>();

		for (GroupListItems groupItem : groupListItems) {
			if (groupItem.getSelected())
				listGroupsIds.add(groupItem.getId());
		}

		for (Group group : groupList) {
			if (listGroupsIds.contains(group.getId()))
				selectedGroups.add(group);
		}

		return selectedGroups;
	}

	/**
	 * At least one group must be selected; otherwise a warning appears and nothing is written.
	 */
	private void update() {

		if (selectedGroups.size() > 0)
			updateColumnValues();
		else
		{
			CustomAlertDialog dlg = new CustomAlertDialog(this, null);
			dlg.showWarningDialog(getString(R.string.alert),
					getString(R.string.markTypeEditor_updateValues_anyGroup));
		}
	}

	private void cancel() {
		
		dismiss();
	}

	/**
	 * True only for columns with an attendance date that DateHelper finds within startDate and
	 * endDate; columns without a date are skipped.
	 */
	private Boolean checkIfColumnConfigAttendanceBetweenSelectedDates(ColumnConfig columnConfig)
	{
		if (columnConfig.getAssistanceDate() != null)
			return DateHelper.isDateBetweenDates(columnConfig.getAssistanceDate(), startDate, endDate);

		return false;
	}

	/**
	 * Clears the row structures, loads all groups ordered, then builds the folder tree and marks
	 * every group selected, matching the checked select-all box.
	 */
	private void loadGroupList() {
		AdditioAsyncTask asyncTask = new AdditioAsyncTask() {

            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {

                listFolderItems.clear();
                mapGroupsFolded.clear();
            }

			@Override
			public void doInBackground() {

				// Raises the priority of the thread running the load.
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try
                {
                    groupList = Group.getOrderedGroups(((AppCommons) mContext).getDaoSession(),
                            null, null, false);
                }
                catch (Exception e)
                {
                    // On failure onPostExecute does nothing, leaving the list empty with no
                    // message.
                    this.mSavedWithoutErrors = false;
                }
			}

			@Override
			public void onPostExecute() {

                if (this.mSavedWithoutErrors)
                {
                    if (groupList.size() > 0)
                    {
                        txtNoGroups.setVisibility(View.GONE);
                        ArrayList<FolderItem> ungroupedListItems = new ArrayList<>();

                        // Replacing groupListItems here is what lets select-all and row clicks act
                        // on the loaded rows.
                        groupListItems = GroupListItems.convertGroupList(groupList);

                        for (final GroupListItems groupItem : groupListItems) {
                            Group group = Group.getEntityFromIterableById(groupList, groupItem.getId());
                            Folder folder = group.getFolder();
                            groupItem.setSelected(true);
                            selectedGroups.add(group);
                            // Type 0 marks a group row; the comparator below only orders type -1
                            // folder rows.
                            FolderItem item = new FolderItem(0, groupItem);
                            item.setOnClickListener(clickListener(groupItem));

                            if (folder != null) {
                                // If the folder doesn't exist, then create it and add the first group to
                                // the group list of this folder
                                FolderItem folderItem = new FolderItem(-1, folder);
                                if (!mapGroupsFolded.containsKey(folder)) {
                                    listFolderItems.add(folderItem);
                                    ArrayList<FolderItem> listFolderItem = new ArrayList<>();
                                    listFolderItem.add(item);
                                    mapGroupsFolded.put(folder, listFolderItem);
                                } else {
                                    ArrayList<FolderItem> folderItems = mapGroupsFolded.get(folder);
                                    folderItems.add(item);
                                }
                            } else {
                                // Add the group to the ungrouped list
                                ungroupedListItems.add(item);
                            }
                        }

                        // Sort folder by position and add to the main list the ungrouped items
                        Collections.sort(listFolderItems, new Comparator<FolderItem>() {
                            @Override
                            public int compare(FolderItem o1, FolderItem o2) {
                                // When sorting, the list holds only folders, so all pairs compare
                                // by position: positions 3, 1, 2 sort to 1, 2, 3.
                                if (o1.type == -1 && o2.type == -1) {
                                    Folder f1 = (Folder) o1.object;
                                    Folder f2 = (Folder) o2.object;
                                    // getPosition returns a boxed number, hence equals for the tie
                                    // and unboxing for the greater-than test.
                                    return f1.getPosition() > f2.getPosition() ? 1 : f1.getPosition().equals(f2.getPosition()) ? 0 : -1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        // Ungrouped rows follow the folders in the order groups were loaded.
                        listFolderItems.addAll(ungroupedListItems);

                        folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, self, true);
                        folderListView.setAdapter(folderListAdapter);
                    }
                    else
                    {
                        // Unchecking fires the select-all listener, which clears selectedGroups;
                        // disabling it keeps the user from selecting nothing into something.
                        cbSelectAll.setChecked(false);
                        cbSelectAll.setEnabled(false);
                        txtNoGroups.setVisibility(View.VISIBLE);
                    }

                }
			}
		};
		asyncTask.execute();

		if (!asyncTask.isShutdown())
			asyncTask.shutdown();
	}

	/**
	 * Collects the affected columns, rewrites each matching value's numeric value, then
	 * recalculates the dependent values, all inside one transaction with a blocking progress
	 * dialog.
	 */
	private void updateColumnValues() {

		AdditioAsyncTask asyncTask = new AdditioAsyncTask() {

			// Created with the task, before onPreExecute shows it.
			private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
			private DaoSession mDaoSession = ((AppCommons) mContext).getDaoSession();
			Boolean mSavedWithoutErrors = true;
			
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

				SQLiteDatabase db = mDaoSession.getDatabase();
				// Every write from here commits together; an exception skips
				// setTransactionSuccessful, so endTransaction rolls all of them back.
				db.beginTransaction();

				try
				{
					ArrayList<ColumnValue> listColumnValuesToUpdate = new ArrayList<>();
					ArrayList<ColumnConfig> listOfColumnsConfigToUpdate = new ArrayList<>();

					// Attendance types take every column of each selected group's attendance tab;
					// the date filter is applied below.
					if (markType.isAttendance())
					{
						for (Group group : selectedGroups)
						{
							listOfColumnsConfigToUpdate.addAll(group.getAssistanceTab().getColumnConfigList());
						}
					}
					else
					{
						// Other types take the columns that use this mark type, kept only when
						// their tab belongs to a selected group; tabs with no group are dropped.
						ArrayList<ColumnConfig> columnConfigs = ColumnConfig.getAllUsingMarkType(mDaoSession, markType);

						Collection<ColumnConfig> filteredListColumnConfig = Collections2.filter(columnConfigs, new Predicate<ColumnConfig>() {
							@Override
							public boolean apply(ColumnConfig columnConfig) {

								// Add ColumnConfig only if the group of column is in the selected list groups
								if (columnConfig.getTab().getGroup() != null)
									return selectedGroups.contains(columnConfig.getTab().getGroup());

								return false;
							}
						});
						listOfColumnsConfigToUpdate = new ArrayList<>(filteredListColumnConfig);

					}

					for (ColumnConfig columnConfig : listOfColumnsConfigToUpdate)
					{
						// Attendance columns must fall inside the chosen range; other columns
						// always pass.
						if (!markType.isAttendance() || checkIfColumnConfigAttendanceBetweenSelectedDates(columnConfig))
						{
							for (final ColumnValue columnValue : columnConfig.getColumnValueList())
							{
								ArrayList<MarkTypeValue> auxiliarListMarkTypeValuesToUpdate = new ArrayList<>();

								// Icon mark types match the value's icon against the column's icon
								// name; other types match the value's name against the column's
								// text, so a value named A with numeric 10 sets every column value
								// reading A to 10.
								if (markType.getType() == MarkType.MARK_TYPE_ICON_TYPE)
								{
									Collection<MarkTypeValue> fitleredListMarkTypeValuesIcon = Collections2.filter(markTypeValuesWithChanges, new Predicate<MarkTypeValue>() {
										@Override
										public boolean apply(MarkTypeValue markTypeValue) {

											return markTypeValue.getIconImage().equals(columnValue.getIconNameValue());
										}
									});
									// Collections2.filter returns a lazy view; copying it
									// evaluates the predicate once.
									auxiliarListMarkTypeValuesToUpdate = new ArrayList<>(fitleredListMarkTypeValuesIcon);
								}
								else
								{
									Collection<MarkTypeValue> fitleredListMarkTypeValues = Collections2.filter(markTypeValuesWithChanges, new Predicate<MarkTypeValue>() {
										@Override
										public boolean apply(MarkTypeValue markTypeValue) {
											return markTypeValue.getName().equals(columnValue.getTextValue());
										}
									});
									auxiliarListMarkTypeValuesToUpdate = new ArrayList<>(fitleredListMarkTypeValues);
								}

								// If the list where we save the filtered has elements, that means
								// we found the markTypeValue associated to a column value
								if (auxiliarListMarkTypeValuesToUpdate.size() > 0)
								{
									// We change the value and we update it
									columnValue.setNumericValue(auxiliarListMarkTypeValuesToUpdate.get(0).getNumericValue());
									columnValue.update();
									// Dependents are gathered for all updates first, so each is
									// recalculated once per batch instead of after every change.
									listColumnValuesToUpdate.addAll(columnValue.getDependentColumnValueListWithSmartSort());
								}
							}
						}
					}

					// Recalculation follows the order returned by smartSortForRecalculate.
					ArrayList<ColumnValue> listColumnValueForRecalculate = ColumnValue.smartSortForRecalculate(mDaoSession, listColumnValuesToUpdate);

					for (ColumnValue columnValue: listColumnValueForRecalculate)
					{
						columnValue.update();
						columnValue.updateForcingRecalculation();
					}

					db.setTransactionSuccessful();

				} catch(Exception e) {

					// The flag drives the warning in onPostExecute; the exception is reported only
					// outside development mode.
					mSavedWithoutErrors = false;

					// Report the error to Crashlytics outside development mode
					if (!Constants.DEVELOPMENT_MODE)
						FirebaseCrashlytics.getInstance().recordException(e);
				}
				finally
				{
					db.endTransaction();
				}
			}

			@Override
			public void onPostExecute() {

				// The warning is shown, yet the target fragment still receives RESULT_OK and the
				// dialog closes in either outcome.
				if (!mSavedWithoutErrors)
				{
					CustomAlertDialog alert = new CustomAlertDialog(MarkTypeUpdateValuesDlgFragment.this.getActivity(), null);
					alert.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
				}

				if (progressDialog.isShowing())
					progressDialog.dismiss();

				// The caller must have set a target fragment, as getTargetFragment() is
				// dereferenced here.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
				dismiss();
			}
		};
		asyncTask.execute();

		if (!asyncTask.isShutdown())
			asyncTask.shutdown();
	}
}
