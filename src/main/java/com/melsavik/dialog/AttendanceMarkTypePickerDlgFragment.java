/*
 * Shows a dialog listing the attendance mark types available to a group and hands the tapped one
 * back to the target fragment. The Group comes in through the arguments, and onCreateView builds
 * the list, divider and back button. onActivityCreated attaches the adapter to markTypeListItems
 * and starts loadMarkTypeList. That method queries in the background and then refills the
 * adapter's list on post-execute. A tap looks up the MarkType in mMarkTypeList by the row's id,
 * passes it to the target fragment's onActivityResult with RESULT_OK under "MarkType", and
 * dismisses, so a target fragment must be set before showing.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melsavik.adapter.MarkListAdapter;
import com.melsavik.adapter.MarkListItems;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.melsavik.model.MarkTypeDao.Properties;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class AttendanceMarkTypePickerDlgFragment extends CustomDialogFragment {
	
	//ListView con todos los markTypes del course.
	private ListView lvMarkType;
	private MarkListAdapter markTypeAdapter;
	private ArrayList<MarkListItems> markTypeListItems;
	
	private TypefaceTextView txtTitle;
	
	private List<MarkType> mMarkTypeList;
	private Group mGroup;
	
	private Context mContext;
	private View rootView;
	
	/**
	 * The group is stored under the "Group" key, which onCreate reads back; loadMarkTypeList needs
	 * it to add the group's own attendance types.
	 */
	public static AttendanceMarkTypePickerDlgFragment newInstance(Group group) {

		AttendanceMarkTypePickerDlgFragment markTypePickerDlgFragment = new AttendanceMarkTypePickerDlgFragment();
		Bundle args = new Bundle();
		args.putSerializable("Group", group);
		markTypePickerDlgFragment.setArguments(args);
		return markTypePickerDlgFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0);
		if (getArguments() != null && getArguments().containsKey("Group")) {
			mGroup = (Group) getArguments().getSerializable("Group");
		}
		// Both lists exist before onActivityCreated builds the adapter; the adapter keeps
		// markTypeListItems, so later loads must change it in place rather than replace it.
		mMarkTypeList = new ArrayList<>();
		markTypeListItems = new ArrayList<>();
		if (!Constants.DEVELOPMENT_MODE)
			FirebaseCrashlytics.getInstance().log("MarkTypePickerDlgFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// requestFeature has to run before the dialog receives its content view, which is why it
		// comes first here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);
		
		// The application context is kept because onConfigurationChanged and the DAO lookup both
		// cast it to AppCommons.
		mContext = getActivity().getApplicationContext();

		rootView = inflater.inflate(R.layout.dlgfragment_attendance_mark_type_picker,
				container, false);
		lvMarkType = rootView.findViewById(R.id.lv_mark_types);
		// getRGBColor returns an Integer that may be null; the check avoids unboxing null into the
		// ColorDrawable constructor.
		if (mGroup != null && mGroup.getRGBColor() != null) {
			lvMarkType.setDivider(new ColorDrawable(mGroup.getRGBColor()));
		}
		lvMarkType.setDividerHeight(1);

		LinearLayout llBack = rootView.findViewById(R.id.ll_back);
		llBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

			@Override
			public void onDebouncedClick(View v) {
				dismiss();

			}
		});

		txtTitle = rootView.findViewById(R.id.txt_title);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setDialogDimensions();
	}

	private void loadMarkTypes() {

		txtTitle.setText(getString(R.string.markTypesList_title));

		loadMarkTypeList();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppCommons appCommons = (AppCommons) mContext.getApplicationContext();

		// Only non-tablet devices get their dialog size recomputed after a configuration change.
		if (!appCommons.getIsTablet()) {
			setDialogDimensions();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is created once and wraps markTypeListItems directly, so every reload shows
		// up through notifyDataSetChanged.
		if (markTypeAdapter == null) {
			markTypeAdapter = new MarkListAdapter(mContext, markTypeListItems, R.layout.list_item_marktype);
			lvMarkType.setAdapter(markTypeAdapter);
		}

		loadMarkTypes();

		lvMarkType.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				Intent i = new Intent();
				Bundle bundle = new Bundle();
				// The row's ViewHolder carries the MarkType id that onPostExecute stored as the
				// item id, so the selection is resolved by id rather than by list position.
				MarkListAdapter.ViewHolder vh = (MarkListAdapter.ViewHolder) v.getTag();

				MarkType markTypeSelected = MarkType.getEntityFromIterableById(mMarkTypeList, vh.getId());
				bundle.putSerializable("MarkType", markTypeSelected);
				i.putExtras(bundle);
				getTargetFragment().onActivityResult(getTargetRequestCode(),
						Activity.RESULT_OK, i);
				dismiss();

			}
		});

		super.onActivityCreated(savedInstanceState);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 with RESULT_OK triggers a reload; other results are ignored.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                 // Fill mark type list
                 loadMarkTypeList();
            }
        }
    }

	/**
	 *Carga los marktypes del curso del grupo
	 */
	private void loadMarkTypeList() {

		AdditioAsyncTask loadMarkTypesTask = new AdditioAsyncTask() {

			private MarkTypeDao markTypeDao;
			private List<MarkListItems> tempListItems;

			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				// The DAO is fetched in onPreExecute, before the background step that uses it.
				markTypeDao = ((AppCommons) mContext).getDaoSession()
						.getMarkTypeDao();
				tempListItems = new ArrayList<>();

			}

			@Override
			public void doInBackground() {

				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				try {

					// Keeps visible attendance types with role 0, sorted by Position with Guid
					// breaking ties.
					Query q = markTypeDao.queryBuilder()
							.where(Properties.Hidden.eq(false),
								   Properties.IsAttendance.isNotNull(),
					  		       Properties.IsAttendance.eq(true),
								   Properties.Role.eq(0))
							.orderAsc(Properties.Position, Properties.Guid)
							.build();

					mMarkTypeList = new ArrayList<>(q.list());

					mMarkTypeList.addAll(mGroup.getAttendanceMarkTypeList());

					// Passing through a LinkedHashSet drops repeats (by MarkType equality) and
					// keeps first-seen order; query [A,B] plus group [B,C] yields [A,B,C].
					mMarkTypeList = new ArrayList<>(new LinkedHashSet<>(mMarkTypeList));

				} catch (Exception ex) {
					// On any failure the flag stops onPostExecute, so the previously shown rows
					// stay untouched.
					mSavedWithoutErrors = false;
				}

			}

			@Override
			public void onPostExecute() {

				if (mSavedWithoutErrors.booleanValue()) {
					for (MarkType markType : mMarkTypeList) {

						MarkListItems markListItems = new MarkListItems();
						markListItems.setItemId(markType.getId());
						// The index is the row's position in the new list, giving 0, 1, 2 in
						// order.
						markListItems.setItemIndex(tempListItems.size());
						markListItems.setItemDescription(markType.getName());
						tempListItems.add(markListItems);
					}
					// The list is cleared even when nothing was loaded, so an empty result shows
					// an empty list.
					markTypeListItems.clear();
					if (tempListItems.size() > 0) {
						markTypeListItems.addAll(tempListItems);
					}

					markTypeAdapter.notifyDataSetChanged();
				}

			}

		};

		// Each call creates its own task, runs it, and then shuts it down unless it is already
		// shut down.
		loadMarkTypesTask.execute();
		if (!loadMarkTypesTask.isShutdown()) {
			loadMarkTypesTask.shutdown();
		}

	}

}
