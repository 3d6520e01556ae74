/*
 * Presents an editor dialog for a planning unit whose only editable value is its start date; it is
 * used both to create a unit and to edit or delete an existing one. The unit arrives serialized in
 * the arguments. onCreateView binds the views, wires the listeners, and either opens the date
 * picker for a new unit or shows the stored date. A picked date returns from DatePickerDlgFragment
 * through onActivityResult and marks the dialog changed. Save runs the validator and, on success,
 * stores the unit and reports it to the target fragment. Delete and a cancel with changes both
 * confirm through a CustomAlertDialog first. Results go to getTargetFragment, so the caller must
 * set a target before showing.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.PlanningUnit;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class PlanningUnitDlgFragment extends CustomDialogFragment implements
        Validator.ValidationListener {

    /**
     * Application context, set in onCreateView. It is used for DAO access, the tablet check and
     * the input method service.
     */
    private Context mContext;
    /**
     * Unit being edited, read from the arguments in onCreate. A null id means a new unit.
     */
    private PlanningUnit mUnit;
    /**
     * Set only when a date arrives from the picker. While it is true, cancel asks for confirmation
     * before closing.
     */
    private boolean hasChanges = false;

    @BindView(R.id.txt_title)
    TextView tvTitle;

    @BindView(R.id.txt_save)
    TypefaceTextView tvSave;

    @BindView(R.id.txt_cancel)
    View tvCancel;

    @BindView(R.id.txt_delete)
    View tvDelete;

    @BindView(R.id.txt_startdate)
    TypefaceTextView tvStartDate;

    /**
     * The validator rejects save while this field is empty. The field is made non-focusable, so
     * its text changes only through the picker.
     */
    @NotEmpty
    @BindView(R.id.et_startdate)
    EditText etStartDate;

    private Validator validator;

    /**
     * Reference to this fragment for use inside anonymous listeners, where this would mean the
     * listener.
     */
    private PlanningUnitDlgFragment self = this;

    /**
     * Empty constructor as per the Fragment documentation
     */
    public PlanningUnitDlgFragment() {
    }

    /**
     * Creates a new instance of this dialog fragment
     *
     * @return A new instance of PlanningUnitDlgFragment for a new unit.
     */
    public static PlanningUnitDlgFragment newInstance() {
        PlanningUnit e = new PlanningUnit();
        return newInstance(e);
    }

    /**
     * Stores the unit under the key onCreate requires; without that key onCreate throws an Error.
     */
    public static PlanningUnitDlgFragment newInstance(PlanningUnit unit) {
        PlanningUnitDlgFragment f = new PlanningUnitDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("PlanningUnit", unit);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default dialog theme for the normal style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);

        if (getArguments() != null
                && getArguments().containsKey("PlanningUnit")) {
            mUnit = (PlanningUnit) getArguments().getSerializable("PlanningUnit");
        } else {
            throw new Error("PlanningUnit" + " not defined");
        }

        // validator
        validator = new Validator(this);
        // The validator checks this fragment's annotated fields, here etStartDate, and calls back
        // onValidationSucceeded or onValidationFailed.
        validator.setValidationListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Window features must be requested before the dialog's content is set, which is why this
        // runs at the very start of onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

        mContext = getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.dlgfragment_planningunit_editor, container, false);
        ButterKnife.bind(this, view);

        // For a new unit, performClick on the date field, once the listeners are wired, opens the
        // picker straight away. For an existing unit, the stored start date is shown instead.
        if (mUnit.getId() == null) {
            tvTitle.setText(getString(R.string.planning_new_unit));
            initializeViews();
            etStartDate.performClick();
        } else {
            tvTitle.setText(getString(R.string.planningUnit_edit_title));
            initializeViews();
            updateViewFromModel(savedInstanceState);
        }

        return view;
    }

    private void initializeViews() {

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // The save label and the start-date label take the unit's group color.
        tvSave.setTextColor(mUnit.getGroup().getRGBColor());
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check validity of model's data
                validator.validate();
            }
        });

        // Delete is shown only for units that already have an id, because a new unit has nothing
        // stored to remove.
        tvDelete.setVisibility(mUnit.getId() != null ? View.VISIBLE
                : View.GONE);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        if (option == DialogInterface.BUTTON_POSITIVE) {

                            // On confirm, the unit is deleted through its DAO and returned to the
                            // target with result code 23 instead of RESULT_OK, letting the target
                            // tell a deletion from a save.
                            mUnit.getDao(mContext).delete(mUnit);

                            // Set deleted result
                            Intent intent = new Intent();
                            Bundle extras = new Bundle();
                            extras.putSerializable("PlanningUnit", mUnit);
                            intent.putExtras(extras);

                            getTargetFragment().onActivityResult(
                                    getTargetRequestCode(),
                                    23, intent);
                            dismiss();
                        }
                    }
                };

                CustomAlertDialog dialog = new CustomAlertDialog(self, listener);
                dialog.showConfirmDialog(getString(R.string.alert), getString(R.string.planningSection_delete_message));

            }
        });

        tvStartDate.setTextColor(mUnit.getGroup().getRGBColor());

        etStartDate.setFocusable(false);
        // Clicks closer together than the configured interval are ignored, so quick taps do not
        // open several pickers. The field text is parsed in the device date format to seed the
        // picker; if it is empty or does not parse, the picker starts at the current time.
        etStartDate.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                Date date = new Date();
                java.text.DateFormat dateFormat = android.text.format.DateFormat
                        .getDateFormat(getActivity());
                try {
                    date = dateFormat.parse(etStartDate.getText().toString());
                } catch (Exception e) {
                }

                DialogFragment dateDialog = DatePickerDlgFragment
                        .newInstance(date);
                // Request code 109 must match the case handled in onActivityResult.
                dateDialog.setTargetFragment(PlanningUnitDlgFragment.this, 109);
                dateDialog.show(getFragmentManager(), "datePicker");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        // Only request 109 is handled. The date arrives under the Date extra, is formatted with
        // the same device format used for parsing, and marks the dialog changed. A null intent or
        // a missing extra leaves both the field and hasChanges as they were.
        switch (requestCode) {
            case 109:  // DatePicker
                if (result != null && result.getExtras() != null
                        && result.getExtras().containsKey("Date")) {
                    Date date = (Date) result.getExtras().get("Date");
                    java.text.DateFormat dateFormat = android.text.format.DateFormat
                            .getDateFormat(getActivity());
                    etStartDate.setText(dateFormat.format(date));
                    hasChanges = true;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {

                // Back is consumed on both key down and key up, so the dialog never closes
                // directly. On key down it goes through cancel, which may ask before discarding
                // changes.
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        self.cancel();
                    }
                    return true;
                }
                return false;
            }
        });
        return d;
    }

    @Override
    public void onResume() {
        super.onResume();

        // planningunit dialog measure and position
        setPlanningUnitDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only resize on phones
        if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            setPlanningUnitDialogDimensions();
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Needed to maintain dialog during orientation changes
            if (getRetainInstance())
                getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public Boolean hasChanges() {
        return hasChanges;
    }

    public void cancel() {
        // Dismisses at once when nothing changed. Otherwise it asks for confirmation and dismisses
        // only on the positive button, leaving the dialog open on any other choice.
        if (hasChanges()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int option) {
                    if (option == DialogInterface.BUTTON_POSITIVE) {
                        dismiss();
                    }
                }
            };

            CustomAlertDialog dialog = new CustomAlertDialog(this, listener);
            dialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
        } else {
            dismiss();
        }
    }

    private void hideKeyboard() {
        // Hides the soft keyboard attached to the date field's window.
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etStartDate.getWindowToken(), 0);
    }

    private void updateViewFromModel(Bundle savedInstanceState) {

        // savedInstanceState is not read. The text always comes from the unit's start date, in the
        // device date format.
        java.text.DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(getActivity());
        Date date = mUnit.getStartDate();
        etStartDate.setText(dateFormat.format(date));
    }

    private void updateModelFromView() {
        // Parses with the same format used for display. If parsing fails, the stack trace is
        // printed and the unit keeps its previous start date.
        java.text.DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(getActivity());
        try {
            Date date = dateFormat.parse(etStartDate.getText().toString());

            mUnit.setStartDate(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onValidationSucceeded() {

        // Runs only after the NotEmpty check passes. insertOrReplace lets one path handle both new
        // and existing units, and the target receives the unit with RESULT_OK before the dialog
        // closes.
        updateModelFromView();
        mUnit.getDao(mContext).insertOrReplace(mUnit);

        // Set OK result
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable("PlanningUnit", mUnit);
        intent.putExtras(extras);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();

    }

    /**
     * Nothing is done here, so after a failed check the dialog simply stays open.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
    }

}
