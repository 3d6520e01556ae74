package com.melsavik.dialog.tab;

import android.content.Intent;

/**
 * Implemented by the dialog that hosts the standard/skill tab pages. The pages look it up as their
 * parent fragment to switch pages and to close the whole dialog.
 */
public interface TabStandardSkillCallback {

    /**
     * Shows the page with the given index: 0 editor, 1 average configuration, 2 trimester tabs.
     */
    void onMoveToPage(int page);

    /**
     * Closes the dialog and passes the result code (-1 saved, 0 cancelled) and data on to the
     * dialog's target fragment.
     */
    void onClose(int resultCode, Intent data);
}
