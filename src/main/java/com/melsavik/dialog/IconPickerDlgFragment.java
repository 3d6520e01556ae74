/*
 * Shows a grid of mark icons in a dialog and reports the user's choice back to the target fragment
 * through onActivityResult. One of several factory methods packs a row index, an icon list, a
 * column value, a column config or a student group into the arguments. onCreate reads these back
 * and picks which icon set to show, and onCreateView uses the same fields to color and fill the
 * header, grid, jump-to-next-student checkbox and comment box. A tap on an icon or on the none
 * label builds a result bundle holding the context objects and the checkbox state, sends
 * RESULT_OK, then dismisses. onDismiss then sends a RESULT_CANCELED result with the same context
 * objects.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.IconPickerAdapter;
import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.StudentGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class IconPickerDlgFragment extends CustomDialogFragment {

    private Context context;
    private String[] icons;
    /**
     * Static, so every instance shares it. Each onCreate overwrites it, setting it to null when no
     * RowIndex argument was given, and both result methods echo it back.
     */
    private static Integer rowIndex;
    private IconPickerDlgFragment self = this;

    private ColumnValue columnValue;
    private ColumnConfig columnConfig;
    private StudentGroup studentGroup;
    /**
     * Set to true by the ColumnValue-only factory, which keeps the jump checkbox row and the
     * comment box from being shown.
     */
    private Boolean jumpToNextStudentHide = false;
    /**
     * Initial checked state for the jump checkbox. Only the two-argument ColumnValue factory
     * supplies it.
     */
    private Boolean jumpToNextStudent = false;
    private CheckBox cbJumpStudent;

    /**
     * Carries only a row index to echo back. With no Icons or model argument, onCreate falls back
     * to the full icon set.
     */
    public static IconPickerDlgFragment newInstance(int rowIndex) {
        IconPickerDlgFragment iconPickerDlgFragment = new IconPickerDlgFragment();
        Bundle b = new Bundle();
        b.putSerializable("RowIndex", rowIndex);
        iconPickerDlgFragment.setArguments(b);
        return iconPickerDlgFragment;
    }

    public static IconPickerDlgFragment newInstance(String[] icons) {
        IconPickerDlgFragment iconPickerDlgFragment = new IconPickerDlgFragment();
        Bundle b = new Bundle();
        b.putSerializable("Icons", icons);
        iconPickerDlgFragment.setArguments(b);
        return iconPickerDlgFragment;
    }

    /**
     * Hides the jump-to-next-student row and the comment box by setting jumpToNextStudentHide. The
     * icons shown come from the column's mark type unless the request code is 29.
     */
    public static IconPickerDlgFragment newInstance(ColumnValue columnValue) {
        IconPickerDlgFragment iconPickerDlgFragment = new IconPickerDlgFragment();
        Bundle b = new Bundle();
        b.putSerializable("ColumnValue", columnValue);
        b.putBoolean("jumpToNextStudentHide", true);
        iconPickerDlgFragment.setArguments(b);
        return iconPickerDlgFragment;
    }

    public static IconPickerDlgFragment newInstance(ColumnConfig columnConfig) {
        IconPickerDlgFragment iconPickerDlgFragment = new IconPickerDlgFragment();
        Bundle b = new Bundle();
        b.putSerializable("ColumnConfig", columnConfig);
        iconPickerDlgFragment.setArguments(b);
        return iconPickerDlgFragment;
    }

    /**
     * Shows the full icon set, since onCreate replaces icons whenever a StudentGroup argument is
     * present.
     */
    public static IconPickerDlgFragment newInstance(StudentGroup studentGroup) {
        IconPickerDlgFragment iconPickerDlgFragment = new IconPickerDlgFragment();
        Bundle b = new Bundle();
        b.putSerializable("StudentGroup", studentGroup);
        b.putBoolean("jumpToNextStudentHide", false);
        iconPickerDlgFragment.setArguments(b);
        return iconPickerDlgFragment;
    }

    /**
     * Leaves jumpToNextStudentHide unset so it stays false, which lets the jump row and comment
     * box appear when the target is a GroupDetailsFragment.
     */
    public static IconPickerDlgFragment newInstance(ColumnValue columnValue, Boolean jumpToNextStudent) {
        IconPickerDlgFragment iconPickerDlgFragment = new IconPickerDlgFragment();
        Bundle b = new Bundle();
        b.putSerializable("ColumnValue", columnValue);
        b.putBoolean("jumpToNextStudent", jumpToNextStudent);
        iconPickerDlgFragment.setArguments(b);
        return iconPickerDlgFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.GridDefaultDialog);

        // Full icon list, loaded each time so it can serve as the default and as the override for
        // request code 29 or a StudentGroup argument.
        String[] allMarkTypeValueIcons = Helper.readIconsFromPlist(getResources());

        if (!Constants.DEVELOPMENT_MODE)
            FirebaseCrashlytics.getInstance().log("IconPickerDlgFragment");

        if (getArguments() != null && getArguments().containsKey("RowIndex")) {
            rowIndex = (Integer) getArguments().getSerializable("RowIndex");
        } else {
            rowIndex = null;
        }

        // The blocks below run in order and each later match overwrites icons, so precedence is
        // StudentGroup, then ColumnConfig, then ColumnValue, then an explicit Icons array, then
        // the full set. For example, a ColumnValue argument with request code 7 shows its column's
        // mark type icons.
        if (getArguments() != null && getArguments().containsKey("Icons")) {
            icons = (String[]) getArguments().getSerializable("Icons");
        } else {
            icons = allMarkTypeValueIcons;
        }

        if (getArguments() != null && getArguments().containsKey("ColumnValue")) {
            columnValue = (ColumnValue) getArguments().getSerializable("ColumnValue");
            // Request code 29 forces the full icon set even though a column value is present.
            if (getTargetRequestCode() == 29) {
                icons = allMarkTypeValueIcons;
            } else {
                icons = columnValue.getColumnConfig().getMarkType().getMarkTypeValueIcons();
            }
        }
        if (getArguments() != null && getArguments().containsKey("ColumnConfig")) {
            columnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
            icons = columnConfig.getMarkType().getMarkTypeValueIcons();
        }
        if (getArguments() != null && getArguments().containsKey("StudentGroup")) {
            studentGroup = (StudentGroup) getArguments().getSerializable("StudentGroup");
            icons = allMarkTypeValueIcons;
        }
        if (getArguments() != null && getArguments().containsKey("jumpToNextStudent")) {
            jumpToNextStudent = getArguments().getBoolean("jumpToNextStudent");
        }
        if (getArguments() != null && getArguments().containsKey("jumpToNextStudentHide")) {
            jumpToNextStudentHide = getArguments().getBoolean("jumpToNextStudentHide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before the layout is inflated into the dialog, and
        // the transparent background means only the inflated layout is drawn.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View v = inflater.inflate(R.layout.dlgfragment_iconpicker, container, false);
        context = getActivity().getApplicationContext();

        TypefaceTextView txtNone = (TypefaceTextView) v.findViewById(R.id.txt_none);
        // The none label takes the group color from whichever model object was passed, checking
        // the column value, then the column config, then the student group. With none of them it
        // keeps the layout's color.
        if (columnValue != null) {
            txtNone.setTextColor(columnValue.getStudentGroup().getGroup().getRGBColor());
        } else if (columnConfig != null) {
            txtNone.setTextColor(columnConfig.getTab().getGroup().getRGBColor());
        } else if (studentGroup != null) {
            txtNone.setTextColor(studentGroup.getGroup().getRGBColor());
        }
        // Debounced so that a quick double tap cannot send two results from one dialog.
        txtNone.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                selectMarkNone();
            }
        });

        TypefaceTextView txtStudent = (TypefaceTextView) v.findViewById(R.id.txt_student);
        // The student name needs the app's DAO session, reached through the application context
        // cast to AppCommons. Without a student, the label is removed from the layout.
        if (columnValue != null && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getStudent() != null) {
            txtStudent.setText(columnValue.getStudentGroup().getStudent().getFullName(((AppCommons) context.getApplicationContext()).getDaoSession()));
        } else {
            txtStudent.setVisibility(View.GONE);
        }

        TypefaceTextView txtColumn = (TypefaceTextView) v.findViewById(R.id.txt_column);
        if (columnValue != null && columnValue.getColumnConfig() != null && columnValue.getColumnConfig().getTitle() != null) {
            txtColumn.setText(columnValue.getColumnConfig().getTitle());
        } else if (columnConfig != null && columnConfig.getTitle() != null) {
            txtColumn.setText(columnConfig.getTitle());
        } else {
            txtColumn.setVisibility(View.GONE);
        }

        GridView gridIcons = (GridView) v.findViewById(R.id.gridview_icons);
        // Grid positions map one to one onto the icons array, which selectMark relies on when it
        // reads icons[position].
        gridIcons.setAdapter(new IconPickerAdapter(context, icons));
        gridIcons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectMark(position);
            }
        });

        // Always looked up because both result methods read its checked state even when its row is
        // not shown. In that case setChecked below is never called.
        cbJumpStudent = v.findViewById(R.id.chck_jump_to_next_student);
        // The jump row appears only for a GroupDetailsFragment target, when the arguments do not
        // hide it and no column config was given. The checkbox background is mutated first so the
        // tint does not spread to other views that share the same drawable state.
        if (!jumpToNextStudentHide && (getTargetFragment() instanceof GroupDetailsFragment) && columnConfig == null) {
            RelativeLayout rlJumpToNextStudent = v.findViewById(R.id.rl_jump_to_next_student);
            rlJumpToNextStudent.setVisibility(View.VISIBLE);
            Drawable drawable = cbJumpStudent.getBackground().mutate();
            if (columnValue != null) {
                drawable.setColorFilter(columnValue.getStudentGroup().getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
            } else if (studentGroup != null) {
                drawable.setColorFilter(studentGroup.getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
            } else {
                drawable.setColorFilter(context.getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY);
            }
            cbJumpStudent.setChecked(jumpToNextStudent);
        }

        // The comment box appears only for a GroupDetailsFragment target with a column value whose
        // comment is non-empty. It scrolls by itself and is kept unfocusable.
        if ((getTargetFragment() instanceof GroupDetailsFragment) && !jumpToNextStudentHide) {
            RelativeLayout rlComment = v.findViewById(R.id.rl_comment);
            if (columnValue != null && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getGroup() != null && columnValue.getComment() != null && !columnValue.getComment().isEmpty()) {
                rlComment.setVisibility(View.VISIBLE);
                v.findViewById(R.id.view_comment_divider).setBackgroundColor(columnValue.getStudentGroup().getGroup().getRGBColor());
                TypefaceTextView txtComment = v.findViewById(R.id.txt_comment);
                txtComment.setText(columnValue.getComment());
                txtComment.setMovementMethod(new ScrollingMovementMethod());
                txtComment.setFocusable(false);
            } else {
                rlComment.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Reports a cleared mark: IconIndex is null and no IconName is sent, which lets the target
     * tell it apart from a real pick. The target is called directly, so one must be set before the
     * dialog is shown.
     */
    private void selectMarkNone() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("IconIndex", null);
        bundle.putSerializable("RowIndex", rowIndex);
        if (columnValue != null) {
            bundle.putSerializable("ColumnValue", columnValue);
        }
        if (columnConfig != null) {
            bundle.putSerializable("ColumnConfig", columnConfig);
        }
        if (studentGroup != null) {
            bundle.putSerializable("StudentGroup", studentGroup);
        }
        bundle.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());
        intent.putExtras(bundle);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }

    /**
     * Reports the picked icon by both name and grid position, with the same context objects and
     * checkbox state as selectMarkNone. dismiss then triggers onDismiss, so the target receives a
     * RESULT_CANCELED result right after this RESULT_OK one.
     */
    private void selectMark(int position) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("IconName", icons[position]);
        bundle.putSerializable("IconIndex", position);
        bundle.putSerializable("RowIndex", rowIndex);
        if (columnValue != null) {
            bundle.putSerializable("ColumnValue", columnValue);
        }
        if (columnConfig != null) {
            bundle.putSerializable("ColumnConfig", columnConfig);
        }
        if (studentGroup != null) {
            bundle.putSerializable("StudentGroup", studentGroup);
        }
        bundle.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());
        intent.putExtras(bundle);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes the dialog each time it returns to the foreground.
        setIconPickerDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets a configuration change leaves the size as it was, while phones resize.
        // context is set in onCreateView, so this path depends on the view having been created.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet())
            setIconPickerDialogDimensions();
    }

    //Send listener
    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Runs on every dismissal, including after a pick, so the target sees RESULT_CANCELED with
        // the context objects and no icon keys. The target fragment is called directly, so one is
        // required here too.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (columnValue != null) {
            bundle.putSerializable("ColumnValue", columnValue);
        }
        if (studentGroup != null) {
            bundle.putSerializable("StudentGroup", studentGroup);
        }
        if (columnConfig != null) {
            bundle.putSerializable("ColumnConfig", columnConfig);
        }
        intent.putExtras(bundle);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
        super.onDismiss(dialog);
    }


}
