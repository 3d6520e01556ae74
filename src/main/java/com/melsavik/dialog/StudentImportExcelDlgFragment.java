/*
 * A three-page dialog wizard that imports students from a spreadsheet into one group and stores
 * them through the greenDAO student and student-group DAOs. Page 1 takes a file from the file pane
 * and checks its MIME type. Page 2 reads the sheet, skipped-row count, header flag and date format
 * from the sheet pane. Page 3 takes the column-to-field mapping and link options from the field
 * pane. Import then checks that the name and surname mappings exist, marks rows with a blank name
 * or surname for skipping, checks the group's capacity and asks for confirmation. It then creates
 * or matches students, links them to the group and tells the target fragment to refresh. The Next
 * and Import clicks fill the shared fields that the import methods read afterwards, so those
 * methods depend on that order.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.helper.FilenameUtils;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentDao;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.StudentGroupDao;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;

/**
 * Holds the three wizard panes for the whole fragment lifetime. Navigation uses 1-based page
 * numbers that changePagerPage maps to 0-based pager indexes.
 */
public class StudentImportExcelDlgFragment extends CustomDialogFragment {

    /**
     * Application context taken in onCreateView and cast to AppCommons to reach the DAO session
     * and the tablet flag.
     */
    private Context context;
    private RelativeLayout fragmentContainer;

    /**
     * Target group from the arguments; it may be null, and then importStudents returns without
     * doing anything.
     */
    private Group group;

    private TypefaceTextView tvTitle;
    private LinearLayout llBack;
    private TypefaceTextView tvImport;
    private TypefaceTextView txtCancel;
    private TypefaceTextView txtNext;

    /**
     * Last file URI accepted on page 1, or null after a rejected type, so the next click runs the
     * type check again.
     */
    private Uri fileUri;
    /**
     * File opened from fileUri, or from its cache copy; it is reused when Next is pressed again
     * with the same URI.
     */
    private File newFile;
    private Sheet currentSheet;
    /**
     * Together with rowsToOmit this gives the first data row, rowsToOmit plus one when omitFirst
     * is true. This offset is worked out the same way in emptySheet, addStudents,
     * compulsoryFieldsEmpty and getColumnCells.
     */
    private Boolean omitFirst;
    private int rowsToOmit;
    private String dateFormat;
    /**
     * Pairs of a localized field label and a 0-based column index, read from the field pane on
     * Import. Every field lookup compares these labels with string resources.
     */
    private ArrayList<Pair<String, Integer>> fieldsPositions;
    private Boolean linkSameName;
    private Boolean linkSameID;

    private NonSwipeableViewPager pager = null;


    private StudentGroupDao studentGroupDao;

    /**
     * Absolute sheet row indexes whose name or surname cell is blank. It is rebuilt by
     * compulsoryFieldsEmpty before addStudents can run, and both import loops skip these rows.
     */
    private ArrayList<Integer> positionsOmit;

    private StudentImportExcelDlgFilePager studentImportExcelFilePager;
    private StudentImportExcelDlgSheetPager studentImportExcelSheetsPager;
    private StudentImportExcelDlgFieldPager studentImportExcelFieldsPager;


