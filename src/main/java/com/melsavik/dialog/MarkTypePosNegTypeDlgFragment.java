/*
 * Shows a dialog for editing one student's positive/negative numeric mark with minus and plus
 * steps, then reports the result to the target fragment through onActivityResult. onCreate reads
 * the ColumnValue, the starting value and the step size from the arguments. onCreateView builds
 * the views and the listeners that change and send the shared value field. The OK action sends the
 * current value, the clear action sends a null value, and every dismissal also sends a
 * RESULT_CANCELED intent. The jump-to-next-student checkbox and the comment section appear only
 * when the target is a GroupDetailsFragment.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.ColumnValue;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class MarkTypePosNegTypeDlgFragment extends CustomDialogFragment {

    private View rootView;
    private ColumnValue columnValue;
    /**
     * Value being edited; starts at the stored numeric value or 0 and changes by one interval per
     * minus or plus press.
     */
    private Double value;
    private Context context;
    DecimalFormat mDecimalFormat;
    private CheckBox cbJumpStudent;
    /**
     * Initial checkbox state from the arguments; the result reports the checkbox's state at click
     * time instead.
     */
    private Boolean jumpToNextStudent = false;
    /**
     * Step added or subtracted per press; stays 1 unless the column config gives its own interval.
     */
    private Double interval = 1D;

    /**
     * Defaults to not jumping to the next student.
     */
    public static MarkTypePosNegTypeDlgFragment newInstance(ColumnValue columnValue) {
        return newInstance(columnValue, false);
    }

    /**
     * Both values go into the arguments bundle so onCreate reads them back, also when the fragment
     * is recreated.
     */
    public static MarkTypePosNegTypeDlgFragment newInstance(ColumnValue columnValue, Boolean moveToNextStudent) {
        MarkTypePosNegTypeDlgFragment fragment = new MarkTypePosNegTypeDlgFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("ColumnValue", columnValue);
        arguments.putBoolean("jumpToNextStudent", moveToNextStudent);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.GridDefaultDialog);
        // "0.##" prints at most two decimals and drops trailing zeros, so 3.0 shows as 3 and 2.5
        // as 2.5.
        mDecimalFormat = new DecimalFormat("0.##");

        if (getArguments() != null && getArguments().containsKey("ColumnValue")) {
            columnValue = (ColumnValue) getArguments().getSerializable("ColumnValue");
            // A missing numeric value starts the editor at 0.
            value = columnValue.getNumericValue() != null ? columnValue.getNumericValue().doubleValue() : 0;
            if(columnValue.getColumnConfig().getPositiveNegativeInterval() != null) {
                interval = columnValue.getColumnConfig().getPositiveNegativeInterval();
            }
        }

        if (getArguments() != null && getArguments().containsKey("jumpToNextStudent")) {
            jumpToNextStudent = getArguments().getBoolean("jumpToNextStudent");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("MarkTypePosNegTypeDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The application context is kept for the DAO session lookup below and the tablet check in
        // onConfigurationChanged.
        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.dlgfragment_mark_type_posneg_type, container,
                false);

        TypefaceTextView studentTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_student);
        if (columnValue != null && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getStudent() != null) {
            studentTitle.setText(columnValue.getStudentGroup().getStudent().getFullName(((AppCommons) context.getApplicationContext())
                    .getDaoSession()));
        } else {
            studentTitle.setVisibility(View.GONE);
        }
        TypefaceTextView columnTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_column);
        if (columnValue != null && columnValue.getColumnConfig() != null && columnValue.getColumnConfig().getTitle() != null) {
            columnTitle.setText(columnValue.getColumnConfig().getTitle());
        } else {
            columnTitle.setVisibility(View.GONE);
        }


        TypefaceTextView txtNothing = (TypefaceTextView) rootView
                .findViewById(R.id.txt_nothing);
        if (columnValue != null) {
            txtNothing.setTextColor(columnValue.getStudentGroup().getGroup().getRGBColor());
        }
        // Clear action: sends RESULT_OK with the ColumnValue but a null value instead of the
        // edited one.
        txtNothing.setOnClickListener(
                new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                    @Override
                    public void onDebouncedClick(View v) {

                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();

                        if (columnValue != null) {
                            bundle.putSerializable("ColumnValue", columnValue);
                            bundle.putSerializable("value", null);
                        }
                        // cbJumpStudent is read at click time; it is assigned further down in this
                        // method, before any click can happen.
                        bundle.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());

                        intent.putExtras(bundle);
                        // Relies on the caller having set a target fragment; the result goes to it
                        // directly, not through the activity.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                        dismiss();
                    }
                });

        TypefaceTextView txtOk = (TypefaceTextView) rootView
                .findViewById(R.id.txt_ok);
        if (columnValue != null) {
            txtOk.setTextColor(columnValue.getStudentGroup().getGroup().getRGBColor());
        }
        // OK action: sends the edited value together with the ColumnValue.
        txtOk.setOnClickListener(
                new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                    @Override
                    public void onDebouncedClick(View v) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();

                        if (columnValue != null) {
                            bundle.putSerializable("value", value);
                            bundle.putSerializable("ColumnValue", columnValue);
                        }
                        bundle.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());

                        intent.putExtras(bundle);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                        dismiss();
                    }
                });

        final TypefaceTextView txtValue = (TypefaceTextView) rootView.findViewById(R.id.txt_value);
        // Shows the starting value, e.g. 0 or 2.5, in the same format used after each step.
        txtValue.setText(mDecimalFormat.format(value));

        ImageView minusButton = (ImageView) rootView.findViewById(R.id.iv_minus);

        if (columnValue != null) {
            // Only the minus icon is tinted here; the plus icon keeps the colors from the layout.
            minusButton.setColorFilter(new PorterDuffColorFilter(columnValue.getStudentGroup().getGroup().getRGBColor(),
                    PorterDuff.Mode.MULTIPLY));
        }
        else {
            minusButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.additio_new_black),
                            PorterDuff.Mode.MULTIPLY));
        }

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Building BigDecimals from the strings keeps decimal steps exact: 0.3 minus 0.1
                // gives 0.2, where plain double subtraction gives 0.19999999999999998. No lower
                // bound is applied, so the value can go below zero.
                BigDecimal actualValue = new BigDecimal(value.toString());
                BigDecimal resta = new BigDecimal(interval.toString());
                BigDecimal resultat = actualValue.subtract(resta);

                value = resultat.doubleValue();

                txtValue.setText(mDecimalFormat.format(value));
            }
        });

        ImageView plusButton = (ImageView) rootView.findViewById(R.id.iv_plus);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Going through BigDecimal from the strings avoids binary rounding, as in the
                // minus path.
                BigDecimal actualValue = new BigDecimal(value.toString());
                // Example: value 0.2 with interval 0.1 becomes 0.3 here, not the
                // 0.30000000000000004 of double addition.
                BigDecimal suma = new BigDecimal(interval.toString());
                value = actualValue.add(suma).doubleValue();
                txtValue.setText(mDecimalFormat.format(value));
            }
        });

        cbJumpStudent = (CheckBox) rootView.findViewById(R.id.chck_jump_to_next_student);

        // The jump-to-next-student row stays hidden unless the target is GroupDetailsFragment;
        // then the checkbox keeps its layout default, and that state is what the actions report.
        if (getTargetFragment() instanceof GroupDetailsFragment) {

            RelativeLayout rl_jump_to_next_student = (RelativeLayout) rootView.findViewById(R.id.rl_jump_to_next_student);
            rl_jump_to_next_student.setVisibility(View.VISIBLE);

            // mutate() gives this checkbox its own drawable state, so the tint does not reach
            // other views sharing the same background.
            Drawable drawableChecked = cbJumpStudent.getBackground().mutate();

            if (columnValue != null) {
                drawableChecked.setColorFilter(columnValue.getStudentGroup().getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
            }
            else {
                drawableChecked.setColorFilter(context.getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY);
            }

            cbJumpStudent.setChecked(jumpToNextStudent);
        }

        if (getTargetFragment() instanceof GroupDetailsFragment) {
            RelativeLayout rl_comment = (RelativeLayout) rootView.findViewById(R.id.rl_comment);
            // The comment block shows only when a group exists for the divider color and the
            // comment is non-empty.
            if (columnValue != null && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getGroup() != null &&
                    columnValue.getComment() != null && !columnValue.getComment().isEmpty()) {
                rl_comment.setVisibility(View.VISIBLE);
                View commentDivider = rootView.findViewById(R.id.view_comment_divider);
                commentDivider.setBackgroundColor(columnValue.getStudentGroup().getGroup().getRGBColor());
                TypefaceTextView txtComment = (TypefaceTextView) rootView.findViewById(R.id.txt_comment);
                txtComment.setText(columnValue.getComment());
                // Scrolling movement lets a long comment scroll inside its view, and focus is
                // turned off for it.
                txtComment.setMovementMethod(new ScrollingMovementMethod());
                txtComment.setFocusable(false);
            } else {
                rl_comment.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog size is applied on each resume, once the dialog window exists.
        setPosNegMarkTypeDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On tablets the size set in onResume is kept; on phones it is applied again after
        // rotation or other configuration changes.
        boolean isTablet = ((AppCommons) context.getApplicationContext()).getIsTablet();

        if (!isTablet) {
            setPosNegMarkTypeDialogDimensions();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Runs on every dismissal, including the dismiss() after OK or clear, so the target gets
        // this RESULT_CANCELED intent right after the RESULT_OK one; it carries the ColumnValue
        // but no value.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        if (columnValue != null) {
            bundle.putSerializable("ColumnValue", columnValue);
        }

        intent.putExtras(bundle);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);

        super.onDismiss(dialog);
    }
}
