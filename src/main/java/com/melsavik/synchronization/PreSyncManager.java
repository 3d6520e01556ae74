/*
 * Runs a one-time data migration before synchronization, guarded by a flag read and written
 * through AdditioOpenHelper. For version "4.6" it asks the server for the users of each group the
 * current user does not own and stores the owner's guid on that group. Groups are handled one at a
 * time by index recursion. The flag is cleared only after the whole step succeeds, so any failure
 * leaves the migration to run again on the next attempt. Results reach the caller through
 * PreSyncManagerCallback.
 */
package com.melsavik.synchronization;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.model.AdditioOpenHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import retrofit.RetrofitError;

public class PreSyncManager {

    private PreSyncManager self = this;
    private Context mContext;
	private Synchronization mSynchronization;

	private DaoSession mDaoSession;


    /**
     * The context must be the AppCommons application object, since it is cast to get the DAO
     * session.
     */
    public PreSyncManager(Context context){
        mContext = context;
		mSynchronization = new SynchronizationManager().getServiceCrossplatform(mContext);
		mDaoSession = ((AppCommons)context).getDaoSession();
    }

    public boolean checkIfNeedPreSync(){
		return AdditioOpenHelper.getNeedPreSyncMigration4_6(mContext);
    }

    public interface PreSyncManagerCallback {
        void onSuccess();
        void onFailure(Exception e);
    }

    /**
     * Delegates to the 4.6 step and forwards both outcomes unchanged.
     */
    public void checkPreSyncDataForVersion(final PreSyncManagerCallback callback) {
        preSync_4_6(new PreSyncManagerCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(Exception ex) {
                callback.onFailure(ex);
            }
        });
    }

    public void preSync_4_6(final PreSyncManagerCallback callback) {
        if (AdditioOpenHelper.getNeedPreSyncMigration4_6(mContext)) {

            executePreSyncForVersion("4.6", new PreSyncManagerCallback() {
                @Override
                public void onSuccess() {
                    AdditioOpenHelper.updateNeedPreSyncMigration4_6(mContext, false);
                    callback.onSuccess();
                }

                @Override
                public void onFailure(Exception ex) {
                    callback.onFailure(ex);
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Unknown versions succeed at once without doing anything.
     */
    public void executePreSyncForVersion(String version, PreSyncManagerCallback callback) {

        switch (version) {
            case "4.6" : {
                updateGroupsWithOwnerGuid(callback);
                break;
            }
            default: callback.onSuccess();
        }
    }

    private void updateGroupsWithOwnerGuid(final PreSyncManagerCallback callback) {
        List<Group> groupAll = Group.getAllGroups(mDaoSession);

        // first gets all groups not owned by the current user
        List<Group> groupsWithoutOwner = new ArrayList<Group>(
                Collections2.filter(groupAll, new Predicate<Group>() {
                    @Override
                    public boolean apply(@Nullable Group group) {
                        return !group.isOwner();
                    }
                }));

        if (groupsWithoutOwner.size() > 0) {

            completeOwnerGuidForGroups(groupsWithoutOwner, 0, callback);

        } else {
            callback.onSuccess();
        }
    }

    /**
     * Requires index to be within the list. getGroupUsers returns synchronously, so the recursion
     * depth equals the group count; e.g. with 3 groups, index 2 gives newIndex 3, which equals the
     * size and reports success. A group with no owner among its users is left unchanged.
     */
    public void completeOwnerGuidForGroups(final List<Group> groupsWithoutOwner,final int index,final PreSyncManagerCallback callback) {
        final Group group = groupsWithoutOwner.get(index);
        final int newIndex = index + 1;

        try {
            List<UserBasic> groupUsers = mSynchronization.getGroupUsers(group.getGuid());

            Optional<UserBasic> owner = Iterables.tryFind(groupUsers, new Predicate<UserBasic>() {
                @Override
                public boolean apply(UserBasic userBasic) {
                    return userBasic.isOwner();
                }
            });

            if(owner.isPresent()){
                UserBasic userBasic = owner.get();

                group.setOwnerGuid(userBasic.getGuid());
                group.update();
            }

            if (newIndex == groupsWithoutOwner.size()) {
                callback.onSuccess();
            }else{
                completeOwnerGuidForGroups(groupsWithoutOwner, newIndex, callback);
            }

        } catch (RetrofitError e) {
            // 403: no access to this group's users, skip it
            if (e.getResponse() != null && e.getResponse().getStatus() == 403) {

                if (newIndex == groupsWithoutOwner.size()) {
                    callback.onSuccess();
                }else{
                    completeOwnerGuidForGroups(groupsWithoutOwner, newIndex, callback);
                }
            }else{
                callback.onFailure(e);
            }
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

}
