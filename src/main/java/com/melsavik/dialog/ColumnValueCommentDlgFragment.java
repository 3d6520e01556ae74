/*
 * Lets the user edit the free-text comment of one ColumnValue, passed in as a Serializable
 * argument and read back in onCreate. onCreateView fills in the comment, the student name and the
 * column title, and hides the student and title labels when their data is missing. Pressing OK
 * hides the keyboard, sends the text and the ColumnValue to the target fragment through
 * onActivityResult, then dismisses. onResume and onConfigurationChanged size the window through
 * the base class helper.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ColumnValueCommentDlgFragment extends CustomDialogFragment {

    private View rootView;
    private ColumnValue columnValue;
    private EditText etComment;
    private Context context;

    /**
     * The value is stored under the "ColumnValue" key that onCreate reads; a null value leaves
     * columnValue null, so the dialog opens with an empty comment and no student or column label.
     */
    public static ColumnValueCommentDlgFragment newInstance(ColumnValue columnValue) {
        ColumnValueCommentDlgFragment fragment = new ColumnValueCommentDlgFragment();

        Bundle args = new Bundle();
        args.putSerializable("ColumnValue", columnValue);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
        if (getArguments() != null) {
            if (this.getArguments().containsKey("ColumnValue"))
                columnValue = (ColumnValue) this.getArguments().getSerializable("ColumnValue");
        }
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ColumnValueCommentDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The no-title feature has to be requested before content is added to the window, which is
        // why it is done here.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Color 0 is fully transparent, so only the inflated layout's own background shows.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The application context is kept for hideKeyboard and onConfigurationChanged, so both
        // rely on onCreateView having run first.
        context = getActivity().getApplicationContext();

        boolean isTeacher = false;


        rootView = inflater.inflate(R.layout.dlgfragment_column_value_comment, container, false);

        etComment = (EditText) rootView.findViewById(R.id.et_comment);
        etComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        if(columnValue != null) {
            etComment.setText(columnValue.getComment());
        }
        TypefaceTextView txtOk = (TypefaceTextView) rootView.findViewById(R.id.txt_ok);

        // The OK text takes the group's color, and a group role of exactly 3 sets isTeacher, which
        // later hides OK and removes its listener.
        if (columnValue != null && columnValue.getStudentGroup() != null) {
            Group group = columnValue.getStudentGroup().getGroup();
            txtOk.setTextColor(group.getRGBColor());
            isTeacher = group.getRole() != null && group.getRole().intValue() == 3;
        }
        txtOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Closes keyboard
                hideKeyboard();

                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();

                // Empty text is sent as null rather than "", so the receiver sees a cleared
                // comment as absent.
                bundle.putString("value", (!etComment.getText().toString().isEmpty()) ? etComment.getText().toString() : null);

                if (columnValue != null) {
                    bundle.putSerializable("ColumnValue", columnValue);
                }

                returnIntent.putExtras(bundle);
                // The result goes straight to the target fragment, so the caller must have set one
                // with a request code, which is echoed back here.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                dismiss();
            }
        });

        TypefaceTextView txtStudent = (TypefaceTextView) rootView.findViewById(R.id.txt_student);
        // The full name is looked up through the DAO session held by the AppCommons application
        // object; without a student the label is set to GONE and takes no space.
        if (columnValue != null && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getStudent() != null) {
            // set student name
            txtStudent.setText(columnValue.getStudentGroup().getStudent().getFullName(((AppCommons) context.getApplicationContext()).getDaoSession()));
        } else {
            txtStudent.setVisibility(View.GONE);
        }


        TypefaceTextView txtColumn = (TypefaceTextView) rootView.findViewById(R.id.txt_column);
        if (columnValue != null && columnValue.getColumnConfig() != null && columnValue.getColumnConfig().getTitle() != null) {
            txtColumn.setText(columnValue.getColumnConfig().getTitle());
        } else {
            txtColumn.setVisibility(View.GONE);
        }

        etComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting defers the keyboard until the focus change has been handled. The
                // getActivity check skips it if the fragment is detached by then. hasFocus is not
                // checked, so this runs on losing focus too.
                etComment.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
        });

        // Focus is requested after the listener is set, so the listener fires and the keyboard
        // opens when the dialog appears.
        etComment.requestFocus();

        if (isTeacher) {
            txtOk.setVisibility(View.GONE);
            txtOk.setOnClickListener(null);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setCommentValueDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only phones are resized on a configuration change; tablets keep the size set in
        // onResume.
        if(!((AppCommons)context.getApplicationContext()).getIsTablet()){
            setCommentValueDialogDimensions();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (etComment != null) {
            // HIDE_IMPLICIT_ONLY pairs with the SHOW_IMPLICIT request above.
            imm.hideSoftInputFromWindow(etComment.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

}
