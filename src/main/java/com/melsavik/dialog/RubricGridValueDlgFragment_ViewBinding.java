/*
 * Binds the fields of RubricGridValueDlgFragment to views in an inflated layout, and clears them
 * again. The constructor looks up each view by id under the source view and assigns it to the
 * matching fragment field, cast to the expected type where one is given. unbind drops those
 * references and works only once per binding. The binding must be built after the layout is
 * inflated and before the fragment reads any of these fields.
 */
package com.melsavik.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;

/**
 * The constructor does all the binding in one pass, and unbind reverses it.
 */
public class RubricGridValueDlgFragment_ViewBinding implements Unbinder {
  /**
   * Held only so that unbind can reach the fragment; null after unbind, which marks the binding as
   * cleared.
   */
  private RubricGridValueDlgFragment target;

  /**
   * source must be an inflated root that contains every id below; a missing id or a view of the
   * wrong class makes ButterKnife throw, with the quoted field name in the message.
   */
  public RubricGridValueDlgFragment_ViewBinding(RubricGridValueDlgFragment target, View source) {
    this.target = target;

    target.txtSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'txtSave'", TypefaceTextView.class);
    target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TypefaceTextView.class);
    target.txtDelete = Utils.findRequiredViewAsType(source, R.id.txt_delete, "field 'txtDelete'", TypefaceTextView.class);
    // The two dividers are bound as plain View, without a type check.
    target.dividerTitle = Utils.findRequiredView(source, R.id.divider_title, "field 'dividerTitle'");
    target.dividerDescription = Utils.findRequiredView(source, R.id.divider_description, "field 'dividerDescription'");
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
    target.editTitle = Utils.findRequiredViewAsType(source, R.id.edit_title, "field 'editTitle'", FloatLabeledEditText.class);
    target.editNumericValue = Utils.findRequiredViewAsType(source, R.id.edit_numeric_value, "field 'editNumericValue'", FloatLabeledEditText.class);
    target.editDescription = Utils.findRequiredViewAsType(source, R.id.edit_description, "field 'editDescription'", FloatLabeledEditText.class);
    // Bound as a generic ViewGroup, so only ViewGroup methods can be used on it without a cast.
    target.rubricRowSkillContainer = Utils.findRequiredViewAsType(source, R.id.rubric_row_skill_container, "field 'rubricRowSkillContainer'", ViewGroup.class);
    target.txtRubricRowKeySkills = Utils.findRequiredViewAsType(source, R.id.txt_rubric_row_key_skills, "field 'txtRubricRowKeySkills'", TypefaceTextView.class);
    target.tvRubricRowKeySkills = Utils.findRequiredViewAsType(source, R.id.tv_rubric_row_key_skills, "field 'tvRubricRowKeySkills'", TypefaceTextView.class);
    target.ivRubricRowKeySkillsCaret = Utils.findRequiredViewAsType(source, R.id.iv_rubric_row_key_skills_caret, "field 'ivRubricRowKeySkillsCaret'", ImageView.class);
    target.txtRubricRowSpecificSkills = Utils.findRequiredViewAsType(source, R.id.txt_rubric_row_specific_skills, "field 'txtRubricRowSpecificSkills'", TypefaceTextView.class);
    target.tvRubricRowSpecificSkills = Utils.findRequiredViewAsType(source, R.id.tv_rubric_row_specific_skills, "field 'tvRubricRowSpecificSkills'", TypefaceTextView.class);
    target.ivRubricRowSpecificSkillsCaret = Utils.findRequiredViewAsType(source, R.id.iv_rubric_row_specific_skills_caret, "field 'ivRubricRowSpecificSkillsCaret'", ImageView.class);
    target.txtRubricRowStandards = Utils.findRequiredViewAsType(source, R.id.txt_rubric_row_standards, "field 'txtRubricRowStandards'", TypefaceTextView.class);
    target.tvRubricRowStandards = Utils.findRequiredViewAsType(source, R.id.tv_rubric_row_standards, "field 'tvRubricRowStandards'", TypefaceTextView.class);
    target.ivRubricRowStandardsCaret = Utils.findRequiredViewAsType(source, R.id.iv_rubric_row_standards_caret, "field 'ivRubricRowStandardsCaret'", ImageView.class);
  }

  @Override
  public void unbind() {
    // Copied to a local so the fields can still be nulled on the fragment after the member is
    // cleared.
    RubricGridValueDlgFragment target = this.target;
    // A second unbind fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every view field releases the view hierarchy while the fragment lives on; after
    // this, any use of these fields throws NullPointerException.
    target.txtSave = null;
    target.txtCancel = null;
    target.txtDelete = null;
    target.dividerTitle = null;
    target.dividerDescription = null;
    target.txtTitle = null;
    target.editTitle = null;
    target.editNumericValue = null;
    target.editDescription = null;
    target.rubricRowSkillContainer = null;
    target.txtRubricRowKeySkills = null;
    target.tvRubricRowKeySkills = null;
    target.ivRubricRowKeySkillsCaret = null;
    target.txtRubricRowSpecificSkills = null;
    target.tvRubricRowSpecificSkills = null;
    target.ivRubricRowSpecificSkillsCaret = null;
    target.txtRubricRowStandards = null;
    target.tvRubricRowStandards = null;
    target.ivRubricRowStandardsCaret = null;
  }
}
