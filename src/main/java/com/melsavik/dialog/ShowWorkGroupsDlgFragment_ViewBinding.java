/*
 * Connects the four views of ShowWorkGroupsDlgFragment to their layout ids, and can clear them
 * again. ButterKnife.bind(this, rootView) in the fragment finds this class by its name and runs
 * the constructor on the inflated layout. unbind sets the same fields back to null.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ShowWorkGroupsDlgFragment_ViewBinding implements Unbinder {
  private ShowWorkGroupsDlgFragment target;

  @UiThread
  public ShowWorkGroupsDlgFragment_ViewBinding(ShowWorkGroupsDlgFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing from the layout or its view has another
    // type, so a layout mismatch fails while the dialog is being created.
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.txt_close, "field 'btnCancel'", TypefaceTextView.class);
    target.lvWorkGroups = Utils.findRequiredViewAsType(source, R.id.lv_work_groups, "field 'lvWorkGroups'", ListView.class);
    target.txtNoWorkGroups = Utils.findRequiredViewAsType(source, R.id.txt_no_work_groups, "field 'txtNoWorkGroups'", TypefaceTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShowWorkGroupsDlgFragment target = this.target;
    // Calling unbind a second time throws, because the first call clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtTitle = null;
    target.btnCancel = null;
    target.lvWorkGroups = null;
    target.txtNoWorkGroups = null;
  }
}
