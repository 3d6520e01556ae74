/*
 * Connects the planning share dialog's fields to the views of its layout and disconnects them
 * again. The constructor lets the parent binding handle the inherited views first, then looks up
 * each planning view by id and assigns it to the matching field. unbind clears these same fields
 * and then hands over to the parent, reversing the order of the constructor.
 */
package com.melsavik.dialog.share;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class SharePlanningStructureDlgFragment_ViewBinding extends ShareStructureDlgFragment_ViewBinding {
  private SharePlanningStructureDlgFragment target;

  public SharePlanningStructureDlgFragment_ViewBinding(SharePlanningStructureDlgFragment target,
      View source) {
    super(target, source);

    this.target = target;

    // Each lookup is required: findRequiredViewAsType fails, naming the quoted field, when the id
    // is missing from the source view or the view has another type.
    target.mCbPlanningExportAll = Utils.findRequiredViewAsType(source, R.id.cb_planning_export_all, "field 'mCbPlanningExportAll'", CheckBox.class);
    target.mCbPlanningExportSection = Utils.findRequiredViewAsType(source, R.id.cb_planning_export_planning, "field 'mCbPlanningExportSection'", CheckBox.class);
    target.mCbPlanningExportFollowUp = Utils.findRequiredViewAsType(source, R.id.cb_planning_export_followUp, "field 'mCbPlanningExportFollowUp'", CheckBox.class);
    target.mCbPlanningExportActivity = Utils.findRequiredViewAsType(source, R.id.cb_planning_export_activity, "field 'mCbPlanningExportActivity'", CheckBox.class);
    target.tvExportPlanningAll = Utils.findRequiredViewAsType(source, R.id.txt_planning_export_all, "field 'tvExportPlanningAll'", TypefaceTextView.class);
    target.tvPlanningExportSection = Utils.findRequiredViewAsType(source, R.id.txt_planning_export_section, "field 'tvPlanningExportSection'", TypefaceTextView.class);
    target.tvPlanningExportFollowUp = Utils.findRequiredViewAsType(source, R.id.txt_planning_export_followUp, "field 'tvPlanningExportFollowUp'", TypefaceTextView.class);
    target.tvPlanningExportActivity = Utils.findRequiredViewAsType(source, R.id.txt_planning_export_activity, "field 'tvPlanningExportActivity'", TypefaceTextView.class);
    target.tvExportPlanningStartDate = Utils.findRequiredViewAsType(source, R.id.title_start_date, "field 'tvExportPlanningStartDate'", TypefaceTextView.class);
    target.tvExportPlanningEndDate = Utils.findRequiredViewAsType(source, R.id.title_end_date, "field 'tvExportPlanningEndDate'", TypefaceTextView.class);
    target.llExportPlanningDates = Utils.findRequiredViewAsType(source, R.id.ll_export_planning_dates, "field 'llExportPlanningDates'", ViewGroup.class);
    target.editStartDate = Utils.findRequiredViewAsType(source, R.id.edit_start_date, "field 'editStartDate'", EditText.class);
    target.editEndDate = Utils.findRequiredViewAsType(source, R.id.edit_end_date, "field 'editEndDate'", EditText.class);
  }

  @Override
  public void unbind() {
    SharePlanningStructureDlgFragment target = this.target;
    // target is nulled on the first unbind, so a second call throws instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on the fragment's view fields are null, so nothing may use these views after
    // unbinding.
    target.mCbPlanningExportAll = null;
    target.mCbPlanningExportSection = null;
    target.mCbPlanningExportFollowUp = null;
    target.mCbPlanningExportActivity = null;
    target.tvExportPlanningAll = null;
    target.tvPlanningExportSection = null;
    target.tvPlanningExportFollowUp = null;
    target.tvPlanningExportActivity = null;
    target.tvExportPlanningStartDate = null;
    target.tvExportPlanningEndDate = null;
    target.llExportPlanningDates = null;
    target.editStartDate = null;
    target.editEndDate = null;

    // The parent runs last here, mirroring the constructor where it ran first.
    super.unbind();
  }
}
