/*
 * Binds the views of a PlanningUnitDlgFragment layout to that fragment's fields and clears them
 * again. The constructor finds each view in source by its resource id. Utils names the field if a
 * view is missing or has the wrong type. unbind sets the same fields back to null, and it can run
 * only once, because it clears the stored target first.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class PlanningUnitDlgFragment_ViewBinding implements Unbinder {

    private PlanningUnitDlgFragment target;

    public PlanningUnitDlgFragment_ViewBinding(PlanningUnitDlgFragment target, View source) {
        this.target = target;

        target.etStartDate = Utils.findRequiredViewAsType(source, R.id.et_startdate, "field 'etStartDate'", EditText.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'tvTitle'", TextView.class);
        // tvCancel and tvDelete are found without a type check, so only View behaviour can be
        // relied on for them.
        target.tvCancel = Utils.findRequiredView(source, R.id.txt_cancel, "field 'tvCancel'");
        target.tvSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'tvSave'", TypefaceTextView.class);
        target.tvStartDate = Utils.findRequiredViewAsType(source, R.id.txt_startdate, "field 'tvStartDate'", TypefaceTextView.class);
        target.tvDelete = Utils.findRequiredView(source, R.id.txt_delete, "field 'tvDelete'");
    }

    @Override
    public void unbind() {
        // The target is read into a local before the field is cleared. A second unbind then finds
        // null and throws IllegalStateException instead of silently doing nothing.
        PlanningUnitDlgFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etStartDate = null;
        target.tvTitle = null;
        target.tvCancel = null;
        target.tvSave = null;
        target.tvStartDate = null;
        target.tvDelete = null;
    }
}
