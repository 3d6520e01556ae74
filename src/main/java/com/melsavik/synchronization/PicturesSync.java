/*
 * Keeps student pictures in step between the local database and the server in two phases.
 * synchronize() fetches server picture changes since the stored server counter and settles
 * conflicts with local edits. It writes pictures that the app server returns as one ZIP straight
 * into students, then builds the S3 download and upload lists that callers read through the
 * getters and run with the two start methods. Each transfer chain handles one item at a time,
 * advancing from that item's callback, and clears the shared temporary picture folder when it
 * ends. endSynchronize() sends picture data for the planned uploads and then advances the counters
 * in the SyncStatus row loaded at construction, so it must run after synchronize().
 */
package com.melsavik.synchronization;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.melsavik.additio.R;
import com.melsavik.custom.SyncFilesToS3CallbackInterface;
import com.melsavik.custom.SyncStudentPictureDownload;
import com.melsavik.custom.SyncStudentPictureUpload;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.FileHelper;
import com.melsavik.helper.ZipManager;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Student;
import com.melsavik.model.StudentDao;
import com.melsavik.model.SyncCounter;
import com.melsavik.model.SyncCounterDao;
import com.melsavik.model.SyncStatus;
import com.melsavik.model.SyncStatusDao;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.io.Files;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import retrofit.client.Response;

/**
 * Borrows context, DAO session and service from the owning SynchronizationTask; the status row is
 * read once per instance, so the counters used everywhere reflect the state at construction.
 */
public class PicturesSync {

    private SynchronizationTask mSynchronizationTask;
    private Context mContext;
    private DaoSession mDaoSession;
    private String mVersion;
    private Synchronization mSynchronization;
    /**
     * The type-1 status row: its local counter selects students with local picture changes
     * (counter above it), its server counter selects which server changes to fetch, and
     * manageSyncStatus advances both.
     */
    private SyncStatus mSyncStatus;
    /**
     * Null until synchronize() runs; the getters return whatever was last built.
     */
    private List<SyncStudentPictureDownload> mStudentPicturesDownload;
    private List<SyncStudentPictureUpload> mStudentPicturesUpload;

    public List<SyncStudentPictureDownload> getStudentPicturesDownload() {
        return mStudentPicturesDownload;
    }

    public List<SyncStudentPictureUpload> getStudentPicturesUpload() {
        return mStudentPicturesUpload;
    }

    /**
     * getSyncStatus may insert a new status row on first use, so constructing an instance can
     * write to the database.
     */
    public PicturesSync(SynchronizationTask synchronizationTask) {
        mSynchronizationTask = synchronizationTask;
        mContext = mSynchronizationTask.mContext;
        mDaoSession = mSynchronizationTask.mDaoSession;
        mSynchronization = mSynchronizationTask.mSynchronization;
        mVersion = getApplicationVersion();
        mSyncStatus = getSyncStatus();
    }

    /**
     * The order matters: server deletions and conflicts are applied first, and the same server
     * list then feeds the ZIP pass, the S3 download list and the exclusion in the upload list, so
     * a student changed on the server is never also uploaded in the same round.
     */
    public void synchronize() throws Exception {
        mSynchronizationTask.synchronizationLogList.add("DOWNLOADED FROM SERVER");

        mSynchronizationTask.doProgress(mContext.getResources().getString(R.string.sync_pictures));

        List<Student> studentListWithUpdatedPicturesFromServer = getStudentListWithUpdatedPicturesFromServer();

        //Download pictures which came from server ZIP
        syncStudentPicturesFromServer(studentListWithUpdatedPicturesFromServer);

        //Get students to Download Sync
        this.mStudentPicturesDownload = getSyncStudentPicturesToDownload(studentListWithUpdatedPicturesFromServer);

        //Get updated students pictures to upload to s3
        this.mStudentPicturesUpload = getSyncStudentPicturesToUpload(studentListWithUpdatedPicturesFromServer);
    }

