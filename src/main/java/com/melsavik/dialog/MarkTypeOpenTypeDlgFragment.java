/*
 * Shows a dialog for entering one free-text or numeric mark, either for a student's cell
 * (ColumnValue), for a column's default (ColumnConfig) or for a bare MarkType, and reports the
 * outcome to its target fragment through onActivityResult. A newInstance factory packs the inputs
 * into the arguments Bundle. onCreate unpacks them into fields, onCreateView chooses between a
 * text field and a numpad and wires the buttons, and onResume sizes the window. Every result
 * Bundle is a copy of the stored arguments with value, numericValue, nothing and jumpToNextStudent
 * added. mResultSent keeps onDismiss from also sending RESULT_CANCELED after ok or nothing has
 * already answered.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.keyboardnumber.KeyboardNumberKeyListener;
import com.melsavik.custom.keyboardnumber.KeyboardNumberPad;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.MarkType;
import com.melsavik.widgets.NumpadView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The Class MarkTypeOpenTypeDlgFragment.
 */
public class MarkTypeOpenTypeDlgFragment extends CustomDialogFragment {

    /**
     * The context.
     */
    private Context context;

    /**
     * The self.
     */
    private MarkTypeOpenTypeDlgFragment self = this;

    /**
     * The value.
     */
    private String value;

    /**
     * The column value.
     */
    private ColumnValue columnValue;

    /**
     * The column config.
     */
    private ColumnConfig columnConfig;

    /**
     * Decides whether the dialog edits text or a number and which result key ok fills; it comes
     * from the MarkType argument, but onCreate overwrites it from a ColumnValue's or
     * ColumnConfig's column.
     */
    private MarkType markType;

    /**
     * The numeric value.
     */
    private Double numericValue;

    /**
     * The root view.
     */
    private View rootView;

    /**
     * The args.
     */
    private Bundle args;

    /**
     * The m result sent.
     */
    private Boolean mResultSent = false;

    /**
     * The et open.
     */
    private EditText etOpen;

    /**
     * Jump-to-next-student checkbox; ok and nothing always report its checked state as
     * jumpToNextStudent, even when its row stays hidden.
     */
    private CheckBox cbJumpStudent;

    /**
     * Initial checked state from the jumpToNextStudent argument; it is applied to cbJumpStudent
     * only when the jump row is shown.
     */
    private Boolean jumpToNextStudent = false;

    /**
     * The rl open numpad.
     */
    private RelativeLayout rlOpenNumpad;

    /**
     * The tv open numpad.
     */
    private TextView tvOpenNumpad;

    /**
     * Is numeric.
     */
    private boolean isNumeric = false;

    /**
     * New instance.
     *
     * @param type the type
     * @return the mark type open type dlg fragment
     */
    public static MarkTypeOpenTypeDlgFragment newInstance(MarkType type) {
        // Delegates with an empty string, so the arguments always hold a value key and onCreate
        // sets value to empty text.
        return newInstance(type, "");
    }

