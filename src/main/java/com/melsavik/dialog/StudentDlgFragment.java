/*
 * Shows a dialog for creating or editing one student within a group, with up to five tab fragments
 * (personal, groups, annotations, events, files) in a non-swipeable pager. The student and group
 * come in through the fragment arguments, and the tab fragments are built or restored in onCreate.
 * onCreateView wires the tab buttons to selectOption, which recolours the tab icons and moves the
 * pager. Save reads the personal tab, writes the student and its StudentGroup link in a background
 * task, and returns the result to the target fragment through onActivityResult. The actions menu
 * and onActivityResult open child dialogs, email choosers and file attachment flows, and refresh
 * the matching tab when a result comes back.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.custom.SafeDeleteDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PremiumManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ImageHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.FileDao;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.Student;
import com.melsavik.model.StudentDao;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.StudentGroupDao;
import com.melsavik.model.SyncCounter;
import com.melsavik.model.SyncCounterDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Class StudentDlgFragment.
 */
public class StudentDlgFragment extends CustomDialogFragment {

	/**
	 * Application context, taken from mActivity in onCreateView; every DAO session lookup after
	 * that goes through it.
	 */
	private Context context;
	/**
	 * Host activity, stored in onAttach so onCreate can reach the DAO session before any view
	 * exists; onCreateView falls back to getActivity() if it is still null.
	 */
	private FragmentActivity mActivity;
	/**
	 * Student being edited. A student with a null id has not been inserted yet, and the title, the
	 * actions menu and saveStudent all branch on that.
	 */
	private Student student;
	/**
	 * The five tab fragments are created in onCreate on a fresh start and are looked up from the
	 * child fragment manager when state is restored.
	 */
	private StudentDlgPagerPersonal pagerStudentPersonal;
	private StudentDlgPagerGroups pagerStudentGroups;
	private StudentDlgPagerAnnotations pagerStudentAnnotations;
	private StudentDlgPagerEvents pagerStudentEvents;
	private StudentDlgPagerFiles pagerStudentResources;
	private StudentDao studentDao;
	private StudentGroupDao studentGroupDao;
	private NonSwipeableViewPager pager = null;
	private PagerAdapter adapter = null;
	/**
	 * Index of the page last chosen in selectOption; it matches the tag values 0 to 4 given to the
	 * tab layouts.
	 */
	private Integer pagerCurrentPage = 0;
	private View rootView;
	private RelativeLayout layoutPersonal;
	private RelativeLayout layoutAnnotations;
	private RelativeLayout layoutEvents;
	private RelativeLayout layoutResources;
	private RelativeLayout layoutGroups;
	private ImageView imgPersonal;
	private ImageView imgAnnotations;
	private ImageView imgEvents;
	private ImageView imgResources;
	private ImageView imgGroups;
	private ImageView ivPhoto;
	private Group group;
	/**
	 * Camera output path, set from outside through the setter and read when request 88 returns
	 * RESULT_OK.
	 */
	private String currentImageCapturePath;

	/**
	 * Removed from fragmentContainer and set back to null on every configuration change.
	 */
	private FloatingHelpLayout floatingHelp;
	private RelativeLayout fragmentContainer;
	private TypefaceTextView tvBallon;
	/**
	 * Becomes true only when the photo dialog (request 19) returns a student. It lets save proceed
	 * with no form changes and makes saveStudent bump the picture sync counter.
	 */
	private Boolean studentPictureUpdated = false;

	/**
	 * Refers to the dialog itself, for use inside anonymous classes where this means the inner
	 * object.
	 */
	private StudentDlgFragment self = this;
	private PremiumManager premiumManager;
	private LoginAndLicenseManager loginManager;

