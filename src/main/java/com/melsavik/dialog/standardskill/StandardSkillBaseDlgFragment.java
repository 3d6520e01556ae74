/*
 * Provides the shared frame for the standard-skill dialogs: a title-less, transparent dialog that
 * inflates a common layout with header, save and cancel controls and hands a container to the
 * subclass for its own content. onCreateView drives a fixed sequence of hooks: onBindViewByType
 * fills the extra container, view fields are bound, initializeViewsByType runs, the save and
 * cancel buttons are wired, then setColorToViewsByType runs, so subclass code can rely on the
 * earlier steps being done. Save, cancel and the hardware back key each end in the abstract
 * onSaveAction or onCancelAction, and the DaoSession taken from the application is shared with
 * subclasses.
 */
package com.melsavik.dialog.standardskill;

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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.DialogHelper;
import com.melsavik.model.DaoSession;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public abstract class StandardSkillBaseDlgFragment extends CustomDialogFragment {
    private int type;
    private Boolean readOnly = false;
    /**
     * Set in onCreateView to the application context, not the activity, and passed to the keyboard
     * helper in the button handlers.
     */
    protected Context mContext;
    private StandardSkillBaseDlgFragment self;
    protected View mRootView;
    protected DaoSession mDaoSession;
    private ViewGroup vContainerExtra;


    @BindView(R.id.standard_skill_header_default)
    ViewGroup vHeaderDefault;
    @BindView(R.id.standard_skill_header_back)
    ViewGroup vHeaderBack;

    @BindView(R.id.ll_back)
    ViewGroup btnBack;
    @BindView(R.id.txt_title_back)
    TypefaceTextView txtTitleBack;
    @BindView(R.id.txt_title)
    TypefaceTextView txtTitle;
    @BindView(R.id.txt_save)
    TypefaceTextView txtSave;
    @BindView(R.id.txt_cancel)
    TypefaceTextView txtCancel;
    @BindView(R.id.tv_standard_skill_selector_info_target)
    TypefaceTextView txtInfoTarget;


    public StandardSkillBaseDlgFragment() {
        self = this;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public Boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 leaves the dialog on the default theme for the normal style.
        setStyle(STYLE_NORMAL, 0);
        // Crash-log breadcrumb, recorded only when not in development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("StandardsSkillsDlgFragment");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The title feature has to be removed before the content view is attached; the transparent
        // background lets the inflated layout's own shape show instead of the window frame.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside taps cannot dismiss the dialog, so closing goes through save, cancel or back,
        // each of which reaches the subclass hooks.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mContext = getActivity().getApplicationContext();
        mRootView = inflater.inflate(R.layout.dlgfragment_standardskill_base, container, false);

        // The cast requires the application object to be AppCommons; otherwise a
        // ClassCastException stops view creation.
        mDaoSession = ((AppCommons) (mContext.getApplicationContext())).getDaoSession();

        vContainerExtra = mRootView.findViewById(R.id.container_standard_skill_extra);

        // Runs before binding so any views the subclass inflates into the extra container are
        // already under mRootView when ButterKnife looks up required ids; a required id that is
        // still missing makes binding throw.
        onBindViewByType(vContainerExtra);

        ButterKnife.bind(self, mRootView);

        // Called after binding, so the header and button fields are non-null when the subclass and
        // initFormButtons use them.
        initializeViews(savedInstanceState);

        // Coloring comes last, after the subclass has set up its views.
        setColorToViewsByType();

        return mRootView;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Dialog mDialog = super.onCreateDialog(savedInstanceState);
        // Back presses are routed to the same cancel path as the cancel button instead of plainly
        // dismissing the dialog.
        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on ACTION_DOWN, so one press calls onCancelAction once. Back is
                // consumed, so the dialog's default back handling does not close it as well.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    self.onCancelAction();
                    return true;
                }
                return false;
            }
        });
        return mDialog;
    }

    private void initFormButtons() {
        // Debounced so rapid taps within the configured interval trigger one save; the keyboard is
        // hidden before the subclass action runs.
        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(mContext,getDialog());
                self.onSaveAction();
            }
        });

        // Same debounce and keyboard handling as save, ending in onCancelAction.
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(mContext,getDialog());
                self.onCancelAction();
            }
        });
    }

    private void initializeViews(Bundle savedInstanceState) {

        // Subclass view setup runs first, then the shared save and cancel listeners are attached.
        initializeViewsByType(savedInstanceState);

        initFormButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dimensions are reapplied on every resume, including when the dialog first appears.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On phones the dialog is resized after a rotation
        if (!((AppCommons) (mContext.getApplicationContext())).getIsTablet()) {
            setDialogDimensions();
        }
    }


    /**
     * Receives the extra container from the base layout before view binding; views added here can
     * then be bound to subclass fields.
     */
    protected abstract void onBindViewByType(ViewGroup vContainerExtra);

    protected abstract void initializeViewsByType(Bundle savedInstanceState);

    protected abstract void setColorToViewsByType();

    /**
     * Tints only the save label; the header and cancel colors are left unchanged.
     */
    protected void setColorToViews(int mColor) {
        txtSave.setTextColor(mColor);
    }

    protected abstract void onSaveAction();

    protected abstract void onCancelAction();

    /**
     * Returns true only when both lists are non-null, equal in size and match item by item in
     * order on id, and also on weight when compareWeights is set. For example ids [3, 7] against
     * [7, 3] return false because positions differ; two empty lists return true; a null list on
     * either side returns false.
     */
    protected boolean compareSelectedItems(List<StandardSkillItem> list1, List<StandardSkillItem> list2, boolean compareWeights) {
        boolean ret = (list1 != null && list2 != null);

        if (ret) {
            // same size?
            ret = list1.size() == list2.size();
            if (ret) {
                int num = list1.size();
                for (int i = 0; i < num; i++) {
                    StandardSkillItem item1 = list1.get(i);
                    StandardSkillItem item2 = list2.get(i);

                    ret = item1.getId().equals(item2.getId());
                    if (compareWeights)
                        ret = ret && item1.getWeight().equals(item2.getWeight());

                    if (!ret)
                        break;
                }
            }
        }

        return ret;
    }
}
