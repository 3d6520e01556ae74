/*
 * Shows a dialog form for creating, editing, duplicating or deleting a rubric: its name, result
 * type, grid size, cell size, equal row weighting, an optional maximum value for mean results, and
 * a folder. onCreate reads the rubric from the arguments and sets edit mode by whether the rubric
 * has an id. onCreateView wires the widgets and, on first creation only, copies the rubric's
 * values into them. Save compares the widgets with the stored rubric and asks for confirmation
 * when an edited grid shrinks. It then writes everything in one database transaction on a
 * background task, and when duplicating it also copies rows, columns, values and skill and
 * standard links. The cancel, save and delete paths report back through the target fragment's
 * onActivityResult, so the caller must set a target.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.core.util.Pair;

import com.melsavik.adapter.DropdownAdapter;
import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.SupportSeekBar;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricColumn;
import com.melsavik.model.RubricDao;
import com.melsavik.model.RubricRow;
import com.melsavik.model.RubricRowSkill;
import com.melsavik.model.RubricRowSkillDao;
import com.melsavik.model.RubricRowStandard;
import com.melsavik.model.RubricRowStandardDao;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Skill;
import com.melsavik.model.Standard;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dialog for adding/editing Rubrics
 */
public class RubricDlgFragment extends CustomDialogFragment {

    /**
     * Application context, not the activity. It is cast to AppCommons to reach the DAO session and
     * the tablet flag, so it stays usable from the background task.
     */
    private Context mContext;

    /**
     * Rubric being edited, or a fresh one with defaults; it is filled from the widgets only inside
     * the save transaction.
     */
    private Rubric mRubric;

    private View mRootView;

    private SupportSeekBar sbColumns;

    private SupportSeekBar sbRows;

    private TypefaceTextView tvColumnsValue;

    private TypefaceTextView tvColumnsWidthValue;

    private TypefaceTextView tvRowsValue;

    private TypefaceTextView tvRowsHeightValue;

    private Spinner mSpinnerResultType;

    private FloatLabeledEditText editName;

    private CheckBox chckUseSamePonderation;

    private CheckBox chckUseMaxValue;

    private FloatLabeledEditText editMaxValue;

    private SupportSeekBar sbColumnsWidth;

    private SupportSeekBar sbRowsHeight;

    /**
     * Selected result type as a spinner index: 0 sum, 1 percent, 2 mean, matching the order built
     * by loadResultTypes.
     */
    private Integer mResultType = 0;

    /**
     * True when the rubric passed in already has a database id; it controls the title, the
     * Duplicate and Delete buttons, and update versus insert.
     */
    private Boolean mEditMode = false;

    /**
     * Lets the spinner listener ignore its first callback, so the stored result type is not
     * treated as a user change.
     */
    private Boolean mSpinnerResultTypeOnItemSelectedFirstTime = true;

    /**
     * Folder chosen in the form. It starts as the rubric's folder only for stored rubrics, and it
     * is compared against the rubric's folder id in hasChanges.
     */
    private Folder selectedFolder;

    private LoginAndLicenseManager loginManager;

    private TypefaceTextView txtFolder;

    /**
     * Read from the arguments. For starter users it decides whether Duplicate may proceed. It is
     * unboxed there, so the argument must be present; both factory methods always set it.
     */
    private Boolean canCreateRubric;

