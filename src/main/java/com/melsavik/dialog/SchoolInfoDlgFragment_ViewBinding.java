/*
 * Binds four views of the school info dialog into a SchoolInfoDlgFragment with Butter Knife. The
 * constructor looks up the cancel text, the more-info button, the cb_no_show_more checkbox and its
 * label in the given view. unbind sets those same fields to null so the fragment stops holding the
 * views.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class SchoolInfoDlgFragment_ViewBinding implements Unbinder {
  private SchoolInfoDlgFragment target;

  /**
   * Each lookup throws if its id is missing from source or the view is not of the requested class,
   * so the layout must contain all four views.
   */
  public SchoolInfoDlgFragment_ViewBinding(SchoolInfoDlgFragment target, View source) {
    this.target = target;

    target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TextView.class);
    target.btnMoreInfo = Utils.findRequiredViewAsType(source, R.id.btn_more_info, "field 'btnMoreInfo'", Button.class);
    target.cbBoxNoShowMore = Utils.findRequiredViewAsType(source, R.id.cb_no_show_more, "field 'cbBoxNoShowMore'", CheckBox.class);
    target.lblCheckboxNoShowMore = Utils.findRequiredViewAsType(source, R.id.lbl_checkbox_no_show_more, "field 'lblCheckboxNoShowMore'", TextView.class);
  }

  @Override
  public void unbind() {
    SchoolInfoDlgFragment target = this.target;
    // A second unbind call fails here, because the first one has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtCancel = null;
    target.btnMoreInfo = null;
    target.cbBoxNoShowMore = null;
    target.lblCheckboxNoShowMore = null;
  }
}
