/*
 * Runs a three-page import wizard inside a dialog: a selector page, a groups page and a students
 * page held in a pager that only this class moves. The destination group comes from the arguments.
 * The pages are created once in onCreate and the instance is retained, so they outlive view
 * recreation. changePagerPage sets the current page and the back and import buttons, and records
 * the source group only when page 2 is shown. Import reads the chosen students from page 2, checks
 * the destination with canAddStudents, asks for confirmation, imports, notifies the target
 * fragment and dismisses. Cancel and the back key ask for confirmation once a source group is set.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class StudentImportDlgFragment extends CustomDialogFragment {

	private Context context;

	/**
	 * Destination group that the students are imported into; null when the factory received null.
	 */
	private Group group;
	/**
	 * Source group; it is non-null only after changePagerPage(2, group), and both cancel and
	 * import branch on it.
	 */
	private Group selectedGroup;
	private View rootView;

	private TypefaceTextView tvImport;
	private LinearLayout llBack;
	private TypefaceTextView tvTitle;
	private RelativeLayout fragmentContainer;
	private FloatingHelpLayout floatingHelp;

	/**
	 * Pages are changed only through changePagerPage, never by swiping.
	 */
	private NonSwipeableViewPager pager = null;
	private PagerAdapter pagerAdapter = null;

	private StudentImportDlgSelectorPager studentImportSelectorPager;
	private StudentImportDlgGroupsPager studentImportGroupsPager;
	private StudentImportDlgStudentsPager studentImportStudentsPager;

	public static StudentImportDlgFragment newInstance(Group group) {
		StudentImportDlgFragment dlgFragment = new StudentImportDlgFragment();
		Bundle bundle = new Bundle();

		// With a null group the bundle stays empty and onCreate leaves group null.
		if (group != null) {
			bundle.putSerializable("Group", group);
		}

		dlgFragment.setArguments(bundle);
		return dlgFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialization
		if (getArguments() != null) {
			if (getArguments().containsKey("Group")) {
				this.group = (Group) getArguments().getSerializable("Group");
			}
		}

		// The pages are built here rather than in onCreateView, so with setRetainInstance the same
		// instances are reused when the view is recreated. The students page starts with no group
		// until update is called.
		studentImportSelectorPager = StudentImportDlgSelectorPager.newInstance(group);
		studentImportGroupsPager = StudentImportDlgGroupsPager.newInstance(group);
		studentImportStudentsPager = StudentImportDlgStudentsPager.newInstance(null);

		setRetainInstance(true);
		setStyle(STYLE_NORMAL, 0);

		// Logs a breadcrumb to Crashlytics only outside development mode.
		if (!Constants.DEVELOPMENT_MODE)
			FirebaseCrashlytics.getInstance().log("StudentImportDlgFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Initialization
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Outside touches are ignored, so leaving the dialog goes through cancel or the import
		// flow.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		context = getActivity().getApplicationContext();

		rootView = inflater.inflate(R.layout.dlgfragment_student_import, container, false);
		fragmentContainer = (RelativeLayout) rootView.findViewById(R.id.fragment_container);
		tvTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_title);

		// Click on previous button
		llBack = (LinearLayout) rootView.findViewById(R.id.ll_back);
		llBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				int pagerItem = pager.getCurrentItem();
				// Example: back from page 2 goes to page 1, which clears selectedGroup; back from
				// page 0 stays on page 0.
				int pagerItemDestination = pagerItem > 0 ? --pagerItem : pagerItem;
				changePagerPage(pagerItemDestination);
			}
		});

		// Click on the import button
		tvImport = (TypefaceTextView) rootView.findViewById(R.id.txt_import);
		// The import label takes the destination group's colour when one is set.
		if (group != null && group.getRGBColor() != null) {
			tvImport.setTextColor(group.getRGBColor());
		}
		tvImport.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				importStudents();
			}
		});

		// Click on the cancel button
		TypefaceTextView txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);
		txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				cancel();
			}
		});

		pager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);

		// Pages are nested in this fragment, so they use the child manager. The order of
		// addFragment gives indices 0, 1 and 2, which match the cases in changePagerPage.
		pagerAdapter = new PagerAdapter(getChildFragmentManager());
		pagerAdapter.addFragment(studentImportSelectorPager);
		pagerAdapter.addFragment(studentImportGroupsPager);
		pagerAdapter.addFragment(studentImportStudentsPager);
		pager.setAdapter(pagerAdapter);

		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Back-key presses are consumed on key down and routed through cancel, so a chosen source
		// group triggers the confirmation instead of an immediate close.
		dialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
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

		if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
			setDialogDimensions();
		}
		// Posting defers removing the floating help view until the container's queued work has
		// run, and the reference is then dropped.
		fragmentContainer.post(new Runnable() {
			@Override
			public void run() {
				if (floatingHelp != null && floatingHelp.getParent() != null) {
					fragmentContainer.removeView(floatingHelp);
				}
				floatingHelp = null;
			}
		});
	}

	@Override
	public void onDestroyView() {
		// For a retained dialog, the dismiss message is cleared while the view is destroyed, so a
		// configuration change does not dismiss the dialog.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public void changePagerPage(Integer page) {
		// Passes no group, so calling this with page 2 leaves selectedGroup null.
		changePagerPage(page, null);
	}

	public void changePagerPage(Integer page, Group selectedGroup) {

		// Title stays invisible on every page. Page 0 hides back and import, page 1 shows only
		// back, and page 2 shows both. Any other value behaves like page 0.
		switch (page) {
		case 0:
			this.selectedGroup = null;
			tvTitle.setVisibility(View.INVISIBLE);
			tvImport.setVisibility(View.GONE);
			llBack.setVisibility(View.GONE);
			pager.setCurrentItem(0);
			break;
		case 1:
			this.selectedGroup = null;
			tvTitle.setVisibility(View.INVISIBLE);
			llBack.setVisibility(View.VISIBLE);
			tvImport.setVisibility(View.GONE);
			pager.setCurrentItem(1);
			break;
		case 2:
			this.selectedGroup = selectedGroup;
			tvTitle.setVisibility(View.INVISIBLE);
			llBack.setVisibility(View.VISIBLE);
			tvImport.setVisibility(View.VISIBLE);
			// The students page is given the source group before it becomes visible.
			studentImportStudentsPager.update(this.selectedGroup);
			pager.setCurrentItem(2);
			break;
		default:
			this.selectedGroup = null;
			tvTitle.setVisibility(View.INVISIBLE);
			tvImport.setVisibility(View.GONE);
			llBack.setVisibility(View.GONE);
			pager.setCurrentItem(0);
			break;
		}
	}

	private void cancel() {
		// Confirmation is asked only when a source group has been chosen; otherwise the dialog
		// closes directly.
		if (selectedGroup != null) {
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						dismiss();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};
			new CustomAlertDialog(this, cancelListener).showConfirmDialog(getString(R.string.alert),
					getString(R.string.student_import_dialog_changes_without_import));
		} else {
			dismiss();
		}
	}

	private void importStudents() {
		if (selectedGroup != null) {

			// Read from the students page at click time; the confirmation text reads the selection
			// again for its count.
			final ArrayList students = studentImportStudentsPager.getSelectedStudents();

			// Result codes handled: 0 continues to confirmation, -1 shows the maximum-reached
			// warning, and -2 shows the group-base error. Any other value shows nothing.
			Integer canAddStudentsWarningOptionPage = group.canAddStudents(students, 1, selectedGroup);

			if (canAddStudentsWarningOptionPage == 0) {

				DialogInterface.OnClickListener warningListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:

							// An empty selection shows the "no student selected" message instead
							// of importing.
							if (students.size() > 0) {

								// A true return means some students were repeated, and the
								// finished message then gets the repeats text appended.
								boolean repeatsStudents = group.importStudentsFromGroup(context, selectedGroup,
										students);

								if (!repeatsStudents) {
									showCustomAlertDialog(getString(R.string.importStudents_finishedMessage));
								} else {
									showCustomAlertDialog(getString(R.string.importStudents_finishedMessage) + " "
											+ getActivity().getResources().getString(R.string.importStudents_repeatsStudent0s));
								}

								// Requires a target fragment; the hosting activity's intent is
								// passed as the result data.
								getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
										getActivity().getIntent());

								dismiss();
							} else {
								showCustomAlertDialog(getString(R.string.importStudents_noSelectedAnyStudent));
							}

							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}

					private void showCustomAlertDialog(String message) {
						new CustomAlertDialog(StudentImportDlgFragment.this, null).showMessageDialog(message);

					}
				};

				// The message is formatted with the number of selected students and the
				// destination group's title.
				new CustomAlertDialog(this, warningListener).showConfirmDialog(getString(R.string.alert), String.format(
						getString(R.string.importStudents_confirmMessage), studentImportStudentsPager
								.getSelectedStudents().size(), group.getTitle()));
			} else if (canAddStudentsWarningOptionPage == -1) {
				// The count 150 is formatted into the maximum-reached message.
				new CustomAlertDialog(this, null).showWarningDialog(
						context.getResources().getString((R.string.alert)),
						String.format(context.getString(R.string.groupbase_view_students_max_reached),
								150));
			} else if (canAddStudentsWarningOptionPage == -2) {
				new CustomAlertDialog(this, null).showWarningDialog(
						context.getResources().getString((R.string.alert)),
						context.getString(R.string.import_student_group_base_error));
			}

		} else {
			// When no source group has been chosen, the same "no student selected" message is
			// shown.
			new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.importStudents_noSelectedAnyStudent));
		}

	}

}
