package com.melsavik.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.ImageHelper;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A resource of the user: a document stored on the device (and in S3), a web link or a Google
 * Drive link. A local document lives in the resources folder as {@code <guid>.<extension>},
 * images with a {@code <guid>_thumb.jpg} thumbnail beside it, and in S3 under
 * {@code <amazonS3BasePath><guid>.<extension>}. Files are attached to other objects through
 * FileRelation rows.
 */
public class File extends AdditioSuperClass<File> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String extension;
    private String name;
    private String path;
    private Integer position;
    private Integer type;
    private String url;
    private Long size;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;
    private Integer role;
    private String amazonS3BasePath;
    private Long folderId;

    /** GUID of the related Folder, carried through synchronization instead of the local id. */
    private String folderGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient FileDao myDao;

    private Folder folder;
    private Long folder__resolvedKey;

    public File() {
    }

    public File(Long id) {
        this.id = id;
    }

    public File(Long id, String extension, String name, String path, Integer position, Integer type, String url, Long size, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt, Integer role, String amazonS3BasePath, Long folderId) {
        this.id = id;
        this.extension = extension;
        this.name = name;
        this.path = path;
        this.position = position;
        this.type = type;
        this.url = url;
        this.size = size;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.role = role;
        this.amazonS3BasePath = amazonS3BasePath;
        this.folderId = folderId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getFileDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    @Override
    public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    @Override
    public Integer getDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    @Override
    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getRole() {
        return role;
    }

    public void setRole(Integer role) {
        this.role = role;
    }

    public String getAmazonS3BasePath() {
        return amazonS3BasePath;
    }

    public void setAmazonS3BasePath(String amazonS3BasePath) {
        this.amazonS3BasePath = amazonS3BasePath;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    /** To-one relationship, resolved on first access. */
    public Folder getFolder() {
        Long __key = this.folderId;
        if (folder__resolvedKey == null || !folder__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FolderDao targetDao = daoSession.getFolderDao();
            Folder folderNew = targetDao.load(__key);
            synchronized (this) {
                folder = folderNew;
            	folder__resolvedKey = __key;
            }
        }
        return folder;
    }

    public void setFolder(Folder folder) {
        synchronized (this) {
            this.folder = folder;
            folderId = folder == null ? null : folder.getId();
            folder__resolvedKey = folderId;
        }
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
        deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<File, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getFileDao();
    }

    @Override
    public FileDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getFileDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored.
        if (id != null) {
            daoSession.getFileDao().update(this);
        } else {
            daoSession.getFileDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(File entity) {
        // Content fields and the deleted flag; id, guid, counters and relation ids stay local.
        this.extension = entity.extension;
        this.name = entity.name;
        this.position = entity.position;
        this.type = entity.type;
        this.url = entity.url;
        this.size = entity.size;
        this.role = entity.role;
        this.amazonS3BasePath = entity.amazonS3BasePath;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, File entity) {
        // Incoming relation GUIDs become local ids; a GUID with no local row keeps the current id.
        if (entity.folderGuid != null) {
            List<Folder> folderList = daoSession.getFolderDao().syncQueryBuilder().where(FolderDao.Properties.Guid.eq(entity.folderGuid)).list();
            if (folderList.size() > 0) {
                this.folderId = folderList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills the relation GUIDs sent to the server from the local ids.
        Folder folderRelation = Folder.getEntityById(daoSession, new Folder(), this.folderId, true);
        if (folderRelation != null) {
            this.folderGuid = folderRelation.getGuid();
        }
    }

    @Override
    public List<File> getSynchronizationList(Synchronization synchronization, String serverCounter, int platform, String version, int page, int pageSize) {
        return synchronization.getFileList(serverCounter, platform, version, page, pageSize);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int platform, String version, String serverCounter, List<File> list) {
        synchronization.updateFileList(platform, version, serverCounter, list);
    }

    /** Relation fields that are left out of the JSON sent to and read from the server. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        result.add("folder");
        return result;
    }

    public static final int TYPE_DOCUMENT = 0;
    public static final int TYPE_LINK = 1;
    public static final int TYPE_GOOGLE_DRIVE = 2;

    /** Longest side of an image thumbnail, in pixels. */
    private static final int THUMBNAIL_SIZE = 140;

    /**
     * A new, not yet stored document: the content of the uri is copied into the resources folder
     * as {@code <guid>.<extension>}, and an image also gets its thumbnail. Returns null when the
     * content cannot be copied.
     */
    public static File createFile(Context context, String name, String extension, Uri uri) {
        File file = new File();
        file.setGuid(UUID.randomUUID().toString());
        file.setName(name);
        file.setExtension(extension);
        file.setType(TYPE_DOCUMENT);

        String userGuid = LoginAndLicenseManager.getInstance().getCurrentUserGuid();
        if (userGuid != null && !userGuid.isEmpty()) {
            file.setAmazonS3BasePath(userGuid + "/");
        }

        java.io.File savedFile;
        try {
            String resourcesFolder = FileManager.getFileDestinationDir(context, Constants.ADDITIO_RESOURCES_FOLDER);
            savedFile = FileManager.savefile(context, uri, resourcesFolder, file.getGuid(), extension);
        } catch (Exception e) {
            savedFile = null;
        }
        if (savedFile == null || !savedFile.exists()) {
            return null;
        }

        file.setPath(savedFile.getAbsolutePath());
        file.setSize(savedFile.length());

        if (file.getFileMediaType() == Constants.FILE_MEDIA_TYPE_IMAGE) {
            file.createThumbnail(context);
        }
        return file;
    }

    /**
     * A new, not yet stored link. Links to Google Drive or Google Docs become TYPE_GOOGLE_DRIVE.
     */
    public static File createLink(Context context, String name, String url) {
        File file = new File();
        file.setGuid(UUID.randomUUID().toString());
        file.setName(name);
        file.setUrl(url);
        String lowerUrl = url != null ? url.toLowerCase(Locale.ENGLISH) : "";
        file.setType(lowerUrl.contains("drive.google.com") || lowerUrl.contains("docs.google.com") ? TYPE_GOOGLE_DRIVE : TYPE_LINK);
        return file;
    }

    /**
     * Deletes the file with its relations, then its copy and thumbnail on the device.
     */
    public static void deleteFile(File file) {
        file.delete();
        if (file.getPath() != null && !file.getPath().isEmpty()) {
            String thumbnailPath = file.getThumbnailImageURLFromPath();
            FileManager.deletefile(file.getPath());
            if (thumbnailPath != null) {
                FileManager.deletefile(thumbnailPath);
            }
        }
    }

    /**
     * Returns -1 for an empty list or when no file has a position, so max + 1 gives 0.
     */
    public static Integer getMaxPosition(List<File> files) {
        Integer maxPosition = -1;
        for (File file : files) {
            if (file.getPosition() != null && file.getPosition() > maxPosition) {
                maxPosition = file.getPosition();
            }
        }
        return maxPosition;
    }

    /**
     * Size as text: 1023 B, 1.0 kB / 1.0 KiB, 1.5 MB / 1.4 MiB... si selects powers of 1000
     * instead of 1024.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /** A document on the device, as opposed to a link. */
    public boolean isLocalFile() {
        return type == null || type.intValue() == TYPE_DOCUMENT;
    }

    /** Documents show their extension next to the icon; links do not. */
    public boolean needsToShowExtension() {
        return isLocalFile() && extension != null && !extension.isEmpty();
    }

    private String getMimeType() {
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Constants.FILE_MEDIA_TYPE_IMAGE or FILE_MEDIA_TYPE_VIDEO from the extension's MIME type, or
     * -1 for any other document and for links.
     */
    public int getFileMediaType() {
        if (isLocalFile()) {
            String mimeType = getMimeType();
            if (mimeType != null && mimeType.startsWith("image/")) {
                return Constants.FILE_MEDIA_TYPE_IMAGE;
            }
            if (mimeType != null && mimeType.startsWith("video/")) {
                return Constants.FILE_MEDIA_TYPE_VIDEO;
            }
        }
        return -1;
    }

    /** The icon of the file in lists: a document sheet, or a resource link. */
    public int getThumbnailResourceId() {
        return isLocalFile() ? R.drawable.ic_resources : R.drawable.ic_planningsection_resource;
    }

    /** Tint of the document icon by kind of document (pdf, text, sheet, slides, image...). */
    public int getThumbnailTintColor() {
        if (!isLocalFile()) {
            return 0xFF1E88E5;
        }
        String ext = extension != null ? extension.toLowerCase(Locale.ENGLISH) : "";
        String mimeType = getMimeType();
        if (ext.equals("pdf")) {
            return 0xFFE53935;
        } else if (ext.equals("doc") || ext.equals("docx") || ext.equals("odt") || ext.equals("rtf") || ext.equals("txt") || ext.equals("pages")) {
            return 0xFF1E88E5;
        } else if (ext.equals("xls") || ext.equals("xlsx") || ext.equals("ods") || ext.equals("csv") || ext.equals("numbers")) {
            return 0xFF43A047;
        } else if (ext.equals("ppt") || ext.equals("pptx") || ext.equals("odp") || ext.equals("key")) {
            return 0xFFFB8C00;
        } else if (mimeType != null && mimeType.startsWith("image/")) {
            return 0xFF8E24AA;
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            return 0xFFD81B60;
        } else if (mimeType != null && mimeType.startsWith("audio/")) {
            return 0xFF00897B;
        }
        return 0xFF757575;
    }

    /** Where the thumbnail of this file is kept on the device: resources/<guid>_thumb.jpg. */
    public String getThumbnailImageURL(Context context) {
        if (guid == null) {
            return null;
        }
        return FileManager.getFileDestinationDir(context, Constants.ADDITIO_RESOURCES_FOLDER)
                + java.io.File.separator + guid + "_thumb.jpg";
    }

    /** The thumbnail beside the file's own copy: <folder of path>/<guid>_thumb.jpg. */
    public String getThumbnailImageURLFromPath() {
        if (path == null || path.isEmpty() || guid == null) {
            return null;
        }
        String folder = new java.io.File(path).getParent();
        return (folder != null ? folder + java.io.File.separator : "") + guid + "_thumb.jpg";
    }

    /** The S3 folder of the file; files without one are the current user's. */
    private String getAmazonS3Folder() {
        if (amazonS3BasePath != null) {
            return amazonS3BasePath;
        }
        String userGuid = LoginAndLicenseManager.getInstance().getCurrentUserGuid();
        return userGuid != null ? userGuid + "/" : "";
    }

    /** S3 key of the file: <base path><guid>.<extension>. */
    public String getAmazonS3Path() {
        return getAmazonS3Folder() + guid + "." + extension;
    }

    /** S3 key of the thumbnail: <base path><guid>_thumb.jpg. */
    public String getAmazonS3ThumbnailPath() {
        return getAmazonS3Folder() + guid + "_thumb.jpg";
    }

    /**
     * Writes the JPEG thumbnail of this image file to getThumbnailImageURL. Failures leave the
     * file without thumbnail.
     */
    private void createThumbnail(Context context) {
        String thumbnailPath = getThumbnailImageURL(context);
        if (thumbnailPath == null || path == null) {
            return;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return;
        }

        // Decode at the smallest power-of-two reduction that stays above the thumbnail size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }

        FileOutputStream out = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return;
            }
            Bitmap thumbnail = ImageHelper.getResizedBitmap(bitmap, THUMBNAIL_SIZE);
            out = new FileOutputStream(thumbnailPath);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (OutOfMemoryError | IOException e) {
            // No thumbnail
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Nothing more to do
                }
            }
        }
    }

    /** The live relations of this file, by position. */
    private List<FileRelation> getFileRelations() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        return daoSession.getFileRelationDao().queryBuilder()
                .where(FileRelationDao.Properties.FileId.eq(id))
                .orderAsc(FileRelationDao.Properties.Position)
                .list();
    }

    /** The live object a relation points to, or null. */
    private AdditioSuperClass<?> getRelatedObject(FileRelation fileRelation) {
        String relatedGuid = fileRelation.getRelatedObjectGuid();
        if (relatedGuid == null || fileRelation.getType() == null) {
            return null;
        }
        List<? extends AdditioSuperClass<?>> objects;
        switch (fileRelation.getType()) {
            case FileRelation.TYPE_GROUP:
                objects = daoSession.getGroupDao().queryBuilder().where(GroupDao.Properties.Guid.eq(relatedGuid)).list();
                break;
            case FileRelation.TYPE_STUDENT_GROUP:
                objects = daoSession.getStudentGroupDao().queryBuilder().where(StudentGroupDao.Properties.Guid.eq(relatedGuid)).list();
                break;
            case FileRelation.TYPE_NOTE:
                objects = daoSession.getNoteDao().queryBuilder().where(NoteDao.Properties.Guid.eq(relatedGuid)).list();
                break;
            case FileRelation.TYPE_COLUMN_VALUE:
                objects = daoSession.getColumnValueDao().queryBuilder().where(ColumnValueDao.Properties.Guid.eq(relatedGuid)).list();
                break;
            case FileRelation.TYPE_EVENT:
                objects = daoSession.getEventDao().queryBuilder().where(EventDao.Properties.Guid.eq(relatedGuid)).list();
                break;
            case FileRelation.TYPE_COLUMN_CONFIG:
                objects = daoSession.getColumnConfigDao().queryBuilder().where(ColumnConfigDao.Properties.Guid.eq(relatedGuid)).list();
                break;
            case FileRelation.TYPE_PLANNING_SECTION:
                objects = daoSession.getPlanningSectionDao().queryBuilder().where(PlanningSectionDao.Properties.Guid.eq(relatedGuid)).list();
                break;
            default:
                return null;
        }
        return objects.size() > 0 ? objects.get(0) : null;
    }

    /** The live objects this file is attached to, in relation order. */
    @SuppressWarnings("rawtypes")
    public List<AdditioSuperClass> getRelatedObjects() {
        List<AdditioSuperClass> objects = new ArrayList<AdditioSuperClass>();
        for (FileRelation fileRelation : getFileRelations()) {
            AdditioSuperClass<?> object = getRelatedObject(fileRelation);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }

    /** The live objects of one relation type, in relation order, in a new list. */
    @SuppressWarnings("unchecked")
    private <T> List<T> getRelatedObjects(int type) {
        List<T> objects = new ArrayList<T>();
        for (FileRelation fileRelation : getFileRelations()) {
            if (fileRelation.getType() != null && fileRelation.getType() == type) {
                AdditioSuperClass<?> object = getRelatedObject(fileRelation);
                if (object != null) {
                    objects.add((T) object);
                }
            }
        }
        return objects;
    }

    public List<Group> getRelatedGroups() {
        return getRelatedObjects(FileRelation.TYPE_GROUP);
    }

    public List<StudentGroup> getRelatedStudentGroups() {
        return getRelatedObjects(FileRelation.TYPE_STUDENT_GROUP);
    }

    public List<Note> getRelatedNotes() {
        return getRelatedObjects(FileRelation.TYPE_NOTE);
    }

    public List<ColumnValue> getRelatedColumnValues() {
        return getRelatedObjects(FileRelation.TYPE_COLUMN_VALUE);
    }

    public List<ColumnConfig> getRelatedColumnConfigs() {
        return getRelatedObjects(FileRelation.TYPE_COLUMN_CONFIG);
    }

    public List<Event> getRelatedEvents() {
        return getRelatedObjects(FileRelation.TYPE_EVENT);
    }

    public List<PlanningSection> getRelatedPlanningSections() {
        return getRelatedObjects(FileRelation.TYPE_PLANNING_SECTION);
    }

    @Override
    public void deleteRelationships() {
        for (FileRelation fileRelation : getFileRelations()) {
            fileRelation.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
        // Relations are resurrected by the objects they belong to.
    }

    @Override
    public void hardDeleteRelationships() {
        List<FileRelation> fileRelations = daoSession.getFileRelationDao().syncQueryBuilder()
                .where(FileRelationDao.Properties.FileId.eq(getId())).build().list();
        for (FileRelation fileRelation : fileRelations) {
            fileRelation.hardDelete();
        }
    }

}
