/*
 * Base dialog in which the user names and describes a structure and uploads it as a shared
 * structure, then returns the server's code to the target fragment. Subclasses fill in the
 * type-specific parts: they receive the extra container before the common views are bound, supply
 * the labels, type, colors and serialized body, and can stop a save by returning null from
 * onSaveByType. Pressing OK hides the keyboard, checks connectivity and a non-empty name, then
 * builds a SharedStructure and sends it in an AdditioAsyncTask. On success the code goes back
 * through the target fragment's onActivityResult and this fragment removes itself; on failure a
 * warning dialog is shown.
 */
package com.melsavik.dialog.share;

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
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.melsavik.synchronization.SharedStructure;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Base dialog for sharing a structure with a name and description.
 *
 */
public abstract class ShareStructureDlgFragment extends CustomDialogFragment {

    /**
     * Lets the anonymous listeners and the async task reach this fragment, where a bare this would
     * refer to the inner object.
     */
    private ShareStructureDlgFragment self = this;

    /**
     * Slot in the inflated layout for the subclass's own views; it is found by id because it is
     * needed before ButterKnife binds the other fields.
     */
    private ViewGroup vContainerExtra;

    /**
     * Set in onCreateView; initializeViews and setColorToViews both treat a null manager as a user
     * without the collaborate license.
     */
    protected LoginAndLicenseManager loginManager;

    @BindView(R.id.ll_share_with_school)
    LinearLayout llShareWithSchool;

    @BindView(R.id.txt_share_with_school)
    TypefaceTextView tvShareWithSchool;

    @BindView(R.id.chck_share_with_school)
    CheckBox chckShareWithSchool;

    @BindView(R.id.edit_name)
    FloatLabeledEditText editName;

    @BindView(R.id.edit_description)
    FloatLabeledEditText editDescription;

    @BindView(R.id.txt_title)
    TypefaceTextView tvTitle;

    @BindView(R.id.txt_ok)
    TypefaceTextView btnOk;

    @BindView(R.id.txt_cancel)
    TypefaceTextView btnCancel;

    @BindView(R.id.txt_title_back)
    TypefaceTextView tvTitleBack;

    @BindView(R.id.txt_warning_unselect)
    TypefaceTextView txtWarningUnselect;

    @BindView(R.id.txt_warning_select)
    TypefaceTextView txtWarningSelect;

    @BindView(R.id.ll_back)
    ViewGroup btnBack;

    @BindView(R.id.ll_share_structure_form)
    ViewGroup llShareStructureForm;

    @BindView(R.id.share_structure_header_default)
    ViewGroup vHeaderDefault;

    @BindView(R.id.share_structure_header_back)
    ViewGroup vHeaderBack;

    @BindView(R.id.share_structure_footer)
    ViewGroup vSharedFooter;

    protected Context mContext;

