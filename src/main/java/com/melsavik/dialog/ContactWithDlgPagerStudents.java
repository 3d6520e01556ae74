/*
 * Shows a group's students as a pick list for email and sends one message to the chosen addresses.
 * The caller calls update to choose the mode: the students' own addresses, or their responsibles'
 * addresses. update then reloads the list in the background, splitting the group into a section of
 * students who have a usable address and a section of students who do not. The item list of the
 * first section is shared state: the row taps, the select-all box and getSelectedStudents all read
 * it. The send button turns the current selection into an ACTION_SEND intent and can attach the
 * shared file or its URL.
 */
package com.melsavik.dialog;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.melsavik.adapter.ContactSectionListAdapter;
import com.melsavik.adapter.StudentListAdapter;
import com.melsavik.adapter.StudentListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.model.File;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;

import java.util.ArrayList;

/**
 * The view fields exist only after onCreateView has run, so update and loadStudentList must not be
 * called before that.
 */
public class ContactWithDlgPagerStudents extends AdditioFragment {

    private View rootView;
    private Context context;
    private ListView lvStudent;
    private CheckBox cbSelectAll;
    private TypefaceTextView txtNoStudents;
    /**
     * Decides which address fields count as "has email" when the list loads and which ones are
     * collected when sending; it starts as false, the students' own addresses.
     */
    private Boolean isResponsiblesOption =  false;
    private TypefaceTextView txtSelect;
    private TypefaceTextView txtMessage;

    //Grupo
    private Group group;

    //File to share
    private File file;

    /**
     * Only items in the with-email list can be selected or sent to; the without-email items are
     * shown for information only.
     */
    private ArrayList<StudentListItem> studentsWithEmailListItems;
    private ArrayList<StudentListItem> studentsWithoutEmailListItems;
    /**
     * Stays null until a load finds at least one student; the select-all listener only touches it
     * when the with-email list is non-empty, which a load only allows after it has built the
     * adapter.
     */
    private ContactSectionListAdapter sectionAdapter;


