package com.melsavik.controllers;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.ObservableHorizontalScrollView;
import com.melsavik.custom.component.MagicBoxGridDragBuilder;
import com.melsavik.custom.component.MagicBoxGridDragEventListener;
import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.grid.ColumnType;
import com.melsavik.grid.GridColumnValueView;
import com.melsavik.helper.Helper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.helper.magicbox.GroupStudentsMultiSelection;
import com.melsavik.helper.magicbox.MagicBoxService;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;

public class GroupTabGridViewController extends LinearLayout implements
		ViewAttachedToActivity, ViewAttachedToFragment {

	private final int MAX_NUMBER_OF_COLUMNS;

	@BindView(R.id.scrollview)
	ScrollView scrollView;

	@BindView(R.id.horiz_scrollview_titles)
	ObservableHorizontalScrollView horizontalScrollViewTitles;

	@BindView(R.id.horiz_scrollview_columns)
	ObservableHorizontalScrollView horizontalScrollViewColumns;

	@BindView(R.id.gridlayout_students)
	GridLayout gridLayoutStudents;

	@BindView(R.id.gridlayout_columns)
	GridTwoDimensionalValueCellView gridLayoutColumns;

	@BindView(R.id.layout_titles)
	RelativeLayout layoutColumnTitles;

	@BindView(R.id.rl_group_info)
	RelativeLayout rlGroupInfo;

	@BindView(R.id.layout_empty_titles)
	RelativeLayout layoutNoColumnTitles;

	@BindView(R.id.layout_filter_attendance)
	RelativeLayout layoutFilterAttendance;

	@BindView(R.id.img_filter_attendance)
	ImageView imgFilterAttendance;

	@BindView(R.id.grid_divider)
	View gridDivider;

	private final Context mContext;
	private Group mGroup;
	private Tab mTab;
	private final Resources mResources;
	private Fragment mFragment;

	private final ArrayList<ColumnConfig> mRootColumnConfigList;
	private final ArrayList<ColumnConfig> mAllColumnConfigList;
	private ArrayList<StudentGroup> mFilteredStudentGroupList;

	private Boolean showHiddenColumns;
	private int mGroupRowHeight;

	private final GroupTabGridViewController self;

	private final GroupStudentsMultiSelection groupStudentsMultiSelection;

	public DebouncedOnClickListener columnCellStandardSkillAverageOnClickListener;
	public View.OnLongClickListener columnCellStandardSkillAverageOnLongClickListener;
	public DebouncedOnClickListener columnCellOnClickListener;
	public View.OnCreateContextMenuListener columnCellOnCreateContextMenuListener;
	public DebouncedOnClickListener columnCellAttendanceSummaryOnClickListener;

	/**
	 * Falls back to the resource height when there is no group or the group has no row height.
	 */
	private void updateGroupRowHeight() {
		this.mGroupRowHeight = (int) mResources.getDimension(R.dimen.grid_rows_height);
		if ( mGroup != null ) {
			if ( mGroup.getRowHeight() != null)
				this.mGroupRowHeight = Helper.convertFakePixelsToFakeDp(mResources,
						mGroup.getRowHeight().intValue());		}
	}

	/**
	 * Needs mGroup set. On phones the width is scaled by SMARTPHONE_STUDENT_ROW_WIDTH; the
	 * divider's left margin equals the width so it sits on the student column's edge.
	 */
	public void updateGroupInfoAndStudentsGridWidth() {
		// Width set on the group, or the default one
		int basicWidth;
		if (mGroup.getRowWidth() == null) {
			// We get the default value from resources
			basicWidth = (int) mResources.getDimension(R.dimen.grid_student_width);
		} else {
			basicWidth = Helper.convertFakePixelsToFakeDp(mResources,
					mGroup.getRowWidth().intValue());
		}
		if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
			basicWidth = (int) ((double) basicWidth * Constants.SMARTPHONE_STUDENT_ROW_WIDTH);
		}

		ViewGroup.LayoutParams rlgroupInfoLayoutParams = rlGroupInfo.getLayoutParams();
		rlgroupInfoLayoutParams.width = basicWidth;
		rlGroupInfo.setLayoutParams(rlgroupInfoLayoutParams);

		ViewGroup.LayoutParams layoutParams = gridLayoutStudents.getLayoutParams();
		layoutParams.width = basicWidth;
		RelativeLayout.LayoutParams paramsDivider = (RelativeLayout.LayoutParams) gridDivider.getLayoutParams();
		paramsDivider.setMargins(basicWidth, 0, 0, 0);
		gridDivider.setLayoutParams(paramsDivider);
		gridLayoutStudents.setLayoutParams(layoutParams);
	}

	public void updateAttendanceFilterIcon() {
		if (mTab != null) {
			// The filter icon needs both dates; a single date shows the no-filter icon.
			if (mTab.getFilterStartDate() != null
					&& mTab.getFilterEndDate() != null) {
				// mutate() keeps the tint from spreading to other users of the same drawable
				// resource.
				Drawable drawable = mResources.getDrawable(
						R.drawable.ic_attendance_filter).mutate();
				drawable.setColorFilter(new PorterDuffColorFilter(mGroup
						.getRGBColor(), PorterDuff.Mode.MULTIPLY));
				imgFilterAttendance.setImageDrawable(drawable);
			} else {
				Drawable drawable = mResources.getDrawable(
						R.drawable.ic_attendance_no_filter).mutate();
				drawable.setColorFilter(new PorterDuffColorFilter(mGroup
						.getRGBColor(), PorterDuff.Mode.MULTIPLY));
				imgFilterAttendance.setImageDrawable(drawable);
			}
		}
	}

	public void onTabViewUpdated(Tab tab) {
		updateViewSendPendingEdvoiceNotifications();

		// Only an update to the tab shown here, matched by id, refreshes header and columns. A
		// null id never matches, but the notification view is always updated.
		if (mTab != null && mTab.getId() != null
				&& mTab.getId().equals(tab.getId())) {
			refreshHeaderView(mRootColumnConfigList);

			// update standard, skill and average columns
			if (this.mTab.isStandardsTab() || this.mTab.isSkillsTab() || this.mTab.isSpecificSkillsTab()) {
				refreshStandardsSkillsColumns();
			}
		}
	}

	private void selectDefaultTab() {
		// A tab without an id is left untouched, including its subtitle and filter views.
		if (this.mTab.getId() == null) {
			return;
		}

		if (!this.mTab.isAssistance()) {
			int tabHeigth = getTabHeaderHeight(mRootColumnConfigList,
					showHiddenColumns);

			updateColumnTitlesHeight(tabHeigth, getSubHeaderHeigth());
		} else {
			updateColumnTitlesHeight(0);
		}

		updateViewSubtitle();
		updateViewFilterAttendance();
		updateViewSendPendingEdvoiceNotifications();
	}

	private void selectSpecialTab() {
		updateColumnTitlesHeight(0);
		layoutFilterAttendance.setVisibility(View.GONE);
		updateViewSubtitle();
	}

	/**
	 * Any type above 1 is special; a null type takes the default path.
	 */
	public void onSelectTab() {
		if (this.mTab.getType() != null && this.mTab.getType() > 1) {
			selectSpecialTab();
		} else {
			selectDefaultTab();
		}
	}

	private void showHelpTopic(String topic) {
		boolean internalAvailable = Helper
				.verifyInternetConnection((ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Help is opened only with a connection; otherwise a message dialog is shown.
		if (internalAvailable) {
			DialogFragment helpFragment = HelpDlgFragment.newInstance(topic, false, false, true);
			helpFragment.setTargetFragment(mFragment, 31);
			helpFragment.setShowsDialog(true);
			helpFragment.show(mFragment.getFragmentManager(),
					"helpDlgFragment");
		} else {
			new CustomAlertDialog(mFragment, null)
					.showMessageDialog(mContext
							.getString(R.string.noInternetConnection));
		}
	}

	public void refresh(final Boolean reloadStudents) {
		updateGroupInfoViewsForReadOnly();
		updateGroupInfoViewsFromModel();
		onSelectTab();
		updateExternalSourceViews();

		updateGroupInfoAndStudentsGridWidth();
		updateViewsColor();

		// When students are reloaded, the column refresh is handed over as the callback instead of
		// being run directly, so columns are built against the new student list.
		if (reloadStudents) {
			refreshStudents(new Runnable() {
				@Override
				public void run() {
					refreshTabColumns(false);
				}
			});
		} else {
			refreshTabColumns(false);
		}
	}

	/**
	 * Types 2, 3 and 4 take the standards/skills path and ignore restorePosition.
	 */
	private void refreshTabColumns(final boolean restorePosition) {
		// Now, updating colummns
		if (mTab.getType() != null && (mTab.getType() == 3
						|| mTab.getType() == 2 || mTab.getType() == 4)) {
			refreshStandardsSkillsColumns();
		} else {
			// Reload of new column, note, average
			if (restorePosition) {
				refreshColumnConfigsAndRestorePosition();
			} else {
				refreshColumnConfigs();
			}
		}
	}

	public void refreshStudentsAndReloadColumnConfigs() {
		refreshStudents(new Runnable() {
			@Override
			public void run() {
				refreshTabColumns(true);
			}
		});
	}

	public void refreshStudents(Runnable runnable) {
		loadStudents(runnable);
	}

	public void refreshHeader() {
		// Attendance tabs have no header
        if (mTab != null && (mTab.getIsAssistance() == null || (mTab.getIsAssistance() != null && !mTab.getIsAssistance()))) {
        	loadHeader(mTab);
        }
	}

	public void refreshGridColumns() {
		refreshGridColumns(null);
	}

	/**
	 * The runnable only reaches the column-config path; standards and skills tabs refresh without
	 * calling it.
	 */
	public void refreshGridColumns(final Runnable runnable) {

		if (this.mTab != null) {

			this.self.updateGroupRowHeight();

			if (this.mTab.isStandardsTab() || this.mTab.isSkillsTab() || this.mTab.isSpecificSkillsTab()) {
				refreshStandardsSkillsColumns();
			} else {
				refreshColumnConfigsAndRestorePosition(runnable);
			}
		}
	}

	private void refreshColumnConfigs() {
		refreshColumnConfigs(false, null);
	}

	private void refreshColumnConfigs(final boolean disableScroll,
			final Runnable runnable) {
		// Without an attached activity nothing is reloaded and the runnable is never run.
		if (mTab != null && mFragment.getActivity() != null ) {
			mFragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					loadColumnConfigs(mTab, disableScroll, runnable);

				}
			});
		}
	}

	public void refreshColumnConfigsAndRestorePosition() {
		refreshColumnConfigsAndRestorePosition(null);
	}

	public void refreshColumnConfigsAndRestorePosition(final Runnable runnable) {
		// Saving scroll position
		final int scrollX = horizontalScrollViewColumns.getScrollX();
		final int scrollY = horizontalScrollViewColumns.getScrollY();

		refreshColumnConfigs(true, new Runnable() {

			@Override
			public void run() {
				if (runnable != null) {
					runnable.run();
				}

				// Applying scroll position
				horizontalScrollViewColumns.post(new Runnable() {
					@Override
					public void run() {
						horizontalScrollViewColumns.scrollTo(scrollX, scrollY);
					}
				});
			}
		});
	}

	private void refreshStandardsSkillsColumns() {

		if (mTab != null && mFragment.getActivity() != null) {
			mFragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					loadStandardsSkillsColumns(mTab);
				}
			});
		}
	}

	/**
	 * Hidden columns are accepted only while hidden columns are being shown. Only columns without
	 * a parent join the root list that drives the header.
	 */
	public void addNewColumnConfig(ColumnConfig columnConfig) {
		if (!columnConfig.isHidden() || showHiddenColumns) {
			mAllColumnConfigList.add(columnConfig);

			if (columnConfig.getParentColumnConfig() == null) {
				mRootColumnConfigList.add(columnConfig);
			}

			addNewColumnConfigView(mGroup, mTab, columnConfig);
		}
	}

	public void addNewColumnConfigView(Group group, Tab tab,
			ColumnConfig columnConfig) {
		// The tab's column list is reset before the hidden check, so this happens even when the
		// column is not shown.
		mTab.resetColumnConfigList();
		if (!columnConfig.isHidden() || showHiddenColumns) {

			if (tab.isAssistance()) {
				layoutColumnTitles.setVisibility(View.VISIBLE);
			}

			layoutNoColumnTitles.setVisibility(View.GONE);
			// Titles are shown only when at least one column exists.
			horizontalScrollViewTitles
					.setVisibility(mAllColumnConfigList.size() > 0 ? View.VISIBLE
							: View.GONE);

			manageWalkthroughVisibility();

			MagicBoxGridDragBuilder magicBoxDragListener = getMagicBoxDragListener();

			// mAllColumnConfigList already holds the new column when reached from
			// addNewColumnConfig, so size() - 1 is the count before it. The view is built only
			// while that count is below MAX_NUMBER_OF_COLUMNS; past the cap the config is still
			// listed but gets no view.
			if (mAllColumnConfigList.size() - 1 < MAX_NUMBER_OF_COLUMNS) {
				gridLayoutColumns.addNewColumnConfigView(group, tab,
						columnConfig, mFilteredStudentGroupList, mAllColumnConfigList, mGroupRowHeight,
						columnCellOnClickListener,
						columnCellOnCreateContextMenuListener,
						columnCellStandardSkillAverageOnClickListener,
						columnCellStandardSkillAverageOnLongClickListener,
						columnCellAttendanceSummaryOnClickListener, magicBoxDragListener);

				refreshHeaderView(mRootColumnConfigList);
				moveScrollsToFocus(View.FOCUS_RIGHT);
			}
		}
	}

	private void insertColumnConfigStandardSkillAverage(int index) {

		TabConfiguration configuration = TabConfiguration.build(mTab);

		// The average column is added only when the tab configuration enables it and the tab is a
		// standards or skills tab. It takes the attendance-summary width and sits at the given
		// index.
		if (mTab != null
				&& configuration.isAverageColumnEnabled()
				&& (mTab.isStandardsTab() || mTab.isSkillsTab() || mTab
						.isSpecificSkillsTab())) {

			ColumnConfig columnConfig = new ColumnConfig();
			columnConfig.setTitle(mContext
					.getString(R.string.rubric_result_average));
			columnConfig.setWidth((double) Constants.COLUMN_ATT_SUM);
			columnConfig.setPosition(index);

			MagicBoxGridDragBuilder magicBoxDragListener = getMagicBoxDragListener();

			gridLayoutColumns.setColumn(mGroup, mTab, columnConfig,
					ColumnType.TYPE_COLUMN_STANDARDSKILL_AVERAGE, index,
					mFilteredStudentGroupList, mAllColumnConfigList, mGroupRowHeight,
					columnCellOnClickListener,
					columnCellOnCreateContextMenuListener,
					columnCellStandardSkillAverageOnClickListener,
					columnCellStandardSkillAverageOnLongClickListener,
					columnCellAttendanceSummaryOnClickListener,
					magicBoxDragListener);
		}
	}
	
	private MagicBoxGridDragBuilder getMagicBoxDragListener() {
		// A new builder per call; each listener keeps the cell's own view, config and value for
		// the drop.
		return new MagicBoxGridDragBuilder() {
			@Override
			public MagicBoxGridDragEventListener build(final GridColumnValueView columnValueView,
					final ColumnConfig columnConfig, final ColumnValue columnValue) {
				return new MagicBoxGridDragEventListener(
						mContext,
						scrollView,
						horizontalScrollViewColumns,
							new MagicBoxGridDragEventListener.MagicBoxDropItemListener() {
								@Override
								public void onDragDrop() {
									// With an active multi-selection, the drop applies to every
									// selected student's cell in the dropped column, not only the
									// cell under the finger. Null cells, cells without a view,
									// unattached values and unselected students are skipped.
									if(groupStudentsMultiSelection.isActive()){
										int columnPosition = mTab.getColumnConfigPosition(mAllColumnConfigList, columnValue.getColumnConfig());
										ArrayList<ColumnValue> columnDimension = gridLayoutColumns.getColumnDimension(columnPosition);
										int size = gridLayoutColumns.getColumnDimension(columnPosition).size();
										for (int i = 0; i < size; i++) {
											// Each cell's update is wrapped on its own, so one
											// failing cell does not stop the rest. Outside
											// development mode the exception is reported to
											// Crashlytics; otherwise it is swallowed.
											try {
												if( columnDimension.get(i) == null) continue;
												final ColumnValue studentGroupColumnValue = columnDimension.get(i);
												GridColumnValueView v = (GridColumnValueView)(studentGroupColumnValue.getView());
												if (v != null) {
													if (!studentGroupColumnValue.isAttachedInDAO() || !groupStudentsMultiSelection.contains(studentGroupColumnValue.getStudentGroup())) {
														continue;
													}
													if(MagicBoxService.updateColumnValue(mContext, studentGroupColumnValue)){
														gridLayoutColumns.updateColumnValueView(
																mGroup, mTab, mAllColumnConfigList, studentGroupColumnValue, v,
																true, false, mFilteredStudentGroupList, mGroupRowHeight);
														int position = getFilteredStudentGroupListPosition(studentGroupColumnValue.getStudentGroup());
														selectStudentGroupRow(position, -1, true, false, false);
													} else{
														StarterLimitationsHelper.showStarterLimitation(mFragment.getFragmentManager(), 1, mContext);
													}
												}
											} catch (Exception e) {
												if (!Constants.DEVELOPMENT_MODE) {
													FirebaseCrashlytics.getInstance().recordException(e);
												}
											}
										}
									} else {
										if (MagicBoxService.updateColumnValue(mContext, columnValue)) {
											gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList,
													columnValue, columnValueView, true, false, mFilteredStudentGroupList, mGroupRowHeight);
										} else {
											StarterLimitationsHelper.showStarterLimitation(mFragment.getFragmentManager(), 1, mContext);
										}
									}
									// Selection and row highlighting are cleared after every drop,
									// in both branches and even when the update was refused.
									groupStudentsMultiSelection.clear();
									deselectAllStudentGroupRow();
								}

								@Override
								public void onDragExit() {
									//nothing
								}

								@Override
								public boolean canDrop() {

									// Whether the selection fits the target cell is passed to
									// canDropMagicBox, which makes the decision.
									boolean invalidMultiSelection = groupStudentsMultiSelection.invalidMultiSelection(columnValue);
									return MagicBoxService.canDropMagicBox(columnConfig, invalidMultiSelection);
								}
							});
			}
		};
	}

	public void innerUpdateColumn(final ColumnConfig columnConfig) {
		if (columnConfig != null) {

			Optional<ColumnConfig> optCol = Iterables.tryFind(mAllColumnConfigList, new Predicate<ColumnConfig>() {

				@Override
				public boolean apply(ColumnConfig o) {
					return o.getId().equals(columnConfig.getId());
				}
			});

			if (optCol.isPresent()) {

				optCol.get().refresh();
			}

			// A root column is stored in both lists, so the same object can be refreshed twice.
			Optional<ColumnConfig> optColRoot = Iterables.tryFind(mRootColumnConfigList, new Predicate<ColumnConfig>() {

				@Override
				public boolean apply(ColumnConfig o) {
					return o.getId().equals(columnConfig.getId());
				}
			});

			if (optColRoot.isPresent()) {

				optColRoot.get().refresh();
			}
		}




	}

}
