/*
 * Sets CommentsSentDlgFragment's btnReturn to the Button with id btn_return_app in the given view,
 * and fails if that view is missing. unbind clears the field again.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class CommentsSentDlgFragment_ViewBinding implements Unbinder {
    private CommentsSentDlgFragment target;

    public CommentsSentDlgFragment_ViewBinding(CommentsSentDlgFragment target, View source) {
        this.target = target;

        target.btnReturn = Utils.findRequiredViewAsType(source, R.id.btn_return_app, "field 'btnReturn'", Button.class);
    }

    @Override
    public void unbind() {
        CommentsSentDlgFragment target = this.target;
        // target is set to null on the first unbind, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnReturn = null;
    }
}
