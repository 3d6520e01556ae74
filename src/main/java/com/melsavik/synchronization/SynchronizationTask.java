/*
 * Runs one synchronization of the local database with the server and reports the result to the
 * user. synchronize stores the picture and document flags and starts the task. onPreExecute shows
 * a progress dialog and builds the server service. doInBackground checks the login and hands a
 * Runnable to the license check. That Runnable syncs inside a database transaction, retrying with
 * smaller pages on HTTP 413, then optionally syncs pictures and posts the finishing work to the
 * main looper. Every step records failures in the shared mRetrofitError and mException fields, and
 * postExecuteActions turns them into exactly one success or error outcome.
 */
package com.melsavik.synchronization;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.SynchronizationDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.NotifyLogManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.PendingEdvoiceNotificationService;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.SyncStatus;
import com.melsavik.model.SyncStatusDao;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

import retrofit.RetrofitError;

/**
 * Instances are passed as the owner to DataSync and PicturesSync, and the public doProgress and
 * group-archive methods are available to such collaborators.
 */
public class SynchronizationTask extends AdditioAsyncTask {

    public static final int PLATFORM = 2;

    /**
     * Created in the constructor, shown in onPreExecute, updated through doProgress and dismissed
     * in postExecuteActions.
     */
    private final ProgressDialog mProgressDialog;
    protected Context mContext;
    /**
     * Recreated empty for every run in onPreExecute; printLog writes it out only in development
     * mode.
     */
    protected ArrayList<String> synchronizationLogList;
    /**
     * Start time of the run, set in onPreExecute and subtracted from the end time in printLog.
     */
    private Date interval;
    protected DaoSession mDaoSession;
    /**
     * Server service for this run; every remote call (start, counters, end, archive, restore) goes
     * through it.
     */
    protected Synchronization mSynchronization;

    protected LoginAndLicenseManager loginAndLicenseManager;

    /**
     * Supplies the context, and on success or restart receives synchronizeFiles,
     * dismissAllowingStateLoss or a call to its click listener.
     */
    private SynchronizationDlgFragment mDialogFragment;
    /**
     * Stays null unless picturesSync(db) ran; the main-looper step checks it to decide whether to
     * run the picture download and upload chain.
     */
    private PicturesSync picturesSync;
    /**
     * GUID maps that the server confirmed as unarchived in unarchiveGroupsIfNeeded;
     * archiveGroupsIfNeeded sends them back to be archived again.
     */
    private List<Map<String, Object>> groupsUnarchivedGUIDS;
    /**
     * Holds only the groups that were archived again and deleted locally; a non-empty list adds
     * the archiving note to the success dialog.
     */
    private List<Map<String, Object>> groupsArchivedGUIDs;

    // Errors collected during the sync (also from callbacks run on other threads); reported in postExecuteActions.
    private RetrofitError mRetrofitError = null;
    private Exception mException = null;

    /**
     * Set once a dialog for the stored error has been shown, so postExecuteActions does not show a
     * second one for the same error.
     */
    private Boolean mExceptionManaged = false;
    /**
     * Same object as SynchronizationTask.this, used from the anonymous Runnables and callbacks.
     */
    private SynchronizationTask self = this;
    /**
     * Boolean objects that are unboxed later (in the finally block, the main-looper step and
     * postExecuteActions), so synchronize must set them before the task runs; leaving one null
     * would throw a NullPointerException there.
     */
    private Boolean syncStudentPictures;
    private Boolean syncDocuments;

    /**
     * The context comes from the fragment's activity, so the fragment must be attached. That
     * activity must also be a MainActivity, because later steps cast mContext to it.
     */
    public SynchronizationTask(SynchronizationDlgFragment dialogFragment) {
        mDialogFragment = dialogFragment;
        mContext = mDialogFragment.getActivity();
        loginAndLicenseManager = LoginAndLicenseManager.getInstance();
        mProgressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
    }

    /**
     * Only entry point that sets both flags before execute(); restoreFulminatedUser reuses it to
     * start a rerun.
     */
    public void synchronize(Boolean syncStudentPictures, Boolean syncDocuments) {
        this.syncDocuments = syncDocuments;
        this.syncStudentPictures = syncStudentPictures;
        execute();
    }

