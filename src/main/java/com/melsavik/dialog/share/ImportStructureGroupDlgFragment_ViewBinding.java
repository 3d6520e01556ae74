/*
 * ButterKnife binding for the group import dialog, layered on the parent dialog's binding. The
 * constructor lets the parent bind its views, then looks up the caption and spinner by id in
 * source and assigns them to the fragment. findRequiredViewAsType throws if either view is absent
 * or of the wrong type.
 */
package com.melsavik.dialog.share;

import android.view.View;
import android.widget.Spinner;

import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ImportStructureGroupDlgFragment_ViewBinding extends ImportStructureDlgFragment_ViewBinding {
  private ImportStructureGroupDlgFragment target;

  public ImportStructureGroupDlgFragment_ViewBinding(ImportStructureGroupDlgFragment target,
      View source) {
    super(target, source);

    this.target = target;

    target.txtImportPlanningTabsMode = Utils.findRequiredViewAsType(source, R.id.txt_import_planning_tabs_mode, "field 'txtImportPlanningTabsMode'", TypefaceTextView.class);
    target.spinnerImportPlanningTabsMode = Utils.findRequiredViewAsType(source, R.id.tv_import_planning_tabs_mode, "field 'spinnerImportPlanningTabsMode'", Spinner.class);
  }

  @Override
  public void unbind() {
    ImportStructureGroupDlgFragment target = this.target;
    // A second unbind throws instead of clearing the fields again. The subclass fields are cleared
    // before the parent releases its own.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtImportPlanningTabsMode = null;
    target.spinnerImportPlanningTabsMode = null;

    super.unbind();
  }
}
