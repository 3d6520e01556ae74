/*
 * Carries the two lists a relation row shows, title parts and subtitle parts; the adapter treats
 * either list being null as having no parts.
 */
package com.melsavik.adapter;

import java.util.ArrayList;

public class FileRelationsInfoListItem {

    private ArrayList<FileRelationsInfo> infoTitle;

    private ArrayList<FileRelationsInfo> infoSubtitle;

    public ArrayList<FileRelationsInfo> getInfoTitle() {
        return infoTitle;
    }

    public void setInfoTitle(ArrayList<FileRelationsInfo> infoTitle) {
        this.infoTitle = infoTitle;
    }

    public ArrayList<FileRelationsInfo> getInfoSubtitle() {
        return infoSubtitle;
    }

    public void setInfoSubtitle(ArrayList<FileRelationsInfo> infoSubtitle) {
        this.infoSubtitle = infoSubtitle;
    }
}
