/*
 * Binds the web view and close button of a PlanningWebViewDlgFragment layout to its fields,
 * looking each one up by resource id, and clears both again in unbind. unbind works only once,
 * because the second call finds the target already null and throws IllegalStateException.
 */
package com.melsavik.dialog;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class PlanningWebViewDlgFragment_ViewBinding implements Unbinder {

    private PlanningWebViewDlgFragment target;

    public PlanningWebViewDlgFragment_ViewBinding(PlanningWebViewDlgFragment target, View source) {
        this.target = target;

        target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
        target.btnClose = Utils.findRequiredViewAsType(source, R.id.btnClose, "field 'btnClose'", TypefaceTextView.class);
    }

    @Override
    public void unbind() {
        PlanningWebViewDlgFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target before the fields marks the binding as used, so a repeated unbind
        // fails fast.
        this.target = null;

        target.webView = null;
        target.btnClose = null;
    }
}
