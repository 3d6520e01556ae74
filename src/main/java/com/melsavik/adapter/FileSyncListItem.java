/*
 * Turns File models into row objects for a file-sync list. The public converter sorts the given
 * list in place by case-insensitive name, then builds one FileSyncListItem per file, using its
 * sorted position as the index. Each item copies the id, guid, name, size, tint color and icon
 * resource, formats a size label and an uppercase extension label, and starts with
 * showingThumbnail false. For an image with a non-empty path it decodes the stored thumbnail file,
 * and for a video it grabs a frame and resizes it; the flag becomes true only when a bitmap
 * results. Progress and transfer state are not set during conversion and are left to callers.
 */
package com.melsavik.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.melsavik.domain.Constants;
import com.melsavik.helper.ImageHelper;
import com.melsavik.model.File;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Clase con los datos necesarios para mostrar un elemento de la lista de sincronización de ficheros
 */
@SuppressWarnings("WeakerAccess")
public class FileSyncListItem{
    private int itemIndex; // Valor que sirve para saber la posición de un elemento en la lista
    private long itemId;
    private String itemGuid;
    private String itemName;
    private String itemSizeString;
    private long itemSize;
    private String itemType;
    private int itemColor;
    private int itemResourceId;
    private Bitmap bitmap;
    private File file;
    private double progress;
    private TransferState transferState;
    private Boolean showingThumbnail;

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemGuid() {
        return itemGuid;
    }

    public void setItemGuid(String itemGuid) {
        this.itemGuid = itemGuid;
    }

    public String getItemSizeString() {
        return itemSizeString;
    }

    public void setItemSizeString(String itemSizeString) {
        this.itemSizeString = itemSizeString;
    }

    public long getItemSize() {
        return itemSize;
    }

