/*
 * Edits one student's personal fields and the subgroup of the student's membership in one group.
 * onCreate restores the student and the group from the arguments and the edited birthday from
 * saved state, and onCreateView binds and configures the fields and then calls
 * updateViewFromModel. The birthday picker replies through onActivityResult. The parent dialog
 * calls requiredFileds, hasChanges or its two parts, fill and getEditSubgroup, which read the
 * views when they exist and fall back to the student while rootView is null. Empty text and null
 * count as equal throughout, and fill writes empty optional fields back as null.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;

import java.text.DateFormat;
import java.util.Date;

/**
 * First page of the student dialog: the student's personal data (name, surname, identifier,
 * contact data, birthday, comments and the two responsibles) and the student's subgroup in the
 * dialog's group. The parent dialog asks it for changes, fills the student from it and saves.
 *
 * Students that come from a school's group list keep the data the school manages: their name,
 * surname and identifier cannot be edited here, and the contact sections they have no data for are
 * hidden.
 */
public class StudentDlgPagerPersonal extends AdditioFragment {

    /**
     * Request code for the date picker target, matched in onActivityResult.
     */
    private static final int REQUEST_BIRTHDAY = 61;

    /**
     * The seven section layouts bound by ButterKnife are only shown or hidden by
     * updateViewFromModel.
     */
    @BindView(R.id.ll_address_1)
    LinearLayout llAddress1;
    @BindView(R.id.ll_address_2)
    LinearLayout llAddress2;
    @BindView(R.id.ll_phone_number)
    LinearLayout llPhoneNumber;
    @BindView(R.id.ll_email)
    LinearLayout llEmail;
    @BindView(R.id.ll_birthday)
    LinearLayout llBirthday;
    @BindView(R.id.layout_responsible1)
    LinearLayout llResponsible1;
    @BindView(R.id.layout_responsible2)
    LinearLayout llResponsible2;

    private Context context;
    private View rootView;
    private Student student;
    private Group group;
    /**
     * Birthday as edited; shown in txtBirthday and written by fill.
     */
    private Date birthday;

    private FloatLabeledEditText editName;
    private FloatLabeledEditText editSurname;
    private FloatLabeledEditText editIdent;
    private FloatLabeledEditText editSubgroup;
    private FloatLabeledEditText editEmail;
    private FloatLabeledEditText editPhone;
    private FloatLabeledEditText editAddress1;
    private FloatLabeledEditText editAddress2;
    private FloatLabeledEditText editComments;
    private FloatLabeledEditText editResponsible1Name;
    private FloatLabeledEditText editResponsible1Phone;
    private FloatLabeledEditText editResponsible1Email;
    private FloatLabeledEditText editResponsible2Name;
    private FloatLabeledEditText editResponsible2Phone;
    private FloatLabeledEditText editResponsible2Email;
    private TypefaceTextView txtBirthday;
    private TypefaceTextView txtSchoolManaged;

