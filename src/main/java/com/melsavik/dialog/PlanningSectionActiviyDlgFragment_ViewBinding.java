/*
 * Wires a PlanningSectionActiviyDlgFragment's view fields to the views of its inflated layout, and
 * later clears them. The constructor looks up each view by resource id inside the given source
 * view and assigns it to the matching field on the target. unbind then nulls the same fields in
 * the same order, so the fragment keeps no view references after teardown. The instance holds the
 * target only between those two calls: unbind may run once, and a second call fails.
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

public class PlanningSectionActiviyDlgFragment_ViewBinding implements Unbinder {
	/**
	 * Fragment whose fields are filled in. It is set by the constructor and reset to null by
	 * unbind, which uses that null to detect a repeated call.
	 */
	private PlanningSectionActiviyDlgFragment target;

	/**
	 * Every lookup is required. findRequiredViewAsType searches source for the id and casts the
	 * view to the given class, failing with the quoted field description if the view is absent or
	 * of another type. So the layout must contain every id listed here.
	 */
	public PlanningSectionActiviyDlgFragment_ViewBinding(
			PlanningSectionActiviyDlgFragment target, View source) {
		this.target = target;

		// Header row: the title, then the save, cancel and actions text views, all of the custom
		// typeface class.
		target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title,
				"field 'txtTitle'", TypefaceTextView.class);
		target.txtSave = Utils.findRequiredViewAsType(source, R.id.txt_save,
				"field 'txtSave'", TypefaceTextView.class);
		target.txtCancel = Utils.findRequiredViewAsType(source,
				R.id.txt_cancel, "field 'txtCancel'", TypefaceTextView.class);
		target.txtActions = Utils.findRequiredViewAsType(source,
				R.id.txt_actions, "field 'txtActions'", TypefaceTextView.class);
		// The title input is the floating-label edit text, not a plain EditText, so the layout
		// must use that class for et_title.
		target.etTitle = Utils.findRequiredViewAsType(source, R.id.et_title,
				"field 'etTitle'", FloatLabeledEditText.class);
		// The next three runs bind, for each of mark type, tab, skills, specific skills and
		// standards, first a title label, then a config label, then a value label.
		target.tvMarkTypeTitle = Utils.findRequiredViewAsType(source,
				R.id.tv_marktype_title, "field 'tvMarkTypeTitle'",
				TypefaceTextView.class);
		target.tvTabTitle = Utils.findRequiredViewAsType(source,
				R.id.tv_tab_title, "field 'tvTabTitle'", TypefaceTextView.class);
		target.tvSkillsTitle = Utils.findRequiredViewAsType(source,
				R.id.tv_skills_title, "field 'tvSkillsTitle'",
				TypefaceTextView.class);
		target.tvSpecificSkillsTitle = Utils.findRequiredViewAsType(source,
				R.id.tv_specific_skills_title, "field 'tvSpecificSkillsTitle'",
				TypefaceTextView.class);
		target.tvStandardsTitle = Utils.findRequiredViewAsType(source,
				R.id.tv_standards_title, "field 'tvStandardsTitle'",
				TypefaceTextView.class);
		target.tvMarktypeConfig = Utils.findRequiredViewAsType(source,
				R.id.tv_marktype_config, "field 'tvMarktypeConfig'",
				TypefaceTextView.class);
		target.tvTabConfig = Utils.findRequiredViewAsType(source,
				R.id.tv_tab_config, "field 'tvTabConfig'",
				TypefaceTextView.class);
		target.tvSkillsConfig = Utils.findRequiredViewAsType(source,
				R.id.tv_skills_config, "field 'tvSkillsConfig'",
				TypefaceTextView.class);
		target.tvSpecificSkillsConfig = Utils.findRequiredViewAsType(source,
				R.id.tv_specific_skills_config, "field 'tvSpecificSkillsConfig'",
				TypefaceTextView.class);
		target.tvStandardsConfig = Utils.findRequiredViewAsType(source,
				R.id.tv_standards_config, "field 'tvStandardsConfig'",
				TypefaceTextView.class);
		target.tvMarktype = Utils.findRequiredViewAsType(source,
				R.id.tv_marktype, "field 'tvMarktype'", TypefaceTextView.class);
		target.tvTab = Utils.findRequiredViewAsType(source, R.id.tv_tab,
				"field 'tvTab'", TypefaceTextView.class);
		target.tvSkills = Utils.findRequiredViewAsType(source,
				R.id.tv_skills, "field 'tvSkills'", TypefaceTextView.class);
		target.tvSpecificSkills = Utils.findRequiredViewAsType(source,
				R.id.tv_specific_skills, "field 'tvSpecificSkills'",
				TypefaceTextView.class);
		target.tvStandards = Utils.findRequiredViewAsType(source,
				R.id.tv_standards, "field 'tvStandards'", TypefaceTextView.class);
		// One caret image per section, typed as plain ImageView so any ImageView subclass in the
		// layout passes the cast.
		target.ivMarkTypeCaret = Utils.findRequiredViewAsType(source,
				R.id.iv_marktype_caret, "field 'ivMarkTypeCaret'",
				ImageView.class);
		target.ivTabCaret = Utils.findRequiredViewAsType(source,
				R.id.iv_tab_caret, "field 'ivTabCaret'", ImageView.class);
		target.ivSkillsCaret = Utils.findRequiredViewAsType(source,
				R.id.iv_skills_caret, "field 'ivSkillsCaret'", ImageView.class);
		target.ivSpecificSkillsCaret = Utils.findRequiredViewAsType(source,
				R.id.iv_specific_skills_caret, "field 'ivSpecificSkillsCaret'",
				ImageView.class);
		target.ivStandardsCaret = Utils.findRequiredViewAsType(source,
				R.id.iv_standards_caret, "field 'ivStandardsCaret'",
				ImageView.class);
		// Four containers, bound as the generic ViewGroup so any layout subclass in the XML
		// satisfies the cast.
		target.llEvaluative = Utils.findRequiredViewAsType(source,
				R.id.ll_evaluative, "field 'llEvaluative'", ViewGroup.class);
		target.llSkills = Utils.findRequiredViewAsType(source,
				R.id.ll_skills, "field 'llSkills'", ViewGroup.class);
		target.llSpecificSkills = Utils.findRequiredViewAsType(source,
				R.id.ll_specific_skills, "field 'llSpecificSkills'",
				ViewGroup.class);
		target.llStandards = Utils.findRequiredViewAsType(source,
				R.id.ll_standards, "field 'llStandards'", ViewGroup.class);
	}

	@Override
	public void unbind() {
		// The field is copied to a local and cleared before the views are released. A second
		// unbind therefore sees null and throws IllegalStateException instead of clearing again.
		PlanningSectionActiviyDlgFragment target = this.target;
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// Releases every one of the 29 view references bound by the constructor, so the fragment
		// no longer keeps the destroyed view hierarchy reachable.
		target.txtTitle = null;
		target.txtSave = null;
		target.txtCancel = null;
		target.txtActions = null;
		target.etTitle = null;
		target.tvMarkTypeTitle = null;
		target.tvTabTitle = null;
		target.tvSkillsTitle = null;
		target.tvSpecificSkillsTitle = null;
		target.tvStandardsTitle = null;
		target.tvMarktypeConfig = null;
		target.tvTabConfig = null;
		target.tvSkillsConfig = null;
		target.tvSpecificSkillsConfig = null;
		target.tvStandardsConfig = null;
		target.tvMarktype = null;
		target.tvTab = null;
		target.tvSkills = null;
		target.tvSpecificSkills = null;
		target.tvStandards = null;
		target.ivMarkTypeCaret = null;
		target.ivTabCaret = null;
		target.ivSkillsCaret = null;
		target.ivSpecificSkillsCaret = null;
		target.ivStandardsCaret = null;
		target.llEvaluative = null;
		target.llSkills = null;
		target.llSpecificSkills = null;
		target.llStandards = null;
	}
}
