package com.melsavik.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.PendingEdvoiceNotificationService;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.ColumnValueExt;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.model.WorkGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {
    private List<String> mFilterQuery;
    private final int MAX_NUMBER_OF_COLUMNS;
    private Boolean mAsyncTaskWorking;
    private final Context mContext;
    private final Resources mResources;
    private Fragment mFragment;
    private Group mGroup;
    private final ArrayList<View> mStudentGroupViewList;
    private final ArrayList<StudentGroup> mStudentGroupList;
    private ArrayList<StudentGroup> mFilteredStudentGroupList;
    private Boolean showHiddenColumns;

    private void loadStudents(final Runnable callback) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            Boolean interrupt = false;

            @Override
            public void onPreExecute() {
                // Only one student load runs at a time. A call made while another is running sets
                // interrupt, so every later step is skipped and its callback never runs.
                if (mAsyncTaskWorking) {
                    interrupt = true;
                    return;
                } else {
                    mAsyncTaskWorking = true;
                }
                // The lists are emptied on the calling thread before the background step refills
                // them. A load that was interrupted leaves them untouched.
                mStudentGroupViewList.clear();
                mStudentGroupList.clear();
                mFilteredStudentGroupList.clear();
            }

            @Override
            public void doInBackground() {
                if (! interrupt) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    // A detached group only marks the result as failed. The lists are still
                    // rebuilt, and the failure shows in onPostExecute as the empty view.
                    if (!mGroup.isAttachedInDAO()) {
                        mSavedWithoutErrors = false;
                    }

                    ((AppCommons) mContext.getApplicationContext()).getDaoSession().clear();

                    // The session was just cleared, so resetting the cached list makes the next
                    // get reload students from the database.
                    mGroup.resetStudentGroupList();
                    for (StudentGroup studentGroup : mGroup.getStudentGroupList()) {
                        // Student groups without a student are dropped and never reach the
                        // filtered list.
                        if (studentGroup.getStudent() != null) {
                            studentGroup.getStudent().refresh();
                            mStudentGroupList.add(studentGroup);
                        }
                    }

                    if (mFilterQuery != null) {
                        Locale locale = mResources.getConfiguration().locale;

                        // A student is kept when any query matches its name, surname, subgroup or work group
                        for (StudentGroup studentGroup : mStudentGroupList) {
                            Student student = studentGroup.getStudent();

                            Boolean start = false;
                            for (String query : mFilterQuery) {
                                // Name, surname and subgroup match as case-insensitive substrings
                                // in the device locale.
                                Boolean containsName = student.getName() != null && student.getName().toLowerCase(locale).contains(query.toLowerCase(locale));
                                Boolean containsSurname = student.getSurname() != null && student.getSurname().toLowerCase(locale).contains(query.toLowerCase(locale));
                                Boolean containsSubgroup = studentGroup.getSubgroup() != null && studentGroup.getSubgroup().toLowerCase(locale).contains(query.toLowerCase(locale));
                                Boolean containsWorkGroup = false;
                                for (WorkGroup workGroup : studentGroup.getWorkGroups()) {
                                    String groupTitle = mContext.getString(R.string.txtGroup)
                                            + ": " + workGroup.getTitle();

                                    // A work group matches only when the query equals the
                                    // localized label plus ": " plus the title exactly, with case
                                    // kept.
                                    if (groupTitle.equals(query)) {
                                        containsWorkGroup = true;
                                        break;
                                    }
                                }

                                if (containsName || containsSurname || containsSubgroup || containsWorkGroup) {
                                    start = true;
                                    break;
                                }
                            }
                            if (start) {
                                mFilteredStudentGroupList.add(studentGroup);
                            }
                        }
                    } else {
                        // With no filter every loaded student is shown.
                        mFilteredStudentGroupList.addAll(mStudentGroupList);
                    }

                }
            }

            @Override
            public void onPostExecute() {
                if (! interrupt) {
                    if (mSavedWithoutErrors) {
                        refreshAllStudentViews();
                    } else {
                        updateEmptyStudentsView();
                    }
                    // The busy flag is cleared only by the run that set it, since an interrupted
                    // run never reaches here.
                    mAsyncTaskWorking = false;

                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        };
        additioAsyncTask.execute();

        // Each task is shut down right after execute, so it is used for a single run.
        if (! additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    private void loadHeader(final Tab currentTab){
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
            private final ArrayList<ColumnConfig> rootColumnConfigArrayList = new ArrayList<>();
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                // The dialog is shown and dismissed only while the fragment is attached and
                // visible.
                if (!mFragment.isDetached() && mFragment.isVisible()) {
                    progressDialog.setMessage(mContext.getString(R.string.loading));
                    progressDialog.show();
                }
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                if (! mGroup.isAttachedInDAO()) {
                    mSavedWithoutErrors = false;
                }

                rootColumnConfigArrayList.clear();

                ((AppCommons) mContext.getApplicationContext()).getDaoSession().clear();

                if (currentTab == null || ! currentTab.isAttachedInDAO()) {
                    mSavedWithoutErrors = false;
                }

                // The column list is reset before reading so the columns come from the cleared
                // session and not from an older cache.
                currentTab.resetColumnConfigList();

                ArrayList<ColumnConfig> columnConfigArrayListIgnoringChildrenOnFolds = new ArrayList<>();

                if (! currentTab.isAssistance()) {
                    columnConfigArrayListIgnoringChildrenOnFolds.addAll(currentTab.getAllColumnConfigListIgnoringChildrenOnFolds(showHiddenColumns));
                } else {
                    columnConfigArrayListIgnoringChildrenOnFolds.addAll(currentTab.getFilteredAttendanceColumnConfigList());
                }

                // Hidden columns count only when they are shown; only root columns within the limit are kept
                int i = 0;
                for (ColumnConfig columnConfig : columnConfigArrayListIgnoringChildrenOnFolds) {
                    if (! columnConfig.isHidden() || (showHiddenColumns && columnConfig.isHidden())) {
                        if (i < MAX_NUMBER_OF_COLUMNS && columnConfig.getParentColumnConfig() == null) {
                            rootColumnConfigArrayList.add(columnConfig);
                        }
                        i++;
                    }
                }

                // The cache is reset again so later readers of the tab do not reuse this list.
                currentTab.resetColumnConfigList();
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    refreshHeaderView(rootColumnConfigArrayList);
                }
                if (!mFragment.isDetached() && mFragment.isVisible() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        additioAsyncTask.execute();

        if (! additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    private void saveFxFormula(final ColumnConfig currentColumnConfig, final ColumnValue currentColumnValue, final String currentFormula) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            private String originalFormula;
            private Exception mException;

            private final ProgressDialog progressDialog = new ProgressDialog(mFragment.getActivity(), R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                // A column-wide formula takes precedence when both targets are given. A missing
                // formula is recorded as "" so the comparison below never meets null.
                if (currentColumnConfig != null) {
                    originalFormula = currentColumnConfig.getFormula() != null ? currentColumnConfig.getFormula() : "";
                } else if (currentColumnValue != null) {
                    originalFormula = currentColumnValue.getFormula() != null ? currentColumnValue.getFormula() : "";
                }

                // The dialog cannot be dismissed, so the grid cannot be touched while the save
                // runs.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(mFragment.getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
                final SQLiteDatabase db = daoSession.getDatabase();

                // Every write and recalculation below shares one transaction. If
                // setTransactionSuccessful is not reached, endTransaction rolls all of it back.
                db.beginTransaction();
                try {
                    if (currentColumnConfig != null) {
                        currentColumnConfig.setFormula(currentFormula);
                        currentColumnConfig.update();

                        // Cached values and calculated children are dropped before recalculating,
                        // and the cache is dropped again afterwards so no stale values stay in
                        // memory.
                        currentColumnConfig.resetColumnValueList();
                        currentColumnConfig.resetCalculatedColumnConfigChildren();
                        currentColumnConfig.updateColumnValuesForcingRecalculation();
                        currentColumnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        currentColumnConfig.resetColumnValueList();
                    } else if (currentColumnValue != null) {
                        ColumnValueExt columnValueExt = currentColumnValue.getColumnValueExt();

                        // A changed formula is stored on the value's extension, which is created
                        // when absent. An unchanged formula clears the formula of an existing
                        // extension.
                        if (!currentFormula.equals(originalFormula)) {
                            if (columnValueExt == null) {
                                columnValueExt = new ColumnValueExt();
                                columnValueExt.setColumnValue(currentColumnValue);
                            }
                            columnValueExt.setFormula(currentFormula);
                            columnValueExt.insertOrUpdate(daoSession);
                            // The session is cleared after the insert so the recalculation below
                            // reads fresh entities.
                            daoSession.clear();
                        } else if (columnValueExt != null) {
                            columnValueExt.setFormula(null);
                            columnValueExt.update();
                        }

                        currentColumnValue.getColumnConfig().resetColumnValueList();
                        currentColumnValue.getColumnConfig().resetCalculatedColumnConfigChildren();
                        currentColumnValue.getColumnConfig().updateColumnValuesForcingRecalculation();
                        currentColumnValue.getColumnConfig().updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        currentColumnValue.getColumnConfig().resetColumnValueList();
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    mSavedWithoutErrors = false;
                    mException = e;

                    // Errors are sent to Crashlytics only outside development mode.
                    if (! Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                } finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    refreshColumnConfigsAndRestorePosition();
                } else {
                    if (currentColumnConfig != null) {
                        // The rollback does not undo setFormula on the in-memory entity, so it is
                        // reloaded from the database.
                        currentColumnConfig.refresh();
                    }

                    // The exception message selects the dialog: "CircularReferences" gets its own
                    // message, and anything else gets a generic warning.
                    if ("CircularReferences".equals(mException.getMessage())) {
                        new CustomAlertDialog(mFragment, null).showMessageDialog(mFragment.getString(R.string.formulaGenerator_circularReferences));
                    } else {
                        new CustomAlertDialog(mFragment, null).showWarningDialog(mFragment.getString(R.string.alert), mFragment.getString(R.string.unknown_error));
                    }
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        additioAsyncTask.execute();

        if (! additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    private void syncPendingEdvoiceNotification(final Context context) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            Boolean result;
            private PendingEdvoiceNotificationService penService;
            private final ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                // The service is created on the calling thread before the background step uses it.
                penService = new PendingEdvoiceNotificationService(context);
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                result = penService.startSynchronization();
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only the service's last error is reported. The synchronization result itself is
                // not shown.
                if (penService.getLastError() != null) {
                    new CustomAlertDialog(context, null).showMessageDialog(penService.getLastError());
                }
            }
        };
        additioAsyncTask.execute();

        if (! additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    @Override
    public void detachActivity() {}
}
