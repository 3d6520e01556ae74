/*
 * Copies four views of the rubrics list layout into RubricsListFragment's fields when constructed,
 * and clears them again in unbind(), which may be called only once.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import butterknife.Unbinder;
import butterknife.internal.Utils;
import com.melsavik.custom.TypefaceTextView;

/**
 * Binds the annotated views of RubricsListFragment from the inflated layout. Each lookup throws if the view
 * is missing or has another type.
 */
public class RubricsListFragment_ViewBinding implements Unbinder {
  private RubricsListFragment target;

  /**
   * source is the root view the ids are searched in; the quoted field name is what the exception
   * reports if a lookup fails.
   */
  public RubricsListFragment_ViewBinding(RubricsListFragment target, View source) {
    this.target = target;

    target.folderListView = Utils.findRequiredViewAsType(source, R.id.rv_folder_list_items, "field 'folderListView'", RecyclerView.class);
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragmentContainer'", RelativeLayout.class);
    target.edtSearch = Utils.findRequiredViewAsType(source, R.id.edt_search, "field 'edtSearch'", EditText.class);
    target.txtSearchCancel = Utils.findRequiredViewAsType(source, R.id.txt_search_cancel, "field 'txtSearchCancel'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    RubricsListFragment target = this.target;
    // A second unbind() throws. The target reference is cleared before the fields, so they are
    // nulled only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.folderListView = null;
    target.fragmentContainer = null;
    target.edtSearch = null;
    target.txtSearchCancel = null;
  }
}
