/*
 * Looks up three views in the inflated page by id and stores them into the fragment's label,
 * empty-message and folder list fields, then nulls those fields again on unbind. Each lookup is
 * required, so a layout missing one of the ids, or holding a different view type, fails at
 * construction instead of leaving a null field.
 */
package com.melsavik.dialog.standardskill;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class StandardSkillGroupPagerStandardSkillGroupsDlgFragment_ViewBinding implements Unbinder {
    private StandardSkillGroupPagerStandardSkillGroupsDlgFragment target;

    public StandardSkillGroupPagerStandardSkillGroupsDlgFragment_ViewBinding(StandardSkillGroupPagerStandardSkillGroupsDlgFragment target, View source) {
        this.target = target;

        target.txtInfoLabel = Utils.findRequiredViewAsType(source, R.id.tv_standard_skill_selector_label, "field 'txtInfoLabel'", TypefaceTextView.class);
        target.txtNoItems = Utils.findRequiredViewAsType(source, R.id.txt_no_standard_skill_items, "field 'txtNoItems'", TypefaceTextView.class);
        target.folderListView = Utils.findRequiredViewAsType(source, R.id.rv_folder_list_items, "field 'folderListView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        StandardSkillGroupPagerStandardSkillGroupsDlgFragment target = this.target;
        // Reading and clearing target first makes a second unbind throw instead of clearing the
        // fragment's fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txtInfoLabel = null;
        target.txtNoItems = null;
        target.folderListView = null;
    }
}