    public static StudentDlgPagerPersonal newInstance(Student student, Group group) {
        StudentDlgPagerPersonal fragment = new StudentDlgPagerPersonal();

        Bundle args = new Bundle();
        // A blank Student is stored when none is given, as in the other student pages.
        if (student != null) {
            args.putSerializable("Student", student);
        } else {
            args.putSerializable("Student", new Student());
        }
        if (group != null) {
            group.resetTabList();
            args.putSerializable("Group", group);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey("Student")) {
                student = (Student) getArguments().getSerializable("Student");
            }
            if (getArguments().containsKey("Group")) {
                group = (Group) getArguments().getSerializable("Group");
            }
        }
        // A saved birthday wins over the student's, so a date picked but not yet saved survives
        // recreation; a cleared date is kept too, since containsKey is true even for a stored
        // null.
        if (savedInstanceState != null && savedInstanceState.containsKey("Birthday")) {
            birthday = (Date) savedInstanceState.getSerializable("Birthday");
        } else if (student != null) {
            birthday = student.getBirthday();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("Birthday", birthday);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity context is kept for the user's date format in showBirthday.
        context = getActivity();

        rootView = inflater.inflate(R.layout.pager_student_personal, container, false);
        // The section layouts must be bound before updateViewFromModel toggles them.
        ButterKnife.bind(this, rootView);

        // field reads from rootView, so rootView has to be assigned first; each field gets its
        // hint, its keyboard type and, when there is one, the group's colour.
        editName = field(R.id.edit_name, R.string.student_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editSurname = field(R.id.edit_surname, R.string.student_surname, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editIdent = field(R.id.edit_ident, R.string.student_ident, InputType.TYPE_CLASS_TEXT);
        editSubgroup = field(R.id.edit_subgroup, R.string.student_subgroup, InputType.TYPE_CLASS_TEXT);
        editEmail = field(R.id.edit_email, R.string.student_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editPhone = field(R.id.edit_phone, R.string.student_phone, InputType.TYPE_CLASS_PHONE);
        editAddress1 = field(R.id.edit_address1, R.string.student_Address1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editAddress2 = field(R.id.edit_address2, R.string.student_Address2, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editComments = field(R.id.edit_comments, R.string.student_comments, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editResponsible1Name = field(R.id.edit_responsible1_name, R.string.student_responsible1_name_short, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editResponsible1Phone = field(R.id.edit_responsible1_phone, R.string.student_responsible1_phone_short, InputType.TYPE_CLASS_PHONE);
        editResponsible1Email = field(R.id.edit_responsible1_email, R.string.student_responsible1_email_short, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editResponsible2Name = field(R.id.edit_responsible2_name, R.string.student_responsible2_name_short, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editResponsible2Phone = field(R.id.edit_responsible2_phone, R.string.student_responsible2_phone_short, InputType.TYPE_CLASS_PHONE);
        editResponsible2Email = field(R.id.edit_responsible2_email, R.string.student_responsible2_email_short, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        txtBirthday = (TypefaceTextView) rootView.findViewById(R.id.txt_birthday);
        txtSchoolManaged = (TypefaceTextView) rootView.findViewById(R.id.txt_school_managed);

        // The section titles take the group colour only when the group has one; otherwise the
        // layout's colours remain.
        if (group != null && group.getRGBColor() != null) {
            int color = group.getRGBColor();
            ((TypefaceTextView) rootView.findViewById(R.id.txt_birthday_title)).setTextColor(color);
            ((TypefaceTextView) rootView.findViewById(R.id.txt_responsible1_title)).setTextColor(color);
            ((TypefaceTextView) rootView.findViewById(R.id.txt_responsible2_title)).setTextColor(color);
        }

        txtBirthday.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The birthday of a school-managed student cannot be changed, so the tap is
                // ignored.
                if (isManagedBySchool()) {
                    return;
                }
                // The picker offers a clear button, which returns a null date.
                DialogFragment datePicker = DatePickerDlgFragment.newInstance(birthday != null ? birthday : new Date(), null, new Date(), true);
                // The picker replies to this page's onActivityResult through the target fragment.
                datePicker.setTargetFragment(StudentDlgPagerPersonal.this, REQUEST_BIRTHDAY);
                datePicker.show(getFragmentManager(), "DatePickerDlgFragment");
            }
        });

        updateViewFromModel();

        return rootView;
    }

    private FloatLabeledEditText field(int id, int hint, int inputType) {
        FloatLabeledEditText editText = (FloatLabeledEditText) rootView.findViewById(id);
        editText.setHint(getString(hint));
        editText.getEditText().setInputType(inputType);
        if (group != null && group.getRGBColor() != null) {
            editText.setHintTextColor(group.getRGBColor());
        }
        return editText;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply that carries a Date extra changes the birthday; a null Date then shows
        // the none text.
        if (requestCode == REQUEST_BIRTHDAY && resultCode == Activity.RESULT_OK && data != null
                && data.getExtras() != null && data.getExtras().containsKey("Date")) {
            birthday = (Date) data.getExtras().get("Date");
            showBirthday();
        }
    }

    private void updateViewFromModel() {
        // Called before the views exist, as changeStudent can be, it does nothing; onCreateView
        // calls it again once they exist.
        if (rootView == null || student == null) {
            return;
        }

        // Null values are shown as empty text, which lets differs see an untouched field as
        // unchanged.
        editName.setText(text(student.getName()));
        editSurname.setText(text(student.getSurname()));
        editIdent.setText(text(student.getIdent()));
        editEmail.setText(text(student.getEmail()));
        editPhone.setText(text(student.getPhone()));
        editAddress1.setText(text(student.getAddress1()));
        editAddress2.setText(text(student.getAddress2()));
        editComments.setText(text(student.getComments()));
        editResponsible1Name.setText(text(student.getResponsible1Name()));
        editResponsible1Phone.setText(text(student.getResponsible1Phone()));
        editResponsible1Email.setText(text(student.getResponsible1Email()));
        editResponsible2Name.setText(text(student.getResponsible2Name()));
        editResponsible2Phone.setText(text(student.getResponsible2Phone()));
        editResponsible2Email.setText(text(student.getResponsible2Email()));

        StudentGroup studentGroup = getStudentGroup();
        // Without a stored membership in this group, the subgroup field starts empty.
        editSubgroup.setText(studentGroup != null ? text(studentGroup.getSubgroup()) : "");

        // Shows the edited birthday, which can differ from the student's stored date after
        // recreation.
        showBirthday();

        boolean managedBySchool = isManagedBySchool();
        // Only name, surname and identifier are locked; the other fields stay editable even for
        // school-managed students.
        editName.getEditText().setEnabled(!managedBySchool);
        editSurname.getEditText().setEnabled(!managedBySchool);
        editIdent.getEditText().setEnabled(!managedBySchool);
        txtSchoolManaged.setVisibility(managedBySchool ? View.VISIBLE : View.GONE);

        // Sections without data are hidden for school students, since they cannot be filled in.
        showSection(llEmail, !managedBySchool || !isEmpty(student.getEmail()));
        // For a school student, a section stays only when it has data; for example, an email but
        // no phone keeps llEmail and hides llPhoneNumber.
        showSection(llPhoneNumber, !managedBySchool || !isEmpty(student.getPhone()));
        showSection(llAddress1, !managedBySchool || !isEmpty(student.getAddress1()));
        showSection(llAddress2, !managedBySchool || !isEmpty(student.getAddress2()));
        // Birthday visibility follows the stored date, not the edited one.
        showSection(llBirthday, !managedBySchool || student.getBirthday() != null);
        // A responsible section stays when any one of its three values is set.
        showSection(llResponsible1, !managedBySchool || !isEmpty(student.getResponsible1Name())
                || !isEmpty(student.getResponsible1Phone()) || !isEmpty(student.getResponsible1Email()));
        showSection(llResponsible2, !managedBySchool || !isEmpty(student.getResponsible2Name())
                || !isEmpty(student.getResponsible2Phone()) || !isEmpty(student.getResponsible2Email()));
    }

    private void showSection(View section, boolean visible) {
        section.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showBirthday() {
        if (txtBirthday == null) {
            return;
        }
        // The date is formatted with the user's short date format from
        // android.text.format.DateFormat.
        if (birthday != null) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            txtBirthday.setText(dateFormat.format(birthday));
        } else {
            txtBirthday.setText(getString(R.string.student_birthday_none));
        }
    }

    private boolean isManagedBySchool() {
        // Only a stored student that has a student group base counts as school-managed, so a
        // student that is not yet stored never does.
        return student != null && student.isAttachedInDAO() && student.hasAnyStudentGroupBase();
    }

    private StudentGroup getStudentGroup() {
        // A student without an id or not attached to the DAO has no membership to look up; callers
        // treat null as a new membership.
        if (student == null || group == null || student.getId() == null || !student.isAttachedInDAO()) {
            return null;
        }
        return student.getStudentGroupByGroup(group);
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * An empty field and a null value count as the same.
     */
    private static boolean differs(FloatLabeledEditText editText, String value) {
        // For example, a null email with an empty field is unchanged, while 'a' against 'a '
        // differs, because nothing is trimmed here.
        return !editText.getTextString().equals(text(value));
    }

    private static String valueOf(FloatLabeledEditText editText) {
        String value = editText.getTextString();
        // Empty text becomes null, while text made only of spaces is kept as typed.
        return value.isEmpty() ? null : value;
    }

    /**
     * Replaces the student shown, for example after the dialog switched to another student.
     */
    public void changeStudent(Student student) {
        this.student = student;
        // The edited birthday is replaced as well, so a date picked for the previous student is
        // dropped.
        this.birthday = student != null ? student.getBirthday() : null;
        updateViewFromModel();
    }

    public Boolean hasStudentChanges() {
        // Before the view exists nothing has been edited, so no change is reported.
        if (rootView == null || student == null) {
            return false;
        }
        Date storedBirthday = student.getBirthday();
        // Date.equals compares exact times, so a null stored date against a null edited date is
        // unchanged, while two times on the same day still count as a change.
        boolean birthdayChanged = storedBirthday == null ? birthday != null : !storedBirthday.equals(birthday);

        // Fields are compared without trimming, while fill trims name and surname, so trailing
        // spaces in a name count as a change here.
        return differs(editName, student.getName())
                || differs(editSurname, student.getSurname())
                || differs(editIdent, student.getIdent())
                || differs(editEmail, student.getEmail())
                || differs(editPhone, student.getPhone())
                || differs(editAddress1, student.getAddress1())
                || differs(editAddress2, student.getAddress2())
                || differs(editComments, student.getComments())
                || differs(editResponsible1Name, student.getResponsible1Name())
                || differs(editResponsible1Phone, student.getResponsible1Phone())
                || differs(editResponsible1Email, student.getResponsible1Email())
                || differs(editResponsible2Name, student.getResponsible2Name())
                || differs(editResponsible2Phone, student.getResponsible2Phone())
                || differs(editResponsible2Email, student.getResponsible2Email())
                || birthdayChanged;
    }

    /**
     * Only the subgroup belongs to the student's membership in the group. A new membership counts
     * as changed when a subgroup was typed.
     */
    public Boolean hasStudentGroupChanges() {
        if (rootView == null) {
            return false;
        }
        StudentGroup studentGroup = getStudentGroup();
        // An existing membership is compared with its subgroup without trimming; without a
        // membership, any typed text, even spaces, counts as a change.
        return studentGroup != null ? differs(editSubgroup, studentGroup.getSubgroup()) : !editSubgroup.getTextString().isEmpty();
    }

    public boolean hasChanges() {
        // The membership check runs only when the student's fields show no change.
        return hasStudentChanges() || hasStudentGroupChanges();
    }

    /**
     * Name and surname are required.
     */
    public boolean requiredFileds() {
        if (rootView == null) {
            // Without a view the stored name and surname decide; with a view, a name or surname
            // made only of spaces fails the check.
            return student != null && !isEmpty(student.getName()) && !isEmpty(student.getSurname());
        }
        return !editName.getTextString().trim().isEmpty() && !editSurname.getTextString().trim().isEmpty();
    }

    /**
     * Copies the fields into the student, empty fields as null, and the subgroup into the
     * student's existing membership of the group. A new membership takes getEditSubgroup.
     */
    public Student fill(Student student) {
        if (rootView == null || student == null) {
            return student;
        }

        // Name and surname are trimmed and set even when empty, while every other text field goes
        // through valueOf and becomes null when empty.
        student.setName(editName.getTextString().trim());
        student.setSurname(editSurname.getTextString().trim());
        student.setIdent(valueOf(editIdent));
        student.setEmail(valueOf(editEmail));
        student.setPhone(valueOf(editPhone));
        student.setAddress1(valueOf(editAddress1));
        student.setAddress2(valueOf(editAddress2));
        student.setComments(valueOf(editComments));
        student.setResponsible1Name(valueOf(editResponsible1Name));
        student.setResponsible1Phone(valueOf(editResponsible1Phone));
        student.setResponsible1Email(valueOf(editResponsible1Email));
        student.setResponsible2Name(valueOf(editResponsible2Name));
        student.setResponsible2Phone(valueOf(editResponsible2Phone));
        student.setResponsible2Email(valueOf(editResponsible2Email));
        // The edited birthday, including a cleared null, replaces the stored one.
        student.setBirthday(birthday);

        // The field switches to the student being filled before the membership lookup, so the
        // subgroup goes to that student's membership when one exists.
        this.student = student;
        StudentGroup studentGroup = getStudentGroup();
        if (studentGroup != null) {
            // The subgroup written here is trimmed, and null when empty, exactly as
            // getEditSubgroup returns it.
            studentGroup.setSubgroup(getEditSubgroup());
        }

        return student;
    }

    /**
     * The subgroup typed for the student in this group, or null when empty.
     */
    public String getEditSubgroup() {
        if (rootView == null) {
            // Without a view, the stored subgroup is returned untrimmed.
            StudentGroup studentGroup = getStudentGroup();
            return studentGroup != null ? studentGroup.getSubgroup() : null;
        }
        // For example, '  B ' gives 'B' and a field of only spaces gives null.
        String subgroup = editSubgroup.getTextString().trim();
        return subgroup.isEmpty() ? null : subgroup;
    }
}
