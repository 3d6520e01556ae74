/*
 * Holds the display data for one file row and builds those rows from model File objects. The
 * public convertFileToFileListItem overloads all lead to the six-argument version. That version
 * can sort the input list in place. For each file it looks up relation text by file id and takes
 * the row's selection flag by position. It then hands the file to a private per-file builder. The
 * builder copies fields from the model and, for image or video media with a non-empty path, tries
 * to load a thumbnail bitmap. The index letter and the search text both come from the item name.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.melsavik.additio.FilesListFragment;
import com.melsavik.additio.R;
import com.melsavik.domain.Constants;
import com.melsavik.helper.ImageHelper;
import com.melsavik.model.File;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileListItem implements Searchable{

    /**
     * Boxed, so it stays null until set; rows made by the builder always get it set from the
     * selection list, or false when there is none.
     */
    private Boolean itemIsSelected;

    /**
     * Position of the file in the list that was converted, after any sorting, taken from the loop
     * counter.
     */
    private int itemIndex;

    private String itemName;

    private String itemDescription;

    private String itemSubtitle;

    private long itemId;

    /**
     * Either a dot plus the upper-cased extension, such as "pdf" giving ".PDF", or an empty string
     * when the model says the extension is not shown.
     */
    private String itemType;

    private int itemColor;

    private int itemResourceId;

    /**
     * Stays 0 when the model's type is null, because the builder skips the setter in that case.
     */
    private int itemFileType;

    /**
     * Decoded image thumbnail or resized video frame; null when none could be loaded.
     */
    private Bitmap bitmap;

    /**
     * The builder sets this to true only after it has stored a non-null bitmap.
     */
    private Boolean showingThumbnail;

    /**
     * Filled from the "selected" argument of the public overloads, which the builder receives as
     * readOnly.
     */
    private Boolean itemReadOnly;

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

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public String getItemSubtitle() {
        return itemSubtitle;
    }

    public void setItemSubtitle(String itemSubtitle) {
        this.itemSubtitle = itemSubtitle;
    }

    public int getItemColor() {
        return itemColor;
    }

    public void setItemColor(int itemColor) {
        this.itemColor = itemColor;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public int getItemFileType() {
        return itemFileType;
    }

    public void setItemFileType(int itemFileType) {
        this.itemFileType = itemFileType;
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

    public void setItemIsSelected(Boolean itemIsSelected) {
        this.itemIsSelected = itemIsSelected;
    }

    public Boolean getItemIsSelected() {
        return itemIsSelected;
    }

    public void setBitmap(Bitmap bitmapThumbnail) {
        this.bitmap = bitmapThumbnail;
    }

    public Boolean getShowingThumbnail() {
        return showingThumbnail;
    }

    public void setShowingThumbnail(Boolean showingThumbnail) {
        this.showingThumbnail = showingThumbnail;
    }

    public Boolean getItemReadOnly() {
        return itemReadOnly;
    }

    public void setItemReadOnly(Boolean itemReadOnly) {
        this.itemReadOnly = itemReadOnly;
    }

    /**
     * Uses no per-row selection list, no relation map and no sorting, so every row is unselected,
     * has empty texts and gets the same read-only flag.
     */
    public static ArrayList<FileListItem> convertFileToFileListItem(List<File> files, Boolean selected, Context context) {

        return convertFileToFileListItem(files, null, selected, null, context);
    }


    public static ArrayList<FileListItem> convertFileToFileListItem(List<File> files, List<Boolean> selecteds, Boolean selected,
                                                                    HashMap<Long, FilesListFragment.FileRelationDescription> affectedFiles, Context context) {

        // Passes order as false, so the rows keep the caller's list order.
        return convertFileToFileListItem(files, selecteds, selected, affectedFiles, false, context);
    }


    public String getIndicator(){

        // The name must be non-null and non-empty; for example "notes" gives "N".
        return Character.toString(Character.toUpperCase(getItemName().charAt(0)));
    }

    public static ArrayList<FileListItem> convertFileToFileListItem(List<File> files, List<Boolean> selecteds, Boolean selected,
                                                                    HashMap<Long, FilesListFragment.FileRelationDescription> affectedFiles,
                                                                    Boolean order, Context context) {

        if(order){
            // Sorts the caller's list itself, so the caller sees the new order; the item indexes
            // and the selection lookups follow the sorted order.
            Collections.sort(files, new FilesComparator());
        }



        // Serves both as the row index and as the index into selecteds, so selecteds must have an
        // entry for every file, in the same order as the files after any sort.
        int counter = 0;

        ArrayList<FileListItem> fileListItems = new ArrayList<FileListItem>();
        for (File modelFile : files) {

            // Both stay empty when there is no relation map or the map has no entry for this file
            // id.
            String desc = "";
            String subtitle = "";
            if (affectedFiles != null) {

                FilesListFragment.FileRelationDescription fileRelation = affectedFiles.get(modelFile.getId());

                if (fileRelation != null) {

                    desc = fileRelation.getSubtitle1();
                    subtitle = fileRelation.getSubtitle2();

                    // Only a non-empty first subtitle gets the linked-to string and a space in
                    // front; the second subtitle is used as is.
                    if(desc != null && !desc.isEmpty()){

                        desc = context.getString(R.string.file_linkedTo) + " " + desc;
                    }
                }
            }


            Boolean itemSelected = false;

            if(selecteds != null){

                itemSelected = selecteds.get(counter);
            }

            // The per-row flag becomes the selection state, and the shared "selected" argument
            // becomes the read-only flag.
            FileListItem fileListItem = convertFileToFileListItem(modelFile, itemSelected, selected, desc, subtitle, context, counter);

            fileListItems.add(fileListItem);

            counter++;
        }

        return fileListItems;
    }

    @Override
    public String getSearchableText() {
        // Search matches on the item name only.
        return getItemName();
    }



    // Names starting with a letter come before the rest, then alphabetical order
    static class FilesComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            // Names are lower-cased with the English locale, so case does not affect order. For
            // example, "7 tips", "Banana" and "apple" sort as apple, banana, 7 tips. Each name
            // must be non-empty, because its first character is read.
            String name2 = o2.getName().toLowerCase(Locale.ENGLISH);
            String name1 = o1.getName().toLowerCase(Locale.ENGLISH);
            // aNum and bNum are true when the name starts with a letter.
            boolean aNum =  Character.isLetter(name1.charAt(0));
            boolean bNum =  Character.isLetter(name2.charAt(0));
            // If both names start with a letter, or neither does, they are compared as plain
            // lower-case strings; otherwise the one that starts with a letter comes first.
            if (aNum && bNum || !aNum && !bNum){
                return name1.compareTo(name2);
            } else {
                if (aNum) return -1;
                else return 1;
            }
        }
    }


    /**
     * Builds one row from one model file, giving it the index pos. A thumbnail is only tried when
     * the model has a non-empty path.
     */
    private static FileListItem convertFileToFileListItem(File modelFile, Boolean itemSelected, Boolean readOnly, String desc, String subtitle, Context context, int pos) {
        FileListItem fileListItem = new FileListItem();
        fileListItem.setItemIndex(pos);
        fileListItem.setItemId(modelFile.getId());
        fileListItem.setItemName(modelFile.getName());
        fileListItem.setItemDescription(desc);
        fileListItem.setItemSubtitle(subtitle);
        fileListItem.setItemType(modelFile.needsToShowExtension() ? "." + modelFile.getExtension().toUpperCase(Locale.ENGLISH) : "");
        // The model type is boxed; when it is null the row keeps file type 0.
        if (modelFile.getType() != null) {
            fileListItem.setItemFileType(modelFile.getType());
        }
        fileListItem.setItemColor(modelFile.getThumbnailTintColor());
        fileListItem.setItemResourceId(modelFile.getThumbnailResourceId());
        fileListItem.setItemIsSelected(itemSelected);
        fileListItem.setItemReadOnly(readOnly);
        // Defaults to false, so rows whose thumbnail fails to load still report that no thumbnail
        // is shown.
        fileListItem.setShowingThumbnail(false);


        if (modelFile.getPath() != null && !modelFile.getPath().isEmpty()) {

            // Images are decoded from the separate thumbnail file the model points to, not from
            // the file path itself; videos below use the path directly.
            if (modelFile.getFileMediaType() == Constants.FILE_MEDIA_TYPE_IMAGE) {
                if (modelFile.getThumbnailImageURL(context) != null) {

                    java.io.File f = new java.io.File(modelFile.getThumbnailImageURL(context));

                    if (f.exists()) {

                        FileInputStream fis = null;
                        Bitmap image;

                        try {
                            fis = new FileInputStream(f);

                            // decodeStream returns null when the data cannot be decoded, and then
                            // the row keeps its resource icon.
                            image = BitmapFactory.decodeStream(fis);

                            if (image != null) {

                                fileListItem.setBitmap(image);

                                fileListItem.setShowingThumbnail(true);
                            }
                        } catch (OutOfMemoryError e) {

                            // An image too large to decode lands here; the row stays without a
                            // thumbnail and the conversion goes on with the next file.
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            // The stream is closed on every path, whether decoding worked or
                            // failed.
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }

            } else if (modelFile.getFileMediaType() == Constants.FILE_MEDIA_TYPE_VIDEO) {


                java.io.File f = new java.io.File(modelFile.getPath());

                if (f.exists()) {

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                    try {
                        // A path the retriever cannot open throws a RuntimeException, which is
                        // caught below and leaves the row without a thumbnail.
                        retriever.setDataSource(f.getAbsolutePath());

                        Bitmap image = retriever.getFrameAtTime();

                        if (image != null) {

                            // Video frames are passed through ImageHelper.getResizedBitmap with
                            // 140, while image thumbnails are stored exactly as decoded.
                            fileListItem.setBitmap(ImageHelper.getResizedBitmap(image, 140));

                            fileListItem.setShowingThumbnail(true);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The retriever is released on every path; a failure during release is
                            // only logged.
                            retriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

        return fileListItem;
    }

}
