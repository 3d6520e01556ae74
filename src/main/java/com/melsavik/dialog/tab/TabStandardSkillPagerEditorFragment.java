/*
 * Edits a tab's skills-and-standards settings through three checkboxes (average column, average
 * row, conditional colors), backed by a TabConfiguration built from the tab in the fragment
 * arguments. Two links ask the parent fragment, which must implement TabStandardSkillCallback, to
 * switch to pager pages 1 and 2. onCreate keeps the tab's original config string and a
 * configuration snapshot, and hasChanges compares the current checkbox state against that
 * snapshot. Saving writes the boxes into the tab's config string, then a background task updates
 * the group and its enabled tabs in one database transaction and reports the result through
 * callback.onClose.
 */
package com.melsavik.dialog.tab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoSession;
import com.melsavik.model.GroupDao;
import com.melsavik.model.Tab;
import com.melsavik.model.TabDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class TabStandardSkillPagerEditorFragment extends AdditioFragment {
    @BindView(R.id.txt_title) TextView txtTitle;
    @BindView(R.id.txt_tab_standardskill_average_enable_title) TextView lblTabStandardSkillEnable;
    @BindView(R.id.chck_tab_standardskill_average_enable) CheckBox chckTabStandardSkillEnable;
    @BindView(R.id.txt_tab_standardskill_average_row_title) TextView lblTabStandardSkillRow;
    @BindView(R.id.chck_tab_standardskill_average_row) CheckBox chckTabStandardSkillRow;
    @BindView(R.id.txt_tab_standardskill_conditional_colors_title) TextView lblTabStandardSkillConditionalColors;
    @BindView(R.id.chck_tab_standardskill_conditional_colors) CheckBox chckTabStandardSkillConditionalColors;
    @BindView(R.id.tv_tab_standardskill_average_config_title) TextView lblTabStandardSkillConfig;
    @BindView(R.id.ll_tab_standardskill_average_config) ViewGroup llTabStandardSkillConfig;
    @BindView(R.id.tab_standardskill_average_config) TextView btnTabStandardSkillConfig;
    @BindView(R.id.ll_tab_standardskill_trimester_config) ViewGroup llTabStandardSkillTrimesterConfig;
    @BindView(R.id.tv_tab_standardskill_trimester_config_title) TypefaceTextView lblTabStandardSkillTrimesterConfig;
    @BindView(R.id.tab_standardskill_trimester_config) TextView btnTabStandardSkillTrimesterConfig;
    @BindView(R.id.txt_save) TextView txtSave;
    @BindView(R.id.txt_cancel) TextView txtCancel;
    /**
     * Both caret icons sit in one list so setColorToViews can tint them in a single loop.
     */
    @BindViews({R.id.iv_caret, R.id.iv_caret_trimester}) List<ImageView> ivArrows;


    private View rootView;
    private TabDao tabDao;
    private Context context;
    private Tab tab;
    /**
     * Cancel writes this string back into the tab, so the tab's config string returns to what it
     * was before this editor ran.
     */
    private String initialConfigurationStr;
    /**
     * Baseline for hasChanges, taken in onCreate from the tab as it arrived.
     */
    private TabConfiguration initialConfiguration;
    /**
     * Alias that lets the anonymous listeners and the task reach the fragment without a qualified
     * this.
     */
    private TabStandardSkillPagerEditorFragment self = this;
    private TabStandardSkillCallback callback;

    private static final String TAG_TYPE = "type";
    /**
     * Chooses the title in initializeViews: 0, 1 and 2 pick fixed strings, and any other value
     * shows the tab's own title. It stays 0 when the argument is absent.
     */
    private int type;
    private final static String TAG_TAB = "Tab";

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Stores the tab and type in the arguments bundle, where onCreate reads them back; the bare
     * constructor leaves both unset.
     */
    public static TabStandardSkillPagerEditorFragment newInstance(Tab tab, int type) {
        TabStandardSkillPagerEditorFragment fragment = new TabStandardSkillPagerEditorFragment();
        Bundle args = new Bundle();
        args.putSerializable(TAG_TAB, tab);
        args.putInt(TAG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is cast to the callback. A parent that does not implement
        // TabStandardSkillCallback throws ClassCastException here, and with no parent fragment the
        // callback is null.
        callback = (TabStandardSkillCallback) self.getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without TAG_TAB, tab stays null, and onCreateView, hasChanges and save all dereference
        // it.
        if (getArguments() != null && getArguments().containsKey(TAG_TAB)) {
            tab = (Tab) getArguments().getSerializable(TAG_TAB);
            initialConfigurationStr = tab.getSkillsAndStandardsConfig();
            initialConfiguration = TabConfiguration.build(tab);
        }

        if (getArguments() != null && getArguments().containsKey(TAG_TYPE)) {
            setType(getArguments().getInt(TAG_TYPE));
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("TabStandardSkillPagerEditorFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        context = getContext();

        rootView = inflater.inflate(R.layout.pager_tab_standardskill_editor, container, false);

        // The cast requires the application object to be AppCommons.
        tabDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getTabDao();

        // Binding must come before initializeViews and setColorToViews, because both use the bound
        // views.
        ButterKnife.bind(self, rootView);

        if (savedInstanceState == null) {
            tab.getId();
        }

        // Order matters. initializeViews attaches the checkbox listener and sets default states.
        // updateViewFromModel then replaces those defaults with the stored configuration, and the
        // listener, already attached, shows or hides the average config section to match.
        initializeViews();

        setColorToViews();

        updateViewFromModel();

        return rootView;
    }

    private void updateViewFromModel() {
        // Built from the tab's current config string rather than from the snapshot.
        TabConfiguration tabConfiguration = TabConfiguration.build(tab);
        chckTabStandardSkillEnable.setChecked(tabConfiguration.isAverageColumnEnabled());
        chckTabStandardSkillRow.setChecked(tabConfiguration.isAverageRowEnabled());
        chckTabStandardSkillConditionalColors.setChecked(tabConfiguration.isConditionalColorsEnabled());
    }

    private void initializeViews() {

        switch (getType()) {
            case 0:
                txtTitle.setText(getString(R.string.skillGroup_configTabModal_title));
                break;
            case 1:
                txtTitle.setText(getString(R.string.standardGroup_configTabModal_title));
                break;
            case 2:
                txtTitle.setText(getString(R.string.specificSkillGroup_configTabModal_title));
                break;
            default:
                txtTitle.setText(tab.getTitle());
                break;
        }

        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();
                save();
            }
        });

        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();
                cancel();
            }
        });

        // The box is checked before the listener is attached and unchecked after it. setChecked
        // notifies only on a real change, so the listener fires once, for false, and the average
        // config section starts hidden.
        chckTabStandardSkillEnable.setChecked(true);
        chckTabStandardSkillEnable
                .setOnCheckedChangeListener((compoundButton, checked) -> {
                    if (checked) {
                        llTabStandardSkillConfig.setVisibility(View.VISIBLE);
                    } else {
                        llTabStandardSkillConfig.setVisibility(View.GONE);
                    }
                });
        chckTabStandardSkillEnable.setChecked(false);

        // Default state only; updateViewFromModel overwrites it.
        chckTabStandardSkillRow.setChecked(true);


        chckTabStandardSkillConditionalColors.setChecked(true);

        btnTabStandardSkillConfig.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Page 1 of the parent's pager holds the average configuration.
                        callback.onMoveToPage(1);
                    }
                }
        );

        // The trimester section is shown whatever the checkbox state.
        llTabStandardSkillTrimesterConfig.setVisibility(View.VISIBLE);
        btnTabStandardSkillTrimesterConfig.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onMoveToPage(2);
                    }
                }
        );
    }

    private void setColorToViews() {
        // tab.getGroup() must be non-null here.
        int groupColor = tab.getGroup().getRGBColor();
        txtSave.setTextColor(groupColor);
        lblTabStandardSkillEnable.setTextColor(groupColor);
        lblTabStandardSkillRow.setTextColor(groupColor);
        lblTabStandardSkillConditionalColors.setTextColor(groupColor);
        lblTabStandardSkillConfig.setTextColor(groupColor);
        lblTabStandardSkillTrimesterConfig.setTextColor(groupColor);
        // mutate gives this checkbox its own copy of the background drawable state, so the
        // MULTIPLY tint does not spread to other views sharing the same drawable.
        chckTabStandardSkillEnable.getBackground().mutate().setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
        chckTabStandardSkillRow.getBackground().mutate().setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
        chckTabStandardSkillConditionalColors.getBackground().mutate().setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);

        for (ImageView ivArrow : ivArrows) {
            ivArrow.setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the boxes read as unconfigured, the comparison uses build(null), so a change is
     * reported only if the snapshot differs from that empty configuration. Otherwise the
     * configuration is rebuilt from the tab and only the three flags are overwritten, leaving
     * every other stored setting as is.
     */
    public Boolean hasChanges() {
        TabConfiguration currentConfiguration = TabConfiguration.build(null);

        if (!isUnconfigured()) {
            currentConfiguration = TabConfiguration.build(tab);
            currentConfiguration.setAverageColumnEnabled(chckTabStandardSkillEnable.isChecked() ? 1 : 0);
            currentConfiguration.setAverageRowEnabled(chckTabStandardSkillRow.isChecked() ? 1 : 0);
            currentConfiguration.setConditionalColorsEnabled(chckTabStandardSkillConditionalColors.isChecked() ? 1: 0);
        }

        return !currentConfiguration.equals(initialConfiguration);
    }

    private void save() {
        // With no change, the parent still receives result -1 with the tab in the intent, the same
        // shape as a successful save, but nothing is written to the database.
        if (!hasChanges()) {
            Intent callbackIntent = new Intent();

            Bundle callbackBundle = new Bundle();
            callbackBundle.putSerializable(TAG_TAB, tab);
            callbackIntent.putExtras(callbackBundle);

            callback.onClose(-1, callbackIntent);

            return;
        }

        // The tab must hold the new config string before saveTab persists the group.
        updateModelFromView();

        saveTab();
    }

    private void updateModelFromView() {
        if (isUnconfigured()) {
            tab.setSkillsAndStandardsConfig(null);
        } else {
            TabConfiguration tabConfiguration = TabConfiguration.build(tab);

            tabConfiguration.setAverageColumnEnabled(chckTabStandardSkillEnable.isChecked() ? 1 : 0);
            // Turning the average column off also empties its usable item list.
            if (!chckTabStandardSkillEnable.isChecked()) {
                tabConfiguration.setAverageUsableItems(new ArrayList<>(), tab);
            }
            tabConfiguration.setAverageRowEnabled(chckTabStandardSkillRow.isChecked() ? 1 : 0);

            tabConfiguration.setConditionalColorsEnabled(chckTabStandardSkillConditionalColors.isChecked() ? 1 : 0);

            // The configuration is kept on the tab as its string form.
            String newConfiguration = tabConfiguration.toString();
            tab.setSkillsAndStandardsConfig(newConfiguration);
        }
    }

    /**
     * True only when the average column is off, the average row is off, conditional colors are on,
     * and the tab has no trimester items. Example: off, off, on with zero trimester items returns
     * true, and updateModelFromView stores null.
     */
    private boolean isUnconfigured() {
        boolean unconfigured = !chckTabStandardSkillEnable.isChecked()
                && !chckTabStandardSkillRow.isChecked()
                && chckTabStandardSkillConditionalColors.isChecked();

        if (unconfigured) {
            // The configuration is built only when the boxes already match, so other combinations
            // return false without reading trimester items.
            unconfigured = TabConfiguration.build(tab).getTrimesterTabItems().size() == 0;
        }

        return unconfigured;
    }

    public void cancel() {
        if (hasChanges()) {
            // This local name shadows the callback field, which is why the field is reached
            // through self.callback below.
            DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Only the positive button restores the string and closes; any other
                        // button leaves the editor open.
                        tab.setSkillsAndStandardsConfig(initialConfigurationStr);
                        // Result 0 with a null intent tells the parent the editor closed without
                        // saving.
                        self.callback.onClose(0, null);
                    }
                }
            };
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, callback);
            customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
        } else {
            self.callback.onClose(0, null);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    private void saveTab() {
        AdditioAsyncTask mAsyncTask = new AdditioAsyncTask() {
            // Created when the task object is constructed, so the fragment must be attached to an
            // activity at that point.
            private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;
            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.group_recalculating));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
                SQLiteDatabase db = daoSession.getDatabase();
                TabDao tabDao = daoSession.getTabDao();
                GroupDao groupDao = daoSession.getGroupDao();

                // Every update runs in one transaction. If any step throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back all of them.
                db.beginTransaction();

                try {
                    groupDao.update(tab.getGroup());

                    // Each of the three tab kinds is rewritten only when the group has it enabled.
                    if (tab.getGroup().hasSkillsEnabled()) {
                        // Forzar actualizar configuraciones medias para recalcular todos los valores.
                        tabDao.update(tab.getGroup().getSkillTab());
                        for (ColumnConfig cc : tab.getGroup().getSkillTab().getColumnConfigList()) {
                            cc.updateColumnValuesForcingRecalculation();
                        }
                    }

                    if (tab.getGroup().getSpecificSkillsEnabled()) {
                        // Forzar actualizar configuraciones medias para recalcular todos los valores.
                        tabDao.update(tab.getGroup().getSpecificSkillTab());
                        for (ColumnConfig cc : tab.getGroup().getSpecificSkillTab().getColumnConfigList()) {
                            cc.updateColumnValuesForcingRecalculation();
                        }
                    }

                    if (tab.getGroup().getStandardsEnabled()) {
                        // Forzar actualizar configuraciones medias para recalcular todos los valores.
                        tabDao.update(tab.getGroup().getStandardTab());
                        for (ColumnConfig cc : tab.getGroup().getStandardTab().getColumnConfigList()) {
                            cc.updateColumnValuesForcingRecalculation();
                        }
                    }

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // The flag routes onPostExecute to the error path; outside development mode,
                    // the exception is also sent to Crashlytics.
                    mSavedWithoutErrors = false;

                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                // Success returns result -1 with the tab, the same shape save uses when nothing
                // changed.
                if (mSavedWithoutErrors) {
                    Intent callbackIntent = new Intent();

                    Bundle callbackBundle = new Bundle();
                    callbackBundle.putSerializable(TAG_TAB, tab);
                    callbackIntent.putExtras(callbackBundle);

                    callback.onClose(-1, callbackIntent);
                } else {
                    // On failure, an attached tab is reloaded from the database, dropping the
                    // config string set by updateModelFromView.
                    if (tab.isAttachedInDAO()) {
                        tab.refresh();
                    }

                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                    customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }

                // The progress dialog is dismissed after either branch.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        mAsyncTask.execute();
        // Shutdown is requested right after execute whenever the task reports it is not already
        // shut down.
        if (!mAsyncTask.isShutdown()) {
            mAsyncTask.shutdown();
        }
    }
}