    @Override
    public void onPreExecute() {
        interval = new Date();
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.loading));
        mProgressDialog.show();

        // The first-sync flag is set as soon as a run starts, whatever its outcome.
        if(!loginAndLicenseManager.isFirstSynchroDone()){
            loginAndLicenseManager.setFirstSynchroDone(true);
        }

        // A new service instance is built for every run.
        mSynchronization = new SynchronizationManager().getServiceCrossplatform(mContext);
        mDaoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

        CountlyManager.getInstance().trackEvent("sincro_apps");
        // This duration event is cancelled in the Runnable's catch blocks and ended in
        // postExecuteActions.
        CountlyManager.getInstance().startEvent("sincro_apps_duration");

        synchronizationLogList = new ArrayList<String>();

    }

    @Override
    public void doInBackground() {


        // Kept final so the Runnable below can open and close the transaction on the same
        // database.
        final SQLiteDatabase db = mDaoSession.getDatabase();

        try {

            // An exception thrown here lands in the outer catch, which stores it in mException and
            // reports it through postExecuteActions.
            if (!loginAndLicenseManager.userIsLogged()) {
                throw new Exception(mContext.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED));
            }

            // Not run here: it is handed to checkUserLicenseForCurrentUserWithCallback, which
            // decides when it runs.
            Runnable action = new Runnable() {
                @Override
                public void run() {

                    try {

                        // The transaction opens before any check, so the finally block's
                        // endTransaction always has a matching begin. Data is kept only if
                        // trySynchronization marks the transaction successful; otherwise
                        // endTransaction rolls everything back.
                        db.beginTransaction();

                        // An error already stored by the license check's exception callback skips
                        // the sync. The finally block still runs, so the user still gets an error
                        // dialog.
                        if(mRetrofitError == null && mException == null) {
                            // An invalid license throws here and is caught below into mException.
                            if(!loginAndLicenseManager.checkIfCurrentLicenseIsValid()){
                                throw new Exception(String.format("%s", mContext.getResources().getString(R.string.expiredLicense_subtitle)));
                            }

                            // A split factor of 1 starts with the full page size;
                            // trySynchronization raises it on HTTP 413.
                            trySynchronization(db, 1);
                        }

                    } catch (RetrofitError e) {

                        self.mRetrofitError = e;

                        if(!Constants.DEVELOPMENT_MODE) {
                            // Network-kind failures are not sent to Crashlytics; any other
                            // Retrofit failure is.
                            if (e.getKind() != RetrofitError.Kind.NETWORK) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        CountlyManager.getInstance().cancelEvent("sincro_apps_duration");

                    } catch (Exception e) {

                        self.mException = e;

                        if(!Constants.DEVELOPMENT_MODE) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        CountlyManager.getInstance().cancelEvent("sincro_apps_duration");

                    } finally {

                        // Ends the transaction; it commits only if trySynchronization called
                        // setTransactionSuccessful.
                        db.endTransaction();

                        // The follow-up steps run only after an error-free sync: clear the
                        // migrateToExternal preference, start the pending notification service
                        // and, if requested, sync pictures in their own transaction.
                        if(self.mRetrofitError == null && self.mException == null) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (prefs.getBoolean("migrateToExternal", false)) {
                                prefs.edit().putBoolean("migrateToExternal", false).apply();
                            }
                            PendingEdvoiceNotificationService pendingEdvoiceNotificationService = new PendingEdvoiceNotificationService(mContext);
                            pendingEdvoiceNotificationService.startSynchronization();
                            if(syncStudentPictures) {
                                picturesSync(db);
                            }
                        }

                        // Called on every path, even when trySynchronization already ended the
                        // server session on failure. endSynchronization swallows its own
                        // exceptions, so it cannot replace an error stored earlier.
                        endSynchronization();
                        // Clears the DAO session's cached entities after the run.
                        mDaoSession.clear();

                        // Posted to the main looper so the dialogs and fragment calls in
                        // postExecuteActions run on the UI thread. The picture path is download,
                        // then upload, then endStudentPicturesSynchronization, then
                        // postExecuteActions.
                        Runnable action = new Runnable() {
                            @Override
                            public void run() {
                                if(!syncStudentPictures) {
                                    postExecuteActions();
                                }
                                else {
                                    if(picturesSync != null) {
                                        // If the download fails, a RetrofitError is stored in
                                        // mRetrofitError and any other error in mException. If the
                                        // upload fails, the error is stored in mException. Either
                                        // failure passes true, which skips the final
                                        // endSynchronize.
                                        picturesSync.startDownloadSyncStudentPictures(picturesSync.getStudentPicturesDownload(), new SyncStudentPicturesCallback() {

                                            @Override
                                            public void didFinishSyncStudentPicture() {
                                                picturesSync.startUploadSyncStudentPictures(picturesSync.getStudentPicturesUpload(), new SyncStudentPicturesCallback() {
                                                    @Override
                                                    public void didFinishSyncStudentPicture() {
                                                        // false means no picture step failed, so
                                                        // endStudentPicturesSynchronization will call
                                                        // picturesSync.endSynchronize.
                                                        postExecuteAfterSyncStudentPicturesActions(false);
                                                    }

                                                    @Override
                                                    public void didFailSyncStudentPicture(Exception ex) {
                                                        mException = ex;
                                                        postExecuteAfterSyncStudentPicturesActions(true);
                                                    }
                                                });

                                            }

                                            @Override
                                            public void didFailSyncStudentPicture(Exception ex) {
                                                if (ex instanceof RetrofitError) {
                                                    mRetrofitError = (RetrofitError) ex;
                                                } else {
                                                    mException = ex;
                                                }

                                                postExecuteAfterSyncStudentPicturesActions(true);
                                            }
                                        });
                                    } else {
                                        // picturesSync is null when the sync had an error, because
                                        // picturesSync(db) was skipped; the run then finishes
                                        // without the picture steps.
                                        postExecuteActions();
                                    }
                                }
                            }
                        };
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(action);

                    }

                }

            };

            // Stores any login or license error in the shared fields; the Runnable reads them at
            // its first check and skips the sync.
            LoginAndLicenseManager.LoginSocialAccountExceptionCallback exceptionCallback = new LoginAndLicenseManager.LoginSocialAccountExceptionCallback() {
                @Override
                public void manageException(Exception e) {
                    mException = e;
                }

                @Override
                public void manageRetrofitException(RetrofitError error) {
                    mRetrofitError = error;
                }
            };
            loginAndLicenseManager.checkUserLicenseForCurrentUserWithCallback(action, null, exceptionCallback);

        } catch (RetrofitError e) {

            // Stays null except for HTTP 503, so any other status shows the warning dialog with a
            // null message.
            String message = null;
            mRetrofitError = e;

            // Only a 503 response selects the group_archiving_disabled text.
            if(mRetrofitError.getResponse() != null && mRetrofitError.getResponse().getStatus() == 503) {
                message = mContext.getResources().getString(R.string.group_archiving_disabled);
            }

            final String title = mContext.getResources().getString(R.string.alert);
            final String warningMessage = message;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext, null);
                    customAlertDialog.showWarningDialog(title, warningMessage);
                    // Marks the error as handled before postExecuteActions runs, so
                    // manageRetrofitErrors does not show a second dialog.
                    mExceptionManaged = true;
                    postExecuteActions();
                }
            });


            if(!Constants.DEVELOPMENT_MODE) {
                if (e.getKind() != RetrofitError.Kind.NETWORK) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        } catch (Exception e) {
            // The not-logged-in exception from the top of the try ends here. postExecuteActions is
            // posted to the main looper so it can show manageExceptions' dialog.
            mException = e;
            if(!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    postExecuteActions();
                }
            });
        }


    }

    /**
     * Each attempt restarts the server session and repeats the unarchive step. Page size is
     * INITIAL_SYNC_PAGE_SIZE / splitFactor, with splitFactor 1, 2, 4, 8… doubling after each HTTP
     * 413 until the size falls below MIN_SYNC_PAGE_SIZE. A retry returns right after the recursive
     * call, so the tail (commit flag, analytics, last-opened update, re-archiving) runs only once,
     * in the innermost attempt.
     */
    private void trySynchronization(SQLiteDatabase db, int splitFactor) {
        // The counters returned by the server carry the archived-group GUIDs that
        // unarchiveGroupsIfNeeded inspects.
        SynchronizationCounters synchronizationCounters = startSynchronization();
        unarchiveGroupsIfNeeded(synchronizationCounters);
        // Replaces the counters with a fresh getSyncCounters result, taken after the unarchive
        // step.
        synchronizationCounters.setCounters(getSyncCounters().getCounters());

        DataSync dataSync = new DataSync(self, splitFactor);
        dataSync.setSynchronizationCounters(synchronizationCounters);
        // Integer division; once the result drops below the minimum, the else branch gives up.
        int bestChunkSize = DataSync.INITIAL_SYNC_PAGE_SIZE / splitFactor;
        if (bestChunkSize >= DataSync.MIN_SYNC_PAGE_SIZE) {
            try {
                dataSync.synchronize();
                // A successful attempt clears any RetrofitError left by an earlier attempt, such
                // as the 413 that triggered this retry.
                mRetrofitError = null;
            } catch (RetrofitError rex) {
                mRetrofitError = rex;
                // Payload too large: the session is closed and the cache cleared before retrying
                // with pages half as big.
                if (rex.getResponse() != null && rex.getResponse().getStatus() == 413) {
                    endSynchronization();
                    mDaoSession.clear();
                    trySynchronization(db, splitFactor * 2);
                    return;
                } else {
                    endSynchronization();
                    mDaoSession.clear();
                    if (!Constants.DEVELOPMENT_MODE) {
                        if (rex.getKind() != RetrofitError.Kind.NETWORK) {
                            FirebaseCrashlytics.getInstance().recordException(rex);
                        }
                    }
                }
            } catch (Exception ex) {
                mException = ex;
                if (!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        } else {
            // Reached after a 413 retry whose page size fell below the minimum. mRetrofitError
            // still holds that 413, so the transaction is not committed.
            endSynchronization();
            mDaoSession.clear();
        }

        // Only a stored RetrofitError stops the transaction from being marked successful.
        if (mRetrofitError == null) {
            db.setTransactionSuccessful();
        }
        ((MainActivity) mContext).logAnalyticsEvent("synchronization_finish", null);

        // Runs after the sync whether or not it succeeded. archiveGroupsIfNeeded relies on
        // unarchiveGroupsIfNeeded having filled groupsUnarchivedGUIDS earlier in this same
        // attempt.
        updateGroupsLastOpened();
        archiveGroupsIfNeeded();
    }

    /**
     * Uses its own transaction, opened after the main one has ended. The field is assigned before
     * synchronize, so the main-looper step sees a non-null picturesSync even if synchronize
     * throws. Errors are stored, not rethrown.
     */
    private void picturesSync(SQLiteDatabase db) {
        try {
            db.beginTransaction();

            picturesSync = new PicturesSync(this);
            picturesSync.synchronize();

            db.setTransactionSuccessful();
        } catch (RetrofitError e) {
            mRetrofitError = e;
            if(!Constants.DEVELOPMENT_MODE){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Exception e) {
            mException = e;
            if(!Constants.DEVELOPMENT_MODE){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same transaction and error-storing pattern as picturesSync, applied to
     * CloudArchivedGroupsSync.
     */
    private void manageCloudArchivedGroups(SQLiteDatabase db) {
        try {
            db.beginTransaction();

            CloudArchivedGroupsSync cloudArchivedGroupsSync = new CloudArchivedGroupsSync(this);
            cloudArchivedGroupsSync.synchronize();

            db.setTransactionSuccessful();
        } catch (RetrofitError e) {
            mRetrofitError = e;
            if(!Constants.DEVELOPMENT_MODE){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Exception e) {
            mException = e;
            if(!Constants.DEVELOPMENT_MODE){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The flag is passed through; the callback routes any failure from endSynchronize into the
     * shared fields before postExecuteActions.
     */
    private void postExecuteAfterSyncStudentPicturesActions(Boolean syncStudentPicturesError) {
        endStudentPicturesSynchronization(picturesSync, syncStudentPicturesError, new SyncStudentPicturesCallback() {
            @Override
            public void didFinishSyncStudentPicture() {
                postExecuteActions();
            }

            @Override
            public void didFailSyncStudentPicture(Exception ex) {
                if (ex instanceof RetrofitError) {
                    mRetrofitError = (RetrofitError) ex;
                } else {
                    mException = ex;
                }

                postExecuteActions();
            }
        });
    }

    /**
     * Left empty: completion is handled by postExecuteActions, which doInBackground's paths post
     * to the main looper.
     */
    @Override
    public void onPostExecute() {

    }

    /**
     * Always dismisses the progress dialog, reloads the menu, ends the duration event and records
     * the last-sync user, whatever the outcome. After that, a RetrofitError takes precedence over
     * an Exception. If an error is set but already handled, nothing more is shown. Only a fully
     * clean run saves the sync date and dismisses the fragment.
     */
    private void postExecuteActions() {
        // Hide progress
        if (!((MainActivity) mContext).isFinishing() && !((MainActivity) mContext).isDestroyed()) {
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }

        ((MainActivity) mContext).loadMenu();

        CountlyManager.getInstance().endEvent("sincro_apps_duration");

        printLog();

        // Recorded before any outcome check, so a failed run also updates the last-sync user GUID
        // and email.
        loginAndLicenseManager.setLastSyncUserGuid(loginAndLicenseManager.getCurrentUserGuid());
        loginAndLicenseManager.setLastSyncUserEmail(loginAndLicenseManager.getCurrentUserEmail());
        if (mRetrofitError != null && mExceptionManaged == false) {
            manageRetrofitErrors(mRetrofitError);
            mExceptionManaged = true;
        } else if (mException != null && mExceptionManaged == false) {
            manageExceptions(mException);
            mExceptionManaged = true;
        } else if(mRetrofitError == null && mException == null){
            saveLastSyncDate();
            // With documents requested, the fragment's file sync takes over and the success dialog
            // is not shown here.
            if(syncDocuments) {
                mDialogFragment.synchronizeFiles();
            } else {
                showSynchronizationFinishedOk();
            }
            mDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Only active in development mode. Duration is milliseconds divided by 1000.0, so a start at
     * 10:00:00.000 and an end at 10:00:12.500 logs 12.5.
     */
    private void printLog() {
        if (!Constants.DEVELOPMENT_MODE)
            return;

        String logViewString = "";
        for (String logEntry : synchronizationLogList) {
            logViewString += logEntry + "\n";
        }
        Log.i("SYNC", logViewString);

        Date endDate = new Date();
        double duration = (endDate.getTime() - interval.getTime()) / 1000.;
        Log.i("SYNC", " ");
        Log.i("SYNC", "SYNC total duration: " + duration);
        Log.i("SYNC", " ");
        Log.i("SYNC", " ");
    }

    /**
     * Public so that collaborators holding this task can update the progress dialog's message.
     */
    public void doProgress(String... newStatusMessage) {
        this.publishProgress(mProgressDialog, newStatusMessage);
    }

    // SYNC UTILS

    private SynchronizationCounters startSynchronization() {

        // The device is stamped with the local server counter. getSyncStatus inserts a row with
        // counter "0" if none exists yet.
        SynchronizationDevice synchronizationDevice = loginAndLicenseManager.getSynchronizationDevice();
        synchronizationDevice.setCounterLastupdate(getSyncStatus().getServerCounterLastsync());
        return mSynchronization.startSynchronization(synchronizationDevice);

    }

    /**
     * Same device preparation as startSynchronization, but asks the server only for counters.
     */
    private SynchronizationCounters getSyncCounters() {

        SynchronizationDevice synchronizationDevice = loginAndLicenseManager.getSynchronizationDevice();
        synchronizationDevice.setCounterLastupdate(getSyncStatus().getServerCounterLastsync());
        return mSynchronization.getSyncCounters(synchronizationDevice);

    }

    /**
     * Any exception is swallowed, so calls from finally blocks and failure paths never replace the
     * error already stored.
     */
    private void endSynchronization() {
        try {
            SyncStatus syncStatus = getSyncStatus();
            mSynchronization.endSynchronization(
                    syncStatus.getServerCounterLastsync(),
                    loginAndLicenseManager.getSynchronizationDevice());
        }catch (Exception e){

        }
    }

    // GROUP ARCHIVE MANAGEMENT

    public void unarchiveGroupsIfNeeded(SynchronizationCounters synchronizationCounters) {

        // Both lists are reset on every attempt, including 413 retries.
        groupsUnarchivedGUIDS = new ArrayList<>();
        groupsArchivedGUIDs = new ArrayList<>();

        // Only archived groups that exist locally and report pending relations are sent for
        // unarchiving. If none qualify, no server call is made and the list stays empty.
        if (synchronizationCounters.getArchivedGroupsData() != null) {
            List<Map<String, Object>> guidList = new ArrayList<>();
            for (String archivedGroupGUID : synchronizationCounters.getArchivedGroupsData()) {
                Group g = Group.getEntityByGuid(mDaoSession, new Group(), archivedGroupGUID, false);
                if (g != null && g.isPendingSyncRelations(mContext)) {
                    Map<String, Object> groupGuidMap = new HashMap<>();
                    groupGuidMap.put("guid", archivedGroupGUID);
                    guidList.add(groupGuidMap);
                }
            }
            if (guidList.size() > 0) {
                // The server's reply replaces the list, so only the GUIDs it returns are archived
                // again later.
                groupsUnarchivedGUIDS = mSynchronization.unarchiveGroups(guidList);
            }
        }

    }

    /**
     * groupsUnarchivedGUIDS must already be set by unarchiveGroupsIfNeeded; trySynchronization
     * keeps that order. Each GUID the server reports as archived is hard-deleted locally and
     * recorded. GUIDs with no local group are skipped and not recorded.
     */
    public void archiveGroupsIfNeeded() {

        if (groupsUnarchivedGUIDS.size() > 0) {
            List<Map<String, Object>> archivedGroupsGUIDs = mSynchronization.archiveGroups(groupsUnarchivedGUIDS);
            if (archivedGroupsGUIDs != null) {
                for (Map<String, Object> archivedGroupsGUIDsMap : archivedGroupsGUIDs) {

                    String archivedGroupsGUID = (String) archivedGroupsGUIDsMap.get("guid");

                    Group g = Group.getEntityByGuid(mDaoSession, new Group(), archivedGroupsGUID, false);
                    if (g != null) {
                        g.hardDelete();
                        groupsArchivedGUIDs.add(archivedGroupsGUIDsMap);
                    }
                }
            }
        }
    }

    /**
     * Null-safe, so it returns false if no sync attempt has reset the lists.
     */
    public boolean needToShowArchivedGroupsAlert() {
        return (groupsArchivedGUIDs != null && groupsArchivedGUIDs.size() > 0);
    }

    /**
     * Sends every local group in one call; no call is made when there are none.
     */
    public void updateGroupsLastOpened() {
        ArrayList<Group> groupList = Group.getAllGroups(mDaoSession);

        if (groupList != null && groupList.size() > 0) {
            mSynchronization.updateGroupsLastOpened(groupList);
        }


    }

    //UI MSGS

    private void showSynchronizationFinishedOk() {
        String message = String.format(mContext.getResources().getString(R.string.sync_finish_success));
        String title = "";

        // Appends the sync_finish_archiving note when this run deleted re-archived groups.
        if (needToShowArchivedGroupsAlert()) {
            message = message + "\n\n" + mContext.getResources().getString(R.string.sync_finish_archiving);
        }
        CustomAlertDialog customAlertDialog = new CustomAlertDialog((Activity) mContext, null);
        title = mContext.getResources().getString(R.string.alert);
        customAlertDialog.showWarningDialog(title, message);
    }

    // ERROR MSGS

    private void manageRetrofitErrors(final RetrofitError e) {

        String title = "";
        String message = "";
        boolean showErrorSendEmail = false;
        boolean showRegisterDeviceAction = false;
        boolean showErrorWithLog = false;
        boolean showErrorSendEmailMinVersionOfAplication = false;
        boolean restoreFulminatedUser = false;

        RestError restError = null;

        // Network failures get the internet_not_available text and the contact-us dialog.
        if (e.getKind() == RetrofitError.Kind.NETWORK) {
            title = mContext.getResources().getString(R.string.alert);
            message = mContext.getResources().getString(R.string.internet_not_available);
            showErrorSendEmail = true;
        } else if (e.getKind() == RetrofitError.Kind.HTTP) {

            try {
                // A body that cannot be parsed leaves restError null; each status branch checks
                // for that before reading the code.
                restError = (RestError) e.getBodyAs(RestError.class);
            } catch (Exception ex) {
            }

            title = mContext.getResources().getString(R.string.alert);

            // For the HTTP kind this code reads the response status directly.
            switch (e.getResponse().getStatus()) {
                case 400: {

                    if (restError == null) {
                        message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), e.getMessage());
                        break;
                    }

                    // Code 6 sets the min-version message and flag; the dialog then offers a
                    // button that opens a URL.
                    switch (restError.getCode()) {

                        case 6:
                            message = String.format("%s\n\n%s", mContext.getResources().getString(R.string.sync_syncMinVersion_android), mContext.getResources().getString(R.string.sync_syncMinVersion_extraInfo_android));
                            showErrorSendEmailMinVersionOfAplication = true;
                            break;

                        // Codes 20 to 23 fall through to 30 to 33, so all eight share the
                        // sync_error_unarchive message and the error-with-log dialog.
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            // FALLTHROUGHT
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                            message = mContext.getResources().getString(R.string.sync_error_unarchive);
                            showErrorWithLog = true;
                            break;

                        default:
                            message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), e.getMessage());
                            showErrorWithLog = true;
                            break;
                    }
                    break;
                }

                // No flag is set, so a 401 ends in the plain warning dialog.
                case 401: {
                    message = mContext.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);
                    break;
                }

                case 403: {
                    if (restError == null) {
                        message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), e.getMessage());
                        break;
                    }

                    switch (restError.getCode()) {

                        case 2:
                            message = mContext.getResources().getString(R.string.login_exceededMaximumDevices);
                            break;
                        case 3:
                            message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), e.getMessage());
                            showRegisterDeviceAction = true;
                            break;
                        case 8:
                            message = mContext.getResources().getString(R.string.sync_alredyRegisteredDevice);
                            break;
                        case 11:
                            message = mContext.getResources().getString(R.string.sync_avoidMultipleSync);
                            break;
                        case 12:
                            message = mContext.getResources().getString(R.string.sync_avoidUpdatesDuringSyncWithMates);
                            break;
                        case 13:
                            message = mContext.getResources().getString(R.string.sync_userWithAutoArchivedGroups);
                            break;
                        case 102:
                            message = mContext.getResources().getString(R.string.sync_avoidUpdatesDuringSync);
                            break;
                        case 15:
                            // The message is cleared because this path shows no dialog;
                            // restoreFulminatedUser takes over instead.
                            message = null;
                            restoreFulminatedUser = true;
                            break;
                        default:
                            message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), e.getMessage());
                            showErrorWithLog = true;
                            break;
                    }
                    break;
                }

                case 503: {
                    if (restError == null) {
                        message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), e.getMessage());
                        showErrorWithLog = true;
                        break;
                    }

                    switch (restError.getCode()) {
                        case 5:
                            message = mContext.getResources().getString(R.string.sync_syncDisabled);
                            break;
                        default:
                            message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), e.getMessage());
                            showErrorWithLog = true;
                            break;
                    }
                    break;
                }

                // For any other status, the server's own message is preferred over the Retrofit
                // message when the body has one.
                default:
                    if (restError == null || restError.getMessage() == null) {
                        message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), e.getMessage());
                    } else {
                        message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), restError.getMessage());
                    }
                    showErrorWithLog = true;
                    break;
            }

        } else if (e.getKind() == RetrofitError.Kind.CONVERSION) {
            title = mContext.getResources().getString(R.string.alert);
            message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), e.getMessage());
            showErrorWithLog = true;
        } else {
            title = mContext.getResources().getString(R.string.alert);
            message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), e.getMessage());
            showErrorWithLog = true;
        }

        // The listener acts only on BUTTON_NEGATIVE, which here opens the contact email with the
        // error text.
        if (showErrorSendEmail) {

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        sendSyncErrorEmail(e.getMessage());
                    }
                }
            };

            CustomAlertDialog customAlertDialog = new CustomAlertDialog((Activity) mContext, onClickListener);
            customAlertDialog.showConfirmDialogCustom(title,
                    message,
                    mContext.getResources().getString(R.string.close),
                    mContext.getResources().getString(R.string.sync_error_contactUs_now));

        } else if (showErrorSendEmailMinVersionOfAplication) {

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // Opens the sync_syncMinVersion_info_URL resource in a viewer chosen by
                        // ACTION_VIEW.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(mContext.getResources().getString(R.string.sync_syncMinVersion_info_URL)));
                        mContext.startActivity(i);
                    }
                }
            };

            CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext, onClickListener);
            customAlertDialog.showConfirmDialogCustom(title,
                    message,
                    mContext.getResources().getString(R.string.OK),
                    mContext.getResources().getString(R.string.subscription_moreInfo_button));

        } else if (showRegisterDeviceAction && !((MainActivity) mContext).deviceNotRegisteredWasCalled()) {
            // The server session is ended and the cache cleared before registering the device
            // again.
            endSynchronization();
            mDaoSession.clear();

            final String currentTitle = title;
            final String currentMessage = message;

            // Registers the device in a separate task. Its failures go back through
            // manageRetrofitErrors or manageExceptions.
            AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

                boolean withErrors;
                Exception exception;
                RetrofitError retrofitError;

                @Override
                public void onPreExecute() {
                    withErrors = false;
                }

                @Override
                public void doInBackground() {

                    try {
                        LoginAndLicenseManager.getInstance().registerDeviceForLoggedUsers();
                    } catch (RetrofitError e1) {
                        e1.printStackTrace();
                        withErrors = true;
                        retrofitError = e1;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        withErrors = true;
                        exception = e1;
                    }

                }

                @Override
                public void onPostExecute() {
                    if (withErrors) {
                        if (retrofitError != null) {
                            manageRetrofitErrors(retrofitError);
                        } else if (exception != null) {
                            manageExceptions(exception);
                        } else {
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog((Activity) mContext, null);
                            customAlertDialog.showWarningDialog(currentTitle, currentMessage);
                        }
                    } else {
                        ((MainActivity) mContext).setDeviceNotRegisteredWasCalled(true);
                        // On success, the flag stops further registration attempts from this
                        // activity, and the fragment's click listener with a null view starts a
                        // new sync.
                        mDialogFragment.syncrhonizationClickListener.onClick(null);
                    }

                }
            };
            additioAsyncTask.execute();

            if (!additioAsyncTask.isShutdown()) {
                additioAsyncTask.shutdown();
            }
        } else if(restoreFulminatedUser){
            restoreFulminatedUser();
        }else if (showErrorWithLog) {

            // The server's message is preferred for the email and the server log, falling back to
            // the Retrofit message.
            String exceptionMessage;
            if (restError == null || restError.getMessage() == null) {
                exceptionMessage = e.getMessage();
            } else {
                exceptionMessage = restError.getMessage();
            }
            String.format(mContext.getResources().getString(R.string.sync_finish_fail), exceptionMessage);
            final String exceptionMessageFinal = exceptionMessage;

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        sendSyncErrorEmail(exceptionMessageFinal);
                    }
                }
            };

            CustomAlertDialog customAlertDialog = new CustomAlertDialog((Activity) mContext, onClickListener);
            customAlertDialog.showConfirmDialogCustom(title,
                    message,
                    mContext.getResources().getString(R.string.close),
                    mContext.getResources().getString(R.string.sync_error_contactUs_now));

            // Besides the dialog, the message and full stack trace are sent through
            // NotifyLogManager.
            NotifyLogToServer(exceptionMessageFinal, ExceptionUtils.getStackTrace(e));

        } else {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog((Activity) mContext, null);
            customAlertDialog.showWarningDialog(title, message);
        }

    }

    /**
     * Always shows one confirm dialog, sends the error to the server log and writes it to Logcat.
     * For AmazonS3Exception, the S3 error message replaces getMessage in the shown text, the email
     * and the server log. The RequestTimeTooSkewed check still reads e.getMessage().
     */
    private void manageExceptions(final Exception e) {

        String exceptionMessage = e.getMessage();

        if (e instanceof AmazonS3Exception) {
            AmazonS3Exception s3Exception = (AmazonS3Exception) e;
            exceptionMessage = s3Exception.getErrorMessage();
        }

        String message;
        if (e.getMessage() != null && e.getMessage().contains("RequestTimeTooSkewed")) {
            message = mContext.getResources().getString(R.string.sincro_error_request_time_too_skewed);
        } else {
            message = String.format(mContext.getResources().getString(R.string.sync_finish_fail), exceptionMessage);
        }

        final String exceptionMessageFinal = exceptionMessage;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    sendSyncErrorEmail(exceptionMessageFinal);
                }
            }
        };

        CustomAlertDialog customAlertDialog = new CustomAlertDialog((Activity) mContext, onClickListener);
        customAlertDialog.showConfirmDialogCustom(mContext.getResources().getString(R.string.alert),
                message,
                mContext.getResources().getString(R.string.close),
                mContext.getResources().getString(R.string.sync_error_contactUs_now));

        NotifyLogToServer(exceptionMessageFinal, ExceptionUtils.getStackTrace(e));

        Log.e("SYNC", "exception", e);
    }

    /**
     * Builds a support email body from the optional error line plus device details, and opens a
     * chooser. Version reads as "versionName (versionCode)", for example "2.1 (45)". If the
     * package lookup fails, the version is left empty.
     */
    private void sendSyncErrorEmail(String customMessage) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        String version = "";

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = String.format("%s (%s)", pInfo.versionName, pInfo.versionCode);
        } catch (Exception e) {
        }

        String manufacturer = "";
        if (android.os.Build.MANUFACTURER != null && android.os.Build.MODEL != null) {
            // Capitalizes only the first letter of the manufacturer and lowercases the rest, then
            // appends the model: "acme" with model "X1" gives "Acme X1".
            manufacturer = String.format("%s %s", android.os.Build.MANUFACTURER.substring(0, 1).toUpperCase(Locale.getDefault()) + android.os.Build.MANUFACTURER.substring(1).toLowerCase(Locale.getDefault()), android.os.Build.MODEL);
        }

        String initialInformation = "";
        // A null or empty message adds no "Error:" line, so the body starts with the generic
        // block.
        if (customMessage != null && !customMessage.isEmpty()) {
            initialInformation = String.format("Error: %s\n", customMessage);
        }

        String currentUserEmail = LoginAndLicenseManager.getInstance().getCurrentUserEmail();
        // The settings_information_body format receives six values in this order: version, OS
        // release, device, display language, user email (empty when null) and the email subject.
        String genericInformation = String.format(mContext.getResources().getString(R.string.settings_information_body),
                version,
                Build.VERSION.RELEASE,
                manufacturer,
                Locale.getDefault().getDisplayLanguage(),
                currentUserEmail != null ? currentUserEmail : "",
                mContext.getResources().getString(R.string.settings_contactUs_emailSubject));

        final String emailBodyMessage = String.format("%s%s", initialInformation, genericInformation);

        String emailSubject = mContext.getResources().getString(R.string.settings_contactUs_emailSubject);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBodyMessage);

        // If starting the chooser throws ActivityNotFoundException, the noEmailInDevice message is
        // shown instead.
        try {
            mContext.startActivity(Intent.createChooser(emailIntent, mContext.getResources().getString(R.string.title_email)));
        } catch (ActivityNotFoundException ex) {
            CustomAlertDialog alertDialog = new CustomAlertDialog((Activity) mContext, null);
            alertDialog.showMessageDialog(mContext.getResources().getString(R.string.noEmailInDevice));
        }
    }

    /**
     * Sends the message and stack trace with fixed tags; the subtitle argument is passed as an
     * empty string.
     */
    private void NotifyLogToServer(String customMessage, String stackTrace) {
        NotifyLogManager.notifyLogErrorTask((Activity) mContext,
                "SYNC_ERROR",
                "ADDITIO",
                "ANDROID",
                "Error Sincro",
                customMessage, "", stackTrace);
    }

    /**
     * Saves the date of the last synchronization date on preferences
     */
    private void saveLastSyncDate() {
        // Formatting the current time with "dd/MM/yyyy HH:mm" and parsing it back drops seconds
        // and milliseconds: 14:35:27 becomes 14:35. Two values are stored: a device-formatted date
        // and time under PREFS_LAST_SYNC_DATE, and the fixed-pattern text under
        // PREFS_LAST_SYNC_DATE_NEW. If parsing fails, lastSyncDate stays null and nothing is
        // saved.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormatOld = new SimpleDateFormat("dd/MM/yyyy HH:mm", mContext.getResources().getConfiguration().locale);

        Date lastSyncDate = null;
        String lastSyncDateNew = "";
        try {

            lastSyncDate = dateFormatOld.parse(dateFormatOld.format(calendar.getTime()));
            lastSyncDateNew = dateFormatOld.format(calendar.getTime());

        } catch (ParseException e) {
        }

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);

        if (lastSyncDate != null) {
            String date = String.format("%s %s", dateFormat.format(lastSyncDate), timeFormat.format(lastSyncDate));

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext);

            // commit writes synchronously; the two keys are written in two separate edits.
            prefs.edit().putString(Constants.PREFS_LAST_SYNC_DATE, date)
                    .commit();
            prefs.edit()
                    .putString(Constants.PREFS_LAST_SYNC_DATE_NEW, lastSyncDateNew)
                    .commit();
        }
    }

    /**
     * Reads the row with type 0 and uses the first one if there are several. If the row is
     * missing, one is inserted with local counter -1 and server counter "0", so callers always get
     * a SyncStatus.
     */
    private SyncStatus getSyncStatus() {

        QueryBuilder<SyncStatus> qb = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getSyncStatusDao().queryBuilder();
        qb.where(SyncStatusDao.Properties.Type.eq(0));
        List<SyncStatus> syncStatusesList = qb.list();

        SyncStatus syncStatus;

        if(syncStatusesList.size() > 0){
            syncStatus = syncStatusesList.get(0);
        } else {
            syncStatus = new SyncStatus();
            syncStatus.setType(0);
            syncStatus.setCounterLastsync(-1);
            syncStatus.setServerCounterLastsync("0");
            ((AppCommons) mContext.getApplicationContext()).getDaoSession().getSyncStatusDao().insert(syncStatus);
        }
        return syncStatus;
    }

    /**
     * The parameter shadows the field of the same name. With the error flag set, endSynchronize is
     * skipped and mEx stays null, so didFinishSyncStudentPicture still runs. Earlier errors were
     * already stored, so postExecuteActions reports them.
     */
    private void endStudentPicturesSynchronization(PicturesSync picturesSync, Boolean syncStudentPicturesError, SyncStudentPicturesCallback callback) {

        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            Exception mEx = null;

            @Override
            public void onPreExecute() {

            }

            @Override
            public void doInBackground() {
                if(!syncStudentPicturesError) {
                    try {
                        picturesSync.endSynchronize();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mEx = e;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                if (mEx == null) {
                    callback.didFinishSyncStudentPicture();
                } else {
                    callback.didFailSyncStudentPicture(mEx);
                }

            }
        };
        additioAsyncTask.execute();

        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Sets the local counter to -2 and asks the server to restore the user with a copied device.
     * On success it starts a fresh SynchronizationTask with the same fragment and flags. On any
     * failure it only closes its progress dialog, without a message.
     */
    private void restoreFulminatedUser() {
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(mContext.getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {

                    AppCommons application = (AppCommons) mContext.getApplicationContext();
                    SyncStatusDao syncStatusDao = application.getDaoSession().getSyncStatusDao();
                    List<SyncStatus> syncStatuses = syncStatusDao.queryBuilder().where(SyncStatusDao.Properties.Type.eq(0)).list();

                    // Without an existing type 0 row, nothing is updated here. getSyncStatus below
                    // then inserts one with server counter "0".
                    if(syncStatuses.size() > 0){
                        SyncStatus syncStatus = syncStatuses.get(0);
                        syncStatus.setCounterLastsync(-2);
                        syncStatusDao.update(syncStatus);
                    }

                    SynchronizationDevice synchronizationDevice = loginAndLicenseManager.getSynchronizationDevice();
                    // A new device object is built, with 0 as its last constructor argument, so
                    // the object from getSynchronizationDevice is only read, never changed.
                    SynchronizationDevice synchronizationDeviceTmp = new SynchronizationDevice(
                            synchronizationDevice.getDeviceId(),
                            synchronizationDevice.getDeviceName(),
                            synchronizationDevice.getPlatform(),
                            synchronizationDevice.getPremium(),
                            synchronizationDevice.getToken(),
                            synchronizationDevice.getVersion(),
                            0);
                    synchronizationDeviceTmp.setCounterLastupdate(getSyncStatus().getServerCounterLastsync());
                    mSynchronization.restoreFulminatedUser(synchronizationDeviceTmp);
                } catch (Exception ex) {
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {

                if (mSavedWithoutErrors) {
                    // The rerun goes through synchronize, so both flags are set before the new
                    // task executes.
                    SynchronizationTask synchronizationTask = new SynchronizationTask(mDialogFragment);
                    synchronizationTask.synchronize(syncStudentPictures, syncDocuments);
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        };
        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }
}
