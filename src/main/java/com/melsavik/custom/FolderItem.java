/*
 * Wraps any object with an int type tag, a selection flag and an optional click callback, for use
 * as a serializable list item.
 */
package com.melsavik.custom;

import java.io.Serializable;

public class FolderItem implements Serializable {

    public int type;
    public Object object;
    /**
     * Starts false. Only selectItem and unselectItem change it here, although the field is public.
     */
    public Boolean isSelected = false;
    public Runnable clickListener = null;

    public FolderItem(int type, Object object) {
        this.type = type;
        this.object = object;
    }

    public void selectItem() {
        isSelected = true;
    }

    public void unselectItem() {
        isSelected = false;
    }

    public Boolean isSelected() {
        return isSelected;
    }

    public void setOnClickListener(Runnable clickListener) {
        this.clickListener = clickListener;
    }
}