    public void setItemSize(long itemSize) {
        this.itemSize = itemSize;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public int getItemColor() {
        return itemColor;
    }

    public void setItemColor(int itemColor) {
        this.itemColor = itemColor;
    }

    public int getItemResourceId() {
        return itemResourceId;
    }

    public void setItemResourceId(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public TransferState getTransferState() {
        return transferState;
    }

    public void setTransferState(TransferState transferState) {
        this.transferState = transferState;
    }

    public Boolean getShowingThumbnail() {
        return showingThumbnail;
    }

    public void setShowingThumbnail(Boolean showingThumbnail) {
        this.showingThumbnail = showingThumbnail;
    }

    /**
     * Reads the attached file, so setFile must have run first; true only for the image or video
     * media type, the same two types for which the converter tries to load a bitmap.
     */
    public Boolean fileTypeCouldHaveThumbnail() {
        return (this.file.getFileMediaType() == Constants.FILE_MEDIA_TYPE_IMAGE || this.file.getFileMediaType() == Constants.FILE_MEDIA_TYPE_VIDEO);
    }

    /**
     * Convierte la lista de ficheros en una lista de FileSyncListItem para usarla con el adaptador
     * @param filesTypeList Lista de ficheros que se quieren mostrar en una lista
     * @return Lista de FileSyncListItem para ser agregada en el adaptador
     */
    public static ArrayList<FileSyncListItem >convertFileToFileSyncListItem(List<File> filesTypeList ){
        ArrayList<FileSyncListItem> fileSyncListItems=new ArrayList<>();
        // Sorts the caller's list itself, not a copy, so the caller sees the new order; the
        // indexes assigned below follow it, e.g. ["b.txt", "A.png"] becomes ["A.png", "b.txt"]
        // with indexes 0 and 1.
        Collections.sort(filesTypeList, new FilesComparator());

        int index = 0;
        for(File fileType : filesTypeList){
            fileSyncListItems.add(convertFileToFileSyncListItem(fileType, index));
            index++;
        }
        return fileSyncListItems;
    }

    /**
     * Convierte un fichero en un FileSyncListItem para usarlo con el adaptador
     * @param fileType Fichero que se quiere mostrar en una lista
     * @param index Indice del file
     * @return Elemento de tipo FileSyncListItem para ser agregada en el adaptador
     */
    private static FileSyncListItem convertFileToFileSyncListItem(File fileType, int index){
        FileSyncListItem fileSyncListItem = new FileSyncListItem();

        // A null size gives an empty label here and 0 for itemSize below, so files without a size
        // still convert.
        String fileSizeString = (fileType.getSize() != null ? File.humanReadableByteCount(fileType.getSize(), false): "");

        fileSyncListItem.setItemIndex(index);
        fileSyncListItem.setItemId(fileType.getId());
        fileSyncListItem.setItemGuid(fileType.getGuid());
        fileSyncListItem.setItemName(fileType.getName());
        fileSyncListItem.setItemSizeString(fileSizeString);
        fileSyncListItem.setItemSize(fileType.getSize() != null ? fileType.getSize() : 0);
        fileSyncListItem.setItemColor(fileType.getThumbnailTintColor());
        // The extension is shown only when the file asks for it, and is uppercased with an English
        // locale so casing does not vary with the device language, e.g. "pdf" becomes ".PDF";
        // otherwise the type label is empty.
        fileSyncListItem.setItemType(fileType.needsToShowExtension() ? "." + fileType.getExtension().toUpperCase(Locale.ENGLISH) : "");
        fileSyncListItem.setItemResourceId(fileType.getThumbnailResourceId());
        fileSyncListItem.setFile(fileType);
        // Default that stays false whenever no bitmap is obtained below, including every file that
        // is neither image nor video and every failed load.
        fileSyncListItem.setShowingThumbnail(false);

        // Thumbnail work needs a local path; files with a null or empty path keep only the icon
        // resource.
        if(fileType.getPath() != null && !fileType.getPath().isEmpty()){
            if(fileType.getFileMediaType() == Constants.FILE_MEDIA_TYPE_IMAGE){
                // For images the bitmap comes from the separate thumbnail location derived from
                // the path, not from the image file itself, and the step is skipped if that file
                // does not exist.
                if(fileType.getThumbnailImageURLFromPath() != null ){
                    java.io.File thumbnailFile = new java.io.File(fileType.getThumbnailImageURLFromPath());
                    if(thumbnailFile.exists()) {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(thumbnailFile);
                            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
                            // decodeStream returns null for data it cannot decode, which leaves
                            // the item without a thumbnail.
                            if(bitmap != null){
                                fileSyncListItem.setBitmap(bitmap);
                                fileSyncListItem.setShowingThumbnail(true);
                            }
                        } catch (OutOfMemoryError | FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            // The stream is closed in finally so it is released whether decoding
                            // succeeded, returned null or threw.
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

            }else if(fileType.getFileMediaType() == Constants.FILE_MEDIA_TYPE_VIDEO){
                java.io.File videoFile = new java.io.File(fileType.getPath());
                if(videoFile.exists()) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(videoFile.getAbsolutePath());
                        // The no-argument getFrameAtTime lets the retriever choose the frame and
                        // may return null, which is checked next.
                        Bitmap videoBmp = mediaMetadataRetriever.getFrameAtTime();

                        if(videoBmp != null){
                            // Video frames are passed through ImageHelper.getResizedBitmap with
                            // 140 before being kept, whereas image thumbnails are stored as
                            // decoded.
                            videoBmp = ImageHelper.getResizedBitmap(videoBmp,140);
                            fileSyncListItem.setBitmap(videoBmp);
                            fileSyncListItem.setShowingThumbnail(true);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // release runs in finally so the retriever's native resources are
                            // freed on every path; a failure of release itself is only logged.
                            mediaMetadataRetriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return fileSyncListItem;
    }

    /**
     * Clase para ordenar el adaptador de la lista de ficheros por nombre
     */
    static class FilesComparator implements Comparator<File> {
        /**
         * Orders by names lowercased with an English locale, so "beta" sorts before "Gamma"; names
         * must be non-null, and "Doc" and "doc" compare equal, so the stable sort keeps their
         * input order.
         */
        @Override
        public int compare(File o1, File o2) {
            String nombrefile2=o2.getName().toLowerCase(Locale.ENGLISH);
            String nombrefile1=o1.getName().toLowerCase(Locale.ENGLISH);
            return nombrefile1.compareTo(nombrefile2);
        }
    }


}
