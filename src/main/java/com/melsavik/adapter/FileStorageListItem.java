package com.melsavik.adapter;

/**
 * Row model for FileStorageListAdapter: a storage location's title, its path (null when it has
 * none) and whether it is the selected storage.
 */
public class FileStorageListItem {

    private String name;
    private String path;
    private boolean selected = false;

    public FileStorageListItem() {
        super();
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

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
