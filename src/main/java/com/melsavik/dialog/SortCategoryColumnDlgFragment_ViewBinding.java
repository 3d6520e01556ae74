/*
 * Connects the four views of SortCategoryColumnDlgFragment to their layout ids, and can clear them
 * again. ButterKnife.bind(self, rootView) in the fragment finds this class by its name and runs
 * the constructor on the inflated layout. unbind sets the same fields back to null.
 */
package com.melsavik.dialog;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.SortListView;
import com.melsavik.custom.TypefaceTextView;

public class SortCategoryColumnDlgFragment_ViewBinding implements Unbinder {
  private SortCategoryColumnDlgFragment target;

  @UiThread
  public SortCategoryColumnDlgFragment_ViewBinding(SortCategoryColumnDlgFragment target,
      View source) {
    this.target = target;

    // Each lookup throws when its id is missing from the layout or the view has another type, so a
    // layout mismatch fails while the dialog is being created.
    target.txtSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'txtSave'", TypefaceTextView.class);
    target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TypefaceTextView.class);
    target.txtTitleColumnConfig = Utils.findRequiredViewAsType(source, R.id.title_column_config, "field 'txtTitleColumnConfig'", TypefaceTextView.class);
    // The view is looked up with the raw SortListView class, so assigning it to the
    // SortListView<SortListItem> field is an unchecked assignment.
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", SortListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SortCategoryColumnDlgFragment target = this.target;
    // Calling unbind a second time throws, because the first call clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtSave = null;
    target.txtCancel = null;
    target.txtTitleColumnConfig = null;
    target.listView = null;
  }
}
