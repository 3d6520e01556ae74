/*
 * Settings tab of the student dialog, where each button starts one action for the student within
 * the dialog's group: add an event, remove the student from the group, add an annotation, email
 * the student or the responsibles, and build a report. Clicks pass through
 * DebouncedOnClickListener with the shared GROUP_DETAILS_TIME_BETWEEN_CLICKS interval. The event
 * and annotation dialogs target this fragment with request codes 32 and 37, which onActivityResult
 * uses to reset the student's group list and switch the parent dialog's tab. Several handlers cast
 * getParentFragment() to StudentDlgFragment, so the tab must be hosted inside that dialog.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;

public class StudentDlgPagerSettings extends AdditioFragment {


	private View rootView;
	private StudentDlgPagerSettings self = this;
	private Student student;
	private Group group;

	public static StudentDlgPagerSettings newInstance(Student student) {
		return StudentDlgPagerSettings.newInstance(student, null);
	}

	public static StudentDlgPagerSettings newInstance(Group group) {
		return StudentDlgPagerSettings.newInstance(null, group);
	}

	/**
	 * A missing student becomes a new Student, so onCreate always receives a non-null student from
	 * bundles built here.
	 */
	public static StudentDlgPagerSettings newInstance(Student student, Group group) {
		StudentDlgPagerSettings dlg = new StudentDlgPagerSettings();

		Bundle args = new Bundle();

        if(student != null){
            args.putSerializable("Student", student);
        }else{
            args.putSerializable("Student", new Student());
        }

        if(group != null){
            group.resetTabList();
            args.putSerializable("Group", group);
        }
		
		dlg.setArguments(args);
		return dlg;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null
				&& getArguments().containsKey("Student")) {
			student = (Student) getArguments().getSerializable(
					"Student");
		}
		
		if (getArguments() != null
				&& getArguments().containsKey("Group")) {
			group = (Group) getArguments().getSerializable(
					"Group");
		}

	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pager_student_settings, container, false);
        
        this.getActivity().getApplicationContext();

		final TypefaceTextView btnNewAnotherEvent = (TypefaceTextView) rootView.findViewById(R.id.btn_new_event);
		btnNewAnotherEvent.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {

				// An event needs a group, so the click does nothing without one.
				if (group == null) {
					return;
				}
				Event event = new Event();
				event.setGroup(group);
                event.setGroupId(group.getId());
                StudentGroup studentGroup = student.getStudentGroupByGroup(group);
                // The student's membership in the group is attached only when one is found;
                // otherwise the event carries the group alone.
                if (studentGroup != null) {
                    event.setStudentGroup(studentGroup);
                }
				DialogFragment fr = EventDlgFragment.newInstance(Event.createNewCalendarEvent(event));
				// Request code 32 is matched in onActivityResult to refresh the events tab.
				fr.setTargetFragment(StudentDlgPagerSettings.this, 32);
				fr.setShowsDialog(true);
                fr.setRetainInstance(true);
                fr.show(getFragmentManager(), "addEventDlgFragment");
            }
		});
		
		
		
		final TypefaceTextView btnDeleteAnotherStudent = (TypefaceTextView) rootView.findViewById(R.id.btn_delete);
		btnDeleteAnotherStudent.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

			@Override
			public void onDebouncedClick(View v) {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// Confirming deletes only the student's membership in this group
								// (the StudentGroup row), not the student itself.
								StudentGroup studentGroup = student.getStudentGroupByGroup(group);
								if(studentGroup != null){
									studentGroup.delete();
								}

                                // The result is sent to the parent dialog's own target fragment
                                // with the parent's request code and refreshAll=true, and the
                                // whole student dialog is then closed.
                                Intent intent = new Intent();
                                Bundle params = new Bundle();
                                params.putBoolean("refreshAll", true);
                                intent.putExtras(params);

                                ((StudentDlgFragment) StudentDlgPagerSettings.this.getParentFragment())
                                        .getTargetFragment().onActivityResult(((StudentDlgFragment) getParentFragment())
                                                .getTargetRequestCode(), Activity.RESULT_OK, intent);

                                ((StudentDlgFragment) getParentFragment()).dismiss();
                            // Cancelling closes the confirmation and changes nothing.
                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }


                    }
                };

                if (group == null) {
                    return;
                }
                // Only the group's owner gets the confirmation; other users see a message and no
                // delete happens.
                if (group.isOwner()) {

					CustomAlertDialog dialog = new CustomAlertDialog(StudentDlgPagerSettings.this, dialogClickListener);
					dialog.showConfirmDialog(StudentDlgPagerSettings.this.getString(R.string.alert), StudentDlgPagerSettings.this.getString(R.string.student_delete_message));
                } else {
                    CustomAlertDialog dialog = new CustomAlertDialog(StudentDlgPagerSettings.this, null);
                    dialog.showMessageDialog(StudentDlgPagerSettings.this.getString(R.string.studentGroup_delete_noOwner_message));
                }

            }

		});
		
		final TypefaceTextView btnNewAnotherAnnotation = (TypefaceTextView) rootView.findViewById(R.id.btn_new_annotation);
		btnNewAnotherAnnotation.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {

				if (group == null) {
					return;
				}
				Note note = new Note();
				note.setGroup(group);
                // The cached lists on the group and student are reset before
                // getStudentGroupByGroup runs, so the lookup is done after the resets.
                group.resetNoteList();
                group.resetEventList();
                group.resetStudentGroupList();
                group.resetGroupLessonsList();
                student.resetStudentGroupList();
                StudentGroup stGroup = student.getStudentGroupByGroup(group);
				note.setStudentGroup(stGroup);

				DialogFragment fr = AnnotationDlgFragment.newInstance(note,  Boolean.valueOf(true), Boolean.valueOf(false));
				// Request code 37 is matched in onActivityResult to switch to the annotations tab.
				fr.setTargetFragment(StudentDlgPagerSettings.this, 37);
				fr.setRetainInstance(true);
				fr.setShowsDialog(true);
				fr.show(getFragmentManager(), "annotationsDlgFragment");


			}
		});



		final TypefaceTextView contactStudent = (TypefaceTextView) rootView.findViewById(R.id.btn_contact_student);
		contactStudent.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
		    @Override
		    public void onDebouncedClick(View v) {
		        // A null or empty address shows an alert that names the student as "name surname"
		        // instead of opening a mail app.
		        if (student.getEmail() == null || student.getEmail().isEmpty()) {
                    showCustomAlertDialog(String.format(getActivity().getResources().getString(R.string.student_alertStudentHasNotEmail), String.format("%s %s", student.getName(), student.getSurname())));
		        } else {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle email.
                    sendIntent.setType("message/rfc822");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {student.getEmail()});
		            try {
		                startActivity(Intent.createChooser(sendIntent, (getString(R.string.title_email))));
		            } catch (ActivityNotFoundException e) {
                        showCustomAlertDialog(getString(R.string.noEmailInDevice));
                    }
                }
		    }

		    private void showCustomAlertDialog(String message) {
                CustomAlertDialog dialog = new CustomAlertDialog(StudentDlgPagerSettings.this, null);
                dialog.showMessageDialog(message);
            }
        });


		final TypefaceTextView contactStudentResponsibles = (TypefaceTextView) rootView.findViewById(R.id.btn_contact_student_responsibles);
		contactStudentResponsibles.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// && binds tighter than ||, so this reads as (first responsible email non-empty)
				// || (second responsible email non-empty).
				if (((student.getResponsible1Email() != null)) && (!student.getResponsible1Email().isEmpty()) || ((student.getResponsible2Email() != null)) && (!student.getResponsible2Email().isEmpty())) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("message/rfc822");
                    // Both addresses go into one message when both are set; otherwise only the one
                    // that is set is used, for example an empty first email with a second email
                    // set gives a single recipient.
                    if ((student.getResponsible1Email() != null) && (!student.getResponsible1Email().isEmpty()) && (student.getResponsible2Email() != null) && (!student.getResponsible2Email().isEmpty())) {
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{student.getResponsible1Email(),student.getResponsible2Email()});
                    } else if ((student.getResponsible1Email() != null) && (!student.getResponsible1Email().isEmpty())) {
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{student.getResponsible1Email()});
                    } else if ((student.getResponsible2Email() != null) && (!student.getResponsible2Email().isEmpty())) {
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{student.getResponsible2Email()});
					}

                    try {
                        startActivity(Intent.createChooser(sendIntent, (getString(R.string.title_email))));
                    } catch (ActivityNotFoundException e) {
                        showCustomAlertDialog(getString(R.string.noEmailInDevice));
                    }
                } else {
                    showCustomAlertDialog(String.format(getActivity().getResources().getString(R.string.student_alertStudentHasNotResponsibleEmails), student.getName() + " " + student.getSurname()));
                }


			}

			private void showCustomAlertDialog(String message) {
                CustomAlertDialog dialog = new CustomAlertDialog(StudentDlgPagerSettings.this, null);
                dialog.showMessageDialog(message);

            }
		});

        final TypefaceTextView generateInformReport = (TypefaceTextView) rootView.findViewById(R.id.btn_generate_inform);
        generateInformReport.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The report needs the student's membership in the group; without one the click
                // does nothing.
                StudentGroup studentGroup = student.getStudentGroupByGroup(group);
                if(studentGroup != null){
                    DialogFragment dialogFragment = ReportGeneratorDlgFragment.newInstance(studentGroup);
                    dialogFragment.setTargetFragment(StudentDlgPagerSettings.this, 1);
                    dialogFragment.setShowsDialog(true);
                    dialogFragment.show(getFragmentManager(), "ReportGeneratorDlgFragment");
                }

            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 32 (event) and 37 (annotation) are handled, and each one acts only on
        // RESULT_OK with the matching "Event" or "Note" extra.
        switch (requestCode) {
            case 32:
                if (resultCode == Activity.RESULT_OK &&
                        data != null && data.getExtras() != null && data.getExtras().containsKey("Event")) {
                    // After a new event the parent switches to option 3 and its events tab
                    // reloads.
                    student.resetStudentGroupList();
                    ((StudentDlgFragment)getParentFragment()).selectOption(3);
                    ((StudentDlgFragment)getParentFragment()).getPagerStudentEvents().refresh();
                }
                break;
            case 37:
                if (resultCode == Activity.RESULT_OK &&
                        data != null && data.getExtras() != null && data.getExtras().containsKey("Note")) {
                    // After a new note the parent switches to option 2, with no explicit refresh.
                    student.resetStudentGroupList();

                    ((StudentDlgFragment)getParentFragment()).selectOption(2);
                }
                break;
        }

    }

    /**
     * Actions here run right away, so the tab never reports unsaved changes.
     */
    public Boolean hasChanges() {
		return false;
	}
}