    /**
     * Kept in a protected field so subclasses can reach their own views after onCreateView.
     */
    protected View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 0);

        // The fragment instance survives configuration changes; onDestroyView clears the dialog's
        // dismiss message so the retained dialog is not closed when its view is torn down on
        // rotation.
        setRetainInstance(true);

        if (!Constants.DEVELOPMENT_MODE) {
            // Crashlytics Log
            FirebaseCrashlytics.getInstance().log("ShareStructureDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Set No title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        // Transparent dialog background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Retrieve application context
        mContext = getActivity().getApplicationContext();

        // Inflate layout
        rootView = inflater.inflate(R.layout.dlgfragment_share_structure, container, false);

        loginManager = LoginAndLicenseManager.getInstance();

        vContainerExtra = rootView.findViewById(R.id.container_shared_structure_extra);

        // Runs before ButterKnife.bind, so base-class view fields are still null inside this hook;
        // only the container is ready.
        onBindViewByType(vContainerExtra);

        // Bind views
        ButterKnife.bind(self, rootView);

        initializeViews();

        // Runs after the common views are configured and the color hook has run, and passes on the
        // state given to onCreateView.
        initializeViewsByType(savedInstanceState);

        return rootView;
    }

    /**
     * Initialize views
     */
    private void initializeViews() {

        /*Share with school checkbox*/
        boolean isUserEducationalLicense = false;
        if (loginManager != null) {
            isUserEducationalLicense = loginManager.userHasCollaborateLicense();
        }

        // The share-with-school row is shown only for users with the collaborate license.
        if (isUserEducationalLicense) {
            llShareWithSchool.setVisibility(View.VISIBLE);
        } else {
            llShareWithSchool.setVisibility(View.GONE);
        }

        String shareLabel = getCheckboxShareLabel();

        tvShareWithSchool.setText(shareLabel);

        // The box starts checked even when its row is hidden, so without the license the upload is
        // marked as shared (share = 1) unless the user unticks it.
        chckShareWithSchool.setChecked(true);

        String title = getTitleLabel();
        // A null title leaves whatever text the layout defines in both headers.
        if(title != null) {
            tvTitle.setText(title);
            tvTitleBack.setText(title);
        }


        btnCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                self.cancel();
            }
        });

        btnOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                // Hide keyboard
                DialogHelper.hideDialogKeyboard(mContext, getDialog());

                ConnectivityManager cm =
                        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                // Connectivity is checked first, so when offline the user gets
                // noInternetConnection without the name being validated.
                if (Helper.verifyInternetConnection(cm)) {

                    // Only the name is required; an empty description is sent as an empty string.
                    if (editName.getText().toString().isEmpty()) {
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                        customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.rubric_requiredFields));
                    } else {
                        /*to create the shared object and save it*/
                        String body = onSaveByType();

                        // A null body from the subclass ends the click with no dialog from this
                        // class.
                        if (body != null){
                            onSaveSharedStructure(body);
                        }
                    }
                } else {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                    customAlertDialog.showMessageDialog(getString(R.string.noInternetConnection));
                }
            }
        });

        // Colors are applied last, after all the common views have been set up.
        setColorToViewsByType();

    }

    private void onSaveSharedStructure(String body){

        boolean shareWithSchool = chckShareWithSchool.isChecked();
        // The checkbox becomes 0 or 1 for the SharedStructure.
        int share = 0;

        if (shareWithSchool) {
            share = 1;
        }

        int structureType = getSharedStructureType().getValue();

        SharedStructure sharedStructure = new SharedStructure(editName.getText().toString(),
                editDescription.getText().toString(),
                2,
                structureType,
                share,
                body
        );

        createSharedStructure(sharedStructure);
    }

    protected void setColorToViews(int color){

        boolean isUserEducationalLicense = false;

        if (loginManager != null) {
            isUserEducationalLicense = loginManager.userHasCollaborateLicense();
        }

        if(isUserEducationalLicense) {
            tvShareWithSchool.setTextColor(color);
            // mutate gives this checkbox its own drawable state, so the color filter does not tint
            // other views that share the same background resource; tinting follows the same
            // license rule as the row's visibility.
            chckShareWithSchool.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        editName.setHintTextColor(color);
        editDescription.setHintTextColor(color);
        btnOk.setTextColor(color);
    }

    /******************************************************************************************************************
     *
     * LIFECYCLE
     *
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle instanceState) {

        Dialog dialog = super.onCreateDialog(instanceState);

        //Close the dialog when the back key is pressed
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled on ACTION_DOWN only, so one press triggers one cancel and the
                // matching ACTION_UP is ignored.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    self.cancel();
                }
                // Returning false leaves the key event unconsumed, so the dialog's own back
                // handling still runs after dismiss.
                return false;
            }
        });
        return dialog;
    }


    /******************************************************************************************************************
     *
     * OVERRIDE METHODS
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Retrieve application commons
        AppCommons appCommons = (AppCommons) mContext.getApplicationContext();

        // Re-apply dialog dimensions on phones
        if (!appCommons.getIsTablet())
            setDialogDimensions();
    }

    @Override
    public void onDestroyView() {
        // Without clearing the dismiss message, destroying the view of a retained DialogFragment
        // would dismiss the dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /******************************************************************************************************************
     *
     * CUSTOM METHODS
     */
    private void cancel() {
        //On cancel close the dialog and do nothing
        self.dismiss();
    }

    /**
     * Send the shared object to the server
     *
     * @param bodyData the objects to share
     */
    private void createSharedStructure(final SharedStructure bodyData) {

        AdditioAsyncTask asyncTask = new AdditioAsyncTask() {

            // Built with the hosting activity, not mContext, because a dialog needs an activity
            // window.
            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);

            private String code = null;
            private Boolean hasErrors = false;
            private String errorMessage = "";

            @Override
            public void onPreExecute() {

                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                SQLiteDatabase db = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getDatabase();
                // The send runs inside a transaction on the app database. It is marked successful
                // only if the call returns a key, and it is always ended in finally, so on an
                // exception any changes are rolled back.
                db.beginTransaction();

                try {
                    SynchronizationManager apiConnector = new SynchronizationManager();
                    // If sendSharedStructure returns null, getKey throws NullPointerException,
                    // which the catch turns into hasErrors with that exception's text as the
                    // message.
                    code = apiConnector.getSharedStructureConnectorService(mContext).sendSharedStructure(bodyData).getKey();
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    hasErrors = true;
                    errorMessage = e.toString();
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A non-null code is the only success case; it is sent as "Code" with RESULT_OK
                // and the target request code.
                if (code != null) {

                    Intent returnIntent = new Intent();
                    Bundle b = new Bundle();
                    b.putString("Code", code);
                    returnIntent.putExtras(b);

                    Fragment targetFragment = self.getTargetFragment();

                    if (targetFragment != null) {
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                    }

                    if (self.getFragmentManager() != null) {
                        // commitAllowingStateLoss lets the removal go through even if the activity
                        // has already saved its state by the time the upload finishes.
                        self.getFragmentManager().beginTransaction().remove(self).commitAllowingStateLoss();
                    }
                } else {
                    // With code null, an exception shows its own text; with no exception (a null
                    // key), the generic error_server message is shown.
                    if (hasErrors) {
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                        customAlertDialog.showWarningDialog(mContext.getResources().getString(R.string.alert), errorMessage);
                    } else {
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                        customAlertDialog.showWarningDialog(mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.error_server));
                    }
                }
            }
        };

        asyncTask.execute();
        if (!asyncTask.isShutdown())
            asyncTask.shutdown();
    }

    /******************************************************************************************************************
     *
     * ABSTRACT METHODS
     */

    protected abstract void onBindViewByType(ViewGroup container);

    /**
     * Its getValue result is sent as the structure type.
     */
    protected abstract SharedStructure.Type getSharedStructureType();

    protected abstract String getTitleLabel();

    protected abstract String getCheckboxShareLabel();

    /**
     * Receives the savedInstanceState passed to onCreateView, after the common views are
     * initialized.
     */
    protected abstract void initializeViewsByType(Bundle savedInstanceState);

    protected abstract void setColorToViewsByType();

    /**
     * Called only after the connectivity and name checks pass; returns the body string to upload,
     * or null to cancel the save.
     */
    protected abstract String onSaveByType();

}
