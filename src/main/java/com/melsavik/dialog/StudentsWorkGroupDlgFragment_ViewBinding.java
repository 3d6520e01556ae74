/*
 * Copies each view reference from the inflated dialog layout into the fragment's fields in the
 * constructor, and clears them again in unbind so that the fragment holds no views once its layout
 * is gone.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import butterknife.Unbinder;
import butterknife.internal.Utils;
import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

/**
 * Binds the annotated views of StudentsWorkGroupDlgFragment from the inflated layout. Each lookup throws if the view
 * is missing or has another type.
 */
public class StudentsWorkGroupDlgFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; null means the bindings have already been
   * cleared.
   */
  private StudentsWorkGroupDlgFragment target;

  public StudentsWorkGroupDlgFragment_ViewBinding(StudentsWorkGroupDlgFragment target, View source) {
    this.target = target;

    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
    target.cbSelectAll = Utils.findRequiredViewAsType(source, R.id.cb_select_all, "field 'cbSelectAll'", CheckBox.class);
    target.lvStudent = Utils.findRequiredViewAsType(source, R.id.lv_students, "field 'lvStudent'", ListView.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'btnSave'", TypefaceTextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'btnCancel'", TypefaceTextView.class);
    target.txtNoStudents = Utils.findRequiredViewAsType(source, R.id.txt_no_students, "field 'txtNoStudents'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    StudentsWorkGroupDlgFragment target = this.target;
    // A second unbind throws instead of passing silently, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field releases the views while the fragment itself stays alive.
    target.txtTitle = null;
    target.cbSelectAll = null;
    target.lvStudent = null;
    target.btnSave = null;
    target.btnCancel = null;
    target.txtNoStudents = null;
  }
}