    /**
     * A null group or file is simply left out of the arguments, so onCreate leaves that field
     * null; setGroup and setFile can supply or replace it later.
     */
    public static ContactWithDlgPagerStudents newInstance(Group group, File file) {
        ContactWithDlgPagerStudents fragment = new ContactWithDlgPagerStudents();
        Bundle args = new Bundle();
        if (group != null) {
            args.putSerializable("Group", group);
        }
        if (file != null) {
            args.putSerializable("File", file);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key is read only if present, so a fragment made without a group keeps group null,
        // and every group-dependent step below is skipped.
        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }

        if (getArguments() != null && getArguments().containsKey("File")) {
            file = (File) getArguments().getSerializable("File");
        }

        studentsWithEmailListItems = new ArrayList<>();
        studentsWithoutEmailListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application context outlives the activity; getActivity must be non-null here, so the
        // view has to be created while the fragment is attached.
        context = getActivity().getApplicationContext();

        //configuración de la vista
        rootView = inflater.inflate(R.layout.pager_contact_students, container, false);
        lvStudent = (ListView) rootView.findViewById(R.id.lv_students);
        cbSelectAll = (CheckBox) rootView.findViewById(R.id.cb_select_all);
        cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
        // mutate gives this checkbox its own drawable state, so the group-colour tint does not
        // spread to other views that share the same background drawable.
        if (cbSelectAll.getBackground() != null && group != null) {
            cbSelectAll.getBackground().mutate().setColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY);
        }
        txtNoStudents = (TypefaceTextView) rootView.findViewById(R.id.txt_no_students);
        txtNoStudents.setVisibility(View.GONE);
        txtSelect = (TypefaceTextView) rootView.findViewById(R.id.txt_select_students);
        txtMessage = (TypefaceTextView) rootView.findViewById(R.id.txt_message);
        TypefaceTextView btnSend = (TypefaceTextView) rootView.findViewById(R.id.btn_send);
        // The debounce stops a fast double tap from opening two chooser screens.
        btnSend.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(final View v) {
                // Only selected with-email items count here, so if just without-email students are
                // ticked nothing is sent and the "none selected" alert shows.
                if (getSelectedStudents().size() > 0) {
                    ArrayList<Student> students = getSelectedStudents();
                    if(students.size() > 0){
                        String emailData[];
                        ArrayList<String> emails = new ArrayList<String>();
                        for (Student student : students) {
                            // Responsible mode takes both addresses when both are non-empty,
                            // otherwise whichever one exists. For example, an empty first address
                            // and a filled second address add just the second, and two empty
                            // addresses add nothing for that student.
                            if (isResponsiblesOption) {
                                if (student.getResponsible1Email() != null && !student.getResponsible1Email().isEmpty() && student.getResponsible2Email() != null && !student.getResponsible2Email().isEmpty()) {
                                    emails.add(student.getResponsible1Email());
                                    emails.add(student.getResponsible2Email());
                                } else {
                                    if (student.getResponsible1Email() != null && !student.getResponsible1Email().isEmpty()) {
                                        emails.add(student.getResponsible1Email());
                                    } else if (student.getResponsible2Email() != null && !student.getResponsible2Email().isEmpty()) {
                                        emails.add(student.getResponsible2Email());
                                    }
                                }
                            } else if (student.getEmail() != null && !student.getEmail().isEmpty()) {
                                emails.add(student.getEmail());
                            }
                        }
                        // The list can still be empty if the selected students lost their
                        // addresses after loading, so this check picks the alert that matches the
                        // mode instead of opening an empty email.
                        if (emails.size() > 0) {
                            emailData = emails.toArray(new String[emails.size()]);

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("message/rfc822");
                            // The addresses go in BCC on most devices so recipients cannot see
                            // each other. Where Helper.getIsChromium reports true, they go in the
                            // plain recipient field instead.
                            if (!Helper.getIsChromium(context)) {
                                intent.putExtra(Intent.EXTRA_BCC, emailData);
                            }else{
                                intent.putExtra(Intent.EXTRA_EMAIL, emailData);
                            }
                            // Documents are attached as a content URI, links and Drive files are
                            // sent as URL text, and any other file type adds nothing to the
                            // message.
                            if (file != null) {
                                String fileName = file.getName();
                                String fileExtension = file.getExtension();
                                if (file.getType() == File.TYPE_DOCUMENT) {
                                    java.io.File fileToShare = FileManager.getFile(file.getPath());
                                    // The document is first copied into the temporary resources
                                    // folder, and that copy, not the original path, is exposed
                                    // through the app's ".fileprovider" authority.
                                    java.io.File fileCopy = FileManager.copyFile(context, fileToShare, Constants.ADDITIO_TEMPORAL_RESOURCES_FOLDER, fileName, fileExtension, true);
                                    Uri uri  = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", fileCopy);
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                } else if (file.getType() == File.TYPE_LINK || file.getType() == File.TYPE_GOOGLE_DRIVE) {
                                    intent.putExtra(Intent.EXTRA_TEXT, file.getUrl());
                                }
                            }

                            // Without an app that handles the intent, createChooser's activity
                            // cannot start, and the user gets an alert instead of a crash.
                            try {
                                startActivity(Intent.createChooser(intent,
                                        getString(R.string.title_email)));
                            } catch (ActivityNotFoundException ex) {
                                showCustomAlertDialog(getString(R.string.noEmailInDevice));
                            }
                        } else {
                            String message;
                            if (isResponsiblesOption) {
                                message = getString(R.string.contactWith_noResponsibleEmailSelected);
                            } else {
                                message = getString(R.string.contactWith_noStudentEmailSelected);
                            }
                            showCustomAlertDialog(message);
                        }

                    }
                } else {
                    showCustomAlertDialog(getString(R.string.importStudents_noSelectedAnyStudent));
                }
            }
        });
        if (group != null) {
            btnSend.setTextColor(group.getRGBColor());
        }

        return rootView;
    }

    /**
     * A small helper so every failure on the send path shows the same kind of message dialog,
     * owned by this fragment.
     */
    private void showCustomAlertDialog(String message) {
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, null);
        customAlertDialog.showMessageDialog(message);
    }


    /**
     * Sets every with-email item to the box's new state and redraws the rows. Code that changes
     * the box without meaning this removes the listener first.
     */
    private CheckBox.OnCheckedChangeListener cbSelectAllListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (group != null) {
                for (StudentListItem studentListItem : studentsWithEmailListItems) {
                    studentListItem.setSelected(isChecked);
                }
                // With no with-email items there is nothing to redraw, and sectionAdapter may
                // still be null.
                if (studentsWithEmailListItems.size() > 0) {
                    sectionAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Switches the mode, sets the subtitle to match, and marks the select-all box as checked
     * without firing its listener, so no items are touched before the new list is built. It then
     * starts a reload.
     */
    public void update(Boolean resonsible){
        this.isResponsiblesOption = resonsible;
        if(resonsible){
            txtSelect.setText(context.getString(R.string.contactWith_selectorSubtitle_responsibles));
        }else{
            txtSelect.setText(context.getString(R.string.contactWith_selectorSubtitle_students));
        }
        // Detaching the listener makes setChecked change only the box, since the item lists still
        // hold the previous mode's items at this point.
        cbSelectAll.setOnCheckedChangeListener(null);
        cbSelectAll.setChecked(true);
        cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
        loadStudentList();
    }

    /**
     * Each selected item is mapped back to its Student by id within group.getStudents(); an id
     * with no matching student is skipped, and a null group yields an empty list.
     */
    public ArrayList<Student> getSelectedStudents() {
        ArrayList<Student> students = new ArrayList<Student>();
        if (group != null) {
            for (StudentListItem sli : studentsWithEmailListItems) {
                if (sli.getSelected()) {
                    Student s = Student.getEntityFromIterableById(group.getStudents(), sli.getId());
                    if (s != null) {
                        students.add(s);
                    }
                }
            }
        }
        return students;
    }

    /**
     * Toggles one row and keeps the select-all box consistent with the rows without letting the
     * box's listener select or clear all of them.
     */
    private AdapterView.OnItemClickListener lvStudentsOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            StudentListAdapter.ViewHolder holder = (StudentListAdapter.ViewHolder) view.getTag();
            // Rows whose checkbox is hidden are ignored. The clicked item is looked up by the
            // holder's id in the with-email list only.
            if (holder.getCbSelected().getVisibility() == View.VISIBLE) {
                StudentListItem selectedStudentListItem =
                        StudentListItem.getStudentListItemByIdFromIterable(studentsWithEmailListItems, holder.getId());

                // The item is flipped first and the row checkbox then copies the item's state, so
                // the item list stays the source of truth.
                selectedStudentListItem.setSelected(!selectedStudentListItem.getSelected());
                holder.getCbSelected().setChecked(selectedStudentListItem.getSelected());

                // Ticking the last unticked row ticks the box, since the loop finds no unselected
                // item. Unticking any row always unticks the box. For example, with three items
                // all selected, unticking one clears the box while the other two stay selected.
                if (selectedStudentListItem.getSelected()) {
                    Boolean allSelected = true;
                    for (StudentListItem studentListItem : studentsWithEmailListItems) {
                        if (!studentListItem.getSelected()) {
                            allSelected = false;
                            break;
                        }
                    }
                    if (allSelected) {
                        cbSelectAll.setOnCheckedChangeListener(null);
                        cbSelectAll.setChecked(true);
                        cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
                    }
                } else {
                    // Without detaching first, unticking the box would fire the listener and
                    // deselect every other student too.
                    cbSelectAll.setOnCheckedChangeListener(null);
                    cbSelectAll.setChecked(false);
                    cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
                }
            }
        }
    };

    /**
     * Cargar la lista de estudiantes del grupo
     */
    private void loadStudentList() {
        // Builds the item lists off the UI thread into the task's own lists. The shared fields are
        // only replaced in onPostExecute, so the UI never reads a half-built list.
        AdditioAsyncTask loadTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;
            ArrayList<StudentListItem> loadedWithEmailItems = new ArrayList<>();
            ArrayList<StudentListItem> loadedWithoutEmailItems = new ArrayList<>();

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // List sections
                    ArrayList<StudentGroup> studentsWithEmail = new ArrayList<StudentGroup>();
                    ArrayList<StudentGroup> studentsWithoutEmail = new ArrayList<StudentGroup>();

                    // A student counts as having email when the field that matters in the current
                    // mode is non-null and non-empty. In responsible mode either of the two
                    // responsible addresses is enough.
                    if (group != null) {
                        for (StudentGroup sg : group.getStudentGroupList()) {
                            if (isResponsiblesOption) {
                                if ((sg.getStudent().getResponsible1Email() != null && !sg.getStudent().getResponsible1Email().isEmpty()) ||
                                    (sg.getStudent().getResponsible2Email() != null && !sg.getStudent().getResponsible2Email().isEmpty())) {
                                    studentsWithEmail.add(sg);
                                } else {
                                    studentsWithoutEmail.add(sg);
                                }
                            } else {
                                if (sg.getStudent().getEmail() != null && !sg.getStudent().getEmail().isEmpty()) {
                                    studentsWithEmail.add(sg);
                                } else {
                                    studentsWithoutEmail.add(sg);
                                }
                            }
                        }
                        // Conversion to List item
                        loadedWithEmailItems.addAll(StudentListItem.convertStudentList(studentsWithEmail));
                        loadedWithoutEmailItems.addAll(StudentListItem.convertStudentList(studentsWithoutEmail));
                    }

                } catch (Exception e) {
                    // Any failure while splitting or converting leaves the flag false, so
                    // onPostExecute keeps the previous lists and views and only closes the
                    // progress dialog.
                    mSavedWithoutErrors = false;
                }

            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    // Clearing happens before the loaded items are added, so a reload never
                    // appends to stale entries.
                    studentsWithEmailListItems.clear();
                    studentsWithoutEmailListItems.clear();
                    studentsWithEmailListItems.addAll(loadedWithEmailItems);
                    studentsWithoutEmailListItems.addAll(loadedWithoutEmailItems);
                    // The warning line is hidden on each successful load and shown again below
                    // only when both sections have students.
                    txtMessage.setVisibility(View.GONE);
                    // With no students at all, the list gets no adapter and the "no students" text
                    // is shown.
                    if (studentsWithEmailListItems.size() <= 0 && studentsWithoutEmailListItems.size() <= 0) {
                        //No hay estudiantes matriculados
                        txtNoStudents.setVisibility(View.VISIBLE);
                        lvStudent.setAdapter(null);
                    } else {
                        //Hay estudiantes.
                        txtNoStudents.setVisibility(View.GONE);
                        sectionAdapter = new ContactSectionListAdapter(context);

                        //Crear los adaptadores
                        StudentListAdapter studentsWithEmailAdapter = new StudentListAdapter(context,
                                studentsWithEmailListItems, R.layout.list_item_student, true);
                        StudentListAdapter studentsWithoutEmailAdapater = new StudentListAdapter(context,
                                studentsWithoutEmailListItems, R.layout.list_item_student, false);

                        // Row clicks are wired only when there is something selectable; otherwise
                        // the box is disabled and the text explains that nobody in this mode has
                        // an address.
                        if (studentsWithEmailListItems.size() > 0) {
                            sectionAdapter.addSection(context.getResources().getString(R.string.contactWith_students), studentsWithEmailAdapter);
                            lvStudent.setOnItemClickListener(lvStudentsOnItemClickListener);
                            cbSelectAll.setEnabled(true);
                            // The listener stays attached, but a CompoundButton only fires on a
                            // real change; after update has already checked the box, this call
                            // does not re-select the new items.
                            cbSelectAll.setChecked(true);
                        } else {
                            // If the box was checked, this fires the listener over an empty
                            // with-email list, which changes nothing and skips the redraw.
                            cbSelectAll.setChecked(false);
                            cbSelectAll.setEnabled(false);
                            txtNoStudents.setVisibility(View.VISIBLE);
                            if (isResponsiblesOption) {
                                txtNoStudents.setText(getString(R.string.contactWith_noStudentWithResponsibleEmail));
                            } else {
                                txtNoStudents.setText(getString(R.string.contactWith_noStudentWithEmail));
                            }
                        }

                        // The without-email section always follows the with-email one, with a
                        // heading for the current mode.
                        if (studentsWithoutEmailListItems.size() > 0) {
                            if (isResponsiblesOption) {
                                sectionAdapter.addSection(context.getResources().getString(R.string.contactWith_students_withoutResponsibleEmail), studentsWithoutEmailAdapater);
                            } else {
                                sectionAdapter.addSection(context.getResources().getString(R.string.contactWith_students_withoutEmail), studentsWithoutEmailAdapater);
                            }
                            // The warning shows only when some students can be emailed and others
                            // cannot; if nobody can be emailed, the "no students" text already
                            // covers it.
                            if(studentsWithEmailListItems.size() > 0){
                                txtMessage.setVisibility(View.VISIBLE);
                                if (isResponsiblesOption) {
                                    txtMessage.setText(context.getString(R.string.contactWith_students_withoutResponsibleEmail_alert));
                                } else {
                                    txtMessage.setText(context.getString(R.string.contactWith_students_withoutEmail_alert));
                                }
                            }
                        }
                        lvStudent.setAdapter(sectionAdapter);
                    }
                }
                // The dialog is closed on success and on failure alike.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        // The task is told to shut down right after it starts, unless it has already shut down.
        loadTask.execute();
        if (!loadTask.isShutdown()) {
            loadTask.shutdown();
        }
    }

    /**
     * Neither setter reloads anything, so a new group or file only takes effect at the next update
     * call or send.
     */
    public void setGroup(Group group) {
        this.group = group;
    }
    public void setFile(File file) { this.file = file; }
}