	/**
	 * Shared by all tab layouts: the view's tag holds the tab position. A view without a tag only
	 * hides the keyboard. The debounce interval stops repeated taps from switching tabs twice.
	 */
	private DebouncedOnClickListener changeOptionListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
		@Override
		public void onDebouncedClick(View v) {
			Integer position = (Integer) v.getTag();
			if (position != null) {
				selectOption(position);
			}
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		}
	};

	/**
	 * New instance.
	 * 
	 * @param student
	 *            the student
	 * @return the fragment
	 */
	public static StudentDlgFragment newInstance(Student student) {
		// Opens the dialog for an existing student; onCreate then chooses the student's first
		// ordered group.
		return newInstance(student, null);
	}

	/**
	 * New instance.
	 *
	 * @param group
	 *            the group
	 * @return the fragment
	 */
	public static StudentDlgFragment newInstance(Group group) {
		// Opens the dialog to create a student in the given group; the three-argument factory puts
		// an empty Student into the arguments.
		return newInstance(null, group);
	}
	
	/**
	 * New instance.
	 *
	 * @param student
	 *            the student
	 * @param group
	 *            the group
	 * @return the student dlg fragment
	 */
	public static StudentDlgFragment newInstance(Student student, Group group) {
		// The "Student" argument is always present, so onCreate never reads a null student. An
		// empty Student has a null id, which puts the dialog into creation mode.
		StudentDlgFragment fragment = new StudentDlgFragment();
		Bundle args = new Bundle();
		if (student != null) {
			args.putSerializable("Student", student);	
		} else {
			args.putSerializable("Student", new Student());				
		}
		if (null != group) {
			group.resetTabList();
			args.putSerializable("Group", group);				
		}

		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Must be called before the camera result (request 88) arrives, otherwise that result is
	 * ignored.
	 */
	public void setCurrentImageCapturePath(String currentImageCapturePath) {
		this.currentImageCapturePath = currentImageCapturePath;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception from refresh() is swallowed, leaving the deserialized copy exactly as it
		// arrived.
		if (getArguments() != null && getArguments().containsKey("Student")) {
			student = (Student) getArguments().getSerializable("Student");	
			try {
				student.refresh();
			} catch (Exception e) {
				
			}
		}

		if (getArguments() != null && getArguments().containsKey("Group")) {
			group = (Group) getArguments().getSerializable("Group");	
		}
		// The student-only factory passes no group: the student's first group is used.
		if (group == null) {
			// Only used when no group argument was given. If the student belongs to no group,
			// group stays null.
			List<Group> studentGroups = student.getOrderedGroups(((AppCommons) mActivity.getApplicationContext()).getDaoSession(), null, false);
			group = studentGroups.isEmpty() ? null : studentGroups.get(0);
		}

		// Fresh start: build each tab. The files tab gets the student's link to this group, and
		// the flag is true when no such link exists yet.
		if (savedInstanceState == null) {
			StudentGroup studentGroup = student.getStudentGroupByGroup(group);
			pagerStudentPersonal = StudentDlgPagerPersonal.newInstance(student, group);
			pagerStudentGroups = StudentDlgPagerGroups.newInstance(student, group);
			pagerStudentAnnotations = StudentDlgPagerAnnotations.newInstance(student, group);
			pagerStudentEvents = StudentDlgPagerEvents.newInstance(student, group);
			pagerStudentResources = StudentDlgPagerFiles.newInstance(studentGroup, group, studentGroup == null);
		} else {
			// Restoring: tabs are fetched under their class names, the same keys
			// onSaveInstanceState writes. If the child manager holds no fragments, nothing can be
			// restored and the dialog closes.
			if (getChildFragmentManager() != null && getChildFragmentManager().getFragments() != null && getChildFragmentManager().getFragments().size() > 0) {
				pagerStudentPersonal = (StudentDlgPagerPersonal) getChildFragmentManager().getFragment(savedInstanceState, StudentDlgPagerPersonal.class.getName());
				pagerStudentGroups = (StudentDlgPagerGroups) getChildFragmentManager().getFragment(savedInstanceState, StudentDlgPagerGroups.class.getName());
				pagerStudentAnnotations = (StudentDlgPagerAnnotations) getChildFragmentManager().getFragment(savedInstanceState, StudentDlgPagerAnnotations.class.getName());
				pagerStudentEvents = (StudentDlgPagerEvents) getChildFragmentManager().getFragment(savedInstanceState, StudentDlgPagerEvents.class.getName());
				pagerStudentResources = (StudentDlgPagerFiles) getChildFragmentManager().getFragment(savedInstanceState, StudentDlgPagerFiles.class.getName());
			} else {
				dismiss();
			}
		}

		// The instance is kept across configuration changes, so fields such as student, group and
		// the tab references survive rotation. onDestroyView depends on this flag.
		setRetainInstance(true);
		
		setStyle(STYLE_NORMAL, 0);

		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("StudentDlgFragment");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only tabs currently attached are saved. Tabs left out of the adapter under the plan
		// check in onCreateView are never added, so they are skipped.
		if (pagerStudentPersonal.isAdded())              
			getChildFragmentManager().putFragment(outState, StudentDlgPagerPersonal.class.getName(), pagerStudentPersonal);
		if (pagerStudentGroups.isAdded())              
			getChildFragmentManager().putFragment(outState, StudentDlgPagerGroups.class.getName(), pagerStudentGroups);
		if (pagerStudentAnnotations != null && pagerStudentAnnotations.isAdded())              
			getChildFragmentManager().putFragment(outState, StudentDlgPagerAnnotations.class.getName(), pagerStudentAnnotations);
		if (pagerStudentEvents != null && pagerStudentEvents.isAdded())              
			getChildFragmentManager().putFragment(outState, StudentDlgPagerEvents.class.getName(), pagerStudentEvents);
		if (pagerStudentResources != null && pagerStudentResources.isAdded())              
			getChildFragmentManager().putFragment(outState, StudentDlgPagerFiles.class.getName(), pagerStudentResources);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TypefaceTextView txtActions;
		TypefaceTextView txtSave;
		TypefaceTextView txtCancel;
		TypefaceTextView txtPersonal;
		TypefaceTextView txtGroups;
		TypefaceTextView txtAnnotations;
		TypefaceTextView txtFiles;
		TypefaceTextView txtEvents;

		// Window features must be requested before the dialog's content is set, which
		// DialogFragment does after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		rootView = inflater.inflate(R.layout.dlgfragment_addstudent, container, false);
		fragmentContainer = rootView.findViewById(R.id.fragment_container);

		if (mActivity == null) {
			mActivity = getActivity();
		}
		context = mActivity.getApplicationContext();

		loginManager = LoginAndLicenseManager.getInstance();
		premiumManager = ((AppCommons) context.getApplicationContext()).getPremiumManager();

		TextView txtTitle = rootView.findViewById(R.id.txt_title);
		// The layout's default title stays for a new student; a saved student (non-null id) gets
		// the student title.
		if (student.getId() != null) {
			txtTitle.setText(R.string.title_student);
		}

		studentDao = ((AppCommons) context).getDaoSession().getStudentDao();
		studentGroupDao = ((AppCommons) context).getDaoSession().getStudentGroupDao();

		layoutPersonal = rootView.findViewById(R.id.layout_personal);
		layoutPersonal.setTag(0);
		layoutPersonal.setOnClickListener(changeOptionListener);


		layoutGroups = rootView.findViewById(R.id.layout_groups);
		ImageView imgBallon = rootView.findViewById(R.id.iv_ballon);
		// The balloon is tinted with the group colour and shows the count from getGroupNumber.
		imgBallon.setColorFilter(new PorterDuffColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY));
		tvBallon = rootView.findViewById(R.id.tv_ballon);
		tvBallon.setText(getGroupNumber());
		layoutGroups.setTag(1);
		layoutGroups.setOnClickListener(changeOptionListener);

		// Without the Plus plan and not a starter user, the annotations, events and files tabs are
		// hidden and their layout fields stay null. A null premiumManager takes the other branch
		// and shows all five. The adapter setup below checks the exact inverse condition.
		if (premiumManager != null && !premiumManager.isCurrentSubscriptionPlanPlus() && !loginManager.userIsStarter()) {
			rootView.findViewById(R.id.layout_annotations).setVisibility(View.GONE);
			rootView.findViewById(R.id.layout_events).setVisibility(View.GONE);
			rootView.findViewById(R.id.layout_files).setVisibility(View.GONE);
		} else {

			layoutAnnotations = rootView.findViewById(R.id.layout_annotations);
			layoutAnnotations.setTag(2);
			layoutAnnotations.setOnClickListener(changeOptionListener);

			layoutEvents = rootView.findViewById(R.id.layout_events);
			layoutEvents.setTag(3);
			layoutEvents.setOnClickListener(changeOptionListener);

			layoutResources = rootView.findViewById(R.id.layout_files);
			layoutResources.setTag(4);
			layoutResources.setOnClickListener(changeOptionListener);
		}

		ivPhoto = rootView.findViewById(R.id.img_photo);
		// Opens the photo editor with this dialog as target and request code 19, which
		// onActivityResult uses to update the picture.
		ivPhoto.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				DialogFragment dialog = StudentPhotoDlgFragment.newInstance(student);
				dialog.setShowsDialog(true);
				dialog.setTargetFragment(StudentDlgFragment.this, 19);
				dialog.show(getFragmentManager(), "studentPhotoDlgFragment");
			}
		});

		ImageView imgCircle = rootView.findViewById(R.id.img_circle);
		imgCircle.setColorFilter(new PorterDuffColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY));
		imgPersonal = rootView.findViewById(R.id.img_personal);
		imgPersonal.setColorFilter(new PorterDuffColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY));
		imgGroups = rootView.findViewById(R.id.img_groups);
		imgAnnotations = rootView.findViewById(R.id.img_annotations);
		imgResources = rootView.findViewById(R.id.img_files);
		imgEvents = rootView.findViewById(R.id.img_events);

		// All five icons start black. No tab is highlighted until selectOption runs, though the
		// pager itself starts on page 0.
		int nonSelectedColor = getResources().getColor(R.color.additio_new_black);
		imgPersonal.setColorFilter(new PorterDuffColorFilter(nonSelectedColor, PorterDuff.Mode.MULTIPLY));
		imgGroups.setColorFilter(new PorterDuffColorFilter(nonSelectedColor, PorterDuff.Mode.MULTIPLY));
		imgAnnotations.setColorFilter(new PorterDuffColorFilter(nonSelectedColor, PorterDuff.Mode.MULTIPLY));
		imgResources.setColorFilter(new PorterDuffColorFilter(nonSelectedColor, PorterDuff.Mode.MULTIPLY));
		imgEvents.setColorFilter(new PorterDuffColorFilter(nonSelectedColor, PorterDuff.Mode.MULTIPLY));

		txtPersonal = rootView.findViewById(R.id.txt_personal);
		// Tab labels are upper-cased with the current configuration locale, so case rules follow
		// the device language.
		txtPersonal.setText(getString(R.string.student_titleButtonPersonal).toUpperCase(getResources().getConfiguration().locale));
		txtPersonal.setTextColor(group.getRGBColor());

		txtGroups = rootView.findViewById(R.id.txt_groups);
		txtGroups.setText(getString(R.string.menu_group).toUpperCase(getResources().getConfiguration().locale));
		txtGroups.setTextColor(group.getRGBColor());

		txtAnnotations = rootView.findViewById(R.id.txt_annotations);
		txtAnnotations.setText(getString(R.string.student_titleButtonAnnotations).toUpperCase(getResources().getConfiguration().locale));
		txtAnnotations.setTextColor(group.getRGBColor());

		txtFiles = rootView.findViewById(R.id.txt_files);
		txtFiles.setText(getString(R.string.file_showFiles).toUpperCase(getResources().getConfiguration().locale));
		txtFiles.setTextColor(group.getRGBColor());

		txtEvents = rootView.findViewById(R.id.txt_events);
		txtEvents.setText(getString(R.string.student_titleButtonEvents).toUpperCase(getResources().getConfiguration().locale));
		txtEvents.setTextColor(group.getRGBColor());


		txtSave = rootView.findViewById(R.id.txt_save);
		txtSave.setTextColor(group.getRGBColor());
		txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// The keyboard is hidden first so pending input is not left open behind the save
				// progress dialog.
				DialogHelper.hideDialogKeyboard(context, getDialog());
				save();
			}
		});

		txtCancel = rootView.findViewById(R.id.txt_cancel);
		txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				cancel();
			}
		});
		txtActions = rootView.findViewById(R.id.txt_actions);
		txtActions.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				DialogHelper.hideDialogKeyboard(context, getDialog());
				
				// Archived groups never open the menu, and an unsaved student only gets a warning,
				// because every menu action needs a stored id or StudentGroup.
				if (group.isArchived()) {
					showCustomAlertDialog(getString(R.string.student_noShowSettingsForArchivedGroups));
					return;
				}
				
				if (student.getId() == null) {
					showCustomAlertDialog(getString(R.string.student_actionsMenu_warning));
				} else {
					PopupMenu popMenu = new PopupMenu(mActivity, v);
					popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							int id = item.getItemId();
							switch (id) {
								case R.id.action_student_delete:
									actionDeleteStudent();
									break;
								case R.id.action_student_new_event:
									actionNewEvent();
									break;
								case R.id.action_student_new_annotation:
									actionNewAnnotation();
									break;
								case R.id.action_student_generate_report:
									actionGenerateReport();
									break;
								case R.id.action_student_contact_student:
									actionContactStudent();
									break;
								case R.id.action_student_contact_responsibles:
									actionContactResponsible();
									break;
								case R.id.action_edvoice_send_message:
									actionSendMessage();
									break;
								case R.id.action_student_report_incident:
									actionReportIncident();
									break;
								case R.id.action_student_report_followUp:
									actionReportFollowUp();
								default:
									break;
							}
							return true;
						}

					});

					popMenu.inflate(R.menu.student_actions);
					
					// Uses the same plan condition that hid the annotation and event tabs, so
					// their create actions are hidden too.
					if (premiumManager != null && !premiumManager.isCurrentSubscriptionPlanPlus() && !loginManager.userIsStarter()) {
						popMenu.getMenu().findItem(R.id.action_student_new_event).setVisible(false);
						popMenu.getMenu().findItem(R.id.action_student_new_annotation).setVisible(false);
					}
					
					// Message sending is offered only when the group has communications enabled, a
					// user is logged in and the group's role is not 3.
					if (group.isCommunicationsEnabled() && loginManager != null && loginManager.userIsLogged() && group.getRole() != 3) {
						popMenu.getMenu().findItem(R.id.action_edvoice_send_message).setVisible(true);
					}

					if (student != null) {
						StudentGroup studentGroup = student.getStudentGroupByGroup(group);
						// Incident and follow-up reports need a StudentGroup base id and a group
						// base id, on either the StudentGroup or the group. getUrlCenters
						// dereferences both without checks, so this visibility rule guards it.
						if (studentGroup != null && (studentGroup.getGroupBaseId() != null || (group.getGroupBaseId() != null)) && studentGroup.getStudentGroupBaseId() != null) {
							popMenu.getMenu().findItem(R.id.action_student_report_incident).setVisible(true);
							popMenu.getMenu().findItem(R.id.action_student_report_followUp).setVisible(true);
						}
					}

					// Delete is hidden as soon as any student of the group carries a StudentGroup
					// base id.
					if (group.hasAnyStudentGroupBaseId()) {
						popMenu.getMenu().findItem(R.id.action_student_delete).setVisible(false);
					}

					popMenu.show();
				}
			}
		});

		pager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
		// Pages are added in tag order 0 to 4. With the restricted plan only pages 0 and 1 exist,
		// and the layouts for 2 to 4 are hidden, so no tag can point past the adapter.
		adapter = new PagerAdapter(getChildFragmentManager());

		adapter.addFragment(pagerStudentPersonal);
		adapter.addFragment(pagerStudentGroups);
		if (premiumManager == null || premiumManager.isCurrentSubscriptionPlanPlus() || loginManager.userIsStarter()) {
			adapter.addFragment(pagerStudentAnnotations);
			adapter.addFragment(pagerStudentEvents);
			adapter.addFragment(pagerStudentResources);
		}

		pager.setAdapter(adapter);

		// Student photo
		if (student != null && student.getPicture() != null) {
			int size = Math.round(context.getResources().getDimension(R.dimen.photo_student_big_size));
			ImageHelper.loadRoundBitmapWithBorderFromByteArray(ivPhoto, size, size, group.getRGBColor(), student.getPicture());
		}

		return rootView;
	}



	/**
	 * Leaves without saving. If the personal tab reports changes, the user must confirm; otherwise
	 * the dialog closes at once. Both paths report RESULT_CANCELED to the target fragment, so
	 * callers must set a target before showing this dialog.
	 */
	private void cancel() {
		DialogHelper.hideDialogKeyboard(context, getDialog());

		if (pagerStudentPersonal != null && pagerStudentPersonal.hasChanges()) {
			DialogInterface.OnClickListener onClickListenerAction = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {

						try {
							// A stored student is reloaded so edits already copied into the shared
							// entity are dropped. A new student has nothing to reload.
							if (student.getId() != null) {
								student.refresh();
							}
						} catch (Exception e) {

						}


						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
						dismiss();
					}
				}
			};
			CustomAlertDialog dialog = new CustomAlertDialog(this, onClickListenerAction);
			dialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));

		} else {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
			dismiss();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (FragmentActivity) activity;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 37:
			if (pagerStudentAnnotations != null) {
				pagerStudentAnnotations.refresh();
			}

			break;
		case 32:
			if (pagerStudentEvents != null) {
				pagerStudentEvents.refresh();
			}

			break;

		case 19:
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("Student")) {
				// Only the picture is taken from the returned student; every other edit on this
				// dialog's student is kept.
				Student modifiedStudent = (Student) data.getExtras().get("Student");
				student.setPicture(modifiedStudent.getPicture());
				studentPictureUpdated = true;

				// The view update is posted to the UI thread, since ivPhoto may only be changed
				// there.
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (student.getPicture() != null) {
							int size = Math.round(context.getResources().getDimension(R.dimen.photo_student_big_size));
							ImageHelper.loadRoundBitmapWithBorderFromByteArray(ivPhoto, size, size, group.getRGBColor(), student.getPicture());
						} else {
							// Clearing the bitmap before setting the placeholder resource drops
							// the round bitmap drawn earlier.
							ivPhoto.setImageBitmap(null);
							ivPhoto.setImageResource(R.drawable.ic_student_photo);
						}
					}
				});

			}

			break;

		case 135:
			if (data != null) {
				// Forwards the result unchanged to this dialog's own target, then closes through
				// cancel, which may still ask to discard unsaved changes.
				getTargetFragment().onActivityResult(requestCode, resultCode, data);
				self.cancel();
			}
			break;
		case 124:
		case 89:
		case 93:
			if (data != null) {
				final Uri uri = data.getData();

				if (uri != null) {

					// Each of these three codes supplies a content Uri, and the helper turns it
					// into a new file record with this dialog as the caller.
					AttachFilesHelper.createNewFileFromUri(context, this, uri);
				}
			}
			break;
		case 86:
			// Both extras must be present. The file is saved when the result is RESULT_OK; on
			// cancel, only a new file's physical resource is removed, because an edited file's
			// resource is still in use.
			if (data != null && data.getExtras().containsKey("value") && data.getExtras().containsKey("isEditing")) {
				com.melsavik.model.File file = (com.melsavik.model.File) data.getExtras().getSerializable("value");
				Boolean editing = data.getExtras().getBoolean("isEditing");
				if (resultCode == Activity.RESULT_OK) {
					saveFile(file, editing);
				} else {
					
					// We need to remove the physical resource if not editing and the action is canceled
					if (!editing) {
						AttachFilesHelper.removePhysicalResource(file);
					}
				}
			}
			break;
		case 88:
			if (resultCode == Activity.RESULT_OK) {

				if (currentImageCapturePath != null) {

					File file = new File(currentImageCapturePath);
					// The authority is the package name plus ".fileprovider", which must match the
					// provider declared for the app. The capture file is deleted once the helper
					// call returns.
					Uri uriForFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
					if (uriForFile != null) {

						AttachFilesHelper.createNewFileFromUri(context, this, uriForFile);

						FileManager.deletefile(currentImageCapturePath);
					}
				}

			}
			break;
		case 94:
			if (resultCode == Activity.RESULT_OK && data != null) {

				// This code delivers the Uri as a string extra named "FileUriString" rather than
				// in data.getData().
				String uriString = data.getStringExtra("FileUriString");
				Uri uri = Uri.parse(uriString);

				if (uri != null) {
					AttachFilesHelper.createNewFileFromUri(context, this, uri);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Dimensions are applied on every resume, since the dialog window exists only after it is
		// shown.
		setDialogDimensions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Phones re-measure the dialog on rotation and tablets keep their size. Removing the help
		// layout is posted so it runs after the container's pending layout.
		if (! ((AppCommons) context.getApplicationContext()).getIsTablet()) {
			setDialogDimensions();
		}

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
	      // With a retained instance, the dialog's dismiss message is cleared so destroying the
	      // view during rotation does not also dismiss the fragment.
	      if (getDialog() != null && getRetainInstance())
	            getDialog().setDismissMessage(null);
	        super.onDestroyView();
	}

	/**
	 * Select an option.
	 * 
	 * @param position
	 *            the tab position
	 */
	public void selectOption(int position) {
		
		// Derived from the student's id, so it is true only after the student has been inserted.
		boolean groupSaved = student.getId() != null;
		
		if (!groupSaved && position > 4) {
			showCustomAlertDialog(getString(R.string.student_saveStudentFirst));
		} else {
			// The files tab (position 4) needs a logged-in user. Otherwise the resources alert is
			// shown and neither the icons nor the page change. For example, tapping the files
			// layout with tag 4 while logged out leaves the current tab selected.
			if (position == 4 && !loginManager.userIsLogged()) {
				premiumManager.showResourcesAlert(this);
			} else {
				// All icons are reset to black before the chosen one is tinted, so exactly one tab
				// shows the group colour after a valid position from 0 to 4.
				int nonSelectedColor = getResources().getColor(R.color.additio_new_black);
				imgPersonal.setColorFilter(new PorterDuffColorFilter(nonSelectedColor, PorterDuff.Mode.MULTIPLY));
				imgGroups.setColorFilter(new PorterDuffColorFilter(nonSelectedColor, PorterDuff.Mode.MULTIPLY));
				imgAnnotations.setColorFilter(new PorterDuffColorFilter(nonSelectedColor, PorterDuff.Mode.MULTIPLY));
				imgResources.setColorFilter(new PorterDuffColorFilter(nonSelectedColor, PorterDuff.Mode.MULTIPLY));
				imgEvents.setColorFilter(new PorterDuffColorFilter(nonSelectedColor, PorterDuff.Mode.MULTIPLY));

				switch (position) {
					case 0:
						imgPersonal.setColorFilter(new PorterDuffColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY));
						break;

					case 1:
						imgGroups.setColorFilter(new PorterDuffColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY));
						break;

					case 2:
						imgAnnotations.setColorFilter(new PorterDuffColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY));
						break;

					case 3:
						imgEvents.setColorFilter(new PorterDuffColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY));
						break;

					case 4:
						imgResources.setColorFilter(new PorterDuffColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY));
						break;

					default:
						break;
				}

				pagerCurrentPage = position;
				// Scrolls to the page with animation; position indexes the adapter pages added in
				// onCreateView.
				pager.setCurrentItem(pagerCurrentPage, true);
			} 
		}
	}

	/**
	 * Change the student in the fragment.
	 * 
	 * @param student
	 *            the student
	 */
	public void changeStudent(Student student) {
		// Swaps the edited student in place. All five tab fields must be non-null here, and the
		// files tab receives the new student's link to the current group, which may be null.
		this.student = student;
		StudentGroup studentGroup = student.getStudentGroupByGroup(group);
		

		// We pass the new student reference to the personal tab
		pagerStudentPersonal.changeStudent(student);
		// We pass the new student reference to the group tab
		pagerStudentGroups.changeStudent(student);
		// We pass the new student reference to the annotation tab
		pagerStudentAnnotations.changeStudent(student);
		// We pass the new student reference to the event tab
		pagerStudentEvents.changeStudent(student);
		// We pass the new studentGroup reference to the resource tab
		pagerStudentResources.changeStudentGroup(studentGroup);

		// The group count is recomputed because the new student may belong to a different number
		// of groups.
		tvBallon.setText(getGroupNumber());
	}

	/**
	 * Action create a new annotation
	 */
	private void actionNewAnnotation() {
		Note note = new Note();
		note.setGroup(group);
		// Cached relation lists on group and student are reset so getStudentGroupByGroup and the
		// annotation dialog read current rows. Its result comes back as request 37 and refreshes
		// the annotations tab.
		group.resetNoteList();
		group.resetEventList();
		group.resetStudentGroupList();
		group.resetGroupLessonsList();
		student.resetStudentGroupList();
		StudentGroup studentGroup = student.getStudentGroupByGroup(group);
		note.setStudentGroup(studentGroup);
		DialogFragment addAnnotationDlgFragment = AnnotationDlgFragment.newInstance(note, true, false);
		addAnnotationDlgFragment.setTargetFragment(this, 37);
		addAnnotationDlgFragment.setRetainInstance(true);
		addAnnotationDlgFragment.setShowsDialog(true);
		addAnnotationDlgFragment.show(getFragmentManager(), "annotationsDlgFragment");
	}

	/**
	 * Action create a new event
	 */
	private void actionNewEvent() {
		Event event = new Event();
		// Both the group object and its id are set on the event. The StudentGroup is attached only
		// when the student is linked to this group, and the result returns as request 32 to
		// refresh the events tab.
		event.setGroup(group);
		event.setGroupId(group.getId());
		StudentGroup studentGroup = student.getStudentGroupByGroup(group);
		if (studentGroup != null) {
			event.setStudentGroup(studentGroup);
		}
		DialogFragment addEventDlgFragment = EventDlgFragment.newInstance(Event.createNewCalendarEvent(event), true);
		addEventDlgFragment.setTargetFragment(this, 32);
		addEventDlgFragment.setShowsDialog(true);
		addEventDlgFragment.setRetainInstance(true);
		addEventDlgFragment.show(getFragmentManager(), "addEventDlgFragment");
	}

	/**
	 * Action generate report
	 */
	private void actionGenerateReport() {
		StudentGroup studentGroup = student.getStudentGroupByGroup(group);
		// A report can be generated only for a student linked to this group. Request code 1 has no
		// case in onActivityResult here.
		if (studentGroup != null) {
			DialogFragment studentReportDlgFragment = ReportGeneratorDlgFragment.newInstance(studentGroup);
			studentReportDlgFragment.setTargetFragment(this, 1);
			studentReportDlgFragment.setShowsDialog(true);
			studentReportDlgFragment.show(getFragmentManager(), "ReportGeneratorDlgFragment");
		}
	}

	/**
	 * Action contact students
	 */
	private void actionContactStudent() {
		// A null or empty email shows an alert naming the student instead of opening a chooser.
		if (student.getEmail() == null || student.getEmail().isEmpty()) {
			showCustomAlertDialog(String.format(mActivity.getResources().getString(R.string.student_alertStudentHasNotEmail), String.format("%s %s",student.getName(), student.getSurname())));
		} else {
			// The "message/rfc822" type limits the chooser to email apps. When none exists,
			// ActivityNotFoundException is caught and a message is shown.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] {student.getEmail()});

			try {
				startActivity(Intent.createChooser(i, getString(R.string.title_email)));
			} catch (ActivityNotFoundException ex) {

				CustomAlertDialog dialog = new CustomAlertDialog(this, null);
				dialog.showMessageDialog(getString(R.string.noEmailInDevice));
			}
		}
	}

	/**
	 * Action contact responsibles
	 */
	private void actionContactResponsible() {
		// The alert appears only when both responsible emails are null or empty. Otherwise the
		// recipients are whichever of the two are non-empty: both, only the first, or only the
		// second.
		if (((student.getResponsible1Email() == null || student.getResponsible1Email().isEmpty()) && (student.getResponsible2Email() == null || student.getResponsible2Email().isEmpty()))) {
			showCustomAlertDialog(String.format(mActivity.getResources().getString(R.string.student_alertStudentHasNotResponsibleEmails), student.getName() + " " + student.getSurname()));
		} else {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");

			if ((student.getResponsible1Email() != null && !student.getResponsible1Email().isEmpty()) && (student.getResponsible2Email() != null && !student.getResponsible2Email().isEmpty())) {
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {student.getResponsible1Email(), student.getResponsible2Email()});
			} else if ((student.getResponsible1Email() != null && !student.getResponsible1Email().isEmpty())) {
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {student.getResponsible1Email()});
			} else if ((student.getResponsible2Email() != null && !student.getResponsible2Email().isEmpty())) {
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {student.getResponsible2Email()});
			}

			try {
				startActivity(Intent.createChooser(i, getString(R.string.title_email)));
			} catch (ActivityNotFoundException ex) {
				CustomAlertDialog dialog = new CustomAlertDialog(this, null);
				dialog.showMessageDialog(getString(R.string.noEmailInDevice));
			}
		}
	}

	/**
	 * Action send message
	 */
	private void actionSendMessage() {
		StudentGroup studentGroup = student.getStudentGroupByGroup(group);
		if (studentGroup != null) {
			DialogFragment studentOptionsDlgFragment = EdVoiceSendDlgFragment.newInstance(studentGroup);
			studentOptionsDlgFragment.setShowsDialog(true);
			// The send dialog reports to this dialog's own target with code 134, so its result
			// skips this fragment.
			studentOptionsDlgFragment.setTargetFragment(getTargetFragment(), 134);
			studentOptionsDlgFragment.show(getFragmentManager(), "EdVoiceSendMessageDlgFragment");
		}
	}

	/**
	 * Delete student, show the alert and delete the student (entity, studentGroup)
	 */
	private void actionDeleteStudent() {

		// Deleting takes two confirmations: the confirm alert, then SafeDeleteDialog. The final
		// step deletes only the StudentGroup link to this group, not the Student row. It closes
		// the dialog and sends refreshAll plus the removed link to the target as RESULT_OK.
		DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();

					SafeDeleteDialog deleteDialog = SafeDeleteDialog.newInstance(
							String.format(getString(R.string.safe_delete_student_message), student.getFullName(daoSession)),
							getString(R.string.delete_student),
							new Runnable() {
								@Override
								public void run() {
									final StudentGroup studentGroup = student.getStudentGroupByGroup(group);
									if (studentGroup != null) {
										studentGroup.delete();
									}
									dismiss();
									Intent intent = new Intent();

									Bundle b = new Bundle();
									b.putBoolean("refreshAll", true);
									b.putSerializable("DeletedStudentGroup", studentGroup);

									intent.putExtras(b);
									getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
								}
							});
					deleteDialog.setShowsDialog(true);
					deleteDialog.setTargetFragment(StudentDlgFragment.this, 227);
					deleteDialog.show(getFragmentManager(), "SafeDeleteDialog");
				}
			}
		};

		// Only the group's owner gets the confirmation; anyone else sees a message and nothing is
		// deleted.
		if (group.isOwner()) {

			CustomAlertDialog dialog = new CustomAlertDialog(this, actionListener);
			dialog.showConfirmDialog(getString(R.string.alert), getString(R.string.student_delete_message));
		} else {
			CustomAlertDialog dialog = new CustomAlertDialog(this, null);
			dialog.showMessageDialog(getString(R.string.studentGroup_delete_noOwner_message));
		}
	}

	/**
	 * Builds the device-access URL for the incidents or follow-ups page. The student's
	 * StudentGroup and its base id must exist, which the menu visibility check guarantees.
	 * Example: group base id 7, StudentGroup base id 12 and TYPE_INCIDENTS give the redirect
	 * "/groupsbase/7/student/12/incidents/admin".
	 */
	private String getUrlCenters(Integer type) {
		String token = "";
		Integer auth_type;
		String baseUrl = Helper.getCentersBaseUrl();
		StudentGroup studentGroup = student.getStudentGroupByGroup(group);
		String groupBaseId;
		// The StudentGroup's own group base id wins, and the group's base id is used only when the
		// StudentGroup has none.
		groupBaseId = (studentGroup.getGroupBaseId() != null ? studentGroup.getGroupBaseId() : group.getGroupBaseId()).toString();

		String accion = "";
		if (type == Constants.TYPE_INCIDENTS) {
			accion = "incidents";
		} else {
			accion = "follow-ups";
		}
		String redirect = "/groupsbase/"+groupBaseId+"/student/"+studentGroup.getStudentGroupBaseId().toString()+"/" + accion + "/admin";
		// Social-account users pass their ID token with auth_type 1. Others pass Base64 of
		// "email:password" with auth_type 0.
		if (loginManager.isLoggedWithSocialAccount()) {

			auth_type = 1;
			token = loginManager.getCurrentUserIdToken();
		} else {
			auth_type = 0;
			String credentials = loginManager.getCurrentUserEmail() + ":" + loginManager.getCurrentUserPassword();
			try {
				// Flag 0 is Base64.DEFAULT, which inserts line breaks into long output, so line
				// separators are stripped before the token goes into the query.
				token = Base64.encodeToString( credentials.getBytes("UTF-8"), 0 );
				token = token.replace(System.getProperty("line.separator"),"");
			} catch (UnsupportedEncodingException e) {
				if (!Constants.DEVELOPMENT_MODE) {
					FirebaseCrashlytics.getInstance().log("STUDENT_DLG_FRAGMENT");
				}
			}
		}

		// The token is URI-encoded, but the redirect path is appended as built.
		return baseUrl + "access/device?appid="+Uri.encode(token)+"&auth_type="+auth_type+"&r=" + redirect;
	}

	private void actionReportIncident() {
		// The report dialog reports to this dialog's target with code 222, as does the follow-up
		// variant below.
		DialogFragment reportCentersDialogFragment = ReportCentersDialogFragment.newInstance(getUrlCenters(Constants.TYPE_INCIDENTS), Constants.TYPE_INCIDENTS);
		reportCentersDialogFragment.setShowsDialog(true);
		reportCentersDialogFragment.setTargetFragment(getTargetFragment(), 222);
		reportCentersDialogFragment.show(getFragmentManager(), "ReportCentersDialogFragment");
	}

	private void actionReportFollowUp() {
		DialogFragment reportCentersDialogFragment = ReportCentersDialogFragment.newInstance(getUrlCenters(Constants.TYPE_FOLLOW_UPS), Constants.TYPE_FOLLOW_UPS);
		reportCentersDialogFragment.setShowsDialog(true);
		reportCentersDialogFragment.setTargetFragment(getTargetFragment(), 222);
		reportCentersDialogFragment.show(getFragmentManager(), "ReportCentersDialogFragment");
	}
	
	/**
	 * Persists the student through a background task with a blocking progress dialog. The task
	 * writes the student row, creates or updates its StudentGroup for the current group, then
	 * returns the result to the target fragment and closes the dialog.
	 */
	public void saveStudent() {
		

		final AdditioAsyncTask task = new AdditioAsyncTask() {
			
			final ProgressDialog progressDialog = new ProgressDialog(mActivity, R.style.ProgressDialog);
			Boolean mCreateCase;
			Boolean mHasStudentChanges;
			Boolean mHasStudentGroupChanges;
			String subgroup;
			StudentGroup studentGroup;
			
			@Override
			public void onPreExecute() {
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.saving));
				progressDialog.show();
				
				// The change flags must be read before fill() copies the form values into student,
				// since filling could alter what the personal tab compares against.
				mHasStudentChanges = pagerStudentPersonal.hasStudentChanges();
				mHasStudentGroupChanges = pagerStudentPersonal.hasStudentGroupChanges();
				mCreateCase = false;
				student = pagerStudentPersonal.fill(student);
				subgroup = pagerStudentPersonal.getEditSubgroup();
				
			}

			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				
				
				// A new picture increments the shared type-1 sync counter and stamps the student
				// with the new value and the current time. Example: counter 5 becomes 6, and the
				// student's picture counter is set to 6.
				if (studentPictureUpdated) {
					SyncCounter syncCounter = getSyncCounter();
					syncCounter.setCounter(syncCounter.getCounter() + 1);
					((AppCommons) context).getDaoSession().getSyncCounterDao().update(syncCounter);
					student.setCounterPictureLastupdate(syncCounter.getCounter());
					student.setPictureUpdatedAt(new Date());
				}
				
				if (student.getId() == null) { // Create Student
					// The student is inserted first so it has an id before the StudentGroup refers
					// to it.
					studentDao.insert(student);
					studentGroup = new StudentGroup();
					studentGroup.setStudent(student);
					studentGroup.setGroup(group);
					studentGroup.setSubgroup(subgroup);

					// A detached group is reloaded by id; an attached one has its cached list
					// reset. Either way, getStudentGroupList reflects the database before the
					// position is computed.
					if (!group.isAttachedInDAO()) {
						group = Group.getEntityById(((AppCommons) context).getDaoSession(), new Group(), group.getId());
					} else {
						group.resetStudentGroupList();
					}
										
					// New links go to the end: with a highest existing position of 4, the new one
					// gets 5.
					studentGroup.setPosition(StudentGroup.getMaxPosition(group.getStudentGroupList()) + 1);

					studentGroupDao.insert(studentGroup);
					studentGroup.createRelatedColumnValues();
					mCreateCase = true;
				} else {
					// Only the picture changed: update the student record without incrementing the local counter
					if (studentPictureUpdated && ! mHasStudentChanges) {
						student.setPreventIncrementLocalCounterLastupdate(true);
						studentDao.update(student);
					} else if (mHasStudentChanges){
						studentDao.update(student);
					}
					
					studentGroup = student.getStudentGroupByGroup(group);

					// An existing student not yet linked to this group gets a new StudentGroup at
					// the end of the group's list, as in the create case.
					if (studentGroup == null) {
						studentGroup = new StudentGroup();
						studentGroup.setStudent(student);
						studentGroup.setGroup(group);
						group.resetStudentGroupList();
						studentGroup.setPosition(StudentGroup.getMaxPosition(group.getStudentGroupList()) + 1);
						studentGroup.setSubgroup(subgroup);
						studentGroupDao.insert(studentGroup);
						studentGroup.createRelatedColumnValues();
					} else {
						if (mHasStudentGroupChanges) {
							studentGroupDao.update(studentGroup);
						}
					}
				}
				
			}
			
			@Override
			public void onPostExecute() {
				
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				// CreatedStudentGroup is sent only when the student was created; "Student" is
				// always sent.
				if (mCreateCase) {
					bundle.putSerializable("CreatedStudentGroup", studentGroup);
				}
				bundle.putSerializable("Student", student);
				data.putExtras(bundle);

				// The progress dialog is dismissed only while the activity is alive and the dialog
				// still shows, so a finishing activity is not touched.
				if (mActivity != null && !mActivity.isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
				// Allowing state loss lets the dialog close even if the task ends after the host
				// saved its state.
				dismissAllowingStateLoss();
			}
			
			// Returns the first counter row of type 1, or inserts one starting at 1. On the first
			// picture save, the caller then raises it to 2.
			private SyncCounter getSyncCounter() {
			
				SyncCounterDao syncCounterDao = ((AppCommons) mActivity.getApplicationContext()).getDaoSession().getSyncCounterDao();
				
				SyncCounter counter;
				List<SyncCounter> counterList =  syncCounterDao.queryBuilder().where(SyncCounterDao.Properties.Type.eq(1)).list();
				if (counterList.size() > 0) {
					counter = counterList.get(0);
				} else {
					counter = new SyncCounter();
					counter.setType(1);
					counter.setCounter(1);
					syncCounterDao.insert(counter);
				}
				return counter;
			}
		};
		
		task.execute();
		
		if (!task.isShutdown()) {
			task.shutdown();
		}
	}
	
	private void showCustomAlertDialog(String message) {

		CustomAlertDialog dialog = new CustomAlertDialog(this, null);
		dialog.showMessageDialog(message);
	}

	/**
	 * Returns the balloon text: the number of the student's groups, plus one when the current
	 * group is enabled and not among them. Example: a saved student in 2 groups, neither the
	 * current enabled group, gives "3". An unsaved student always gives "1".
	 */
	private String getGroupNumber() {
		Integer groupNumber = 1;
		Student student = this.student;
		List<StudentGroup> listStudentGroup = student.getOrderedStudentGroups(((AppCommons) context).getDaoSession(), null, false);
		Boolean inGroup = false;

		if (student != null && student.getId() != null && listStudentGroup != null) {
			groupNumber = 0;
			for (StudentGroup sg : listStudentGroup) {
				Group g = sg.getGroup();

				if (this.group != null && this.group.getId() != null && g != null &&  g.getId() != null) {
					if (this.group.getId().equals(g.getId())) {
						inGroup = true;
					}
				}

				groupNumber++;
			}
			if (!inGroup  && this.group.isEnabled()) groupNumber++;
		}

		return groupNumber + "";
	}
	/**
	 * @return the pagerStudentEvents
	 */
	public StudentDlgPagerEvents getPagerStudentEvents() {
		return pagerStudentEvents;
	}

	/**
	 * @param pagerStudentEvents
	 *            the pagerStudentEvents to set
	 */
	public void setPagerStudentEvents(StudentDlgPagerEvents pagerStudentEvents) {
		this.pagerStudentEvents = pagerStudentEvents;
	}

	/**
	 * @return the pagerStudentAnnotations
	 */
	public StudentDlgPagerAnnotations getPagerStudentAnnotations() {
		return pagerStudentAnnotations;
	}

	/**
	 * @param pagerStudentAnnotations
	 *            the pagerStudentAnnotations to set
	 */
	public void setPagerStudentAnnotations(StudentDlgPagerAnnotations pagerStudentAnnotations) {
		this.pagerStudentAnnotations = pagerStudentAnnotations;
	}

	/**
	 * @return the pagerStudentResources
	 */
	public StudentDlgPagerFiles getPagerStudentResources() {
		return pagerStudentResources;
	}

	/**
	 * @param pagerStudentResources
	 *            the pagerStudentResources to set
	 */
	public void setPagerStudentResources(StudentDlgPagerFiles pagerStudentResources) {
		this.pagerStudentResources = pagerStudentResources;
	}

	private void save() {
		// The required fields must be filled before saving the student
		if (pagerStudentPersonal.requiredFileds()) {
			// With valid fields but no form or picture changes, the unchanged student is returned
			// as RESULT_OK and no database work is done.
			if (! pagerStudentPersonal.hasChanges() && ! studentPictureUpdated) {
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("Student", student);
				data.putExtras(bundle);
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
				dismiss();
			} else {
				saveStudent();
			}
		} else {

			CustomAlertDialog dialog = new CustomAlertDialog(this, null);
			dialog.showWarningDialog(getString(R.string.alert), getString(R.string.student_requiredFields));
		}
	}
	
	/**
	 * Inserts or updates one file record inside a database transaction in a background task. On
	 * success the files tab is refreshed, and a newly inserted file is then linked to the
	 * student's StudentGroup.
	 */
	public void saveFile(final com.melsavik.model.File file, final Boolean editing) {

		AdditioAsyncTask task = new AdditioAsyncTask() {

			private ProgressDialog progressDialog = new ProgressDialog(mActivity, R.style.ProgressDialog);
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
				DaoSession daoSession = ((AppCommons) context).getDaoSession();
				SQLiteDatabase db = daoSession.getDatabase();
				FileDao fileDao = daoSession.getFileDao();

				// Any exception skips setTransactionSuccessful, so endTransaction in finally rolls
				// back the insert or update.
				db.beginTransaction();

				try {
					if (!editing) {
						List<com.melsavik.model.File> files = fileDao.loadAll();
						// Position is one past the highest of all file rows in the table, not only
						// this student's. For example, a highest position of 9 gives 10.
						file.setPosition(com.melsavik.model.File.getMaxPosition(files) + 1);
						fileDao.insert(file);
					} else {
						fileDao.update(file);
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					mSavedWithoutErrors = false;
					if (!Constants.DEVELOPMENT_MODE) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}finally {
					db.endTransaction();
				}
			}

			@Override
			public void onPostExecute() {
				if (!mSavedWithoutErrors) {
					// After a failed update, the in-memory entity is reloaded from the database so
					// the edits that were not saved are dropped.
					if (editing) {
						((AppCommons) context).getDaoSession().getFileDao().refresh(file);
					}
					CustomAlertDialog dialog = new CustomAlertDialog(self, null);
					dialog.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
				} else {
					pagerStudentResources.refreshList();
				}

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Only a new file that saved without errors is linked; edited files already have
				// their relation.
				if (! editing && mSavedWithoutErrors) {
					createFileRelation(file);
				}
			}
		};

		task.execute();

		if (!task.isShutdown()) {
			task.shutdown();
		}
	}

	/**
	 * Wraps the single file in a list for the helper and refreshes the files tab through the
	 * runnable the helper receives. Nothing happens when student or group is null, and the
	 * StudentGroup passed may be null if the student is not linked to this group.
	 */
	public void createFileRelation(com.melsavik.model.File file) {
		List<com.melsavik.model.File> fileList = new ArrayList<com.melsavik.model.File>();
		fileList.add(file);
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				pagerStudentResources.refreshList();
			}
		};
		if (student != null && group != null) {
			StudentGroup studentGroup = student.getStudentGroupByGroup(group);
			
			AttachFilesHelper.attachFilesToCurrentObject(context.getApplicationContext(), studentGroup, fileList, this, runnable);
		}
	}
}
