/*
 * Shows a dialog where the comment for one MagicBoxColumnValue is typed, prefilled from that
 * value, and hands the text back to the target fragment through onActivityResult. onCreate reads
 * the group and value that newInstance stored as arguments. onCreateView inflates the layout, then
 * binds, initializes and colors the views in that order. onResume sizes the window. The caller
 * must set a target fragment before OK is pressed, because the result is delivered straight to it.
 */
package com.melsavik.dialog.magicbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.component.MagicBoxColumnValue;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MagicBoxColumnValueCommentDlgFragment extends CustomDialogFragment {

    private View rootView;
    private Context context;

    private TypefaceTextView txtOk;
    private EditText etComment;

    private TypefaceTextView txtColumn;
    private TypefaceTextView txtStudent;
    private MagicBoxColumnValue columnValue;
    private Group group;


    /**
     * Both objects travel as Serializable arguments under the keys "Group" and
     * "MagicBoxColumnValue", which onCreate reads back, so they survive the fragment being
     * recreated.
     */
    public static MagicBoxColumnValueCommentDlgFragment newInstance(Group group, MagicBoxColumnValue columnValue) {
        MagicBoxColumnValueCommentDlgFragment fragment = new MagicBoxColumnValueCommentDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("Group", group);
        args.putSerializable("MagicBoxColumnValue", columnValue);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        // Each key is checked on its own, so a missing argument leaves only its field null; later
        // code copes with a null value (empty editor) and a null group (default color).
        if (getArguments() != null && getArguments().containsKey("MagicBoxColumnValue")) {

            columnValue = (MagicBoxColumnValue) getArguments().getSerializable("MagicBoxColumnValue");
        }

        if (getArguments() != null && getArguments().containsKey("Group")) {

            group = (Group) getArguments().getSerializable("Group");
        }

        if (!Constants.DEVELOPMENT_MODE)
            FirebaseCrashlytics.getInstance().log("MagicBoxColumnValueCommentDlgFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewDialog;

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The application context is stored before setColorToViews and the OK listener use it for
        // the color lookup and the input method service.
        context = getActivity().getApplicationContext();
        viewDialog = inflater.inflate(R.layout.dlgfragment_column_value_comment,
                container, false);
        rootView = viewDialog;

        bindViews();
        initializeViews();
        setColorToViews();

        return viewDialog;
    }

    private void bindViews() {

        etComment = (EditText) rootView.findViewById(R.id.et_comment);
        txtOk = (TypefaceTextView) rootView.findViewById(R.id.txt_ok);
        txtStudent = (TypefaceTextView) rootView.findViewById(R.id.txt_student);
        txtColumn = (TypefaceTextView) rootView.findViewById(R.id.txt_column);
    }

    private void initializeViews() {

        // The multi-line flag allows line breaks in the comment, and cap sentences capitalizes the
        // first letter of each sentence.
        etComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        if (columnValue != null) {

            etComment.setText(columnValue.getComment());
        }

        boolean readOnly = false;
        // The dialog is read-only only when both the value and the group exist and the group role
        // equals 3; any other role, or a null role, keeps the OK button.
        if (columnValue != null && group != null && group.getRole() != null && group.getRole() == 3) {

            readOnly = true;
        }

        txtOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Hide keyboard
                hideKeyboard();

                // Create return intent, link also the cell
                Intent returnIntent = new Intent();
                Bundle b = new Bundle();
                // An empty editor is returned as a null "value" rather than an empty string, so
                // clearing the text reads as no comment; the column value goes along so the
                // receiver knows which cell the text belongs to.
                b.putString("value", !etComment.getText().toString().isEmpty() ? etComment.getText().toString() : null);
                b.putSerializable("MagicBoxColumnValue", columnValue);
                returnIntent.putExtras(b);

                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);

                // hideKeyboard passes HIDE_IMPLICIT_ONLY, which leaves a keyboard that was shown
                // explicitly, so this second call with flag 0 hides it in either case before the
                // dialog closes.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                dismiss();
            }

        });

        txtStudent.setVisibility(View.GONE);
        txtColumn.setVisibility(View.GONE);

        etComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Showing the keyboard is posted so it runs after the current focus change has
                // been handled; the activity check skips it if the fragment was detached before
                // the runnable ran.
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

        // Focus is requested after the listener is attached, so the listener fires and the
        // keyboard opens as the dialog appears.
        etComment.requestFocus();

        // In read-only mode the button is hidden and its listener cleared, so this dialog then
        // sends no result at all.
        if (readOnly) {
            txtOk.setVisibility(View.GONE);
            txtOk.setOnClickListener(null);
        }
    }

    private void setColorToViews() {

        // The app red is used when no group was passed; otherwise the OK text takes the group's
        // own color.
        int groupMainColor = ContextCompat.getColor(context, R.color.additio_red);

        if (group != null) {

            groupMainColor = group.getRGBColor();
        }

        txtOk.setTextColor(groupMainColor);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The size is reapplied through the inherited helper on every resume, after the dialog
        // window has been shown.
        setCommentValueDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On phones the size is recomputed after a configuration change such as rotation; on
        // tablets the size set in onResume is kept.
        boolean isTablet = ((AppCommons) context.getApplicationContext()).getIsTablet();
        if (!isTablet)
            setCommentValueDialogDimensions();
    }

    private void hideKeyboard() {
        // Uses the edit field's window token, and does nothing if the views were never bound.
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (etComment != null) {
            imm.hideSoftInputFromWindow(etComment.getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
