/*
 * Abstract base dialog for editing one entry of a rubric grid: a column, a row or a value, chosen
 * by mMode. The base inflates one shared layout, wires Save, Cancel, Delete and Back, and leaves
 * model-specific work to the abstract hooks at the end. Save warns when a required field is empty,
 * dismisses when nothing changed, and otherwise runs saveTask. saveTask copies the fields into the
 * model and calls saveModelByType inside one SQLite transaction, then hands the model to the
 * target fragment with RESULT_OK. Delete follows the same pattern with deleteModelByType, after a
 * confirmation that the subclass builds.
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
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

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
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Rubric;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class RubricGridValueDlgFragment extends CustomDialogFragment {

    @BindView(R.id.txt_title)
    TypefaceTextView txtTitle;
    @BindView(R.id.edit_title)
    FloatLabeledEditText editTitle;
    @BindView(R.id.divider_title)
    View dividerTitle;
    @BindView(R.id.edit_description)
    FloatLabeledEditText editDescription;
    @BindView(R.id.edit_numeric_value)
    FloatLabeledEditText editNumericValue;
    @BindView(R.id.divider_description)
    View dividerDescription;
    @BindView(R.id.txt_cancel)
    TypefaceTextView txtCancel;
    @BindView(R.id.txt_save)
    TypefaceTextView txtSave;
    @BindView(R.id.txt_delete)
    TypefaceTextView txtDelete;
    @BindView(R.id.rubric_row_skill_container)
    ViewGroup rubricRowSkillContainer;
    @BindView(R.id.iv_rubric_row_key_skills_caret)
    ImageView ivRubricRowKeySkillsCaret;
    @BindView(R.id.tv_rubric_row_key_skills)
    TypefaceTextView tvRubricRowKeySkills;
    @BindView(R.id.txt_rubric_row_key_skills)
    TypefaceTextView txtRubricRowKeySkills;
    @BindView(R.id.iv_rubric_row_specific_skills_caret)
    ImageView ivRubricRowSpecificSkillsCaret;
    @BindView(R.id.tv_rubric_row_specific_skills)
    TypefaceTextView tvRubricRowSpecificSkills;
    @BindView(R.id.txt_rubric_row_specific_skills)
    TypefaceTextView txtRubricRowSpecificSkills;
    @BindView(R.id.iv_rubric_row_standards_caret)
    ImageView ivRubricRowStandardsCaret;
    @BindView(R.id.tv_rubric_row_standards)
    TypefaceTextView tvRubricRowStandards;
    @BindView(R.id.txt_rubric_row_standards)
    TypefaceTextView txtRubricRowStandards;

    /**
     * Mode codes used by requiredFields: a column needs a title and a numeric value, a row needs
     * only a title, and MODE_RUBRIC_VALUE falls to the default and requires nothing.
     */
    protected static final int MODE_RUBRIC_COLUMN = 0;
    protected static final int MODE_RUBRIC_ROW = 1;
    protected static final int MODE_RUBRIC_VALUE = 2;

    private RubricGridValueDlgFragment self = this;
    /**
     * Starts as MODE_RUBRIC_COLUMN, so a subclass for another mode has to change it.
     */
    protected int mMode = 0;
    /**
     * The application context, set in onCreateView. It is cast to AppCommons for the tablet flag
     * and the DAO session, so it must stay the application object.
     */
    protected Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Normal style with theme 0 uses the default dialog theme. The title bar is removed later,
        // in onCreateView.
        setStyle(STYLE_NORMAL, 0);
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("RubricGridValueDlgFragment");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, and DialogFragment sets
        // that content only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mContext = getActivity().getApplicationContext();

        View rootView = inflater.inflate(R.layout.dlgfragment_rubric_grid_value, container, false);
        ButterKnife.bind(self, rootView);

        // Listeners and visibility come first, then the caret tint. restoreStateByType runs last,
        // once the views exist, so it can fill them from saved state.
        initializeViews();
        updateGroupColor();
        restoreStateByType(savedInstanceState);

        return rootView;
    }

    private void initializeViews() {

        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();
                // requiredFields returns true when something required is missing, so true here
                // means warn and stop.
                if (requiredFields()) {
                    CustomAlertDialog alertDialog = new CustomAlertDialog(RubricGridValueDlgFragment.this, null);
                    alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.all_fields_are_compulsory));
                } else if (hasChanges()) {
                    saveTask();
                } else {
                    dismiss();
                }
            }
        });

        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();
                cancel();
            }
        });

        // Delete is shown only when a rubric exists and its column config list is empty after the
        // reset. For example, a list of size 2 hides the button, and a null rubric hides it too.
        Rubric rubric = getRubricByType();
        if (rubric != null) {
            rubric.resetColumnConfigList();
            txtDelete.setVisibility(rubric.getColumnConfigList().size() > 0 ? View.GONE : View.VISIBLE);
        } else {
            txtDelete.setVisibility(View.GONE);
        }

        txtDelete.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();
                delete();
            }
        });

        // Hidden for every mode here. initializeViewsByType runs afterwards, so a subclass can
        // show the container again.
        rubricRowSkillContainer.setVisibility(View.GONE);
        initializeViewsByType();
    }

    private void updateGroupColor() {
        int additioRed = ContextCompat.getColor(mContext, R.color.additio_red);
        // MULTIPLY tints each caret's existing drawable with the app red.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(additioRed, PorterDuff.Mode.MULTIPLY);
        ivRubricRowKeySkillsCaret.getDrawable().setColorFilter(porterDuffColorFilter);
        ivRubricRowSpecificSkillsCaret.getDrawable().setColorFilter(porterDuffColorFilter);
        ivRubricRowStandardsCaret.getDrawable().setColorFilter(porterDuffColorFilter);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts from the base class's dialog and only adds Back-key handling.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Only key-down calls cancel(), so one press runs it once. Back events are consumed
                // so cancel() alone decides whether the dialog closes.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    cancel();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        setRubricValueDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets, dimensions are not recomputed here, only in onResume.
        if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            setRubricValueDialogDimensions();
        }
    }

    /**
     * For example, a column whose title is "A" and whose numeric value is " " trims to empty and
     * returns true.
     */
    public Boolean requiredFields() {
        switch (mMode) {
            case MODE_RUBRIC_COLUMN:
                return editTitle.getText().toString().trim().isEmpty() ||
                        editNumericValue.getText().toString().trim().isEmpty();
            case MODE_RUBRIC_ROW:
                return editTitle.getText().toString().trim().isEmpty();
            default:
                return false;
        }
    }

    /**
     * With unsaved changes, a confirmation opens, and only its positive button dismisses, with no
     * result sent. Without changes, the current model goes back with RESULT_CANCELED.
     */
    public void cancel() {
        if (hasChanges()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dismiss();
                    }
                }
            };
            CustomAlertDialog alertDialog = new CustomAlertDialog(this, dialogClickListener);
            alertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            addModelToBundle(bundle);
            intent.putExtras(bundle);
            // A target fragment must be set before this dialog is shown, because it is
            // dereferenced here without a check.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
            dismiss();
        }
    }

    private void delete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    remove();
                }
            }
        };

        // The subclass decides the confirmation wording and shows the dialog. Only its positive
        // button leads to remove().
        showConfirmDelete(new CustomAlertDialog(this, dialogClickListener));
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // editTitle's window token is the dialog window, so this closes the keyboard opened by any
        // field in it.
        imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
    }

    private void saveTask() {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            // The progress dialog cannot be cancelled, which keeps the user from interacting with
            // the form while the database work runs.
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // Written in doInBackground and read in onPostExecute to pick the success or failure
            // branch.
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                // The form values are copied into the model before the transaction begins. If the
                // save later fails, refreshModel is called in onPostExecute.
                fillWithFieldsValues();

                // mContext must be the AppCommons application, because it holds the DAO session
                // whose database wraps the save.
                SQLiteDatabase db = ((AppCommons) mContext).getDaoSession().getDatabase();
                db.beginTransaction();
                try {
                    saveModelByType();
                    // Reached only if saveModelByType did not throw. endTransaction in the finally
                    // block then commits, or otherwise rolls back.
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    // The exception is not rethrown; it is only flagged and, outside development
                    // mode, sent to Crashlytics.
                    mSavedWithoutErrors = false;
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    addModelToBundle(bundle);
                    intent.putExtras(bundle);
                    // The target's own request code is used, with the model bundle filled by the
                    // subclass.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    dismiss();
                } else {
                    // On failure, the model is refreshed and a warning is shown, and the dialog
                    // stays open so the user can retry.
                    refreshModel();
                    CustomAlertDialog alertDialog = new CustomAlertDialog(RubricGridValueDlgFragment.this, null);
                    alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }

                // The progress dialog is closed after either branch.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Same shape as saveTask, but no form values are copied, and success returns a reload flag and
     * the rubric instead of the model bundle.
     */
    private void remove() {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                SQLiteDatabase db = ((AppCommons) mContext).getDaoSession().getDatabase();
                db.beginTransaction();
                try {
                    deleteModelByType();
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    mSavedWithoutErrors = false;
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The target reads "Reload" set to true, and "Rubric" when getRubricByType
                    // returns non-null.
                    bundle.putBoolean("Reload", true);

                    Rubric rubric = getRubricByType();
                    if (rubric != null) {
                        bundle.putSerializable("Rubric", rubric);
                    }
                    intent.putExtras(bundle);

                    // Uses the fixed request code 118 rather than getTargetRequestCode(), so the
                    // target has to handle that code for deletions.
                    getTargetFragment().onActivityResult(118, Activity.RESULT_OK, intent);
                    dismiss();
                } else {
                    refreshModel();
                    CustomAlertDialog alertDialog = new CustomAlertDialog(RubricGridValueDlgFragment.this, null);
                    alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * May return null. A null rubric hides Delete and leaves "Rubric" out of the delete result.
     */
    protected abstract Rubric getRubricByType();

    protected abstract void saveModelByType();

    protected abstract void deleteModelByType();

    /**
     * Called both for cancel without changes and after a successful save, so it must describe the
     * model in either state.
     */
    protected abstract void addModelToBundle(Bundle bundle);

    /**
     * Called at the end of onCreateView. savedInstanceState is null on first creation.
     */
    protected abstract void restoreStateByType(Bundle savedInstanceState);

    /**
     * Called in onPostExecute after a failed save or delete, before the warning appears.
     */
    protected abstract void refreshModel();

    /**
     * Decides between save and plain dismiss on Save, and whether Cancel asks for confirmation.
     */
    protected abstract boolean hasChanges();

    protected abstract void initializeViewsByType();

    /**
     * Runs in doInBackground, before the transaction begins and before saveModelByType.
     */
    protected abstract void fillWithFieldsValues();

    /**
     * Must show the dialog it receives. That dialog's positive button triggers remove().
     */
    protected abstract void showConfirmDelete(CustomAlertDialog alertDialog);
}