    /**
     * Uses the list built by synchronize(), not the outcome of the transfers; if
     * updateStudentPictureInfo throws, manageSyncStatus is skipped and the counters stay put, so
     * the same changes are picked up again next time.
     */
    public void endSynchronize() throws Exception {
        List<SyncStudentPictureUpload.SyncStudentPictureUploadData> syncStudentPictureUploadDataList = new ArrayList<SyncStudentPictureUpload.SyncStudentPictureUploadData>(
                Collections2.transform(mStudentPicturesUpload, new Function<SyncStudentPictureUpload, SyncStudentPictureUpload.SyncStudentPictureUploadData>() {
                    @Override
                    public SyncStudentPictureUpload.SyncStudentPictureUploadData apply(SyncStudentPictureUpload syncStudentPictureUpload) {
                        return new SyncStudentPictureUpload.SyncStudentPictureUploadData(syncStudentPictureUpload);
                    }
                }));

        mSynchronization.updateStudentPictureInfo(syncStudentPictureUploadDataList);

        //Managment of sync status
        manageSyncStatus();

    }

    /**
     * Returns only server records whose picture still exists and should win locally; server
     * deletions are written to local students here as a side effect, before anything is
     * downloaded.
     */
    private List<Student> getStudentListWithUpdatedPicturesFromServer() {
        List<Student> studentList = new ArrayList<Student>();

        // The returned items are server picture records, not local entities; they carry the guid,
        // the sync picture path and the server picture date.
        List<Student> studentPictureList = mSynchronization.getStudentPictureList(mSyncStatus.getServerCounterLastsync(), 2, mVersion);

        //Find the normal Student associated to this student
        for (Student studentPicture : studentPictureList) {
            // Records for which no local student is returned are skipped entirely.
            Student student = Student.getEntityByGuid(mDaoSession, studentPicture, studentPicture.getGuid(), true);

            if (student != null) {

                // A local counter above the last sync counter means the picture changed locally
                // since the last sync, e.g. last sync 10 and student counter 12; a null counter
                // counts as no local change.
                if (student.getCounterPictureLastupdate() != null && student.getCounterPictureLastupdate() > mSyncStatus.getCounterLastsync()) {
                    //collision

                    //server date is newer
                    if (student.getPictureUpdatedAt() == null || (studentPicture.getPictureUpdatedAt() != null && student.getPictureUpdatedAt().before(studentPicture.getPictureUpdatedAt()))) {
                        //Check if picture is deleted
                        if (studentPicture.getSyncPicture() != null) {
                            studentList.add(studentPicture);
                        }else{
                            //If picture is deleted on the server we reset local picture.
                            student.setPicture(null);
                            // -1 fails the counter > last-sync test in the upload query for any
                            // last-sync value of -1 or more, and the prevent flag marks this write
                            // as a server-driven change rather than a local edit.
                            student.setCounterPictureLastupdate(-1);
                            student.setPreventIncrementLocalCounterLastupdate(true);
                            student.update();
                        }
                    }
                }else{
                    //Check if picture is deleted
                    if (studentPicture.getSyncPicture() != null) {
                        studentList.add(studentPicture);
                    }else{
                        //If picture is deleted on the server we reset local picture.
                        student.setPicture(null);
                        student.setCounterPictureLastupdate(-1);
                        student.setPreventIncrementLocalCounterLastupdate(true);
                        student.update();
                    }
                }

            }
        }

        mSynchronizationTask.synchronizationLogList.add("StudentPictures: " + studentList.size());
        return studentList;
    }

    /**
     * Returns false when the first '/'-separated segment of the sync picture path parses as an
     * int, e.g. "123/a.jpg", meaning the app server ZIP; "abc/a.jpg" or a segment too large for an
     * int, e.g. "99999999999/a.jpg", returns true, meaning S3. Callers only pass students whose
     * sync picture is non-null.
     */
    private boolean downloadFromAmazon(Student student) {
        String[] syncPictureSplit = student.getSyncPicture().split("/");
        boolean downloadFromServer = false;
        try {
            // A numeric first path segment means the picture is served by the app server
            Integer.parseInt(syncPictureSplit[0]);
            downloadFromServer = true;
        } catch (Exception ignored) {
        }
        return !downloadFromServer;
    }

