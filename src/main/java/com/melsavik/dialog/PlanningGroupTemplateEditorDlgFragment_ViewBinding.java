/*
 * Assigns the editor dialog's five view fields from the inflated root by id and type, and clears
 * them again on unbind.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.widgets.PlanningEditView;

public class PlanningGroupTemplateEditorDlgFragment_ViewBinding implements Unbinder {
	private PlanningGroupTemplateEditorDlgFragment target;

	public PlanningGroupTemplateEditorDlgFragment_ViewBinding(PlanningGroupTemplateEditorDlgFragment target,
			View source) {
		this.target = target;

		// findRequiredViewAsType throws if an id is missing from the layout or its view has
		// another type, so the layout must contain all five ids.
		target.tvTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'tvTitle'", TextView.class);
		target.tvDelete = Utils.findRequiredViewAsType(source, R.id.txt_delete, "field 'tvDelete'", TextView.class);
		target.tvCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'tvCancel'", TextView.class);
		target.tvSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'tvSave'", TextView.class);
		target.planningViewGroupTemplate = Utils.findRequiredViewAsType(source, R.id.planningGroupTemplate,
				"field 'planningViewGroupTemplate'", PlanningEditView.class);
	}

	@Override
	public void unbind() {
		PlanningGroupTemplateEditorDlgFragment target = this.target;
		// Nulling target makes a second unbind throw instead of silently clearing the fields
		// again.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.tvTitle = null;
		target.tvDelete = null;
		target.tvCancel = null;
		target.tvSave = null;
		target.planningViewGroupTemplate = null;
	}
}
