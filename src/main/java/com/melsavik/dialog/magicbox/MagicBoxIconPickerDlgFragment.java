/*
 * Shows a grid of icons for one MagicBoxColumnValue and reports the picked icon, or no icon, to
 * the target fragment through onActivityResult. The icon names come from the MarkType passed to
 * newInstance when there is one, and otherwise from Helper.readIconsFromPlist. The same array
 * feeds both the adapter and the click handler, so a grid position maps straight to a name.
 * onCreateView inflates, binds, initializes and colors the views in that order, and onResume sizes
 * the window. onDismiss sends a RESULT_CANCELED carrying the column value.
 */
package com.melsavik.dialog.magicbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.melsavik.adapter.IconPickerAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.component.MagicBoxColumnValue;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MagicBoxIconPickerDlgFragment extends CustomDialogFragment {

    private View rootView;
    private Context context;
    private TypefaceTextView txtNone;
    private TypefaceTextView txtStudent;
    private TypefaceTextView txtColumn;
    private TypefaceTextView txtComment;
    private GridView gridViewIcons;
    private RelativeLayout rlJumpStudent;
    private RelativeLayout rlComment;
    private CheckBox cbJumpStudent;
    private MagicBoxColumnValue columnValue;
    private String icons[];
    private MarkType markType;
    private Group group;
    /**
     * Static, so a single value is shared by every instance of this dialog and sent as RowIndex
     * with each pick.
     */
    private static Integer rowIndex;
    /**
     * Starts false and is replaced in onCreate by the value from the arguments.
     */
    private Boolean jumpToNextStudent = false;
    private View viewLine;
    /**
     * Gives the anonymous listeners a direct name for the fragment when they call dismiss and
     * getTargetFragment.
     */
    private MagicBoxIconPickerDlgFragment self = this;

    /**
     * The two-argument form passes a null MarkType, which makes onCreate load the icons from the
     * plist instead.
     */
    public static MagicBoxIconPickerDlgFragment newInstance(Group group, MagicBoxColumnValue columnValue) {
        return newInstance(group, columnValue, null);
    }

    public static MagicBoxIconPickerDlgFragment newInstance(Group group, MagicBoxColumnValue columnValue, MarkType markType) {
        MagicBoxIconPickerDlgFragment fragment = new MagicBoxIconPickerDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putSerializable("MarkType", markType);
        args.putSerializable("MagicBoxColumnValue", columnValue);
        // Both factories store false here, so the jump checkbox starts unchecked for every
        // instance they create.
        args.putBoolean("jumpToNextStudent", false);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.GridDefaultDialog);

        if (getArguments() != null && getArguments().containsKey("MarkType")) {

            markType = (MarkType) getArguments().getSerializable("MarkType");
        }

        if (getArguments() != null && getArguments().containsKey("Group")) {

            group = (Group) getArguments().getSerializable("Group");
        }

        if (getArguments() != null && getArguments().containsKey("MagicBoxColumnValue")) {

            columnValue = (MagicBoxColumnValue) getArguments().getSerializable("MagicBoxColumnValue");
        }

        if (getArguments() != null && getArguments().containsKey("jumpToNextStudent")) {

            jumpToNextStudent = getArguments().getBoolean("jumpToNextStudent");
        }

        // A mark type's own icon list takes priority; without a mark type, the full icon set is
        // read from resources.
        if (markType != null) {

            icons = markType.getMarkTypeValueIcons();
        } else {
            icons = Helper.readIconsFromPlist(getResources());
        }

        if (!Constants.DEVELOPMENT_MODE)
            FirebaseCrashlytics.getInstance().log("MagicBoxIconPickerDlgFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewDialog;

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Get the layout
        viewDialog = inflater.inflate(R.layout.dlgfragment_iconpicker,
                container, false);

        rootView = viewDialog;

        // Set after inflating but before the setup steps, because IconPickerAdapter and
        // setColorToViews both need it.
        context = getActivity().getApplicationContext();

        bindViews();
        initializeViews();
        setColorToViews();

        return viewDialog;
    }

    private void bindViews() {

        txtNone = (TypefaceTextView) rootView.findViewById(R.id.txt_none);
        txtStudent = (TypefaceTextView) rootView.findViewById(R.id.txt_student);
        txtColumn = (TypefaceTextView) rootView.findViewById(R.id.txt_column);
        gridViewIcons = (GridView) rootView.findViewById(R.id.gridview_icons);
        cbJumpStudent = (CheckBox) rootView.findViewById(R.id.chck_jump_to_next_student);
        rlJumpStudent = (RelativeLayout) rootView.findViewById(R.id.rl_jump_to_next_student);
        rlComment = (RelativeLayout) rootView.findViewById(R.id.rl_comment);
        viewLine = rootView.findViewById(R.id.view_comment_divider);
        txtComment = (TypefaceTextView) rootView.findViewById(R.id.txt_comment);
    }

    private void initializeViews() {

        txtNone.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                // Create return intent, link also the cell
                Intent returnIntent = new Intent();
                Bundle b = new Bundle();
                // Choosing none sends a null IconIndex and no IconName key, unlike a grid pick, so
                // the receiver can tell a cleared cell from a chosen icon.
                b.putSerializable("IconIndex", null);
                b.putSerializable("RowIndex", rowIndex);
                b.putSerializable("MarkType", markType);
                b.putSerializable("MagicBoxColumnValue", columnValue);
                // The checkbox state is read even though its row is hidden; it still holds the
                // value set from the arguments.
                b.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());
                returnIntent.putExtras(b);

                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                self.dismiss();
            }
        });

        txtStudent.setVisibility(View.GONE);
        txtColumn.setVisibility(View.GONE);

        gridViewIcons.setAdapter(new IconPickerAdapter(context, icons));
        gridViewIcons.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // Create return intent
                Intent returnIntent = new Intent();
                Bundle b = new Bundle();
                // position indexes the same icons array given to the adapter, e.g. tapping the
                // third cell returns icons[2] with IconIndex 2.
                b.putSerializable("IconName", icons[position]);
                b.putSerializable("IconIndex", position);
                b.putSerializable("RowIndex", rowIndex);
                b.putSerializable("MarkType", markType);
                b.putSerializable("MagicBoxColumnValue", columnValue);
                b.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());
                returnIntent.putExtras(b);

                self.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                self.dismiss();
            }
        });

        // The jump row is hidden, but the checkbox is still set from the argument so every result
        // carries that flag.
        rlJumpStudent.setVisibility(View.GONE);
        cbJumpStudent.setChecked(jumpToNextStudent);

        rlComment.setVisibility(View.GONE);
    }

    private void setColorToViews() {

        int groupMainColor = ContextCompat.getColor(context, R.color.additio_red);

        if (group != null) {

            groupMainColor = group.getRGBColor();
        }

        txtNone.setTextColor(groupMainColor);
        // mutate keeps the color filter on this checkbox's background only, instead of on every
        // view sharing that drawable state.
        cbJumpStudent.getBackground().mutate().setColorFilter(groupMainColor, PorterDuff.Mode.MULTIPLY);
        viewLine.setBackgroundColor(groupMainColor);
    }

    @Override
    public void onResume() {
        super.onResume();

        setIconPickerDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isTablet = ((AppCommons) context.getApplicationContext()).getIsTablet();
        if (!isTablet)
            setIconPickerDialogDimensions();
    }

    /**
     * This runs on every dismissal, including the dismiss after a pick or after none, so the
     * target first gets RESULT_OK with the choice and then RESULT_CANCELED with only the column
     * value.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        // Create return intent
        Intent returnIntent = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("MagicBoxColumnValue", columnValue);
        returnIntent.putExtras(b);

        // The canceled result is sent before super.onDismiss finishes the dialog's own dismissal.
        self.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, returnIntent);
        super.onDismiss(dialog);
    }
}
