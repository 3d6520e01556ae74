/*
 * Lets the user map each column of a jxl Sheet to one student field, using a row of spinners drawn
 * above the sheet view. Two checkboxes choose whether imported rows are linked by identifier or by
 * name. The field names in fields are built once in onCreate, with the default placeholder at
 * index 0, and displayExcel creates one spinner per column, each with its own availability flags.
 * Picking a field in one spinner makes it unavailable in the others and frees the field that
 * spinner held before; the spinner's tag holds its current field name, or null when unmapped.
 * getFields reads those tags back as field and column pairs, and XlsFieldView calls scrollCallback
 * so the spinner row scrolls with the sheet.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.melsavik.adapter.DropdownExcelAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.model.Group;
import com.melsavik.widgets.XlsFieldView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import jxl.Sheet;

public class StudentImportExcelDlgFieldPager extends AdditioFragment implements XlsFieldView.ScrollListener {

    private View rootView;
    private ArrayList<String> fields;
    private Context context;
    /**
     * One entry per sheet column, in column order, so a list index is also the column index that
     * getFields reports. Each flag list has one entry per entry of fields.
     */
    private ArrayList<Pair<Spinner, ArrayList<Boolean>>> spinnerList = new ArrayList<>();
    /**
     * The spinner the user last touched. onItemSelected ignores callbacks from any other spinner,
     * such as the initial selection a Spinner reports after its adapter is set.
     */
    private Spinner currentSpinner;
    private LinearLayout ll_fields;
    private Group group;
    private CheckBox cbLinkIdent;
    private CheckBox cbLinkName;

    public static StudentImportExcelDlgFieldPager newInstance(Group group) {
        StudentImportExcelDlgFieldPager f = new StudentImportExcelDlgFieldPager();
        Bundle args = new Bundle();
        if (group != null) {
            args.putSerializable("Group", group);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * cbLinkIdent and cbLinkName are only looked up in onCreateView when the group and its color
     * are non-null, so both getters need that branch to have run.
     */
    public Boolean getLinkSameID() {
        return cbLinkIdent.isChecked();
    }

    public Boolean getLinkSameName() {
        return cbLinkName.isChecked();
    }

    /**
     * ll_fields is assigned in displayExcel, so this mirrors the sheet's horizontal scroll only
     * after a sheet has been displayed.
     */
    @Override
    public void scrollCallback(int x) {
        ll_fields.scrollTo(x, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }

        // The names come from string resources, so the list is built here, once the fragment is
        // attached.
        fields = loadStudentFeatures();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.pager_student_import_select_fields, container, false);

        if (group != null && group.getRGBColor() != null) {
            TypefaceTextView txtStep3 = (TypefaceTextView) rootView.findViewById(R.id.txt_step3);

            txtStep3.setTextColor(group.getRGBColor());

            TypefaceTextView txtStudentField = (TypefaceTextView) rootView.findViewById(R.id.txt_student_field);

            txtStudentField.setTextColor(group.getRGBColor());

            TypefaceTextView txtLinkedFields = (TypefaceTextView) rootView.findViewById(R.id.txt_linked_fields);

            txtLinkedFields.setTextColor(group.getRGBColor());

            TypefaceTextView txtLinkIdent = (TypefaceTextView) rootView.findViewById(R.id.txt_link_ident);

            txtLinkIdent.setTextColor(group.getRGBColor());

            TypefaceTextView txtLinkName = (TypefaceTextView) rootView.findViewById(R.id.txt_link_name);

            txtLinkName.setTextColor(group.getRGBColor());

            cbLinkIdent = (CheckBox) rootView.findViewById(R.id.cb_link_ident);

            Drawable buttonDrawable = cbLinkIdent.getBackground();

            // mutate keeps the color filter on this checkbox's own drawable instead of on
            // drawables shared with other views.
            buttonDrawable = buttonDrawable.mutate();

            buttonDrawable.setColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY);

            cbLinkName = (CheckBox) rootView.findViewById(R.id.cb_link_name);

            buttonDrawable = cbLinkName.getBackground();

            buttonDrawable = buttonDrawable.mutate();

            buttonDrawable.setColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY);
        }

        return rootView;
    }

    /**
     * The order fixes each field's index, and the adapters and flag lists are indexed the same
     * way. The default placeholder must stay at index 0 because addFieldToSpinners resets a
     * spinner to position 0; there are 17 entries.
     */
    private ArrayList<String> loadStudentFeatures() {

        ArrayList<String> fields = new ArrayList<>();

        fields.add(getResources().getString(R.string.studentImporter_excel_step3_default_field));
        fields.add(getResources().getString(R.string.student_name));
        fields.add(getResources().getString(R.string.student_surname));
        fields.add(getResources().getString(R.string.student_identShort));
        fields.add(getResources().getString(R.string.student_subgroup));
        fields.add(getResources().getString(R.string.student_email));
        fields.add(getResources().getString(R.string.student_phone));
        fields.add(getResources().getString(R.string.student_birthday));
        fields.add(getResources().getString(R.string.student_Address1));
        fields.add(getResources().getString(R.string.student_Address2));
        fields.add(getResources().getString(R.string.student_responsible1_name_short));
        fields.add(getResources().getString(R.string.student_responsible1_email_short));
        fields.add(getResources().getString(R.string.student_responsible1_phone_short));
        fields.add(getResources().getString(R.string.student_responsible2_name_short));
        fields.add(getResources().getString(R.string.student_responsible2_email_short));
        fields.add(getResources().getString(R.string.student_responsible2_phone_short));
        fields.add(getResources().getString(R.string.student_comments));

        return fields;
    }

    /**
     * Every call rebuilds the spinner row from scratch, so any mapping made for an earlier sheet
     * is dropped along with its spinners and tags.
     */
    public void displayExcel(Sheet sheet, Boolean hasTitles, int offset) {

        // this is passed as the ScrollListener, and hasTitles and offset go straight to the sheet
        // view.
        XlsFieldView xlsFieldView = new XlsFieldView(context, hasTitles, offset, this);

        xlsFieldView.setSheet(sheet);

        LinearLayout llContent = (LinearLayout) rootView.findViewById(R.id.tabcontent);

        llContent.removeAllViews();

        spinnerList.clear();

        ll_fields = (LinearLayout) rootView.findViewById(R.id.ll_fields);
        // Resetting the scroll puts the new spinner row back at its left edge.
        ll_fields.scrollTo(0, 0);
        ll_fields.removeAllViews();

        Spinner auxSpinner;
        ArrayList<Boolean> isAvailable;

        for (int i = 0; i < sheet.getColumns(); i++) {

            // Arrays.asList over a new Boolean array gives fields.size() nulls, 17 here, which
            // fill turns into true. Each column gets its own fresh list, so flags are never shared
            // between spinners.
            isAvailable = new ArrayList<>(Arrays.asList(new Boolean[fields.size()]));
            Collections.fill(isAvailable, true);

            auxSpinner = createSpinnerView(isAvailable);

            addSpinnerToList(auxSpinner, isAvailable);

            ll_fields.addView(auxSpinner);
        }

        llContent.addView(xlsFieldView);

        rootView.invalidate();
    }

    private void addSpinnerToList(Spinner auxSpinner, ArrayList<Boolean> isAvailable) {
        Pair<Spinner, ArrayList<Boolean>> entry = new Pair<>(auxSpinner, isAvailable);
        spinnerList.add(entry);
    }

    private Spinner createSpinnerView(ArrayList<Boolean> isAvailable) {

        final Spinner spinner = new Spinner(getContext());
        // setBackground exists only from API 16, so older versions fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            spinner.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.dropdown_selector));
        } else {
            spinner.setBackground(ContextCompat.getDrawable(context, R.drawable.dropdown_selector));
        }
        DropdownExcelAdapter adapter = new DropdownExcelAdapter(getActivity(), R.layout.spinner_item_center, fields, isAvailable);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int horizontalMargin = (int) getResources().getDimension(R.dimen.draggable_item_margin);
        // The width is one sheet column minus both side margins, so the spinner plus its margins
        // spans exactly one column. For example, a 120 px column with 4 px margins gives a 112 px
        // spinner.
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                (int) (getResources().getDimension(R.dimen.import_excel_column_width) - (horizontalMargin * 2)),
                LinearLayout.LayoutParams.WRAP_CONTENT);

        spinnerParams.setMargins(horizontalMargin, horizontalMargin, horizontalMargin, horizontalMargin);

        spinner.setLayoutParams(spinnerParams);
        spinner.setGravity(Gravity.CENTER);

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false records the spinner without consuming the touch, so the dropdown
                // still opens.
                currentSpinner = spinner;
                return false;
            }
        });

        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                        if (currentSpinner == spinner) {

                            String defaultField = getResources().getString(R.string.studentImporter_excel_step3_default_field);

                            if (defaultField.equals(spinner.getSelectedItem())) {
                                // back to default: make the previous field available again
                                if (spinner.getTag() != null) {
                                    // Clearing the tag marks this column as unmapped, which
                                    // getFields relies on.
                                    String removedField = (String) spinner.getTag();
                                    spinner.setTag(null);
                                    addFieldToSpinners(spinner, removedField);
                                }
                            } else {
                                // field chosen: hide it from the other spinners
                                if (spinner.getTag() == null) {
                                    String removeField = (String) spinner.getAdapter().getItem(position);
                                    spinner.setTag(removeField);
                                    removeFieldToSpinners(spinner, removeField);
                                } else {
                                    // Switching fields swaps them. If a column holding Name picks
                                    // Email, Name becomes available again in the other spinners,
                                    // Email is hidden from them, and the tag becomes Email.
                                    String removeField = (String) spinner.getAdapter().getItem(position);
                                    String addField = (String) spinner.getTag();
                                    addFieldToSpinners(spinner, addField);
                                    removeFieldToSpinners(spinner, removeField);
                                    spinner.setTag(removeField);
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

        return spinner;
    }

    /**
     * The field name is turned into its index in fields. Every other spinner's flag at that index
     * goes false, while the changed spinner's adapter is given that index as its own position.
     */
    private void removeFieldToSpinners(Spinner currentSp, String removeField) {
        for (int i = 0; i < spinnerList.size(); i++) {
            Spinner spinner = spinnerList.get(i).first;
            DropdownExcelAdapter adapter = (DropdownExcelAdapter) spinner.getAdapter();
            int value = fields.indexOf(removeField);
            if (currentSp != spinner) {
                adapter.updateFields(value, false);
            } else {
                adapter.setGlobalPosition(value);
            }
        }
    }

    /**
     * Mirrors removeFieldToSpinners: the other spinners get the field's flag back as true, and the
     * changed spinner's adapter is set to position 0, the default placeholder.
     */
    private void addFieldToSpinners(Spinner currentSp, String addField) {

        for (int i = 0; i < spinnerList.size(); i++) {
            Spinner spinner = spinnerList.get(i).first;
            DropdownExcelAdapter adapter = (DropdownExcelAdapter) spinner.getAdapter();
            int value = fields.indexOf(addField);
            if (currentSp != spinner) {
                adapter.updateFields(value, true);
            } else {
                adapter.setGlobalPosition(0);
            }
        }
    }

    /**
     * A spinner moved back to the default has its tag cleared, so every tagged spinner names a
     * chosen field. For example, with three columns where only column 1 maps to Email, the result
     * is a single pair of Email and 1.
     */
    public ArrayList<Pair<String, Integer>> getFields() {
        ArrayList<Pair<String, Integer>> selectedFields = new ArrayList<>();

        for (int i = 0; i < spinnerList.size(); i++) {

            Spinner spinner = spinnerList.get(i).first;

            if (spinner.getTag() != null && spinner.getTag() != getString(R.string.studentImporter_excel_step3_default_field)) {
                String field = spinner.getTag().toString();
                Pair<String, Integer> entry = new Pair<>(field, i);
                selectedFields.add(entry);
            }
        }

        return selectedFields;
    }
}
