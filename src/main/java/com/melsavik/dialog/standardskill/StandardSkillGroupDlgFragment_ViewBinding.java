/*
 * Binds the fragment's pager field to the view with id pager after the base class's bindings;
 * unbind clears it and then the base bindings, and a second unbind throws IllegalStateException.
 */
package com.melsavik.dialog.standardskill;

import android.view.View;

import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.NonSwipeableViewPager;

public class StandardSkillGroupDlgFragment_ViewBinding extends StandardSkillBaseDlgFragment_ViewBinding {
  private StandardSkillGroupDlgFragment target;

  public StandardSkillGroupDlgFragment_ViewBinding(StandardSkillGroupDlgFragment target,
      View source) {
    super(target, source);
    this.target = target;

    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", NonSwipeableViewPager.class);
  }

  @Override
  public void unbind() {
    StandardSkillGroupDlgFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;

    super.unbind();
  }
}
