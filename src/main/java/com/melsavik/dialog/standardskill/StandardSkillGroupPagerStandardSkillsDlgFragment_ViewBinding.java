/*
 * Looks up the six views of the standard and skill list page by id, stores them into the
 * fragment's view fields and nulls them all again on unbind. Every lookup is required, so a
 * missing id or a view of another type fails at construction instead of leaving a null field for
 * the fragment's listeners and color setup.
 */
package com.melsavik.dialog.standardskill;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class StandardSkillGroupPagerStandardSkillsDlgFragment_ViewBinding implements Unbinder {
    private StandardSkillGroupPagerStandardSkillsDlgFragment target;

    public StandardSkillGroupPagerStandardSkillsDlgFragment_ViewBinding(StandardSkillGroupPagerStandardSkillsDlgFragment target, View source) {
        this.target = target;

        target.txtInfoLabel = Utils.findRequiredViewAsType(source, R.id.tv_standard_skill_selector_label, "field 'txtInfoLabel'", TypefaceTextView.class);
        target.txtNoItems = Utils.findRequiredViewAsType(source, R.id.txt_no_standard_skill_items, "field 'txtNoItems'", TypefaceTextView.class);
        target.lvStandardSkill = Utils.findRequiredViewAsType(source, R.id.lv_standard_skill, "field 'lvStandardSkill'", ListView.class);
        target.llSelectAll = Utils.findRequiredViewAsType(source, R.id.ll_select_all, "field 'llSelectAll'", ViewGroup.class);
        target.mTxtSelectAll = Utils.findRequiredViewAsType(source, R.id.txt_select_all, "field 'mTxtSelectAll'", TypefaceTextView.class);
        // Bound as CheckBox so the fragment can read and set its checked state and tint its
        // background.
        target.mCbSelectAll = Utils.findRequiredViewAsType(source, R.id.cb_select_all, "field 'mCbSelectAll'", CheckBox.class);
    }

    @Override
    public void unbind() {
        StandardSkillGroupPagerStandardSkillsDlgFragment target = this.target;
        // Taking and clearing target first means a second unbind throws IllegalStateException
        // instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txtInfoLabel = null;
        target.txtNoItems = null;
        target.lvStandardSkill = null;
        target.llSelectAll = null;
        target.mTxtSelectAll = null;
        target.mCbSelectAll = null;
    }
}
