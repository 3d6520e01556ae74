/*
 * Base activity that shows one non-cancelable loading dialog while a TaskListener task runs and
 * hides it when the task finishes or the activity is destroyed. Whether the dialog was showing is
 * saved in the instance state, and onCreate shows it again after the activity is recreated.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melsavik.helper.TaskListener;

public abstract class CustomFragmentActivity extends FragmentActivity implements TaskListener {
    private final static String STATE_PROGRESS_LOADING = "STATE_PROGRESS_LOADING";
    private ProgressDialog progressDialog;
    private final FragmentActivity self = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            if(savedInstanceState.getBoolean(STATE_PROGRESS_LOADING)) {
                this.showProgressDialog();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when no dialog was ever created, so the flag reads false on restore.
        if (progressDialog != null) {
            outState.putBoolean(STATE_PROGRESS_LOADING, progressDialog.isShowing());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTaskStarted() {
        this.showProgressDialog();
    }

    @Override
    public void onTaskFinished() {
        this.dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        this.dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Treats a missing dialog or activity as finishing; otherwise the result depends only on
     * whether the activity is destroyed.
     */
    public boolean isActivityFinishing(DialogFragment dialog, Activity activity) {
        boolean isFinishing;

        if (dialog != null && activity != null) {
            isFinishing = activity.isDestroyed();
        } else {
            isFinishing = true;
        }

        return isFinishing;
    }

    private void showProgressDialog() {
        if(this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(self, R.style.ProgressDialog);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(self.getResources().getString(R.string.loading));
        }
        // The dialog is created even while the activity is finishing, but it is shown only when it
        // is not.
        if(!this.isFinishing()) {
            this.progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if(this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            // Clearing the field makes the next show build a fresh dialog.
            this.progressDialog = null;
        }
    }
}