    /**
     * Development builds read from a bucket with a "dev-" prefix; uploads and downloads both use
     * this name.
     */
    public String getBucketName() {
        String bucketName = "additio-student-pictures";
        if (Constants.DEVELOPMENT_MODE) {
            bucketName = "dev-" + bucketName;
        }
        return bucketName;
    }

    /**
     * Fetches all server-hosted pictures in one request: guids are joined with ';', the ZIP body
     * is read fully into memory, saved as pictures.zip in the external cache directory, unzipped
     * into a pictures folder, and each file is matched to a student by its name without extension.
     */
    private void    syncStudentPicturesFromServer(final List<Student> studentList) throws Exception {
        if (studentList.size() >= 1) {
            //Get Data
            //Get only students with picture on the server
            Collection<Student> studentsFiltered = Collections2.filter(studentList, new Predicate<Student>() {
                @Override
                public boolean apply(Student student) {
                    boolean downloadFromServer = downloadFromAmazon(student);
                    return !downloadFromServer;
                }
            });

            if (studentsFiltered.size() > 0) {


                Iterator<Student> iterator = studentsFiltered.iterator();

                String studentGuids = "";
                while (iterator.hasNext()) {
                    Student student = iterator.next();
                    String studentGuid = student.getGuid();
                    studentGuids += studentGuid + ";";
                }
                // Drops the trailing ';', e.g. "a;b;" becomes "a;b"; the list is non-empty here,
                // so the string is never empty.
                studentGuids = studentGuids.substring(0, studentGuids.length() - 1);


                Response studentPictureZipStreamResponse = mSynchronization.getStudentPictureZip(2, mVersion, studentGuids);
                InputStream inputStream = studentPictureZipStreamResponse.getBody().in();
                byte[] bytes = FileHelper.getBytesFromStream(inputStream);

                File folder = mContext.getExternalCacheDir();
                String picturesFolderTemp = folder + File.separator + "pictures.zip";
                FileHelper.saveBytesToFile(bytes, picturesFolderTemp);

                File picturesFolderTempFile = new File(folder, "pictures.zip");
                String unzippedPictures = folder.getAbsolutePath() + File.separator + "pictures" + File.separator;
                ZipManager.unzip(picturesFolderTempFile.getAbsolutePath(), unzippedPictures);
                File[] unzippedPictureFiles = new File(folder, "pictures").listFiles();

                for (Student student : studentsFiltered) {
                    String studentGuid = student.getGuid();
                    // The list holds server records, so the local entity is loaded by guid before
                    // it is written.
                    Student studentByGuid = Student.getByGuid(mDaoSession, studentGuid);

                    for (File unzippedPictureFile : unzippedPictureFiles) {
                        // A file named "abc.jpg" matches guid "abc"; a student with no matching
                        // file in the ZIP keeps its current picture.
                        if (studentGuid.equals(Files.getNameWithoutExtension(unzippedPictureFile.getName()))) {
                            studentByGuid.setPicture(Files.toByteArray(unzippedPictureFile));
                            studentByGuid.setCounterPictureLastupdate(-1);
                            //students whose picture is added/updated in the previous sync will not
                            // be updated at the next sync.
                            studentByGuid.setPreventIncrementLocalCounterLastupdate(true);
                            studentByGuid.update();
                            break;
                        }
                    }
                }
                // Files are deleted before their folder because File.delete does not remove a
                // non-empty directory.
                picturesFolderTempFile.delete();
                for (File unzippedPictureFile : unzippedPictureFiles) {
                    unzippedPictureFile.delete();
                }
                new File(folder, "pictures").delete();
            }
        }
    }

