/*
 * Prepares and drives file transfers between local storage and an S3 bucket for the logged-in
 * user. setFilesToDownload and setFilesToUpload turn list items into SyncFileDownload or
 * SyncFileUpload objects that pair a bucket key with a local path, plus a thumbnail pair for types
 * that may have one. start and pause hand one such object to the TransferUtility from AWSUtil
 * together with the sync callback. loadAllFilesFromBucket separately lists the stored objects on a
 * background task and reports them with their total size through the load callback.
 */
package com.melsavik.synchronization;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melsavik.adapter.FileSyncListItem;
import com.melsavik.custom.LoadFilesFromS3CallbackInterface;
import com.melsavik.custom.SyncFile;
import com.melsavik.custom.SyncFileDownload;
import com.melsavik.custom.SyncFileUpload;
import com.melsavik.custom.SyncFilesToS3CallbackInterface;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SyncFilesToS3Manager {

    // Private variables
    private List<SyncFileUpload> mSyncFilesToUpload;
    /**
     * Both lists stay null until setFilesToDownload or setFilesToUpload runs, and each call
     * replaces the earlier list instead of adding to it.
     */
    private List<SyncFileDownload> mSyncFilesToDownload;
    /**
     * Read once at construction; upload keys are prefixed with it and the bucket listing always
     * includes the folder it names.
     */
    private String mUserGuid;
    private Context mContext;
    private SyncFilesToS3CallbackInterface<SyncFile> mCallBackInterface;
    /**
     * Checked for null before each use, so a manager built without it still lists the bucket but
     * reports nothing.
     */
    private LoadFilesFromS3CallbackInterface mLoadCallBackInterface;

    // ------------------------------------------------------------------------------------------ //
    // Constructor
    // ------------------------------------------------------------------------------------------ //
    public SyncFilesToS3Manager(
            Context context,
            SyncFilesToS3CallbackInterface<SyncFile> callBackInterface,
            LoadFilesFromS3CallbackInterface loadCallBackInterface
    ) {
        this.mContext = context;
        this.mUserGuid = LoginAndLicenseManager.getInstance().getCurrentUserGuid();
        this.mCallBackInterface = callBackInterface;
        this.mLoadCallBackInterface = loadCallBackInterface;
    }

    public List<SyncFileDownload> getSyncFilesToDownload() {
        return mSyncFilesToDownload;
    }

    public List<SyncFileUpload> getSyncFilesToUpload() {
        return mSyncFilesToUpload;
    }

    public String getBucketName() {
        // DEVELOPMENT_MODE picks between the two bucket names; every transfer object and listing
        // in this class uses the result.
        return Constants.DEVELOPMENT_MODE ? "dev-additio-files" : "additio-files";
    }

    // ------------------------------------------------------------------------------------------ //
    // Class Functions
    // ------------------------------------------------------------------------------------------ //
    public void setFilesToDownload(List<FileSyncListItem> itemsToDownload) {
        mSyncFilesToDownload = new ArrayList<>();

        // Downloads land in the folder FileManager resolves for ADDITIO_RESOURCES_FOLDER, named by
        // GUID rather than by the file's stored path: GUID g with extension pdf goes to that
        // folder as g.pdf.
        String resourcesFolder = FileManager.getFileDestinationDir(mContext, Constants.ADDITIO_RESOURCES_FOLDER);

        for (FileSyncListItem itemToDownload : itemsToDownload) {
            File file = itemToDownload.getFile();

            String sdCardFilePath = resourcesFolder + java.io.File.separator + file.getGuid() + "." + file.getExtension();
            String sdCardPath = "";

            SyncFileDownload syncFile;

            // For thumbnail-capable types the thumbnail is saved as the GUID plus _thumb.jpg
            // beside the file and both bucket keys come from the File; other types pass null for
            // both thumbnail paths.
            if (itemToDownload.fileTypeCouldHaveThumbnail()) {
                sdCardPath = resourcesFolder + java.io.File.separator + file.getGuid() + "_thumb.jpg";
                String fileAWSPath = file.getAmazonS3Path();
                String fileAWSThumbPath = file.getAmazonS3ThumbnailPath();

                syncFile = new SyncFileDownload(file, getBucketName(), fileAWSPath, sdCardFilePath, fileAWSThumbPath, sdCardPath);
            } else {
                String fileAWSPath = file.getAmazonS3Path();

                syncFile = new SyncFileDownload(file, getBucketName(), fileAWSPath, sdCardFilePath, null, null);
            }

            mSyncFilesToDownload.add(syncFile);
        }
    }

    public void setFilesToUpload(List<FileSyncListItem> itemsToUpload) {
        mSyncFilesToUpload = new ArrayList<>();

        for (FileSyncListItem itemToUpload : itemsToUpload) {
            File file = itemToUpload.getFile();

            String sdCardFilePath = file.getPath();
            // Upload keys are built here rather than read from the File: user GUID u1 and file
            // g.pdf give u1/g.pdf, and the thumbnail key below becomes u1/g_thumb.jpg.
            String fileAWSPath = mUserGuid + "/" + file.getGuid() + "." + file.getExtension();
            String sdCardPath = "";
            String fileAWSThumbPath = "";

            SyncFileUpload syncFile;

            if (itemToUpload.fileTypeCouldHaveThumbnail()) {
                // The local thumbnail source is whatever path the File reports as its thumbnail
                // for this context.
                sdCardPath = file.getThumbnailImageURL(mContext);
                fileAWSThumbPath = mUserGuid + "/" + file.getGuid() + "_thumb.jpg";

                syncFile = new SyncFileUpload(file, getBucketName(), fileAWSPath, sdCardFilePath, fileAWSThumbPath, sdCardPath);
            } else {
                syncFile = new SyncFileUpload(file, getBucketName(), fileAWSPath, sdCardFilePath, null, null);
            }

            mSyncFilesToUpload.add(syncFile);
        }
    }

    public void start(SyncFile syncfile) {
        // Dispatch uses the exact runtime class: only a SyncFileDownload takes the download
        // branch, and any other object is cast to SyncFileUpload.
        if (syncfile.getClass().equals(SyncFileDownload.class)) {
            SyncFileDownload syncfileDownload = (SyncFileDownload) syncfile;
            syncfileDownload.start(AWSUtil.getTransferUtility(mContext), mCallBackInterface);
        } else {
            SyncFileUpload syncfileUpload = (SyncFileUpload) syncfile;
            syncfileUpload.start(AWSUtil.getTransferUtility(mContext), mCallBackInterface);
        }

    }

    public void pause(SyncFile syncfile) {
        if (syncfile.getClass().equals(SyncFileDownload.class)) {
            SyncFileDownload syncfileDownload = (SyncFileDownload) syncfile;
            syncfileDownload.pause(AWSUtil.getTransferUtility(mContext), mCallBackInterface);
        } else {
            SyncFileUpload syncfileUpload = (SyncFileUpload) syncfile;
            syncfileUpload.pause(AWSUtil.getTransferUtility(mContext), mCallBackInterface);
        }
    }

    /**
     * pauseAllWithType acts on every transfer of that type held by the TransferUtility, not only
     * the files in this manager's lists.
     */
    public void pauseAll() {
        pauseAllUploads();
        pauseAllDownloads();
    }

    public void loadAllFilesFromBucket() {

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a connection nothing is listed and the load callback is not called at all.
        if (Helper.verifyInternetConnection(connectivityManager)) {
            loadAllFilesFromS3(mContext, mUserGuid);
        }

    }


    /* PRIVATE METHODS ----------------------------------------------------------------------------*/
    private void pauseSyncFileUpload(SyncFileUpload syncFile) {
        TransferUtility transferUtility = AWSUtil.getTransferUtility(mContext);
        transferUtility.pause(syncFile.getTransformObserver().getId());
    }

    private void pauseSyncFileDownload(SyncFileDownload syncFile) {
        TransferUtility transferUtility = AWSUtil.getTransferUtility(mContext);
        transferUtility.pause(syncFile.getTransformObserver().getId());
    }

    private void pauseAllUploads() {
        TransferUtility transferUtility = AWSUtil.getTransferUtility(mContext);
        transferUtility.pauseAllWithType(TransferType.UPLOAD);
    }

    private void pauseAllDownloads() {
        TransferUtility transferUtility = AWSUtil.getTransferUtility(mContext);
        transferUtility.pauseAllWithType(TransferType.DOWNLOAD);
    }

    /**
     * Lists every object in the bucket under the user folder and under the base paths of the local files.
     * @param context
     * @param mUserGuid
     */
    private void loadAllFilesFromS3(final Context context, final String mUserGuid) {
        // doInBackground fills allObjectsInS3 and the error fields of this task, and onPostExecute
        // reads them to build the load callback's arguments.
        AdditioAsyncTask async = new AdditioAsyncTask() {
            private DaoSession mDaoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
            private List<S3ObjectSummary> allObjectsInS3 = new ArrayList<>();
            boolean error = false;
            String errorMessage = "";

            @Override
            public void onPreExecute() {
                
            }

            @Override
            public void doInBackground() {
                AmazonS3Client s3 = AWSUtil.getS3Client(context);

                ObjectListing objectListing;
                List<String> allPaths = new ArrayList<>();
                // The user's own folder is always listed, even when no local file points to it.
                allPaths.add(mUserGuid + "/");

                //Añades todos los paths que hay en la bbdd
                List<File> allFiles = File.getLocalEntityList(mDaoSession, new File());
                for (File file : allFiles) {
                    String path = file.getAmazonS3BasePath();
                    // Files without a base path add no prefix.
                    if (path != null) {
                        allPaths.add(file.getAmazonS3BasePath());
                    }
                }

                // Passing the prefixes through a HashSet drops duplicates, so a folder shared by
                // many files is listed once; the list order is not kept.
                HashSet<String> hashSetPath = new HashSet<>();
                hashSetPath.addAll(allPaths);
                allPaths.clear();
                allPaths.addAll(hashSetPath);

                // With no client the task ends without error and with an empty list, so the
                // callback receives zero bytes and a null message.
                if (s3 != null) {
                    try {
                        for (String path : allPaths) {
                            objectListing = s3.listObjects(getBucketName(), path);
                            //Limited by 1000 files
                            allObjectsInS3.addAll(objectListing.getObjectSummaries());
                            // Each listing returns one page; following isTruncated with
                            // listNextBatchOfObjects collects the remaining pages until the prefix
                            // is exhausted.
                            while (objectListing.isTruncated()) {
                                objectListing = s3.listNextBatchOfObjects(objectListing);
                                allObjectsInS3.addAll(objectListing.getObjectSummaries());
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure stops the whole listing; objects gathered before it are kept
                        // and still passed to the callback, with size 0 and the exception text.
                        ex.printStackTrace();
                        error = true;
                        errorMessage = ex.toString();
                    }
                }
            }

            @Override
            public void onPostExecute() {
                if (!error) {
                    // Object sizes are summed in bytes into a long: two objects of 1000 and 2500
                    // bytes report 3500.
                    long mTotalRequest = 0;

                    for (S3ObjectSummary object : allObjectsInS3) {
                        //Let's get the total size.
                        mTotalRequest += object.getSize();
                    }

                    if (mLoadCallBackInterface != null) {
                        mLoadCallBackInterface.didFinishLoadAllFilesFromBucket(allObjectsInS3, mTotalRequest,
                                null);
                    }
                } else {
                    if (mLoadCallBackInterface != null) {
                        mLoadCallBackInterface.didFinishLoadAllFilesFromBucket(allObjectsInS3, 0,
                                errorMessage);
                    }
                }
            }
        };

        async.execute();

        if (!async.isShutdown()) {
            async.shutdown();
        }
    }

}
