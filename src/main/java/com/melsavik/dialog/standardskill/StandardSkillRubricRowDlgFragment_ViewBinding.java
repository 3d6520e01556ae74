/*
 * Binds the fragment's pager field: the constructor lets the base class bind its views, then finds
 * R.id.pager in the source view and requires it to be a NonSwipeableViewPager. unbind clears the
 * field, then the base bindings, and throws if called a second time.
 */
package com.melsavik.dialog.standardskill;

import android.view.View;

import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.NonSwipeableViewPager;

public class StandardSkillRubricRowDlgFragment_ViewBinding extends StandardSkillBaseDlgFragment_ViewBinding {
  private StandardSkillRubricRowDlgFragment target;

  public StandardSkillRubricRowDlgFragment_ViewBinding(StandardSkillRubricRowDlgFragment target,
      View source) {
    super(target, source);

    this.target = target;

    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", NonSwipeableViewPager.class);
  }

  @Override
  public void unbind() {
    StandardSkillRubricRowDlgFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;

    super.unbind();
  }
}