    /**
     * Only plans downloads for S3-hosted pictures; nothing is transferred here. The object key is
     * the sync picture path itself, and each target file gets a random UUID name in the temporary
     * folder.
     */
    private List<SyncStudentPictureDownload> getSyncStudentPicturesToDownload(List<Student> studentList){
        List<SyncStudentPictureDownload> downloadList = new ArrayList<SyncStudentPictureDownload>();

        if(studentList.size() > 0){
            //Get Data
            //Get only students with picture on s3
            Collection<Student> studentsFiltered = Collections2.filter(studentList, new Predicate<Student>() {
                @Override
                public boolean apply(Student student) {
                    return downloadFromAmazon(student);
                }
            });

            if (studentsFiltered.size() > 0) {
                //Set the image temporal folder
                final String mFilePath = mContext.getFilesDir().getPath() + File.separator + Constants.ADDITIO_TEMPORAL_STUDENT_PICTURE_FOLDER;

                //Create folder
                final File mFolder = new File(mFilePath);
                if (!mFolder.exists()) {
                    mFolder.mkdirs();
                }

                for (Student student :
                        studentsFiltered) {

                    final String fileName = UUID.randomUUID().toString() + ".jpg";
                    String mObjectName = student.getSyncPicture();
                    final String fullFilePath = (mFilePath + File.separator + fileName);

                    SyncStudentPictureDownload itemToDownload = new SyncStudentPictureDownload(student,getBucketName(), mObjectName,fullFilePath);

                    downloadList.add(itemToDownload);
                }
            }
        }

        return downloadList;
    }

    private void syncDownloadNextResource(final TransferUtility transferUtility,
                                          final int currentRequest , final List<SyncStudentPictureDownload> allSyncFiles,  final SyncStudentPicturesCallback callbackInterface) {
        syncDownloadNextResource(transferUtility, currentRequest, allSyncFiles, null, callbackInterface);
    }


