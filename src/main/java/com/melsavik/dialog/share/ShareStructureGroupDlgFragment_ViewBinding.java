/*
 * Extends the base dialog binding with the pager of ShareStructureGroupDlgFragment. The
 * constructor binds the base views first and then the pager; unbind clears the pager before
 * handing over to the base unbind.
 */
package com.melsavik.dialog.share;

import android.view.View;

import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.NonSwipeableViewPager;

public class ShareStructureGroupDlgFragment_ViewBinding extends ShareStructureDlgFragment_ViewBinding {
  private ShareStructureGroupDlgFragment target;

  public ShareStructureGroupDlgFragment_ViewBinding(ShareStructureGroupDlgFragment target, View source) {
    super(target, source);

    this.target = target;

    // Throws if the group layout has no view with the pager id.
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", NonSwipeableViewPager.class);
  }

  @Override
  public void unbind() {
    ShareStructureGroupDlgFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;

    super.unbind();
  }
}
