/*
 * Shows a dialog for entering or clearing a single cell value for a mark type that takes either
 * free text or a number, and reports the outcome to the target fragment through onActivityResult.
 * The group, column value and mark type go into the arguments in newInstance and are read back in
 * onCreate. onCreateView then binds the views and sets up either a text field or a numpad display
 * before tinting the buttons. The isNumeric flag is set once in initializeViews and later decides
 * which view ok reads and which sizing routine onResume and onConfigurationChanged call. The
 * mResultSent flag links ok and nothing to onDismiss, so the target gets a cancelled result only
 * when no OK result was delivered.
 */
package com.melsavik.dialog.magicbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.component.MagicBoxColumnValue;
import com.melsavik.custom.keyboardnumber.KeyboardNumberKeyListener;
import com.melsavik.custom.keyboardnumber.KeyboardNumberPad;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.widgets.NumpadView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MagicBoxMarkTypeOpenTypeDlgFragment extends CustomDialogFragment {

    private TypefaceTextView txtStudent;
    private TypefaceTextView txtColumn;
    private EditText etOpen;
    private RelativeLayout rlOpenNumpad;
    private TextView tvOpenNumpad;
    private NumpadView numpadView;
    private TypefaceTextView txtOk;
    private TypefaceTextView txtNothing;
    private RelativeLayout rlComment;
    private TypefaceTextView txtComment;
    private View viewLine;

    private View rootView;
    private Context context;
    private Group group;
    private MagicBoxColumnValue columnValue;
    private MarkType markType;
    private String value;
    /**
     * Initial numeric value of the cell, copied from columnValue in onCreateView; null means the
     * cell has no number yet.
     */
    private Double numericValue;
    /**
     * Set to true just before an OK result is delivered, so onDismiss does not send a second,
     * cancelled result for the same dialog.
     */
    private Boolean mResultSent = false;

    private MagicBoxMarkTypeOpenTypeDlgFragment self = this;
    /**
     * Stays false when markType is null or is neither open type, so the text layout is the
     * default.
     */
    private boolean isNumeric = false;

    public static MagicBoxMarkTypeOpenTypeDlgFragment newInstance(Group group, MagicBoxColumnValue columnValue, MarkType markType) {
        MagicBoxMarkTypeOpenTypeDlgFragment frag = new MagicBoxMarkTypeOpenTypeDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putSerializable("MagicBoxColumnValue", columnValue);
        args.putSerializable("MarkType", markType);
        args.putBoolean("jumpToNextStudent", false);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 0);

        // Each argument is read only if present, and a missing one leaves its field null.
        // columnValue must be supplied, because onCreateView reads from it without a null check.
        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }
        if (getArguments() != null && getArguments().containsKey("MagicBoxColumnValue")) {
            columnValue = (MagicBoxColumnValue) getArguments().getSerializable("MagicBoxColumnValue");
        }
        if (getArguments() != null && getArguments().containsKey("MarkType")) {
            markType = (MarkType) getArguments().getSerializable("MarkType");
        }

        // Firebase crashlytics
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("MagicBoxMarkTypeOpenTypeDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Set dialog to no title and transparent background
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The application context is kept for color lookups and the input method service, so it
        // stays usable beyond this fragment's view.
        context = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.dlgfragment_mark_type_open_type, container, false);

        // The starting values are read before initializeViews, which uses them to pre-fill the
        // input.
        value = columnValue.getTextValue();
        numericValue = columnValue.getNumericValue();

        // The order matters: initializeViews and setColorToViews use the view fields that
        // bindViews assigns.
        bindViews();
        initializeViews();
        setColorToViews();
        return rootView;
    }

    private void bindViews() {
        txtStudent = rootView.findViewById(R.id.txt_student);
        txtColumn = rootView.findViewById(R.id.txt_column);
        etOpen = rootView.findViewById(R.id.et_open);
        numpadView = rootView.findViewById(R.id.numpad);
        rlOpenNumpad = rootView.findViewById(R.id.ll_open_numpad);
        tvOpenNumpad = rootView.findViewById(R.id.tv_open_numpad);
        txtOk = rootView.findViewById(R.id.txt_ok);
        txtNothing = rootView.findViewById(R.id.txt_nothing);
        rlComment = rootView.findViewById(R.id.rl_comment);
        viewLine = rootView.findViewById(R.id.view_comment_divider);
        txtComment = rootView.findViewById(R.id.txt_comment);
    }

    private void initializeViews() {
        txtStudent.setVisibility(View.GONE);
        txtColumn.setVisibility(View.GONE);

        // Type 2 is open text, type 5 is open numeric
        if (markType != null && markType.getType().equals(MarkType.MARK_TYPE_OPEN_TEXT_TYPE)) {
            isNumeric = false;
        } else if (markType != null && markType.getType().equals(MarkType.MARK_TYPE_OPEN_NUMBER_TYPE)) {
            isNumeric = true;
        }

        // In numeric mode every numpad key press copies the numpad's full text into both etOpen
        // and tvOpenNumpad. ok reads tvOpenNumpad, so this listener is what carries numpad input
        // into the result.
        numpadView.setImplementsKeyListener(new KeyboardNumberKeyListener() {
            @Override
            public void beforeKeyPressed(KeyboardNumberPad keyboardNumberPad, String textValue, String keyPressedValue) {
            }

            @Override
            public void afterKeyPressed(KeyboardNumberPad keyboardNumberPad, String textValue) {
                if (isNumeric) {
                    etOpen.setText(textValue);
                    tvOpenNumpad.setText(textValue);
                }
            }

            @Override
            public void onTextChanged(KeyboardNumberPad keyboardNumberPad, String textValue, String oldValue, String newValue) {
            }
        });

        // Defaults to empty so a cell with no prior value opens with a blank input.
        String textToSet = "";
        if (!isNumeric) {
            rlOpenNumpad.setVisibility(View.GONE);
            etOpen.setVisibility(View.VISIBLE);
            etOpen.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            etOpen = rootView.findViewById(R.id.et_open);
            InputFilter[] filterArray = new InputFilter[1];
            // Caps open text at 1024 characters; setFilters replaces any filters already on the
            // field.
            filterArray[0] = new InputFilter.LengthFilter(1024);

            etOpen.setFilters(filterArray);
            if (!TextUtils.isEmpty(value)) {
                textToSet = value;
                etOpen.setText(textToSet);
            } else {
                etOpen.setText(textToSet);
            }
        } else {
            rlOpenNumpad.setVisibility(View.VISIBLE);
            etOpen.setVisibility(View.GONE);
            etOpen.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            if (numericValue != null) {
                // String concatenation uses Double.toString, so a stored 7.0 is shown as "7.0" and
                // 7.5 as "7.5".
                textToSet = numericValue + "";
            }
            etOpen.setText(textToSet);
            tvOpenNumpad.setText(textToSet);
        }

        // Debounced so rapid repeat taps within the configured interval do not deliver the result
        // twice.
        txtOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                ok();
            }
        });

        txtNothing.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                nothing();
            }
        });

        etOpen.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting defers the keyboard request until after the current focus change has
                // been processed by the view.
                etOpen.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etOpen, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        etOpen.requestFocus();

        // The comment panel appears only for a non-empty comment. The scrolling movement method
        // lets long text scroll inside the TextView, and making it non-focusable keeps focus on
        // the input field.
        if (columnValue.getComment() != null && !columnValue.getComment().isEmpty()) {
            rlComment.setVisibility(View.VISIBLE);
            txtComment.setText(columnValue.getComment());
            txtComment.setMovementMethod(new ScrollingMovementMethod());
            txtComment.setFocusable(false);
        } else {
            rlComment.setVisibility(View.GONE);
        }
    }

    private void setColorToViews() {
        // Falls back to the app's red when no group was passed; otherwise the group's own color
        // tints the buttons and divider.
        int colorGroup = ContextCompat.getColor(context, R.color.additio_red);
        if (group != null) {
            colorGroup = group.getRGBColor();
        }

        txtOk.setTextColor(colorGroup);
        txtNothing.setTextColor(colorGroup);
        viewLine.setBackgroundColor(colorGroup);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sizing runs on every resume so that the dialog window, which exists by now, gets the
        // dimensions for its mode.
        if (!isNumeric) {
            setOpenMarkTypeDialogDimensions();
        } else {
            setOpenNumericMarkTypeDialogDimensions();
        }
    }

    //To detect screen rotation.
    @Override
    public void onConfigurationChanged(Configuration newHonfig) {
        super.onConfigurationChanged(newHonfig);
        AppCommons appCommons;
        appCommons = (AppCommons) context.getApplicationContext();
        // On rotation only non-tablet devices are resized; tablets keep the size applied in
        // onResume.
        if (!appCommons.getIsTablet()) {
            if (!isNumeric) {
                setOpenMarkTypeDialogDimensions();
            } else {
                setOpenNumericMarkTypeDialogDimensions();
            }
        }
    }

    /**
     * Reads the input for the current mode and maps it into a result bundle keyed by mark type,
     * then either delivers RESULT_OK and closes or shows a warning and stays open.
     */
    private void ok() {
        boolean warning = false;
        Bundle bundle = new Bundle();
        // This local shadows the field of the same name, which still holds the value the dialog
        // opened with.
        String value = "";

        if (!isNumeric) {
            value = etOpen.getText().toString();
        } else {
            value = tvOpenNumpad.getText().toString();
        }

        // An empty input returns without sending anything, and the dialog stays open.
        if (TextUtils.isEmpty(value)) {
            return;
        }

        // Open text is passed through unchanged as "value". Each numeric-style type is checked and
        // converted into "numericValue", and a failed check sets warning. A type not listed adds
        // nothing here, so only the column value is returned.
        switch (markType.getType()) {
            case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                bundle.putString("value", value);
                break;
            case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                warning = !Helper.validateStringToDouble(value);
                bundle.putDouble("numericValue", Helper.convertStringToDouble(value));
                break;
            case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
                warning = !Helper.validateStringToDouble(value);
                bundle.putDouble("numericValue", Helper.convertStringToDouble(value));
                break;
            case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
                warning = !Helper.validateStringToDouble(value);
                bundle.putDouble("numericValue", Helper.convertStringToDouble(value));
                break;
            case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
                warning = !Helper.validateStringToDouble(value);
                bundle.putDouble("numericValue", Helper.convertStringToDouble(value));
                break;
            case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
                warning = !Helper.validateStringToDouble(value);
                bundle.putDouble("numericValue", Helper.convertStringToDouble(value));
                break;
        }
        bundle.putSerializable("MagicBoxColumnValue", columnValue);

        if (!warning) {
            hideKeyboard();
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // The caller must have set a target fragment; the result is handed to it directly
            // instead of through the activity.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            // Set before dismiss, because dismissal triggers onDismiss, which checks this flag.
            mResultSent = true;

            this.dismiss();
        } else {
            // On invalid numeric input an alert is shown and mResultSent stays false, so the user
            // can correct the value or dismiss the dialog.
            CustomAlertDialog alertDialog = new CustomAlertDialog(self, null);
            String textTitle = getString(R.string.alert);
            String textDescription = getString(R.string.marktype_value_incorrect);
            alertDialog.showWarningDialog(textTitle, textDescription);
        }
    }

    /**
     * Clears the cell. It sends RESULT_OK with a null value, and for open numeric types it also
     * sets a "nothing" flag, so the target can tell a deliberate clear from a missing value.
     */
    private void nothing() {
        hideKeyboard();
        Bundle bundle = new Bundle();

        switch (markType.getType()) {
            case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                bundle.putString("value", null);
                break;
            case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                bundle.putString("numericValue", null);
                bundle.putBoolean("nothing", true);
                break;
        }
        bundle.putSerializable("MagicBoxColumnValue", columnValue);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        mResultSent = true;

        this.dismiss();
    }

    /**
     * Any dismissal that did not go through ok or nothing, such as back or an outside touch,
     * reports RESULT_CANCELED. The column value is included when present so the target can
     * identify the cell.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hand the event to the parent if still interested and hasn't been handled
        if (!mResultSent) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            if (columnValue != null) {
                bundle.putSerializable("MagicBoxColumnValue", columnValue);
            }
            intent.putExtras(bundle);

            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
        }
        super.onDismiss(dialog);
    }

    /**
     * Uses the root view's window token to close the soft keyboard before the dialog goes away.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }
}