    /**
     * Puts the group in the arguments only when it is not null, so onCreate leaves group null if
     * none was given.
     */
    public static StudentImportExcelDlgFragment newInstance(Group group) {
        StudentImportExcelDlgFragment studentImportExcelDlgFragment = new StudentImportExcelDlgFragment();
        Bundle b = new Bundle();

        if (group != null) {
            b.putSerializable("Group", group);
        }

        studentImportExcelDlgFragment.setArguments(b);

        return studentImportExcelDlgFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey("Group")) {
                this.group = (Group) getArguments().getSerializable("Group");
            }
        }

        // The panes are created here, not in onCreateView, so with setRetainInstance the same pane
        // objects and their selections survive a view rebuild.
        this.studentImportExcelFilePager = StudentImportExcelDlgFilePager.newInstance(group);
        this.studentImportExcelSheetsPager = StudentImportExcelDlgSheetPager.newInstance(group);
        this.studentImportExcelFieldsPager = StudentImportExcelDlgFieldPager.newInstance(group);


        // Keeps this fragment, and so the wizard state in its fields, across configuration
        // changes; onDestroyView depends on this.
        setRetainInstance(true);

        setStyle(STYLE_NORMAL, 0);

        if(!Constants.DEVELOPMENT_MODE){
            FirebaseCrashlytics.getInstance().log("StudentImportExcelDlgFragment");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 145 is the Excel file pick. Showing Next lets the user move on once a file
        // is chosen; other codes and cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Excel file picked
                case 145:
                    txtNext.setVisibility(View.VISIBLE);
                    break;
                default:

                    break;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Together with the back-key listener and the Cancel button, this leaves only explicit
        // actions able to close the wizard.
        getDialog().setCanceledOnTouchOutside(false);

        // Make dialog transparent
        // NOTE: Dismissing by tapping outside is disabled so we still only
        // dismiss by button selection
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        View view = inflater.inflate(R.layout.dlgfragment_student_import,
                container, false);

        fragmentContainer = (RelativeLayout) view
                .findViewById(R.id.fragment_container);

        // Used for group links and subgroup updates in importStudents; the student DAO is fetched
        // separately in addStudents.
        studentGroupDao = ((AppCommons) context).getDaoSession().getStudentGroupDao();

        tvTitle = (TypefaceTextView) view.findViewById(R.id.txt_title);
        tvTitle.setText(getText(R.string.group_importStudentsFromExcel));

        llBack = (LinearLayout) view.findViewById(R.id.ll_back);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Turns the 0-based pager index into a 1-based page and steps back one, stopping
                // at 1. For example, on index 2 actualPage is 3, so changePagerPage(2) shows index
                // 1.
                int actualPage = pager.getCurrentItem() + 1;
                int finalPage = actualPage;
                if(actualPage > 1)
                {
                    finalPage = actualPage - 1;
                }
                changePagerPage(finalPage);
            }
        });

        tvImport = (TypefaceTextView) view.findViewById(R.id.txt_import);
        tvImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Field mapping and link options are read only at this click, so any changes made
                // on page 3 before pressing Import are the ones used.
                fieldsPositions = studentImportExcelFieldsPager.getFields();
                linkSameID = studentImportExcelFieldsPager.getLinkSameID();
                linkSameName = studentImportExcelFieldsPager.getLinkSameName();
                importStudents();
            }
        });

        txtNext = (TypefaceTextView) view.findViewById(R.id.txt_next);
        // Tints the action texts with the group color only when the group has one.
        if(group != null && group.getRGBColor() != null) {
            tvImport.setTextColor(group.getRGBColor());
            txtNext.setTextColor(group.getRGBColor());
        }
        txtNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Next exists only on pages 1 and 2. changePagerPage hides it on page 3, so the
                // default branch does nothing.
                int actualPage = pager.getCurrentItem() + 1;
                switch (actualPage) {
                    case 1:
                        Uri tempFileUri = studentImportExcelFilePager.getUri();//get the file
                        if (tempFileUri != null) {
                            // The type check runs again only for a URI object other than the one
                            // last accepted. Otherwise the else branch below reuses newFile and
                            // skips straight to the sheet page.
                            if (fileUri == null || fileUri != tempFileUri) {
                                fileUri = tempFileUri;
                                // LOAD THE ACTUAL FILE
                                newFile = new File(fileUri.getPath());

                                // GET THE MIME TYPE FROM THE FILE EXTENSION
                                String mimeType = getMimeType(newFile.getPath());
                                // The type comes only from the file extension. When it can't be
                                // resolved, the file is copied to the cache under a random UUID
                                // name that keeps the original extension, and the lookup is tried
                                // again on the copy.
                                if (mimeType == null) {
                                    // COPY THE FILE TO THE CACHE TO RESOLVE ITS TYPE
                                    UUID randomUUID = UUID.randomUUID();
                                    String download = randomUUID.toString();

                                    fileUri = createCopyFileToCache(fileUri, download);

                                    // LOAD THE ACTUAL FILE
                                    newFile = new File(fileUri.getPath());
                                    mimeType = getMimeType(newFile.getPath());
                                }
                                // VERIFY IF THE MIME TYPE OF THE FILE IS EXCEL
                                if ((mimeType == null) || (mimeType.equals("application/vnd.ms-excel")) || (mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))) {
                                    // Reached for either Excel type and also when the type is
                                    // still unknown after the copy. Reading the workbook is then
                                    // left to the sheet pane.
                                    actualPage++;

                                    studentImportExcelSheetsPager.showExcelSheets(newFile);

                                    changePagerPage(actualPage);
                                } else {
                                    try {
                                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                                        customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.studentImporter_excel_step1_wrong_format));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // Clearing the URI makes the next Next click run the whole
                                    // check again, even for the same file.
                                    fileUri = null;
                                }
                            } else {
                                actualPage++;

                                studentImportExcelSheetsPager.showExcelSheets(newFile);

                                changePagerPage(actualPage);
                            }

                        }
                        break;
                    case 2:
                        // These options are stored in fields because emptySheet, the field pane
                        // and the later import steps all read them.
                        omitFirst = studentImportExcelSheetsPager.getOmitFirst();
                        rowsToOmit = studentImportExcelSheetsPager.getRowsToOmit();
                        dateFormat = studentImportExcelSheetsPager.getDateFormat();
                        try {
                            currentSheet = studentImportExcelSheetsPager.getCurrentSheet();
                            // A sheet whose data rows, after the skipped ones, have only empty
                            // cells stays on page 2 with a warning.
                            if (!emptySheet()) {
                                studentImportExcelFieldsPager.displayExcel(currentSheet, omitFirst, rowsToOmit);
                                actualPage++;

                                changePagerPage(actualPage);
                            } else {
                                CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(), null);
                                customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.studentImporter_excel_step2_empty_sheet));
                            }
                        } catch (Exception ex) {
                            // Any exception while getting or checking the sheet is reported as
                            // wrong content, and the wizard stays on page 2.
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(), null);
                            customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.studentImporter_excel_step2_wrong_content));
                        }

                        break;
                    default:

                        break;
                }

            }

        });

        txtCancel = (TypefaceTextView) view.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                cancel();
            }
        });

        pager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        PagerAdapter pagerAdapter = new PagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(studentImportExcelFilePager);
        pagerAdapter.addFragment(studentImportExcelSheetsPager);
        pagerAdapter.addFragment(studentImportExcelFieldsPager);
        pager.setAdapter(pagerAdapter);
        // A limit of 5 is above the three pages, so no pane is destroyed while moving between
        // pages and their selections are kept.
        pager.setOffscreenPageLimit(5);

        // Starts on the file page; Next shows only if the file pane already holds a URI.
        changePagerPage(1);

        return view;
    }

    /**
     * Returns true until it finds a non-empty cell at or after the first data row; both loops stop
     * as soon as one is found. Example: rowsToOmit 2 and omitFirst true give start 3, so rows 0 to
     * 2 are not checked. A sheet with 3 or fewer rows counts as empty.
     */
    private Boolean emptySheet() {
        Boolean emptySheet = true;

        int start = rowsToOmit;
        if (omitFirst)
            start++;

        for (int i = 0; i < currentSheet.getRows() && emptySheet; i++) {
            if (i >= start) {
                for (int j = 0; j < currentSheet.getColumns() && emptySheet; j++) {
                    emptySheet = currentSheet.getCell(j, i).getContents().isEmpty();
                }
            }
        }
        return emptySheet;

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back on key-down closes the wizard. Returning false still lets the dialog handle
                // the key the normal way.
                if (keyCode == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    cancel();
                }

                return false; // Pass on to be processed as normal
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sizes the dialog again each time it comes back to the front.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On tablets the dialog keeps its size after rotation; only other devices are resized.
        super.onConfigurationChanged(newConfig);

        // Check devices that are not tablet
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {

            // Resize dialog to new screen size
            setDialogDimensions();
        }
    }

    @Override
    public void onDestroyView() {
        // A dialog of a retained fragment would otherwise send its dismiss message when the view
        // is destroyed on rotation, closing the wizard.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Page 1 shows Cancel and, if a file is chosen, Next. Page 2 shows Back and Next. Page 3 shows
     * Back and Import. Any other number falls back to page 1.
     */
    public void changePagerPage(Integer actualPage) {
        switch (actualPage) {
            case 1:
                tvTitle.setVisibility(View.VISIBLE);
                llBack.setVisibility(View.GONE);
                tvImport.setVisibility(View.GONE);
                txtCancel.setVisibility(View.VISIBLE);
                if (studentImportExcelFilePager.getUri() != null) {
                    txtNext.setVisibility(View.VISIBLE);
                } else {
                    txtNext.setVisibility(View.GONE);
                }
                pager.setCurrentItem(0);
                break;
            case 2:
                tvTitle.setVisibility(View.VISIBLE);
                llBack.setVisibility(View.VISIBLE);
                tvImport.setVisibility(View.GONE);
                txtCancel.setVisibility(View.GONE);
                txtNext.setVisibility(View.VISIBLE);
                pager.setCurrentItem(1);
                break;
            case 3:
                tvTitle.setVisibility(View.VISIBLE);
                llBack.setVisibility(View.VISIBLE);
                tvImport.setVisibility(View.VISIBLE);
                txtCancel.setVisibility(View.GONE);
                txtNext.setVisibility(View.GONE);
                pager.setCurrentItem(2);
                break;
            default:
                changePagerPage(1);
                break;
        }
    }

    private void cancel() {
        dismiss();
    }

    /**
     * Needs exactly two mapped entries labeled name or surname, or it shows the mandatory-fields
     * warning. Two name columns would also pass the count, and getSurname then yields an empty
     * string.
     */
    private void importStudents() {
        if (group == null)
            return;
        ArrayList<Pair<String, Integer>> compulsoryFields = getCompulsoryFields();
        if (compulsoryFields.size() == 2) {
            // compulsoryFieldsEmpty must run first, since it fills positionsOmit for addStudents.
            // When blanks are found the user confirms that those rows are skipped; otherwise the
            // import goes on with no prompt.
            if (compulsoryFieldsEmpty(compulsoryFields)) {
                DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            addStudents();
                        }
                    }
                };

                CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, alertListener);
                customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.studentImporter_excel_step3_alertWrongFile));
            } else {
                addStudents();

            }
        } else {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, null);
            customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.studentImporter_excel_step3_error_mandatoryFields));
        }
    }

    /**
     * The confirmation count is the number of data rows minus the skipped ones. Example: 10 rows,
     * start 1 and 2 blank rows give 7.
     */
    private void addStudents() {
        StudentDao studentDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getStudentDao();
        int start = rowsToOmit;
        if (omitFirst) {
            start++;
        }

        int count = currentSheet.getRows() - start - positionsOmit.size();

        ArrayList<Student> newStudentsToImport = getNewStudentsToImport(start);

        // Link mode: 0 none, 2 same name and surname, 3 same id, 4 same name, surname and id
        Integer linkMode = 0;

        if (linkSameName && linkSameID) {
            linkMode = 4;
        } else if (linkSameName) {
            linkMode = 2;
        } else if (linkSameID) {
            linkMode = 3;
        }

        // A result of 0 from canAddStudents means the rows fit the group under the chosen link
        // mode. Any other result shows the limit warning, which is formatted with 150.
        if (group.canAddStudents(newStudentsToImport, linkMode) == 0) {
            final int finalStart = start;
            DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        // The start row is captured as a final copy for the listener. Only a
                        // positive answer writes anything, then sends RESULT_OK with
                        // refreshStudents true to the target fragment and closes the wizard.
                        importStudents(finalStart, studentDao);
                        Intent intent = new Intent();
                        Bundle extras = new Bundle();
                        extras.putBoolean("refreshStudents", true);
                        intent.putExtras(extras);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dismiss();
                    }
                }
            };
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, alertListener);
            customAlertDialog.showConfirmDialog(getString(R.string.alert), String.format(getString(R.string.importStudents_confirmMessage), count, group.getTitle()));
        } else {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, null);
            customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert), String.format(context.getString(R.string.groupbase_view_students_max_reached), 150));
        }
    }

    /**
     * Builds unsaved Student objects with only name, surname and ident, from every data row not in
     * positionsOmit. They are used only for the capacity check in addStudents.
     */
    private ArrayList<Student> getNewStudentsToImport(Integer start) {
        ArrayList<Student> newStudentsToImport = new ArrayList<>();
        for (int i = 0; i < currentSheet.getRows(); i++) {
            if (i >= start && !skipPosition(i)) {
                Student student = new Student();
                student.setName(getName(i));
                student.setSurname(getSurname(i));
                student.setIdent(getIdentificator(i));
                newStudentsToImport.add(student);
            }
        }

        return newStudentsToImport;
    }

    /**
     * Walks the same rows as getNewStudentsToImport, so the count that was checked matches the
     * rows written.
     */
    private void importStudents(int start, StudentDao studentDao) {
        // New links get positions after the group's current maximum, counting up only for students
        // not yet in the group. Example: a maximum of 4 gives 5, 6 and so on.
        Integer newPosition = StudentGroup.getMaxPosition(group.getStudentGroupList()) + 1;
        for (int i = 0; i < currentSheet.getRows(); i++) {
            if (i >= start && !skipPosition(i)) {
                Student student = createOrUpdateStudent(studentDao, i);
                StudentGroup link = new StudentGroup();
                // A matched student already in the group keeps its existing link and position.
                if (!student.belongsToGroup(group)) {
                    link.setGroup(group);
                    link.setStudent(student);
                    link.setPosition(newPosition);
                    studentGroupDao.insert(link);
                    newPosition++;
                }

                // Every mapped column is written to the student, whatever the link mode. Name and
                // surname are always overwritten, and most optional fields change only when the
                // cell is non-empty.
                for (int j = 0; j < fieldsPositions.size(); j++) {
                    String fieldName = fieldsPositions.get(j).first;
                    String cellContent = currentSheet.getCell(fieldsPositions.get(j).second, i).getContents();
                    if (fieldName.equals(getString(R.string.student_name))) {
                        student.setName(cellContent);
                    } else if (fieldName.equals(getString(R.string.student_surname))) {
                        student.setSurname(cellContent);
                    } else if (fieldName.equals(getString(R.string.student_identShort))) {
                        if (!cellContent.isEmpty()) {
                            student.setIdent(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_email))) {
                        if (!cellContent.isEmpty()) {
                            student.setEmail(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_phone))) {
                        // Unlike the other optional fields, an empty phone cell clears any stored
                        // phone.
                        if (!cellContent.isEmpty()) {
                            student.setPhone(cellContent);
                        } else {
                            student.setPhone(null);
                        }
                    } else if (fieldName.equals(getString(R.string.student_birthday))) {

                        TimeZone gmtTime = TimeZone.getTimeZone("GMT");
                        // The pattern comes from the date-format label chosen on page 2. If no
                        // label matches, the default SimpleDateFormat pattern is used.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
                        if (dateFormat.equals(getResources().getString(R.string.studentImporter_excel_step2_dateFormat_dmy))) {
                            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        } else if (dateFormat.equals(getResources().getString(R.string.studentImporter_excel_step2_dateFormat_mdy))) {
                            simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                        } else if (dateFormat.equals(getResources().getString(R.string.studentImporter_excel_step2_dateFormat_ydm))) {
                            simpleDateFormat = new SimpleDateFormat("yyyy/dd/MM");
                        } else if (dateFormat.equals(getResources().getString(R.string.studentImporter_excel_step2_dateFormat_ymd))) {
                            simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                        }
                        // Dates are parsed in GMT, so a parsed day is not moved by the device time
                        // zone.
                        simpleDateFormat.setTimeZone(gmtTime);
                        try {
                            Cell currencycell = currentSheet.getCell(fieldsPositions.get(j).second, i);
                            // A real date cell is formatted with the device's short date format
                            // and parsed back with the chosen pattern. Text cells are parsed
                            // directly with that pattern.
                            if (currencycell.getType() == CellType.DATE) {
                                DateCell dateCell = (DateCell) currentSheet.getCell(fieldsPositions.get(j).second, i);
                                // getYear and setYear both count from 1900, so the cell's year is
                                // saved here and put back after the parse below.
                                Integer year = dateCell.getDate().getYear();

                                // Compensate the time zone offset of the cell date
                                Integer minutes = dateCell.getDate().getMinutes() + dateCell.getDate().getTimezoneOffset();
                                dateCell.getDate().setMinutes(minutes);

                                String result = DateFormat.getDateFormat(context).format(dateCell.getDate());
                                Date temp = simpleDateFormat.parse(result);
                                temp.setYear(year);

                                student.setBirthday(temp);
                            } else {
                                student.setBirthday(simpleDateFormat.parse(cellContent));
                            }
                        } catch (ParseException e) {
                            // A cell the pattern can't parse leaves the birthday empty instead of
                            // stopping the import.
                            student.setBirthday(null);
                            e.printStackTrace();
                        }
                    } else if (fieldName.equals(getString(R.string.student_Address1))) {
                        if (!cellContent.isEmpty()) {
                            student.setAddress1(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_Address2))) {
                        if (!cellContent.isEmpty()) {
                            student.setAddress2(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_responsible1_name_short))) {
                        if (!cellContent.isEmpty()) {
                            student.setResponsible1Name(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_responsible1_email_short))) {
                        if (!cellContent.isEmpty()) {
                            student.setResponsible1Email(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_responsible1_phone_short))) {
                        if (!cellContent.isEmpty()) {
                            student.setResponsible1Phone(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_responsible2_name_short))) {
                        if (!cellContent.isEmpty()) {
                            student.setResponsible2Name(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_responsible2_email_short))) {
                        if (!cellContent.isEmpty()) {
                            student.setResponsible2Email(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_responsible2_phone_short))) {
                        if (!cellContent.isEmpty()) {
                            student.setResponsible2Phone(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_comments))) {
                        if (!cellContent.isEmpty()) {
                            student.setComments(cellContent);
                        }
                    } else if (fieldName.equals(getString(R.string.student_subgroup))) {
                        // The subgroup is set on this student's link to the group, which exists
                        // because the link was inserted above when it was missing.
                        StudentGroup studentGroup = student.getStudentGroupByGroup(group);
                        if (!cellContent.isEmpty()) {
                            studentGroup.setSubgroup(cellContent);
                        }
                        studentGroupDao.update(studentGroup);
                    }
                }
                // One update per row saves every field set in the loop. Students created in
                // createOrUpdateStudent were inserted blank and get their data here.
                studentDao.update(student);
            }
        }
    }

    /**
     * Finds an existing student by the link options, taking the first match, or inserts a new
     * blank student. With no link option set it always inserts.
     */
    private Student createOrUpdateStudent(StudentDao studentDao, int i) {
        Student student = null;
        String name = getName(i);
        String surname = getSurname(i);
        String identificator = getIdentificator(i);

        QueryBuilder<Student> studentQueryBuilder = studentDao.queryBuilder();
        if (linkSameName && linkSameID) {
            // In combined mode a missing ident column is matched as an empty ident, so name,
            // surname and ident are always compared together.
            if (identificator == null) {
                identificator = "";
            }
            if (name != null && surname != null) {
                studentQueryBuilder.where(StudentDao.Properties.Name.eq(name), StudentDao.Properties.Surname.eq(surname), StudentDao.Properties.Ident.eq(identificator));
                if (studentQueryBuilder.list().size() > 0) {
                    student = studentQueryBuilder.list().get(0);
                }
            }
        } else if (linkSameID) {
            if (identificator != null) {
                studentQueryBuilder.where(StudentDao.Properties.Ident.eq(identificator));
                if (studentQueryBuilder.list().size() > 0) {
                    student = studentQueryBuilder.list().get(0);
                }
            }
        } else if (linkSameName) {
            if (name != null && surname != null) {
                studentQueryBuilder.where(StudentDao.Properties.Name.eq(name), StudentDao.Properties.Surname.eq(surname));
                if (studentQueryBuilder.list().size() > 0) {
                    student = studentQueryBuilder.list().get(0);
                }
            }
        }

        if (student == null) {
            student = new Student();
            studentDao.insert(student);
        }
        return student;
    }

    /**
     * Returns null when no column is mapped to the ident label, and otherwise the cell text, which
     * may be empty.
     */
    private String getIdentificator(int i) {
        String id = null;
        Integer identificatorColumnPos = getIdentColumnPosition();

        if (identificatorColumnPos != null) {
            id = currentSheet.getCell(identificatorColumnPos, i).getContents();
        }
        return id;
    }

    /**
     * If several columns carry the ident label, the last one in the mapping wins.
     */
    private Integer getIdentColumnPosition() {
        Integer identificatorColumnPos = null;
        for (Pair<String, Integer> pair : fieldsPositions) {
            if (pair.first.equals(getString(R.string.student_identShort))) {
                identificatorColumnPos = pair.second;
            }
        }
        return identificatorColumnPos;
    }

    /**
     * Reads from the two compulsory entries; it returns an empty string, never null, when neither
     * carries the surname label.
     */
    private String getSurname(int i) {
        String surname = "";
        ArrayList<Pair<String, Integer>> compulsoryFields = getCompulsoryFields();
        if (compulsoryFields.get(0).first.equals(getString(R.string.student_surname))) {
            surname = currentSheet.getCell(compulsoryFields.get(0).second, i).getContents();
        } else if (compulsoryFields.get(1).first.equals(getString(R.string.student_surname))) {
            surname = currentSheet.getCell(compulsoryFields.get(1).second, i).getContents();
        }
        return surname;
    }

    /**
     * Unlike getSurname this returns null when neither compulsory entry carries the name label,
     * and createOrUpdateStudent then skips the name lookup.
     */
    private String getName(int i) {
        String name = null;
        ArrayList<Pair<String, Integer>> compulsoryFields = getCompulsoryFields();
        if (compulsoryFields.get(0).first.equals(getString(R.string.student_name))) {
            name = currentSheet.getCell(compulsoryFields.get(0).second, i).getContents();
        } else if (compulsoryFields.get(1).first.equals(getString(R.string.student_name))) {
            name = currentSheet.getCell(compulsoryFields.get(1).second, i).getContents();
        }

        return name;
    }

    private Boolean skipPosition(int position) {
        return positionsOmit.contains(position);
    }

    /**
     * Rebuilds positionsOmit from scratch on every Import, marking rows whose name or surname cell
     * is empty or only whitespace. Returns true if any row was marked.
     */
    private Boolean compulsoryFieldsEmpty(ArrayList<Pair<String, Integer>> compulsoryFields) {
        positionsOmit = new ArrayList<>();
        int start = rowsToOmit;
        if (omitFirst)
            start++;
        // offset counts data rows from start, so start plus offset is the absolute sheet row.
        // Example: start 1 and a blank third cell (offset 2) mark row 3.
        int offset = 0;
        for (Pair<String, Integer> pair1 : getColumnCells(compulsoryFields.get(0).second)) {
            if (pair1.first.isEmpty() || pair1.first.trim().isEmpty()) {
                positionsOmit.add(start + offset);
            }
            offset++;
        }
        offset = 0;
        for (Pair<String, Integer> pair2 : getColumnCells(compulsoryFields.get(1).second)) {
            if (pair2.first.isEmpty() || pair2.first.trim().isEmpty()) {
                // The second column adds only rows not already marked, so a row blank in both
                // columns appears once and the count in addStudents stays right.
                if (!positionsOmit.contains(start + offset)) {
                    positionsOmit.add(start + offset);
                }
            }
            offset++;
        }

        return positionsOmit.size() > 0;
    }

    /**
     * Returns the cell texts of one column from the first data row to the last, in row order; each
     * pair carries the column index.
     */
    private ArrayList<Pair<String, Integer>> getColumnCells(Integer column) {
        ArrayList<Pair<String, Integer>> columnElements = new ArrayList<>();
        int start = rowsToOmit;
        if (omitFirst)
            start++;

        for (int i = 0; i < currentSheet.getRows(); i++) {
            if (start <= i) {
                Pair<String, Integer> pair = new Pair<>(currentSheet.getCell(column, i).getContents(), column);
                columnElements.add(pair);
            }
        }

        return columnElements;
    }

    /**
     * Returns the mapping entries labeled name or surname, in mapping order; the getters use
     * entries 0 and 1 by label, not by position.
     */
    private ArrayList<Pair<String, Integer>> getCompulsoryFields() {
        Collection<Pair<String, Integer>> res = Collections2.filter(fieldsPositions, new Predicate<Pair<String, Integer>>() {
            @Override
            public boolean apply(Pair<String, Integer> input) {
                return input.first.equals(getString(R.string.student_name)) || input.first.equals(getString(R.string.student_surname));
            }
        });

        return new ArrayList<>(res);
    }

    /**
     * Looks up the type by the extension only, returning null when none is registered. The file's
     * contents are never read.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Saves a copy of the content into the app cache directory under the given name with the
     * original extension, and returns a file URI so the extension can be read again.
     */
    private Uri createCopyFileToCache(Uri tempUri, String download) {
        String extension = FilenameUtils.getExtension(tempUri.getPath());
        File file = FileManager.savefile(getContext(), tempUri, getActivity().getCacheDir().getPath(), download, extension);

        return Uri.fromFile(file);
    }
}
