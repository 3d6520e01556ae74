/*
 * Wires the return button field of CannotUseStarterDlgFragment for ButterKnife. The constructor
 * finds the required view by id and assigns it, and unbind clears it.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class CannotUseStarterDlgFragment_ViewBinding implements Unbinder {
    private CannotUseStarterDlgFragment target;

    public CannotUseStarterDlgFragment_ViewBinding(CannotUseStarterDlgFragment target, View source) {
        this.target = target;

        target.btnReturn = Utils.findRequiredViewAsType(source, R.id.btn_return_app, "field 'btnReturn'", Button.class);
    }

    @Override
    public void unbind() {
        CannotUseStarterDlgFragment target = this.target;
        // A second unbind throws, because the first one clears the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnReturn = null;
    }
}
