/*
 * Dialog fragment for building an aggregate formula over a group's column configs, using a
 * two-page, non-swipeable pager: page 0 holds the column-config list and page 1 holds the tabs for
 * the items chosen there. The newInstance overloads pack the group, config, value, formula and
 * modes into the arguments bundle, onCreate reads them back into fields, and onCreateView parses
 * the formula to set the fx mode before the views and title are built. Public methods such as
 * changePagerPage and addColumnConfig forward work to the page fragments. Every outcome (save,
 * cancel or delete) is delivered to the target fragment through onActivityResult with Intent
 * extras, followed by dismiss.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melsavik.adapter.ColumnConfigFxListItem;
import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Group;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricValue;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormulaFxDlgFragment extends CustomDialogFragment {

    /**
     * Notified from onDismiss after the dialog closes; may stay null, in which case nothing is
     * notified.
     */
    private OnDismissListener onDismissListener;

    /**
     * Application context, set in onCreateView; save and onConfigurationChanged cast it to
     * AppCommons, so both rely on onCreateView having run first.
     */
    private Context context;

    // View
    private View rootView;
    private FormulaFxDlgFragment self = this;

    // WIDGETS
    private TypefaceTextView tvTitle;
    private LinearLayout btnBack;
    private TypefaceTextView btnCancel;
    private TypefaceTextView btnOk;
    private TypefaceTextView btnDelete;

    /**
     * The pager cannot be swiped, so pages change only through changePagerPage.
     */
    private NonSwipeableViewPager pager;
    private PagerAdapter pagerAdapter;

    // Arguments
    private int mMode = FX_MODE_CREATE;
    /**
     * Starts as the "fxMode" argument and is then overridden by manageNode when the formula
     * contains a recognised token.
     */
    private int mFxMode = 0;
    private Group mGroup;
    private ColumnConfig mColumnConfig;
    /**
     * Snapshot of the config taken before editing, used to restore it on cancel; the edit-mode
     * newInstance does not supply it, so it is null in that case.
     */
    private ColumnConfig oldColumnConfig;
    private ColumnValue mColumnValue;
    /**
     * Defaults to empty so that manageNode returns early when no "formula" argument was given.
     */
    private String mFormula = "";

    //FormulaFxDlgFragment modes
    public static final int FX_MODE_CREATE = 0;
    /**
     * Stored under "mode" and echoed back to the target in every result intent.
     */
    public static final int FX_MODE_EDIT = 1;

    //Fragments
    private FormulaFxDlgPagerColumnConfigs mFormulaFxDlgPagerColumnConfigs;
    private FormulaFxDlgPagerTabs mFormulaFxDlgPagerTabs;

    /**
     * Set dismiss listener.
     *
     * @param onDismissListener on dismiss listener
     */
    public void setDissmissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * New instance.
     *
     * @param group        the group
     * @param colConfig    the column config
     * @param oldColConfig the original column config
     * @param value        column value
     * @param fxMode       the fx mode
     * @param formula      the formula
     * @return the formula fx dlg fragment
     */
    public static FormulaFxDlgFragment newInstance(Group group, ColumnConfig colConfig, ColumnConfig oldColConfig, ColumnValue value, int fxMode, String formula) {
        // Delegates to the five-argument overload, then overwrites the clone it stored under
        // "ColumnConfigOriginal" with the caller's own original config.
        FormulaFxDlgFragment f = newInstance(group, colConfig, value, fxMode, formula);
        Bundle args = f.getArguments();
        args.putSerializable("ColumnConfigOriginal", oldColConfig);
        f.setArguments(args);
        return f;
    }

    /**
     * New instance.
     *
     * @param group     the group
     * @param colConfig the column config
     * @param value     column value
     * @param fxMode    the fx mode
     * @param formula   the formula
     * @return the formula fx dlg fragment
     */
    public static FormulaFxDlgFragment newInstance(Group group, ColumnConfig colConfig, ColumnValue value, int fxMode, String formula) {
        FormulaFxDlgFragment f = new FormulaFxDlgFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("fxMode", fxMode);
        args.putSerializable("Group", group);
        args.putSerializable("ColumnConfig", colConfig);
        // The clone is a separate object from colConfig, so later edits made through mColumnConfig
        // do not change this snapshot.
        args.putSerializable("ColumnConfigOriginal", colConfig.clone());
        args.putSerializable("ColumnValue", value);
        // When formula is null the key is left out, and mFormula keeps its empty default.
        if (formula != null) {
            args.putString("formula", formula);
        }
        f.setArguments(args);

        return f;
    }

    /**
     * New instance.
     *
     * @param group     the group
     * @param colConfig the column config
     * @param value     column value
     * @param formula   the formula
     * @return the formula fx dlg fragment
     */
    public static FormulaFxDlgFragment newInstance(Group group, ColumnConfig colConfig, ColumnValue value, String formula) {
        FormulaFxDlgFragment f = new FormulaFxDlgFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        // The fx mode is derived from the formula itself; no "ColumnConfigOriginal" is stored, so
        // a cancel in edit mode sends only RESULT_CANCELED.
        args.putInt("fxMode", ColumnConfig.getFxMethod(formula));
        args.putSerializable("Group", group);
        args.putSerializable("ColumnConfig", colConfig);
        args.putSerializable("ColumnValue", value);
        args.putInt("mode", FX_MODE_EDIT);
        args.putString("formula", formula);
        f.setArguments(args);

        return f;
    }

    /**
     * Sets the column value.
     *
     * @param mColumnValue column value
     */
    public void setColumnValue(ColumnValue mColumnValue) {
        this.mColumnValue = mColumnValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must run before the dialog is created; onCreate precedes onCreateDialog in the
        // fragment lifecycle.
        int style = STYLE_NORMAL, theme = 0;
        setStyle(style, theme);

        // Read the arguments.
        if (getArguments() != null && getArguments().containsKey("mode")) {
            mMode = getArguments().getInt("mode");
        }

        if (getArguments() != null && getArguments().containsKey("fxMode")) {
            mFxMode = getArguments().getInt("fxMode");
        }

        if (getArguments() != null && getArguments().containsKey("Group")) {
            mGroup = (Group) getArguments().getSerializable("Group");
        }

        if (getArguments() != null && getArguments().containsKey("ColumnConfig")) {
            mColumnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
        }

        if (getArguments() != null && getArguments().containsKey("ColumnConfigOriginal")) {
            oldColumnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfigOriginal");
        }

        if (getArguments() != null && getArguments().containsKey("ColumnValue")) {
            mColumnValue = (ColumnValue) getArguments().getSerializable("ColumnValue");
        }

        if (getArguments() != null && getArguments().containsKey("formula")) {
            // Replaces the localized decimal-point string with "." so that the stored formula uses
            // a single decimal separator.
            mFormula = getArguments().getString("formula").replace(getString(R.string.formula_generator_decimalpoint), ".");
        }

        // The screen name is logged to Crashlytics only outside development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            //Log for screen in Firebase Crashlytics
            FirebaseCrashlytics.getInstance().log("FormulaFxDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hide the window title.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Do not cancel the dialog when the user does touch outside.
        getDialog().setCanceledOnTouchOutside(false);

        // A transparent window background lets the inflated layout's own background define the
        // dialog's look.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dlgfragment_formula_fx, container, false);

        // The application context is kept instead of the activity, and later code casts it to
        // AppCommons.
        context = getActivity().getApplicationContext();

        // Must run before initializeViews, because title() reads the mFxMode that manageNode may
        // change.
        manageNode(mFormula);

        initializeViews(savedInstanceState);

        return rootView;
    }

    /**
     * Initialize views.
     *
     * @param savedInstanceState the saved instance state
     */
    private void initializeViews(Bundle savedInstanceState) {
        tvTitle = rootView.findViewById(R.id.txt_title);
        title();

        btnBack = rootView.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Goes to the previous page index; from page 1 this is 0, which changePagerPage
                // treats as the column-config page.
                changePagerPage(pager.getCurrentItem() - 1, null);
            }
        });

        btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                cancel();
            }
        });

        btnOk = rootView.findViewById(R.id.btn_ok);
        // Colours the OK text with the group colour; this needs the "Group" argument to be
        // present, or mGroup is null here.
        btnOk.setTextColor(mGroup.getRGBColor().intValue());
        btnOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                save();
            }
        });

        btnDelete = rootView.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                deleteOverwrite();
            }
        });

        // Delete is offered only when a single column value is being edited.
        if (mColumnValue != null) {
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.GONE);
        }

        // On a fresh start the two pages are created; after recreation the instances the child
        // fragment manager restored are fetched by the class-name keys written in
        // onSaveInstanceState, so the fields refer to the attached pages.
        if (savedInstanceState == null) {
            mFormulaFxDlgPagerColumnConfigs = new FormulaFxDlgPagerColumnConfigs();
            mFormulaFxDlgPagerTabs = new FormulaFxDlgPagerTabs();
        } else {
            mFormulaFxDlgPagerColumnConfigs = (FormulaFxDlgPagerColumnConfigs) getChildFragmentManager().getFragment(savedInstanceState, FormulaFxDlgPagerColumnConfigs.class.getName());
            mFormulaFxDlgPagerTabs = (FormulaFxDlgPagerTabs) getChildFragmentManager().getFragment(savedInstanceState, FormulaFxDlgPagerTabs.class.getName());
        }


        // Create the pager.
        pager = rootView.findViewById(R.id.pager);
        // The order of addFragment fixes the page indexes (0 for column configs, 1 for tabs), and
        // changePagerPage relies on that order.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        pagerAdapter.addFragment(mFormulaFxDlgPagerColumnConfigs);
        pagerAdapter.addFragment(mFormulaFxDlgPagerTabs);

        pager.setAdapter(pagerAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys must match the ones initializeViews uses to look these fragments up again on
        // restore.
        getChildFragmentManager().putFragment(outState, FormulaFxDlgPagerColumnConfigs.class.getName(), mFormulaFxDlgPagerColumnConfigs);
        getChildFragmentManager().putFragment(outState, FormulaFxDlgPagerTabs.class.getName(), mFormulaFxDlgPagerTabs);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // cancel() runs only on ACTION_DOWN, so one Back press triggers it once; Back
                // events are consumed, and other keys are left unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        cancel();
                    }
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dimensions are reapplied every time the dialog comes back to the foreground.
        setDialogDimensions();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            // The listener receives this fragment so it can read results such as getFormula or
            // getMode.
            onDismissListener.onDismiss(FormulaFxDlgFragment.this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only non-tablet devices resize the dialog on configuration changes.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message when the instance is retained.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Title.
     */
    private void title() {
        // Any fx mode without its own case, including the default average, falls through to the
        // average title.
        switch (mFxMode) {
            case ColumnConfig.FX_WEIGHTED_AVERAGE:
                tvTitle.setText(getString(R.string.formulaGenerator_wAverage));
                break;
            case ColumnConfig.FX_SUM:
                tvTitle.setText(getString(R.string.formulaGenerator_sum));
                break;
            case ColumnConfig.FX_MAX:
                tvTitle.setText(getString(R.string.formulaGenerator_max));
                break;
            case ColumnConfig.FX_MIN:
                tvTitle.setText(getString(R.string.formulaGenerator_min));
                break;
            default:
                tvTitle.setText(getString(R.string.formulaGenerator_average));
                break;
        }
    }

    /**
     * With no selection supplied, going to page 1 calls load with null.
     */
    public void changePagerPage(Integer page) {
        changePagerPage(page, null);
    }

    /**
     * Change pager page.
     *
     * @param page         the current page
     * @param selectedCCFX the selected ColumnConfigFx
     */
    public void changePagerPage(Integer page, ArrayList<ColumnConfigFxListItem> selectedCCFX) {
        RelativeLayout.LayoutParams tvTitleLayoutParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();

        // Every value other than 1 shows page 0; for example, pressing back on page 0 passes -1
        // and still lands on page 0.
        if (page != 1) {
            //Buttons TabColumnConfigs
            tvTitleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            tvTitle.setLayoutParams(tvTitleLayoutParams);

            btnBack.setVisibility(View.GONE);
            btnCancel.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.VISIBLE);

            pager.setCurrentItem(0);
        } else {
            //Buttons TabValues
            tvTitleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tvTitle.setLayoutParams(tvTitleLayoutParams);

            btnBack.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.GONE);
            btnOk.setVisibility(View.GONE);


            // The tabs page is loaded with the selection before switching, so page 1 already shows
            // it when it appears.
            mFormulaFxDlgPagerTabs.load(selectedCCFX);

            pager.setCurrentItem(1);
        }
    }

    /**
     * Adds the column config.
     *
     * @param ccfx the ColumnConfigFx
     */
    public void addColumnConfig(ColumnConfigFxListItem ccfx) {
        // Forwards a single item to the column-config page.
        mFormulaFxDlgPagerColumnConfigs.addColumnConfig(ccfx);
    }

    /**
     * Adds the all column config.
     *
     * @param ccfxList the ColumnConfigFx list
     */
    public void addAllColumnsConfig(ArrayList<ColumnConfigFxListItem> ccfxList) {
        // Forwards a whole list to the column-config page.
        mFormulaFxDlgPagerColumnConfigs.addAllColumnsConfig(ccfxList);
    }

    /**
     * Gets the mode.
     *
     * @return the mode
     */
    public int getMode() {
        return mMode;
    }

    /**
     * Gets the fx mode.
     *
     * @return the fx mode
     */
    public int getFxMode() {
        return mFxMode;
    }

    /**
     * Gets the group.
     *
     * @return the Group
     */
    public Group getGroup() {
        return mGroup;
    }

    /**
     * Gets the column config.
     *
     * @return the ColumnConfig
     */
    public ColumnConfig getColumnConfig() {
        return mColumnConfig;
    }

    /**
     * Gets the column value.
     *
     * @return the ColumnValue
     */
    public ColumnValue getColumnValue() {
        return mColumnValue;
    }

    /**
     * Gets the formula.
     *
     * @return the formula
     */
    public String getFormula() {
        return mFormula;
    }

    /**
     * Returns if has changes.
     */
    private Boolean hasChanges() {
        // Whether anything changed is decided solely by the column-config page.
        return mFormulaFxDlgPagerColumnConfigs.hasChanges();
    }

    /**
     * Save.
     */
    private void save() {
        // When the page reports it cannot save, nothing is sent and the dialog stays open.
        if (mFormulaFxDlgPagerColumnConfigs.canSave()) {
            final String functionFormula = mFormulaFxDlgPagerColumnConfigs.getFunctionFormula();

            Intent intent = new Intent();

            Bundle extras = new Bundle();
            // In single-value mode only the value is returned; otherwise the whole config is
            // returned together with a serialized snapshot of each of its column values.
            if (mColumnValue != null) {
                extras.putSerializable("columnValue", mColumnValue);
            } else if (mColumnConfig != null) {
                List<Object> columnValues = new ArrayList<>();
                for (ColumnValue cv : mColumnConfig.getColumnValueList()) {
                    List<RubricValue> rubricValueList = new ArrayList<>();
                    // Values that have rubric marks are serialized with the rubric variant, which
                    // receives the RubricValue of each mark; all other values are serialized with
                    // their extension data.
                    if (cv.getRubricMarkList() != null && cv.getRubricMarkList().size() > 0) {
                        for (RubricMark rm : cv.getRubricMarkList()) {
                            rubricValueList.add(rm.getRubricValue());
                        }
                        // The cast succeeds only because context holds the application context,
                        // which this code treats as AppCommons.
                        columnValues.add(((AppCommons) context).getCommandStackManager().parseForShareColumnValueRubric(ShareStructureHelper.gson, cv, rubricValueList));
                    } else {
                        columnValues.add(((AppCommons) context).getCommandStackManager().parseForShareColumnValue(ShareStructureHelper.gson, cv, cv.getColumnValueExt()));
                    }
                }
                extras.putSerializable("columnConfig", mColumnConfig);
                // A snapshot without a title is treated as no original; the key is still written,
                // but with a null value.
                if (oldColumnConfig != null && oldColumnConfig.getTitle() != null) {
                    extras.putSerializable("OldColumnConfig", oldColumnConfig);
                } else {
                    extras.putSerializable("OldColumnConfig", null);
                }
                // The cast is needed because the variable is declared as List; the ArrayList it
                // holds is Serializable.
                extras.putSerializable("OldColumnValues", (Serializable) columnValues);
            }
            extras.putString("functionFormula", functionFormula);
            extras.putInt("mode", mMode);

            intent.putExtras(extras);

            // Requires a target fragment set by the caller, because the result is delivered
            // directly to it rather than through an activity.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

            // The dialog is dismissed only after the result has been delivered.
            dismiss();
        }
    }

    /**
     * Cancel.
     */
    private void cancel() {
        // Without changes the dialog closes at once; otherwise a confirmation is shown, and only
        // the positive button closes it, so any other choice leaves the dialog open.
        if (!hasChanges()) {
            closeModalForCancel();
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        closeModalForCancel();

                    }
                }
            };

            (new CustomAlertDialog(this, dialogClickListener)).showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
        }
    }

    /**
     * Close modal.
     */
    private void closeModalForCancel() {
        //Restore values before the function has applied
        Intent intent = null;
        // When a snapshot exists, the target first receives RESULT_OK carrying the original and
        // current configs so it can restore them, and then RESULT_CANCELED with the same intent.
        if (oldColumnConfig != null) {
            intent = new Intent();

            Bundle extras = new Bundle();

            if (oldColumnConfig.getTitle() != null) {
                extras.putSerializable("ColumnConfigOriginal", oldColumnConfig);
            } else {
                extras.putSerializable("ColumnConfigOriginal", null);
            }
            extras.putSerializable("ColumnConfig", mColumnConfig);
            intent.putExtras(extras);

            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }

        // RESULT_CANCELED is always sent; its intent is null when there was no snapshot.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);

        dismiss();
    }

    /**
     * Delete overwrite.
     */
    private void deleteOverwrite() {
        // The formula is read and sent even on delete; the "deleteOverwrite" flag is set only when
        // a column value is present, otherwise only the formula and mode are sent.
        final String functionFormula = mFormulaFxDlgPagerColumnConfigs.getFunctionFormula();

        Intent intent = new Intent();

        Bundle extras = new Bundle();
        if (mColumnValue != null) {
            extras.putSerializable("columnValue", mColumnValue);
            extras.putBoolean("deleteOverwrite", true);
        }
        extras.putString("functionFormula", functionFormula);
        extras.putInt("mode", mMode);

        intent.putExtras(extras);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        dismiss();
    }


    /**
     * Manage node.
     *
     * @param formula the formula
     */
    private void manageNode(String formula) {
        // For a null or empty formula, mFxMode keeps the value read from the arguments.
        if (Strings.isNullOrEmpty(formula)) {
            return;
        }

        // Longer tokens are tested first because "FX-AVG" is a substring of "FX-AVGAW" (and
        // "FX-WAVG" of "FX-WAVGAW"); for example, "FX-AVGAW…" yields 1 here instead of 0. If no
        // token matches, mFxMode is left unchanged.
        if (formula.contains("FX-AVGAW")) {
            mFxMode = 1;
        } else if (formula.contains("FX-AVG")) {
            mFxMode = 0;
        } else if (formula.contains("FX-WAVGAW")) {
            mFxMode = 6;
        } else if (formula.contains("FX-WAVG")) {
            mFxMode = 2;
        } else if (formula.contains("FX-SUM")) {
            mFxMode = 3;
        } else if (formula.contains("FX-MAX")) {
            mFxMode = 4;
        } else if (formula.contains("FX-MIN")) {
            mFxMode = 5;
        }
    }

    /**
     * Callback invoked from onDismiss once the dialog has been dismissed, whatever the outcome
     * was.
     */
    public interface OnDismissListener {
        /**
         * On dismiss.
         *
         * @param dlgFragment the dialog fragment
         */
        void onDismiss(FormulaFxDlgFragment dlgFragment);
    }
}