    /**
     * Runs the downloads as a callback chain: each item's completion calls this again with the
     * next index, and reaching the list size, or a null list, clears the temporary folder and
     * reports once. Ending early is done by jumping the index to the size with an error, e.g. with
     * 3 items a failure on item 1 calls this with index 3 and reports failure.
     */
    private void syncDownloadNextResource(final TransferUtility transferUtility, final int currentRequest,
                                          final List<SyncStudentPictureDownload> allSyncFiles, final Exception error, final SyncStudentPicturesCallback callbackInterface) {

        if (allSyncFiles != null && currentRequest < allSyncFiles.size()) {

            SyncStudentPictureDownload syncFilesToS3 = allSyncFiles
                    .get(currentRequest);

            syncFilesToS3.start(transferUtility, new SyncFilesToS3CallbackInterface<SyncStudentPictureDownload>() {
                @Override
                public void didFinishSyncFile(SyncStudentPictureDownload syncStudentPictureDownload, Boolean success) {


                    // Loads the local student again by guid, stores the downloaded file's bytes on
                    // it, and marks it like the ZIP path does; an IOException reading the file is
                    // only printed and the chain still moves on.
                    String studentGuid = syncStudentPictureDownload.getStudent().getGuid();
                    Student studentByGuid = Student.getByGuid(mDaoSession, studentGuid);
                    File downloadFile = new File(syncStudentPictureDownload.getFilePath());

                    try {
                        studentByGuid.setPicture(Files.toByteArray(downloadFile));
                        studentByGuid.setCounterPictureLastupdate(-1);
                        //students whose picture is added/updated in the previous sync will not
                        // be updated at the next sync.
                        studentByGuid.setPreventIncrementLocalCounterLastupdate(true);
                        //TODO: add also last updated at date
                        studentByGuid.update();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    syncDownloadNextResource(transferUtility, currentRequest + 1,
                            allSyncFiles, callbackInterface);
                }

                @Override
                public void didFailSyncFile(SyncStudentPictureDownload syncStudentPictureDownload, Exception exception) {

                    // A 404 from S3 skips just that picture and continues; any other S3 status or
                    // any other exception stops the whole chain and reports that exception.
                    if (exception instanceof AmazonS3Exception) {
                        if (404 == ((AmazonS3Exception)exception).getStatusCode()) {
                            syncDownloadNextResource(transferUtility, currentRequest + 1,
                                    allSyncFiles, callbackInterface);
                        }else{
                            syncDownloadNextResource(transferUtility, allSyncFiles.size() /*this will end it*/,
                                    allSyncFiles, exception, callbackInterface);
                        }
                    }else{
                        syncDownloadNextResource(transferUtility, allSyncFiles.size() /*this will end it*/,
                                allSyncFiles, exception, callbackInterface);
                    }
                }

                @Override
                public void onTransferStateChanged(TransferState state, SyncStudentPictureDownload object) {

                }

                @Override
                public void onProgressChanged(SyncStudentPictureDownload object) {

                }

                @Override
                public void didCancelSyncFile(SyncStudentPictureDownload object) {

                }

                @Override
                public void didPauseSyncFile(SyncStudentPictureDownload object) {

                }
            });
        } else {
            clearStudentPictureFolderTemp();
            if (error != null) {
                callbackInterface.didFailSyncStudentPicture(error);
            } else {
                callbackInterface.didFinishSyncStudentPicture();
            }
        }
    }

    /**
     * Deletes only the direct children of the temporary folder; the folder itself is kept for the
     * next run.
     */
    private void clearStudentPictureFolderTemp() {

        //Set the image temporal folder
        final String mFilePath = mContext.getFilesDir().getPath() + File.separator + Constants.ADDITIO_TEMPORAL_STUDENT_PICTURE_FOLDER;

        final File mFolder = new File(mFilePath);

        if (mFolder.isDirectory()) {
            String[] children = mFolder.list();
            for (int i = 0; i < children.length; i++) {
                new File(mFolder, children[i]).delete();
            }
        }
    }


    /**
     * The outcome arrives through the callback once the chain ends; with an empty or null list the
     * callback fires at once.
     */
    public void startDownloadSyncStudentPictures(List<SyncStudentPictureDownload> studentPictureDownloadList, final SyncStudentPicturesCallback callbackInterface) {

        final TransferUtility transferUtility = AWSUtil.getTransferUtility(mContext.getApplicationContext());

        syncDownloadNextResource(transferUtility, 0,
                studentPictureDownloadList, callbackInterface);

    }

    /**
     * Same contract as the download start; the transfer utility is obtained per item inside the
     * chain.
     */
    public void startUploadSyncStudentPictures(List<SyncStudentPictureUpload> studentPictureUploadList, final SyncStudentPicturesCallback callbackInterface) {

        syncUploadNextResource(0, studentPictureUploadList, callbackInterface);

    }

    private void syncUploadNextResource(final int currentRequest
            , final List<SyncStudentPictureUpload> allSyncFiles, final SyncStudentPicturesCallback callbackInterface) {
        syncUploadNextResource(currentRequest, allSyncFiles, null, callbackInterface);
    }

    /**
     * Same chain shape as the downloads, but any failure, including a 404, stops the chain and
     * reports the exception.
     */
    private void syncUploadNextResource(final int currentRequest
            , final List<SyncStudentPictureUpload> allSyncFiles, final Exception error, final SyncStudentPicturesCallback callbackInterface) {

        if (allSyncFiles != null && currentRequest < allSyncFiles.size()) {

            final SyncStudentPictureUpload syncFilesToS3 = allSyncFiles
                    .get(currentRequest);

            syncFilesToS3.start(AWSUtil.getTransferUtility(mContext), new SyncFilesToS3CallbackInterface<SyncStudentPictureUpload>() {

                @Override
                public void didFinishSyncFile(SyncStudentPictureUpload object, Boolean mlmFilePath) {
                    // Advances on completion without reading the flag passed in.
                    syncUploadNextResource(currentRequest + 1, allSyncFiles, callbackInterface);
                }

                @Override
                public void didFailSyncFile(SyncStudentPictureUpload object, Exception exception) {
                    syncUploadNextResource(allSyncFiles.size() /*this will end it*/
                            , allSyncFiles, exception, callbackInterface);
                }

                @Override
                public void onTransferStateChanged(TransferState state, SyncStudentPictureUpload object) {

                }

                @Override
                public void didCancelSyncFile(SyncStudentPictureUpload object) {

                }

                @Override
                public void didPauseSyncFile(SyncStudentPictureUpload object) {

                }

                @Override
                public void onProgressChanged(SyncStudentPictureUpload object) {

                }


            });
        } else {
            clearStudentPictureFolderTemp();
            if (error != null) {
                callbackInterface.didFailSyncStudentPicture(error);
            } else {
                callbackInterface.didFinishSyncStudentPicture();
            }
        }
    }

    /**
     * Selects students whose picture counter is above the last sync counter, then drops any whose
     * guid is in the server list. This runs after the server deletions were applied, so those
     * students already have counter -1 and fall out of the query. Example: last sync 10, students
     * at 11 and 15, with the 15 one in the server list, plans only the 11 one.
     */
    private List<SyncStudentPictureUpload> getSyncStudentPicturesToUpload(List<Student> studentDownloadList) {

        final List<SyncStudentPictureUpload> uploadList = new ArrayList<SyncStudentPictureUpload>();

        StudentDao studentDao = mDaoSession.getStudentDao();
        final List<Student> studentsToUpdatePicture = studentDao.syncQueryBuilder()
                .where(StudentDao.Properties.CounterPictureLastupdate.gt(mSyncStatus.getCounterLastsync()))
                .list();

        final List<String> stDownloadGuids = new ArrayList<String>(Collections2.transform(studentDownloadList, new Function<Student, String>() {
            @Override
            public String apply(Student student) {
                return student.getGuid();
            }
        }));

        List<Student> studentsToUpload = new ArrayList<Student>(
                Collections2.filter(studentsToUpdatePicture, new Predicate<Student>() {
                    @Override
                    public boolean apply(Student student) {
                        String studentGuid = student.getGuid();
                        return !stDownloadGuids.contains(studentGuid);
                    }
                }));


        if (studentsToUpload.size() > 0) {

            String userGuid = LoginAndLicenseManager.getInstance().getCurrentUserGuid();

            //Set the image temporal folder
            final String mFilePath = mContext.getFilesDir().getPath() + File.separator + Constants.ADDITIO_TEMPORAL_STUDENT_PICTURE_FOLDER;

            //Create folder
            final File mFolder = new File(mFilePath);
            if (!mFolder.exists()) {
                mFolder.mkdirs();
            }


            for (Student student :
                    studentsToUpload) {

                // Clears the cached group list so the size check below sees the current group
                // links.
                student.resetStudentGroupList();

                if (student.getStudentGroupList().size() > 0) {
                    // The object key starts with the owner guid of the first group, or the current
                    // user's guid when that is null, e.g. "owner/uuid.jpg".
                    String groupOwner = student.getStudentGroupList().get(0).getGroup().getOwnerGuid();

                    if(groupOwner == null){
                        groupOwner = userGuid;
                    }


                    final String fileName = UUID.randomUUID().toString() + ".jpg";
                    String mObjectName = groupOwner + File.separator + fileName;
                    final String fullFilePath = (mFilePath + File.separator + fileName);

                    SyncStudentPictureUpload itemToUpload = new SyncStudentPictureUpload(student,getBucketName(), mObjectName, fullFilePath);

                    uploadList.add(itemToUpload);
                }else{
                    //If the student does not have a group associated then we erase the picture and clean the data
                    student.setPicture(null);
                    student.setPictureUpdatedAt(null);
                    student.setPreventIncrementLocalCounterLastupdate(true);
                    student.update();
                }

            }
        }

        // Logs every candidate, including those just cleared for having no group, so it can exceed
        // the number of planned uploads.
        mSynchronizationTask.synchronizationLogList.add("Student: " + studentsToUpload.size());

        return uploadList;
    }


    /**
     * The local counter is copied from the type-1 SyncCounter row, and the server counter comes
     * from the first entry of the server's sync list. On an empty response the exception is thrown
     * before the row is saved, so the stored status does not change.
     */
    private void manageSyncStatus() throws Exception {
        //Update counter status
        mSyncStatus.setCounterLastsync(getSyncCounter().getCounter());

        List<SynchronizationServerCounter> resultItems = mSynchronization.getSyncList(2, mVersion);
        if (resultItems.size() > 0) {
            mSyncStatus.setServerCounterLastsync(resultItems.get(0).getPicturesCounter());
            ((AppCommons) mContext.getApplicationContext()).getDaoSession().getSyncStatusDao().update(mSyncStatus);
        } else {
            throw new Exception("Unexpected webservice response");
        }
    }


    /**
     * Returns an empty string when the package info cannot be read; the value is sent with each
     * server call.
     */
    private String getApplicationVersion() {
        String version = "";
        try {
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (Exception ignored) {
        }
        return version;
    }

    /**
     * Returns the first type-1 status row, or inserts one with local counter -1 and server counter
     * "0", so the first fetch sends "0".
     */
    private SyncStatus getSyncStatus() {
        QueryBuilder<SyncStatus> syncStatusQueryBuilder = ((AppCommons)mContext.getApplicationContext()).getDaoSession().getSyncStatusDao().queryBuilder();
        List<SyncStatus> result = syncStatusQueryBuilder.where(SyncStatusDao.Properties.Type.eq(1)).list();

        SyncStatus syncStatus;
        if (result.size() > 0) {
            syncStatus = result.get(0);
        } else {
            syncStatus = new SyncStatus();
            syncStatus.setType(1);
            syncStatus.setCounterLastsync(-1);
            syncStatus.setServerCounterLastsync("0");
            ((AppCommons) mContext.getApplicationContext()).getDaoSession().getSyncStatusDao().insert(syncStatus);
        }
        return syncStatus;
    }

    /**
     * Returns the first type-1 counter row, creating one at 1 when none exists.
     */
    private SyncCounter getSyncCounter() {
        DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
        SyncCounterDao syncCounterDao = daoSession.getSyncCounterDao();
        QueryBuilder<SyncCounter> syncCounterQueryBuilder = syncCounterDao.queryBuilder();
        List<SyncCounter> list = syncCounterQueryBuilder.where(SyncCounterDao.Properties.Type.eq(1)).list();

        SyncCounter syncCounter;
        if (list.size() > 0) {
            syncCounter = list.get(0);
        } else {
            syncCounter = new SyncCounter();
            syncCounter.setType(1);
            syncCounter.setCounter(1);
            syncCounterDao.insert(syncCounter);
        }
        return syncCounter;
    }

    /**
     * Reads and writes dates as "yyyy-MM-dd HH:mm:ss" in UTC with an English locale; a new
     * SimpleDateFormat is made per call because that class is not thread-safe, and unparseable
     * input yields null.
     */
    private class DateSerializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT,
                                JsonDeserializationContext context) throws JsonParseException {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dateToReturn = null;
            try {
                dateToReturn = dateFormat.parse(json.getAsString());
            } catch (Exception e) {
                // Unparseable dates are returned as null
            }
            return dateToReturn;
        }

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc,
                                     JsonSerializationContext context) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new JsonPrimitive(dateFormat.format(src));
        }
    }

    /**
     * Snapshot of a student's picture state: deleted is true when the local picture is null.
     */
    private class StudentPicture implements Serializable {

        private static final long serialVersionUID = 1L;
        private String guid;
        private Date pictureUpdatedAt;
        private Boolean deleted;

        public StudentPicture(Student student) {
            this.guid = student.getGuid();
            this.pictureUpdatedAt = student.getPictureUpdatedAt();
            this.deleted = student.getPicture() == null;
        }

    }

}
