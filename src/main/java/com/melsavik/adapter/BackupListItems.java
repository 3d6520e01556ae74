/*
 * Describes one backup entry by its list index, display title and file name, and builds such
 * entries from file names. The title is derived from the name: convertFileNameToBackupListItem
 * cuts a fixed number of characters off each end, then joins the first two space-separated pieces,
 * with underscores in the second piece turned into colons.
 */
package com.melsavik.adapter;

import java.util.ArrayList;
import java.util.List;

public class BackupListItems {
    private int itemIndex;
    private String itemTitle;
    private String itemDescription;



    public BackupListItems(){

    }

    /**
     * GET item index
     * @return item index
     */

    public int getItemIndex() {
        return itemIndex;
    }

    /**
     * SET item index
     */
    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    /**
     * GET item Title
     * @return item Title
     */
    public String getItemTitle() {
        return itemTitle;
    }

    /**
     * SET item Title
     */
    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    /**
     * GET item Description. En realidad el nombre del fichero
     * @return item Description
     */
    public String getItemDescription() {
        return itemDescription;
    }

    /**
     * SET item Description. En realidad el nombre del fichero
     */
    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public static List<BackupListItems> convertFileNamesToBackupListItems(List<String> fileNameList) {

        List<BackupListItems> backupListItemsList = new ArrayList<>();
        int i = 0;
        // Indexes follow the order of fileNameList, starting at 0, so an empty list gives an empty
        // result.
        for (String fileName : fileNameList) {
            backupListItemsList.add(convertFileNameToBackupListItem(i, fileName));
            i++;
        }

        return backupListItemsList;

    }

    public static BackupListItems convertFileNameToBackupListItem(int index, String fileName) {

        BackupListItems backupListItems = new BackupListItems();
        backupListItems.setItemIndex(index);
        backupListItems.setItemDescription(fileName);
        // Keeps the characters from index 9 up to four before the end. A name shorter than 13
        // characters makes substring throw.
        String auxBackupFileName = backupListItems.getItemDescription().substring(9, backupListItems.getItemDescription().length() - 4);
        String auxDateTimeCreation = auxBackupFileName.split(" ")[0];
        // The remaining text must contain a space, or the [1] index throws. Any pieces after the
        // second are dropped, and a remaining "a b_c" gives the title "a b:c".
        String auxTimeCreation = auxBackupFileName.split(" ")[1];
        auxTimeCreation = auxTimeCreation.replace("_", ":");
        backupListItems.setItemTitle(String.format("%s %s", auxDateTimeCreation, auxTimeCreation));

        return backupListItems;

    }
}
