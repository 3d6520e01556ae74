/*
 * A step of a synchronization run that asks the server to archive each group returned by
 * Group.getCloudArchivedGroupList, deleting each group locally once the server accepts it. It
 * takes the context, DAO session and REST client from the owning SynchronizationTask, and it
 * appends progress and timing lines to that task's log. An HTTP 400 for a group resets its status
 * to 0 and a 503 skips it; any other failure aborts the whole step.
 */
package com.melsavik.synchronization;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.melsavik.additio.R;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;

import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;

public class CloudArchivedGroupsSync {

    private SynchronizationTask mSynchronizationTask;
    private Context mContext;
    private DaoSession mDaoSession;
    private Synchronization mSynchronization;
    private String mVersion;

    public CloudArchivedGroupsSync(SynchronizationTask synchronizationTask) {
        mSynchronizationTask = synchronizationTask;
        mContext = mSynchronizationTask.mContext;
        mDaoSession = mSynchronizationTask.mDaoSession;
        mSynchronization = mSynchronizationTask.mSynchronization;
        // Read once here and sent with every archive call; empty if the package info cannot be
        // read.
        mVersion = getApplicationVersion();
    }

    public void synchronize() throws Exception {
        Date oTimeBegin;
        Date oTimeEnd;
        long diff;

        oTimeBegin = new Date();

        // Archiving groups to cloud
        // /////////////////////////
        List<Group> groupList = Group.getCloudArchivedGroupList(mDaoSession);
        // When nothing is pending, no log lines or progress message are produced.
        if (groupList.size() < 1) {
            return;
        }

        mSynchronizationTask.synchronizationLogList.add(" ");
        mSynchronizationTask.synchronizationLogList.add("ARCHIVING GROUPS TO CLOUD");
        mSynchronizationTask.doProgress(mContext.getResources().getString(R.string.group_archiving));

        for (Group g : groupList) {
            try {
                // The local delete runs only after the server call returns, so a failed call never
                // removes the group locally.
                mSynchronization.cloudArchiveGroup(g.getGuid(), 2, mVersion);
                g.hardDelete();
            } catch (RetrofitError e) {
                // getResponse is null for network errors, which fall through to the rethrow.
                if (e.getResponse() != null && e.getResponse().getStatus() == 400) {
                    // A 400 keeps the group and stores status 0 instead of deleting it.
                    g.setStatus(0);
                    g.update();
                } else if (e.getResponse() != null && e.getResponse().getStatus() == 503) {
                    // Skip this group and go on with the next one
                } else {
                    throw e;
                }
            } catch (Exception e) {
                throw e;
            }
        }

        oTimeEnd = new Date();
        diff = oTimeEnd.getTime() - oTimeBegin.getTime();
        // Logs the number of groups found, not the number archived; e.g. 3 groups taking 1250 ms
        // logs "3 in 1.25s".
        mSynchronizationTask.synchronizationLogList.add("Archiving Groups to Cloud: " + groupList.size() + " in " + (double) diff / 1000 + "s");

    }

    private String getApplicationVersion() {
        String version;
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            version = "";
        }
        return version;
    }
}