    /**
     * Factory for a new rubric: an unsaved Rubric with no id, with creation allowed; onCreate then
     * applies its defaults.
     */
    public static RubricDlgFragment newInstance() {
        RubricDlgFragment frag = new RubricDlgFragment();
        Bundle args = new Bundle();
        Rubric rubric = new Rubric();
        args.putSerializable("Rubric", rubric);
        args.putBoolean("CanCreateRubric", true);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Factory for an existing or prepared rubric. canCreateRubric limits duplication for starter
     * users.
     */
    public static RubricDlgFragment newInstance(Rubric rubric, boolean canCreateRubric) {
        RubricDlgFragment frag = new RubricDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Rubric", rubric);
        args.putBoolean("CanCreateRubric", canCreateRubric);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plain normal style with the default theme; the title bar is removed later in
        // onCreateView.
        int style = STYLE_NORMAL, theme = 0;
        setStyle(style, theme);
        if (getArguments() != null && getArguments().containsKey("Rubric")) {
            mRubric = (Rubric) getArguments().getSerializable("Rubric");
            // Only a rubric without an id gets defaults, so a stored rubric keeps its saved
            // counts, sizes and flags.
            if (mRubric.getId() == null) {
                mRubric.setDefaults();
            }
            mEditMode = !(mRubric.getId() == null);
            mResultType = mRubric.getResultType();
            // A new rubric starts with no folder even if the object carries one, which the folder
            // label in onCreateView matches.
            selectedFolder = mRubric.getId() == null ? null : mRubric.getFolder();
        }
        if (getArguments() != null && getArguments().containsKey("CanCreateRubric")) {
            canCreateRubric = getArguments().getBoolean("CanCreateRubric");
        }

        // Adds a breadcrumb to Crashlytics logs outside development builds, so crash reports show
        // this dialog was open.
        if (!Constants.DEVELOPMENT_MODE)
            FirebaseCrashlytics.getInstance().log("RubricDlgFragment");
    }


    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before content is set, which is why this comes
        // before inflating the layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Setting up the dialog
        getDialog().setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout's own background and shape show
        // without the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Setting the context
        mContext = getActivity().getApplicationContext();

        // The root view must exist before initFormFields and initFormButtons, because both look up
        // every widget through it.
        mRootView = inflater.inflate(R.layout.dlgfragment_addrubric, container, false);


        loginManager = LoginAndLicenseManager.getInstance();

        // Load the form fields
        initFormFields();

        // Load the form buttons
        initFormButtons();

        // Widgets are seeded from the rubric only on first creation, so after a re-creation the
        // values restored by the views are not overwritten.
        if (savedInstanceState == null) {
            tvColumnsValue.setText(String.format("%d", mRubric.getColumnsCount()));
            // Seek bars are zero-based with an offset per field: 4 columns gives progress 3, and a
            // width of 200 gives progress 40 (minus 160).
            sbColumns.setProgress(mRubric.getColumnsCount() - 1);
            tvRowsValue.setText(String.format("%d", mRubric.getRowsCount()));
            sbRows.setProgress(mRubric.getRowsCount() - 1);
            // This selection fires the spinner's first onItemSelected callback, which the listener
            // skips.
            mSpinnerResultType.setSelection(mRubric.getResultType());
            tvColumnsWidthValue.setText(String.format("%d", mRubric.getColumnsWidth()));
            sbColumnsWidth.setProgress(mRubric.getColumnsWidth() - 160);
            tvRowsHeightValue.setText(String.format("%d", mRubric.getRowsHeight()));
            sbRowsHeight.setProgress(mRubric.getRowsHeight() - 80);
            chckUseSamePonderation.setChecked(mRubric.getUseEqualWeightInRows());
            if (mEditMode) {
                TypefaceTextView txt_title = (TypefaceTextView) mRootView.findViewById(R.id.txt_title);

                AppCommons mAppCommons = (AppCommons) mContext.getApplicationContext();

                // On tablets the header shows the edit title; on phones it is blanked.
                if (mAppCommons.getIsTablet())
                    txt_title.setText(getString(R.string.rubric_title_edit));
                else
                    txt_title.setText("");

                editName.setText(mRubric.getName());
                if (mRubric.getResultType() == 2) {
                    // The checkbox is inverted relative to the stored flag: it is checked when
                    // useMaxValue is null or false. A rubric with useMaxValue true therefore shows
                    // an unchecked box and the max value field.
                    chckUseMaxValue.setChecked(mRubric.getUseMaxValue() != null && mRubric.getUseMaxValue() ? false : true);
                }
                // The list is reset before the check and again after it, so the size read here
                // comes from a fresh load and no loaded list is kept on the rubric.
                mRubric.resetColumnConfigList();
                // If any column configuration uses this rubric, the grid size is locked by
                // disabling both count seek bars.
                if (mRubric.getColumnConfigList().size() > 0) {
                    sbRows.setEnabled(false);
                    sbColumns.setEnabled(false);
                }
                mRubric.resetColumnConfigList();
            }

            // Runs after the checkbox is set so the max value row and field match the stored
            // result type.
            manageMaxValue();

            LinearLayout llFolder = (LinearLayout) mRootView.findViewById(R.id.ll_folder);
            ImageView ivFolder = (ImageView) mRootView.findViewById(R.id.iv_folder_config);
            // Tints the folder icon with the app's red so it matches the seek bars and checkboxes.
            ivFolder.setColorFilter(getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY);
            txtFolder = (TypefaceTextView) mRootView.findViewById(R.id.txt_folder_config);
            // Only a stored rubric shows its folder name; new rubrics always start at the "none"
            // label, in line with selectedFolder being null.
            if (mRubric.getId() != null && mRubric.getFolder() != null) {
                txtFolder.setText(mRubric.getFolder().getName());
            } else {
                txtFolder.setText(getString(R.string.folders_folder_none));
            }
            llFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starter users get limitation screen 6 instead of the folder selector.
                    if (loginManager.userIsStarter())
                        StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, mContext);
                    else {
                        FolderSelectorDlgFragment frag = FolderSelectorDlgFragment.newInstance(selectedFolder, 2, null);
                        // Request code 224 is the one onActivityResult handles to update
                        // selectedFolder and the folder label.
                        frag.setTargetFragment(RubricDlgFragment.this, 224);
                        frag.show(getFragmentManager(), "folderSelectorDlgFragment");
                    }
                }
            });
        }



        return mRootView;
    }

    /**
     * Looks up each form widget, sets the seek bar ranges and tints, and attaches listeners. Each
     * seek bar label shows progress plus that bar's offset, so the visible number is the value
     * that will be saved.
     */
    private void initFormFields() {

        // Load the name
        editName = (FloatLabeledEditText) mRootView.findViewById(R.id.edit_name);

        // Load the number of columns
        tvColumnsValue = (TypefaceTextView) mRootView.findViewById(R.id.tv_columns_value);
        sbColumns = (SupportSeekBar) mRootView.findViewById(R.id.sb_columns);
        // A maximum of 19 with an offset of 1 allows 1 to 20 columns.
        sbColumns.setMax(19);
        sbColumns.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Progress 0 is shown as 1 column; the same +1 is applied when saving and
                // comparing.
                tvColumnsValue.setText(String.format("%d", value + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbColumns.getProgressDrawable().setColorFilter(getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.SRC_ATOP);
        // The thumb drawable is mutated first so the tint does not spread to other seek bars
        // sharing the same drawable state.
        sbColumns.getSeekBarThumb().mutate().setColorFilter(getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);

        // Load the number of rows
        tvRowsValue = (TypefaceTextView) mRootView.findViewById(R.id.tv_rows_value);
        sbRows = (SupportSeekBar) mRootView.findViewById(R.id.sb_rows);
        // A maximum of 29 with an offset of 1 allows 1 to 30 rows.
        sbRows.setMax(29);
        sbRows.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                tvRowsValue.setText(String.format("%d", value + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbRows.getProgressDrawable().setColorFilter(getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.SRC_ATOP);
        sbRows.getSeekBarThumb().mutate().setColorFilter(getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);

        // Load the result type
        mSpinnerResultType = (Spinner) mRootView.findViewById(R.id.spinner_type);
        // The adapter's positions must stay in the same order as the result type codes, because a
        // position is stored directly as mResultType.
        String[] listItems = loadResultTypes();
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(listItems));
        DropdownAdapter adapter = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, list);

        mSpinnerResultType.setAdapter(adapter);
        mSpinnerResultType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skip the first call, fired when the spinner is initialised with the current selection
                if (mSpinnerResultTypeOnItemSelectedFirstTime) {
                    mSpinnerResultTypeOnItemSelectedFirstTime = false;
                } else {
                    // A user pick writes the index straight into mResultType. Picking mean (2)
                    // checks the box, which hides the max value field, and manageMaxValue then
                    // updates the visibility.
                    mResultType = position;
                    if (mResultType == 2) {
                        chckUseMaxValue.setChecked(true);
                    }
                    manageMaxValue();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Load the number columns width
        tvColumnsWidthValue = (TypefaceTextView) mRootView.findViewById(R.id.tv_column_width_value);
        sbColumnsWidth = (SupportSeekBar) mRootView.findViewById(R.id.sb_column_width);
        // A maximum of 140 with an offset of 160 allows column widths of 160 to 300.
        sbColumnsWidth.setMax(140);
        sbColumnsWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Example: progress 40 shows and saves a width of 200.
                tvColumnsWidthValue.setText(String.format("%d", value + 160));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbColumnsWidth.getProgressDrawable().setColorFilter(getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.SRC_ATOP);
        sbColumnsWidth.getSeekBarThumb().mutate().setColorFilter(getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);

        // Load the number rows height
        tvRowsHeightValue = (TypefaceTextView) mRootView.findViewById(R.id.tv_row_height_value);
        sbRowsHeight = (SupportSeekBar) mRootView.findViewById(R.id.sb_row_height);
        // A maximum of 100 with an offset of 80 allows row heights of 80 to 180.
        sbRowsHeight.setMax(100);
        sbRowsHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Example: progress 20 shows and saves a height of 100.
                tvRowsHeightValue.setText(String.format("%d", value + 80));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbRowsHeight.getProgressDrawable().setColorFilter(getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.SRC_ATOP);
        sbRowsHeight.getSeekBarThumb().mutate().setColorFilter(getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);

        // Load the use same ponderation checkbox
        chckUseSamePonderation = (CheckBox) mRootView.findViewById(R.id.chck_use_same_ponderation);
        // The state is read when checking changes and when saving, so this listener has nothing to
        // do.
        chckUseSamePonderation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });
        chckUseSamePonderation.getBackground().mutate().setColorFilter(getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);

        // Load the use max points
        chckUseMaxValue = (CheckBox) mRootView.findViewById(R.id.chck_use_max_value);
        // Toggling the box immediately shows or hides the max value field through manageMaxValue.
        chckUseMaxValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                manageMaxValue();
            }
        });
        chckUseMaxValue.getBackground().mutate().setColorFilter(getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);

        // Load the maxValue editText
        editMaxValue = (FloatLabeledEditText) mRootView.findViewById(R.id.edit_max_value);
    }

    /**
     * Wires Save, Cancel, Duplicate and Delete. Duplicate and Delete are only made visible and
     * clickable in edit mode. Each uses a debounced listener, so rapid taps within the configured
     * interval trigger a single action.
     */
    private void initFormButtons() {

        // Save
        TypefaceTextView txtSave = (TypefaceTextView) mRootView.findViewById(R.id.txt_save);
        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                hideKeyboard();

                // A rubric flagged as disabled cannot be saved; limitation screen 2 is shown
                // instead.
                if (mRubric.getDisabled() != null && mRubric.getDisabled()) {

                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 2, mContext);

                } else {


                    //Validate that the required fields have value
                    if (!requiredFields()) {
                        CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(RubricDlgFragment.this, null);
                        mCustomAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.rubric_requiredFields));
                        return;
                    }
                    //Nothing has changed, just close the dialog
                    if (!hasChanges()) {
                        // With no changes the target still gets RESULT_OK with no data before the
                        // dialog closes.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                        RubricDlgFragment.this.dismiss();

                        //Some changes in the form, saved
                    } else {

                        // Confirmation is asked only when an existing rubric's grid shrinks. For
                        // example, going from 5 to 4 columns asks, while growing from 5 to 6 saves
                        // directly.
                        if (mEditMode && hasGridSizeChanges() && hasGridReducedSizeChanges()) {
                            DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // false means a normal save with no copy.
                                            saveRubric(false);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };

                            CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(RubricDlgFragment.this, mListener);
                            mCustomAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.rubric_edit_alert));

                        } else {
                            saveRubric(false);
                        }
                    }

                }
            }
        });

        // Cancel
        TypefaceTextView txtCancel = (TypefaceTextView) mRootView.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                hideKeyboard();

                cancel();
            }
        });

        // Duplicate
        TypefaceTextView txtDuplicate = (TypefaceTextView) mRootView.findViewById(R.id.txt_duplicate);

        if (mEditMode) {
            txtDuplicate.setVisibility(View.VISIBLE);
            txtDuplicate.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {

                    hideKeyboard();

                    // Starter users may duplicate only when the caller allowed creating another
                    // rubric.
                    if (loginManager.userIsStarter() && !canCreateRubric.booleanValue()) {
                        StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 2, mContext);
                    } else {
                        DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Duplicating first saves any pending edits to this
                                        // rubric, then copies it inside the same transaction.
                                        saveRubric(true);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                        CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(RubricDlgFragment.this, mListener);
                        mCustomAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.rubric_duplicate_question));
                    }
                }
            });
        }


        // Delete
        TypefaceTextView txtDelete = (TypefaceTextView) mRootView.findViewById(R.id.txt_delete);
        if (mEditMode) {
            txtDelete.setVisibility(View.VISIBLE);
            txtDelete.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {

                    hideKeyboard();

                    // A rubric referenced by column configurations cannot be deleted. The list is
                    // reset after the warning so the next tap reads it again.
                    if (mRubric.getColumnConfigList().size() > 0) {
                        CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(RubricDlgFragment.this, null);
                        mCustomAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.rubric_canNotDeleteRubricWithColumnsConfigs));
                        mRubric.resetColumnConfigList();
                    } else {

                        DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        deleteRubric();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                        CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(RubricDlgFragment.this, mListener);
                        mCustomAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.rubric_delete_message));
                    }
                }
            });
        }

    }


    /**
     * Shows the use-max-value row only for mean results. The max value field is shown only when
     * that box is unchecked, and it is then pre-filled with the stored maximum. For sum and
     * percent the field is cleared, so hasChanges compares an empty text there.
     */
    private void manageMaxValue() {

        switch (mResultType) {
            case 0: //Sum
                editMaxValue.setText("");
                mRootView.findViewById(R.id.ll_use_max_value).setVisibility(View.GONE);
                editMaxValue.setVisibility(View.GONE);
                break;
            case 1: //Percent
                editMaxValue.setText("");
                mRootView.findViewById(R.id.ll_use_max_value).setVisibility(View.GONE);
                editMaxValue.setVisibility(View.GONE);
                break;
            case 2: //Mean
                mRootView.findViewById(R.id.ll_use_max_value).setVisibility(View.VISIBLE);
                // Checked means no maximum, in line with how the box is seeded and saved.
                if (chckUseMaxValue.isChecked()) {
                    editMaxValue.setText("");
                    editMaxValue.setVisibility(View.GONE);
                } else {
                    editMaxValue.setText(mRubric.getMaxValue() != null ? "" + mRubric.getMaxValue() : "");
                    editMaxValue.setVisibility(View.VISIBLE);
                    final ScrollView scrollViewGroups = (ScrollView) mRootView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the newly visible field has been laid
                    // out; otherwise the scroll range would not include it yet.
                    scrollViewGroups.post(new Runnable() {
                        public void run() {
                            scrollViewGroups.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
                break;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Route the back key through cancel() so unsaved changes are confirmed
        final Dialog d = super.onCreateDialog(savedInstanceState);
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    RubricDlgFragment.this.cancel();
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
        // Dimensions are set on every resume so the dialog keeps the size chosen by
        // setDialogDimensions after returning to the screen.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AppCommons mAppCommons = (AppCommons) mContext.getApplicationContext();
        // On tablets the size is left unchanged on configuration changes; phones recompute it, for
        // example after rotation.
        if (!mAppCommons.getIsTablet())
            setDialogDimensions();
    }

    /**
     * The name only counts when it has non-blank characters: "  " fails, while " a " passes.
     */
    public Boolean requiredFields() {
        return !editName.getTextString().trim().isEmpty();
    }

    /**
     * Compares the stored counts with the seek bars. A missing stored count is treated as 6
     * columns (progress 5) or 11 rows (progress 10).
     */
    private Boolean hasGridSizeChanges() {
        Boolean columnChange = false;
        Boolean rowChange = false;

        // Example: a stored count of 4 with progress 4 means 5 columns, so a change is detected.
        if (mRubric.getColumnsCount() == null) columnChange = sbColumns.getProgress() != 5;
        else columnChange = mRubric.getColumnsCount() != (sbColumns.getProgress() + 1);
        if (mRubric.getRowsCount() == null) rowChange = sbRows.getProgress() != 10;
        else rowChange = mRubric.getRowsCount() != (sbRows.getProgress() + 1);
        return (columnChange || rowChange);
    }

    /**
     * True when either count gets smaller. It is only called after hasGridSizeChanges in edit
     * mode, where stored counts exist.
     */
    private Boolean hasGridReducedSizeChanges() {
        Boolean columnReduce = mRubric.getColumnsCount() > (sbColumns.getProgress() + 1);
        Boolean rowReduce = mRubric.getRowsCount() > (sbRows.getProgress() + 1);
        return (columnReduce || rowReduce);
    }

    /**
     * Compares the stored width and height with the seek bars after adding back their offsets of
     * 160 and 80.
     */
    private Boolean hasRubricValueSizeChanges() {
        Boolean columnWidthChange = false;
        Boolean rowHeightChange = false;

        if (mRubric.getColumnsWidth() == null) columnWidthChange = sbColumnsWidth.getProgress() != 240;
        else columnWidthChange = mRubric.getColumnsWidth() != sbColumnsWidth.getProgress() + 160;
        if (mRubric.getRowsHeight() == null) rowHeightChange = sbRowsHeight.getProgress() != 108;
        else rowHeightChange = mRubric.getRowsHeight() != sbRowsHeight.getProgress() + 80;
        return (columnWidthChange || rowHeightChange);
    }

    /**
     * A missing stored flag never counts as a change, whatever the checkbox shows.
     */
    private Boolean hasRubricRowsEqualWeightChanges() {
        if (mRubric.getUseEqualWeightInRows() != null && (mRubric.getUseEqualWeightInRows().booleanValue() != chckUseSamePonderation.isChecked()))
            return true;
        return false;
    }

    /**
     * True if any field differs from the stored rubric. This covers the exact, untrimmed name, the
     * grid and cell sizes, the result type, equal weighting, the inverted max value flag for mean
     * rubrics, the parsed max value text, and the folder. Cancel, Save and the save task all rely
     * on it.
     */
    public Boolean hasChanges() {
        if ((mRubric.getName() == null ? !editName.getTextString().isEmpty() : !mRubric.getName().equals(editName.getTextString())) ||
                hasGridSizeChanges() ||
                hasRubricValueSizeChanges() ||
                (mRubric.getResultType() == null ? mResultType == null ? false : true : !mRubric.getResultType().equals(mResultType)) ||
                hasRubricRowsEqualWeightChanges() ||
                (mRubric.getResultType() == 2 && (mRubric.getUseMaxValue() != null && mRubric.getUseMaxValue()) != !chckUseMaxValue.isChecked()) ||
                (mRubric.getMaxValue() == null ? !editMaxValue.getTextString().isEmpty() : !mRubric.getMaxValue().equals(Helper.convertStringToDouble(editMaxValue.getTextString()))) ||
                (mRubric.getFolderId() == null ?
                        selectedFolder == null ? false : true : selectedFolder == null ? true : !mRubric.getFolder().equals(selectedFolder))
        ) {
            return true;
        }
        return false;
    }


    /**
     * Copies every widget into mRubric, applying the same offsets used for display. It runs inside
     * the save transaction, so if it throws (for example, on max value text that
     * Double.parseDouble rejects) the save is recorded as failed and nothing is committed.
     */
    private void fillRubricWithFieldsValues() {
        mRubric.setName(editName.getText().toString());
        mRubric.setColumnsCount(sbColumns.getProgress() + 1);
        mRubric.setColumnsWidth(sbColumnsWidth.getProgress() + 160);
        mRubric.setRowsCount(sbRows.getProgress() + 1);
        mRubric.setRowsHeight(sbRowsHeight.getProgress() + 80);
        mRubric.setResultType(mResultType);
        mRubric.setUseEqualWeightInRows(chckUseSamePonderation.isChecked());
        // Sum and percent always clear the maximum. Mean stores a maximum only when the box is
        // unchecked, and an empty field saves null.
        switch (mResultType) {
            case 0: //Sum
                mRubric.setUseMaxValue(false);
                mRubric.setMaxValue(null);
                break;
            case 1: //Percent
                mRubric.setUseMaxValue(false);
                mRubric.setMaxValue(null);
                break;
            case 2: //Mean
                if (chckUseMaxValue.isChecked()) {
                    mRubric.setUseMaxValue(false);
                    mRubric.setMaxValue(null);
                } else {
                    mRubric.setUseMaxValue(true);
                    mRubric.setMaxValue(Strings.isNullOrEmpty(editMaxValue.getText().toString()) ? null : Double.parseDouble(editMaxValue.getText().toString()));
                }
                break;
        }
    }

    public void duplicate() {
        dismiss();
    }

    /**
     * Closes the form, asking first when hasChanges reports edits. Either way the target gets
     * RESULT_OK with no data, so the caller cannot tell a discard from an untouched close.
     */
    public void cancel() {
        if (hasChanges()) {

            DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            //Inform the target dialog, close this Dialog
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            RubricDlgFragment.this.dismiss();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(RubricDlgFragment.this, mListener);
            mCustomAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));

            //Nothing has change, simply close the dialog
        } else {
            //Inform the target dialog, close this Dialog
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            RubricDlgFragment.this.dismiss();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The name field's window token identifies the dialog window, so the keyboard is hidden
        // whichever field had focus.
        imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
    }

    /**
     * The array indices are the result type codes: 0 sum, 1 percent, 2 mean.
     */
    private String[] loadResultTypes() {
        String[] resultTypes = new String[3];

        resultTypes[0] = getString(R.string.rubricResultType_sum);
        resultTypes[1] = getString(R.string.rubricResultType_percent);
        resultTypes[2] = getString(R.string.rubricResultType_mean);

        return resultTypes;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Reply from the folder selector opened with request code 224. A null folder in the
            // extras means "no folder", and a reply without the "Folder" key leaves the current
            // choice unchanged.
            case 224:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("Folder")) {
                        Folder folder = (Folder) data.getExtras().getSerializable("Folder");

                        this.selectedFolder = folder;

                        if (folder != null) {
                            txtFolder.setText(folder.getName());
                        } else {
                            txtFolder.setText(getString(R.string.folders_folder_none));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the form on a background task. When duplicate is true it then copies the saved rubric
     * with its rows, links, columns and values. All writes share one transaction, so a failure at
     * any step rolls back the whole save and the copy.
     */
    private void saveRubric(final Boolean duplicate) {

        AdditioAsyncTask mAsyncTask = new AdditioAsyncTask() {

            // The progress dialog cannot be cancelled, so the user cannot act on the form while
            // the transaction runs.
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;
            private Boolean mHasGridSizeChanges;
            private Boolean mHasRubricRowsEqualWeightChanges;

            @Override
            public void onPreExecute() {
                // Show dialog
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // Both flags must be read before fillRubricWithFieldsValues. After filling, the
                // rubric matches the widgets and the checks would always report no change.
                mHasGridSizeChanges = hasGridSizeChanges();
                mHasRubricRowsEqualWeightChanges = hasRubricRowsEqualWeightChanges();

                DaoSession mDaoSession = ((AppCommons) mContext).getDaoSession();
                SQLiteDatabase mSQDb = mDaoSession.getDatabase();
                RubricDao mRubricDao = mDaoSession.getRubricDao();
                mSQDb.beginTransaction();
                try {
                    // Fill the rubric object with the fields values
                    fillRubricWithFieldsValues();

                    // The old folder's cached rubric list and the new folder's list are both
                    // reset, so each reloads after the rubric moves between folders.
                    if (mRubric.getId() != null && mRubric.getFolder() != null) {
                        mRubric.getFolder().resetRubricList();
                    }

                    mRubric.setFolder(selectedFolder);

                    if (selectedFolder != null) {
                        selectedFolder.resetRubricList();
                    }

                    if (mEditMode) {
                        mRubricDao.update(mRubric);
                        // The row and column structure is rebuilt only when the grid size or equal
                        // weighting changed; a name or size-only edit just updates the rubric row.
                        if (mHasGridSizeChanges || mHasRubricRowsEqualWeightChanges) {
                            mRubric.manageStructure(mDaoSession);
                        }

                    } else {
                        List<Rubric> rubricList = new ArrayList<>(mRubricDao.queryBuilder().build().list());
                        // The new rubric goes after all existing ones: if the highest stored
                        // position is 4, it gets 5.
                        mRubric.setPosition(Rubric.getMaxPosition(rubricList) + 1);
                        mRubricDao.insert(mRubric);
                        // New rubrics get their initial rows, columns and values created right
                        // after the insert, within the same transaction.
                        mRubric.createStructure(mDaoSession);
                    }

                    if (duplicate) {
                        Rubric duplicatedRubric = mRubric.clone();
                        duplicatedRubric.setName(String.format("%s %s", duplicatedRubric.getName(), getString(R.string.rubric_duplicate_sufix)));
                        // The position query runs after the original was saved, so the copy lands
                        // after it as well.
                        duplicatedRubric.setPosition(Rubric.getMaxPosition(new ArrayList<>(mRubricDao.queryBuilder().build().list())) + 1);
                        mRubricDao.insert(duplicatedRubric);

                        for (RubricRow mRubricRow : mRubric.getRubricRowList()) {

                            RubricRow duplicatedRubricRow = mRubricRow.clone();
                            duplicatedRubricRow.setRubric(duplicatedRubric);
                            mDaoSession.getRubricRowDao().insert(duplicatedRubricRow);

                            // Each copied row is inserted before its links, because the skill and
                            // standard links refer to the new row.
                            manageRubricRowStkills(mDaoSession, mRubricRow, duplicatedRubricRow);
                            manageRubricRowStandards(mDaoSession, mRubricRow, duplicatedRubricRow);
                        }

                        //Resetar la llista de rows
                        duplicatedRubric.resetRubricRowList();

                        for (RubricColumn mRubricColumn : mRubric.getRubricColumnList()) {
                            RubricColumn duplicatedRubricColumn = mRubricColumn.clone();
                            duplicatedRubricColumn.setRubric(duplicatedRubric);
                            mDaoSession.getRubricColumnDao().insert(duplicatedRubricColumn);
                            //Resetar la llista de columnes
                            duplicatedRubric.resetRubricColumnList();
                            int i = 0;

                            for (RubricValue mRubricValue : mRubricColumn.getRubricValueList()) {
                                RubricValue duplicatedRubricValue = mRubricValue.clone();
                                duplicatedRubricValue.setRubricColumn(duplicatedRubricColumn);
                                // Values are matched to rows by position. The i-th value of a
                                // column goes to the i-th copied row, so with 3 values they land
                                // on rows 0, 1 and 2. This relies on the value list and the row
                                // list having the same order.
                                duplicatedRubricValue.setRubricRow(duplicatedRubric.getRubricRowList().get(i));
                                mDaoSession.getRubricValueDao().insert(duplicatedRubricValue);
                                i++;
                            }
                        }

                    }

                    // Marks the transaction for commit. Without it, endTransaction in the finally
                    // block rolls everything back.
                    mSQDb.setTransactionSuccessful();

                } catch (Exception e) {
                    // A failure is recorded to Crashlytics outside development builds and handled
                    // in onPostExecute with an error message.
                    mSavedWithoutErrors = false;
                    if (!Constants.DEVELOPMENT_MODE)
                        FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    mSQDb.endTransaction();
                }

            }

            @Override
            public void onPostExecute() {

                // A new rubric is returned to the target under the "Rubric" key, and an analytics
                // event is tracked before closing.
                if (!mEditMode && mSavedWithoutErrors) {

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Rubric", mRubric);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                    CountlyManager.getInstance().trackEvent("rubric_created");

                    RubricDlgFragment.this.dismiss();

                } else if (mEditMode && mSavedWithoutErrors) {

                    //Inform the target fragment that the rubric has been saved
                    Intent returnIntent = new Intent();
                    // After an edit the target receives an empty intent, so it must reload the
                    // rubric itself.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);

                    // Inform the user than the rubric has been duplicated
                    if (duplicate) {
                        CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(RubricDlgFragment.this, null);
                        mCustomAlertDialog.showMessageDialog(getString(R.string.rubric_duplicate_message));
                    }

                    // Allows closing even if the fragment state was already saved while the task
                    // was running.
                    RubricDlgFragment.this.dismissAllowingStateLoss();
                } else {
                    // Reload rubric from DB; a new rubric has no stored row to reload.
                    if (mEditMode) mRubric.refresh();

                    CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(RubricDlgFragment.this, null);
                    mCustomAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }

                // The progress dialog is closed last, on every outcome.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // Looks up the link between a skill and a row and returns the first match, or null
            // when they are not linked.
            private RubricRowSkill belongsTo(Skill mSkill, RubricRow mRubricRow) {
                List<RubricRowSkill> list = ((AppCommons) mContext).getDaoSession().getRubricRowSkillDao().queryBuilder()
                        .where(RubricRowSkillDao.Properties.RubricRowId.eq(mRubricRow.getId()),
                                RubricRowSkillDao.Properties.SkillId.eq(mSkill.getId())).build().list();
                if (list.size() > 0)
                    return list.get(0);
                return null;
            }

            // Same lookup for a standard and a row; returns the first matching link or null.
            private RubricRowStandard belongsTo(Standard mStandard, RubricRow mRubricRow) {
                List<RubricRowStandard> list = ((AppCommons) mContext).getDaoSession().getRubricRowStandardDao().queryBuilder().
                        where(RubricRowStandardDao.Properties.RubricRowId.eq(mRubricRow.getId()), RubricRowStandardDao.Properties.StandardId.eq(mStandard.getId())).build().list();
                if (list.size() > 0)
                    return list.get(0);
                return null;
            }

            // Copies a row's skill links to its duplicate. The skills are sorted by position and
            // converted to items. Each item carries the original link's weight and is marked
            // selected, while unlinked skills get weight "1" and are unselected. The items are
            // keyed by skill id and passed to the copy's manageSkills.
            private void manageRubricRowStkills(final DaoSession mDaoSession, final RubricRow mRubricRow, final RubricRow duplicatedRubricRow) {

                final List<Skill> mSkillList = mRubricRow.getSkillList();

                Collections.sort(mSkillList, new Comparator<Skill>() {
                    @Override
                    public int compare(Skill lhs, Skill rhs) {
                        // Position subtraction orders lower positions first.
                        return lhs.getPosition() - rhs.getPosition();
                    }
                });

                List<StandardSkillItem> mSkillItemList = new ArrayList<>(StandardSkillItem.convertItems(mSkillList, false, new StandardSkillItem.ItemBuilder<Skill>() {
                    @Override
                    public StandardSkillItem convertItem(Skill item, boolean basicData) {
                        StandardSkillItem skillItem = new StandardSkillItem();
                        skillItem.setId(item.getId());
                        skillItem.setTitle(item.getAcronym());
                        skillItem.setDescription(item.getDescription());
                        // Color.parseColor throws on a malformed hex string, which fails the whole
                        // save through the outer catch.
                        skillItem.setColor(Color.parseColor(item.getColorHEX()));
                        RubricRow sourceRubricRow = mRubricRow;
                        // The weight is taken from an existing link on the original row. Without
                        // a link the item is unselected with a weight of "1".
                        RubricRowSkill rrs = belongsTo(item, sourceRubricRow);
                        if (rrs != null) {
                            skillItem.setWeight(rrs.getWeight());
                            skillItem.setSelected(true);
                        } else {
                            skillItem.setSelected(false);
                            skillItem.setWeight("1");
                        }
                        return skillItem;
                    }
                }));

                //Map of Skill ID and the related SkillItem
                Map<Long, Pair<Skill, StandardSkillItem>> mSkillItemMap = new TreeMap<>();
                for (StandardSkillItem mSI : mSkillItemList) {

                    // The skill is loaded from the DAO so the map pairs each item with its stored
                    // entity.
                    Skill mSkill = mDaoSession.getSkillDao().load(mSI.getId());

                    mSkillItemMap.put(mSkill.getId(), new Pair<>(mSkill, mSI));
                }

                duplicatedRubricRow.manageSkills(mDaoSession, mSkillItemMap);
            }

            // Copies a row's standard links to its duplicate the same way as skills. Standards
            // have no color, and the code is used as the title.
            private void manageRubricRowStandards(final DaoSession mDaoSession, final RubricRow mRubricRow, final RubricRow duplicatedRubricRow) {


                final List<Standard> mStandardList = mRubricRow.getStandardList();

                Collections.sort(mStandardList, new Comparator<Standard>() {
                    @Override
                    public int compare(Standard lhs, Standard rhs) {
                        return lhs.getPosition() - rhs.getPosition();
                    }
                });

                List<StandardSkillItem> mStandardItemList = new ArrayList<>(StandardSkillItem.convertItems(mStandardList, false, new StandardSkillItem.ItemBuilder<Standard>() {
                    @Override
                    public StandardSkillItem convertItem(Standard item, boolean basicData) {
                        StandardSkillItem standardItem = new StandardSkillItem();
                        standardItem.setId(item.getId());
                        standardItem.setTitle(item.getCode());
                        standardItem.setDescription(item.getDescription());
                        standardItem.setColor(null);
                        RubricRow sourceRubricRow = mRubricRow;
                        RubricRowStandard rrs = belongsTo(item, sourceRubricRow);
                        if (rrs != null) {
                            standardItem.setWeight(rrs.getWeight());
                            standardItem.setSelected(true);
                        } else {
                            standardItem.setSelected(false);
                            standardItem.setWeight("1");
                        }
                        return standardItem;
                    }
                }));

                //Map of Standard ID and the related StandardSkillItem
                Map<Long, Pair<Standard, StandardSkillItem>> mStandardItemMap = new TreeMap<>();
                for (StandardSkillItem mSI : mStandardItemList) {

                    Standard mStandard = mDaoSession.getStandardDao().load(mSI.getId());

                    mStandardItemMap.put(mStandard.getId(), new Pair<>(mStandard, mSI));
                }

                duplicatedRubricRow.manageStandards(mDaoSession, mStandardItemMap);
            }
        };
        // Starts the task, then calls shutdown right away if the task is not already shut down.
        mAsyncTask.execute();
        if (!mAsyncTask.isShutdown()) {
            mAsyncTask.shutdown();
        }
    }

    /**
     * Deletes the rubric in one transaction on a background task. On success the target is
     * notified and the dialog closes. On failure only the progress dialog closes, and the form
     * stays open with no message.
     */
    private void deleteRubric() {

        AdditioAsyncTask mAsyncTask = new AdditioAsyncTask() {

            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            Boolean mDeletedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                // Show dialog
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                DaoSession mDaoSession = ((AppCommons) mContext).getDaoSession();
                SQLiteDatabase mSQDb = mDaoSession.getDatabase();
                mSQDb.beginTransaction();
                try {

                    // The folder's cached rubric list is reset so it no longer includes the
                    // deleted rubric.
                    if (mRubric.getFolder() != null) {
                        mRubric.getFolder().resetRubricList();
                    }
                    mRubric.delete();
                    mSQDb.setTransactionSuccessful();

                } catch (Exception e) {
                    mDeletedWithoutErrors = false;
                    if (!Constants.DEVELOPMENT_MODE)
                        FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    mSQDb.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                if (mDeletedWithoutErrors) {
                    // 23: result code telling the target that the rubric was deleted
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 23, null);
                    RubricDlgFragment.this.dismiss();
                }
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

        };
        mAsyncTask.execute();
        if (!mAsyncTask.isShutdown()) {
            mAsyncTask.shutdown();
        }
    }

}
