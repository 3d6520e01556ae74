/*
 * ExpandableListView subclass that only forwards the three standard view constructors, so it can
 * be built in code or inflated from XML, with or without a default style.
 */
package com.melsavik.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class FolderListView extends ExpandableListView {

    public FolderListView(Context context) {
        super(context);
    }

    public FolderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
