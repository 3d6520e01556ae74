/*
 * Assigns the preview dialog's close label and planning view from the inflated root by id and
 * type, and clears both on unbind.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.widgets.PlanningEditView;

public class PlanningPreviewDlgFragment_ViewBinding implements Unbinder {
	private PlanningPreviewDlgFragment target;

	public PlanningPreviewDlgFragment_ViewBinding(PlanningPreviewDlgFragment target, View source) {
		this.target = target;

		// Each lookup throws if the layout lacks the id or its view has a different type.
		target.tvClose = Utils.findRequiredViewAsType(source, R.id.txt_close, "field 'tvClose'", TextView.class);
		target.planningViewPreview = Utils.findRequiredViewAsType(source, R.id.planningPreview,
				"field 'planningViewPreview'", PlanningEditView.class);
	}

	@Override
	public void unbind() {
		PlanningPreviewDlgFragment target = this.target;
		// A second unbind throws because the first one set target to null.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.tvClose = null;
		target.planningViewPreview = null;
	}
}