    /**
     * New instance.
     *
     * @param type   the type
     * @param mValue the m value
     * @return the mark type open type dlg fragment
     */
    public static MarkTypeOpenTypeDlgFragment newInstance(MarkType type, String mValue) {
        // Stores the mark type and, when not null, the initial text under value; a null mValue
        // simply leaves the key out.
        MarkTypeOpenTypeDlgFragment fragment = new MarkTypeOpenTypeDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("MarkType", type);
        if (mValue != null) {
            args.putString("value", mValue);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * For editing a column's default: onCreate takes the mark type, text and number from this
     * ColumnConfig, and the dialog then hides the jump row and colors its buttons with the column
     * tab's group.
     */
    public static MarkTypeOpenTypeDlgFragment newInstance(ColumnConfig columnConfig) {
        MarkTypeOpenTypeDlgFragment fragment = new MarkTypeOpenTypeDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("ColumnConfig", columnConfig);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores the initial number under numericValue, omitted when null.
     */
    public static MarkTypeOpenTypeDlgFragment newInstance(MarkType type, Double mValue) {
        MarkTypeOpenTypeDlgFragment fragment = new MarkTypeOpenTypeDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("MarkType", type);
        if (mValue != null) {
            args.putDouble("numericValue", mValue);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * New instance.
     *
     * @param columnValue the column value
     * @return the mark type open type dlg fragment
     */
    public static MarkTypeOpenTypeDlgFragment newInstance(ColumnValue columnValue) {
        return newInstance(columnValue, false);
    }

    /**
     * Stores the student cell and the initial jump state; onCreate later replaces markType, value
     * and numericValue with the cell's own column type and stored values.
     */
    public static MarkTypeOpenTypeDlgFragment newInstance(ColumnValue columnValue, Boolean jumpToNextStudent) {
        MarkTypeOpenTypeDlgFragment fragment = new MarkTypeOpenTypeDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("ColumnValue", columnValue);
        args.putBoolean("jumpToNextStudent", jumpToNextStudent);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * New instance.
     *
     * @param oldBundle the old bundle
     * @return the mark type open type dlg fragment
     */
    public static MarkTypeOpenTypeDlgFragment newInstance(Bundle oldBundle, Double mValue) {
        MarkTypeOpenTypeDlgFragment fragment = new MarkTypeOpenTypeDlgFragment();
        // The caller's Bundle itself becomes the arguments and receives numericValue, so its
        // earlier keys such as MarkType or ColumnValue drive onCreate again, and the caller's
        // Bundle holds the added key too.
        Bundle args = oldBundle;

        if (mValue != null) {
            args.putDouble("numericValue", mValue);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * New instance.
     *
     * @param oldBundle the old bundle
     * @return the mark type open type dlg fragment
     */
    public static MarkTypeOpenTypeDlgFragment newInstance(Bundle oldBundle, String mValue) {
        MarkTypeOpenTypeDlgFragment fragment = new MarkTypeOpenTypeDlgFragment();
        // As above, but adds the text under value into the caller's own Bundle.
        Bundle args = oldBundle;

        if (mValue != null) {
            args.putString("value", mValue);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Unpacks the arguments in a fixed order so later sources win: plain value and
        // numericValue come first, then a ColumnValue overrides markType, value and numericValue
        // with its column type and stored values, and a ColumnConfig last overrides all three with
        // the column defaults.
        super.onCreate(savedInstanceState);

        // Theme 0 keeps the default dialog theme for the normal style.
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("MarkType")) {
            markType = (MarkType) getArguments().getSerializable("MarkType");
        }

        if (getArguments() != null && getArguments().containsKey("value")) {
            value = getArguments().getString("value");
        }

        if (getArguments() != null && getArguments().containsKey("numericValue")) {
            numericValue = getArguments().getDouble("numericValue");
        }

        if (getArguments() != null && getArguments().containsKey("ColumnValue")) {
            columnValue = (ColumnValue) getArguments().getSerializable("ColumnValue");
            // The cell's column mark type replaces any MarkType argument.
            markType = columnValue.getColumnConfig().getMarkType();

            value = columnValue.getTextValue();
            numericValue = columnValue.getNumericValue();
        }

        if (getArguments() != null && getArguments().containsKey("jumpToNextStudent")) {
            jumpToNextStudent = getArguments().getBoolean("jumpToNextStudent");
        }

        if (getArguments() != null && getArguments().containsKey("ColumnConfig")) {
            columnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
            markType = columnConfig.getMarkType();

            value = columnConfig.getDefaultValue();
            numericValue = columnConfig.getDefaultNumericValue();
        }

        // Kept so ok, nothing and onDismiss can build their result Bundles as copies of the
        // original arguments; an empty Bundle is used when none were set.
        args = (getArguments() != null) ? getArguments() : new Bundle();

        // Leaves a crash-log breadcrumb naming this dialog, except in development builds.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("MarkTypeOpenTypeDlgFragment");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before the content is attached to the window; the fully transparent
        // ColorDrawable leaves all visible background to the inflated layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The application context is used later for resources, the input method service and the
        // AppCommons session.
        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.dlgfragment_mark_type_open_type, container, false);

        TypefaceTextView txtStudent = (TypefaceTextView) rootView.findViewById(R.id.txt_student);

        // The student's name is shown only when editing a student cell; otherwise the label is
        // removed from the layout.
        if (columnValue != null && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getStudent() != null) {
            txtStudent.setText(columnValue.getStudentGroup().getStudent().getFullName(((AppCommons) context.getApplicationContext()).getDaoSession()));
        } else {
            txtStudent.setVisibility(View.GONE);
        }

        TypefaceTextView txtColumn = (TypefaceTextView) rootView.findViewById(R.id.txt_column);

        // The column title comes from the cell's column first, then from the edited ColumnConfig;
        // otherwise the label is hidden.
        if (columnValue != null && columnValue.getColumnConfig() != null && columnValue.getColumnConfig().getTitle() != null) {
            txtColumn.setText(columnValue.getColumnConfig().getTitle());

        } else if (columnConfig != null && columnConfig.getTitle() != null) {
            txtColumn.setText(columnConfig.getTitle());

        } else {
            txtColumn.setVisibility(View.GONE);
        }

        etOpen = (EditText) rootView.findViewById(R.id.et_open);

        // Student cells accept up to 1024 characters; defaults and bare mark types are limited to
        // 255.
        if (columnValue != null) {
            etOpen.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024)});
        } else {
            etOpen.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        }
        rlOpenNumpad = (RelativeLayout) rootView.findViewById(R.id.ll_open_numpad);
        tvOpenNumpad = (TextView) rootView.findViewById(R.id.tv_open_numpad);

        // Picks the mode. Open text and open number types decide directly. Any other cell is
        // numeric, starting at 0 when it has no number. With neither, a present numericValue means
        // numeric and a present value means text, and if both are null the mode stays text.
        if (markType != null && markType.getType().equals(MarkType.MARK_TYPE_OPEN_TEXT_TYPE)) {
            isNumeric = false;

        } else if (markType != null && markType.getType().equals(MarkType.MARK_TYPE_OPEN_NUMBER_TYPE)) {
            isNumeric = true;

        } else if (columnValue != null) {
            isNumeric = true;

            if (numericValue == null) {
                numericValue = 0D;
            }

            // Calculated columns keep their result as text, so the number shown is parsed from
            // that text by Helper; a missing text gives 0.
            if (columnValue.getColumnConfig() != null && columnValue.getColumnConfig().getIsCalculatedColumn() != null
                    && columnValue.getColumnConfig().getIsCalculatedColumn()) {
                numericValue = ((columnValue.getTextValue() != null) ? Helper.convertStringToDoubleWithNulls(columnValue.getTextValue()) : 0D);
            }

        } else if (numericValue != null) {
            isNumeric = true;

        } else if (value != null) {
            isNumeric = false;
        }

        // The numpad owns the typed string; in numeric mode each key copies the full text into
        // both the hidden EditText and the visible numpad label, which ok reads.
        final NumpadView numpad = (NumpadView) rootView.findViewById(R.id.numpad);
        numpad.setImplementsKeyListener(new KeyboardNumberKeyListener() {

            @Override
            public void beforeKeyPressed(KeyboardNumberPad numberPad, String key, String text) {


            }

            @Override
            public void afterKeyPressed(KeyboardNumberPad numberPad, String text) {
                if (isNumeric) {
                    etOpen.setText(text);
                    tvOpenNumpad.setText(text);
                }
            }

            @Override
            public void onTextChanged(KeyboardNumberPad numberPad, String key, String oldText, String text) {


            }
        });

        // Negative lateral margins to compensate the numpad key padding
        RelativeLayout.LayoutParams me = (RelativeLayout.LayoutParams) numpad.getLayoutParams();
        // getDimension returns pixels as a float and the cast truncates toward zero, so a padding
        // of 8.6 px gives a margin of -8 on each side.
        me.setMargins((int) -context.getResources().getDimension(R.dimen.numpad_key_padding), 0, (int) -context.getResources().getDimension(R.dimen.numpad_key_padding), 0);

        // Text mode shows only the EditText, with sentence capitalization; numeric mode hides it
        // behind the numpad label but still gives it a signed decimal input type.
        if (!isNumeric) {

            rlOpenNumpad.setVisibility(View.GONE);
            etOpen.setVisibility(View.VISIBLE);
            etOpen.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            // Null and empty text both leave an empty field.
            if (value != null && !value.isEmpty()) {
                etOpen.setText(value);

            } else {
                etOpen.setText("");
            }
        } else {
            rlOpenNumpad.setVisibility(View.VISIBLE);
            etOpen.setVisibility(View.GONE);
            etOpen.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            String strNumericValue = "";
            if (numericValue != null) {
                // Double formatting applies, so a stored 5 appears as "5.0"; null shows an empty
                // label.
                strNumericValue = numericValue + "";
            }

            etOpen.setText(strNumericValue);
            tvOpenNumpad.setText(strNumericValue);
        }

        TypefaceTextView txtOk = (TypefaceTextView) rootView.findViewById(R.id.txt_ok);

        // When both a cell and a ColumnConfig are set, the ColumnConfig's tab group color is
        // applied last and wins; the same holds for the clear button below.
        if (columnValue != null) {
            txtOk.setTextColor(columnValue.getStudentGroup().getGroup().getRGBColor());
        }

        if (columnConfig != null) {
            txtOk.setTextColor(columnConfig.getTab().getGroup().getRGBColor());
        }

        // Clicks pass through DebouncedOnClickListener with the group-details interval before
        // reaching ok.
        txtOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

            @Override
            public void onDebouncedClick(View v) {
                ok();
            }
        });

        TypefaceTextView txtNothing = (TypefaceTextView) rootView.findViewById(R.id.txt_nothing);

        if (columnValue != null) {
            txtNothing.setTextColor(columnValue.getStudentGroup().getGroup().getRGBColor());
        }

        if (columnConfig != null) {
            txtNothing.setTextColor(columnConfig.getTab().getGroup().getRGBColor());
        }

        // The clear action answers through nothing with RESULT_OK and emptied values, rather than
        // cancelling.
        txtNothing.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

            @Override
            public void onDebouncedClick(View v) {
                nothing();
            }
        });

        // Text mode only: on every focus change, gained or lost, a posted Runnable runs on a later
        // turn of the UI thread, requests focus again and toggles the soft keyboard in forced
        // mode.
        if (!isNumeric) {
            etOpen.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    etOpen.post(new Runnable() {
                        @Override
                        public void run() {
                            // Set focus on the EditText and force keyboard visibility
                            etOpen.requestFocus();
                            InputMethodManager imm =
                                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    });
                }
            });
            // This initial request gives the text field focus when the dialog opens.
            etOpen.requestFocus();
        }

        // Becomes false only for a cell in a calculated column; it then hides both the jump row
        // and the comment.
        Boolean sameMarkByClipboard = true;

        if (columnValue != null && columnValue.getColumnConfig() != null && columnValue.getColumnConfig().getIsCalculatedColumn() != null
                && columnValue.getColumnConfig().getIsCalculatedColumn()) {
            sameMarkByClipboard = false;
        }

        // Jump to next student option, hidden for group columns
        cbJumpStudent = (CheckBox) rootView.findViewById(R.id.chck_jump_to_next_student);

        // The jump row is offered only when the caller is a GroupDetailsFragment, the column is
        // not calculated and no column default is being edited.
        if (getTargetFragment() instanceof GroupDetailsFragment && sameMarkByClipboard && columnConfig == null) {

            RelativeLayout rlJumpToNextStudent = (RelativeLayout) rootView.findViewById(R.id.rl_jump_to_next_student);
            rlJumpToNextStudent.setVisibility(View.VISIBLE);

            // mutate keeps the tint from reaching other views that share the same background
            // drawable; the cell's group color, or the app red without a cell, is multiplied into
            // it.
            final Drawable chckDrawable = cbJumpStudent.getBackground().mutate();

            if (columnValue != null) {
                chckDrawable.setColorFilter(columnValue.getStudentGroup().getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
            } else {
                chckDrawable.setColorFilter(context.getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY);
            }

            cbJumpStudent.setChecked(jumpToNextStudent);
        }

        // Show comments
        if (getTargetFragment() instanceof GroupDetailsFragment && sameMarkByClipboard) {

            // Comments appear only for cells with a group and a non-empty comment; the divider
            // takes the group color, and the text scrolls in place without taking focus from the
            // input.
            RelativeLayout rlComment = (RelativeLayout) rootView.findViewById(R.id.rl_comment);

            if (columnValue != null && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getGroup() != null
                    && columnValue.getComment() != null && !columnValue.getComment().isEmpty()) {
                rlComment.setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.view_comment_divider).setBackgroundColor(columnValue.getStudentGroup().getGroup().getRGBColor());
                final TypefaceTextView txtComment = (TypefaceTextView) rootView.findViewById(R.id.txt_comment);
                txtComment.setText(columnValue.getComment());
                txtComment.setMovementMethod(new ScrollingMovementMethod());
                txtComment.setFocusable(false);
            } else {
                rlComment.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // The window size depends on the mode chosen in onCreateView, which runs before onResume.
        super.onResume();

        if (!isNumeric) {
            setOpenMarkTypeDialogDimensions();
        } else {
            setDimensions();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablets keep their size across rotations. Phones resize, and in numeric mode a posted
        // Runnable squares the picker grid once it has new layout params. It copies the width into
        // the height, so a width of 300 px gives a grid 300 px high.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            if (!isNumeric) {
                setOpenMarkTypeDialogDimensions();
            } else {
                setDimensions();
                final View v = rootView.findViewById(R.id.rpolicante_dialog_picker_grid);
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        PercentFrameLayout.LayoutParams lp = (PercentFrameLayout.LayoutParams) v.getLayoutParams();
                        lp.height = lp.width;
                        v.setLayoutParams(lp);
                    }
                });
            }
        }
    }

    /**
     * Sets the dimensions.
     */
    private void setDimensions() {
        // Applies the inherited numeric dialog size, then on phones stretches the scroll area to
        // fill the dialog height.
        setOpenNumericMarkTypeDialogDimensions();

        Boolean isTablet = ((AppCommons) getActivity().getApplicationContext().getApplicationContext()).getIsTablet();
        if (!isTablet) {
            ViewGroup.LayoutParams params;
            final View scroll = rootView.findViewById(R.id.scroll_mark_type);
            params = scroll.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            scroll.setLayoutParams(params);
        }
    }


    /**
     * Ok.
     */
    private void ok() {

        // A copy of the original arguments, so args stay unchanged if the warning keeps the dialog
        // open and ok runs again.
        Bundle bundle = new Bundle(args);

        // Numeric mode reads the numpad label, because the numpad writes there and the hidden
        // EditText only mirrors it.
        String strEtOpen = "";
        if (!isNumeric) {
            strEtOpen = etOpen.getText().toString();
        } else {
            strEtOpen = tvOpenNumpad.getText().toString();
        }

        Boolean paramsNotOk = false;
        if (markType != null) {
            // Open text always passes and stores the raw text. Open number, positive/negative and
            // the calculated attendance types must parse as a double, or the warning shows and the
            // dialog stays open. Any other type sends no value key.
            switch (markType.getType()) {
                case MarkType.MARK_TYPE_OPEN_TEXT_TYPE: {
                    bundle.putString("value", strEtOpen);
                }
                break;

                case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
                case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
                case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
                case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
                    paramsNotOk = !Helper.validateStringToDouble(strEtOpen);
                    // The converted number is stored even when validation fails, but in that case
                    // this bundle is never sent.
                    bundle.putDouble("numericValue", Helper.convertStringToDouble(strEtOpen));
                    break;

                default:
                    paramsNotOk = false;
                    break;
            }
        } else if (numericValue != null) {
            paramsNotOk = !Helper.validateStringToDouble(strEtOpen);
            bundle.putDouble("numericValue", Helper.convertStringToDouble(strEtOpen));

        } else {
            if (value != null) {
                bundle.putString("value", strEtOpen);
            }
        }

        if (columnValue != null) {
            bundle.putSerializable("ColumnValue", columnValue);
        }

        if (columnConfig != null) {
            bundle.putSerializable("ColumnConfig", columnConfig);
        }

        // On success the result goes straight to the target fragment with the request code the
        // caller set. Then the keyboard is hidden and the dialog dismissed. Setting mResultSent
        // before dismiss stops onDismiss from also sending RESULT_CANCELED.
        if (!paramsNotOk) {
            Intent intent = new Intent();

            bundle.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());

            intent.putExtras(bundle);

            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            mResultSent = true;

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etOpen.getWindowToken(), 0);

            dismiss();
        } else {
            // The alert is owned by this dialog and no result is sent, so the entry can be
            // corrected and confirmed again.
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);

            customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.marktype_value_incorrect));
        }
    }

    /**
     * Nothing.
     */
    private void nothing() {
        // The keyboard is hidden first, since the dialog is dismissed at the end of this method.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etOpen.getWindowToken(), 0);
        Intent intent = new Intent();

        // Builds a RESULT_OK answer with explicitly null value keys. Open text clears value. Open
        // number clears numericValue and sets nothing. No mark type or a calculated attendance
        // type sets nothing and clears whichever initial value was present, checking the number
        // before the text.
        Bundle bundle = new Bundle(args);

        if (markType != null && markType.getType().equals(MarkType.MARK_TYPE_OPEN_TEXT_TYPE)) {
            bundle.putString("value", null);
        }

        if (markType != null && markType.getType().equals(MarkType.MARK_TYPE_OPEN_NUMBER_TYPE)) {
            bundle.putString("numericValue", null);
            bundle.putBoolean("nothing", true);
        }

        // Without a mark type, or for types 7, 8 and 9, clear whichever value is set
        if (markType == null || markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE)
                || markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE)
                || markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE)) {
            bundle.putBoolean("nothing", true);

            if (numericValue != null) {
                bundle.putString("numericValue", null);
            } else if (value != null) {
                bundle.putString("value", null);
            }
        }

        if (columnValue != null) {
            bundle.putSerializable("ColumnValue", columnValue);
        }

        if (columnConfig != null) {
            bundle.putSerializable("ColumnConfig", columnConfig);
            // For a column default the numeric value is always cleared as well.
            bundle.putSerializable("numericValue", null);
        }

        // The jump flag is reported here too, so the receiver gets the same flag as after ok.
        bundle.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());

        intent.putExtras(bundle);

        // Same delivery as ok: target fragment and request code set by the caller, then
        // mResultSent guards onDismiss.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        mResultSent = true;

        dismiss();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal; only when neither ok nor nothing has answered does it send
        // RESULT_CANCELED, carrying a copy of the original arguments and the cell.
        if (!mResultSent) {

            Intent intent = new Intent();
            Bundle bundle = new Bundle(args);

            if (columnValue != null) {
                bundle.putSerializable("ColumnValue", columnValue);
            }
            intent.putExtras(bundle);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
        }

        // super runs last, so the result is delivered before the dialog finishes dismissing.
        super.onDismiss(dialog);
    }
}
