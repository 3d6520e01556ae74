/*
 * Looks up the four bound views of MarksListFragment by id in the given root view and assigns them
 * to its fields, and sets those fields back to null on unbind.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.custom.TypefaceTextView;

public class MarksListFragment_ViewBinding implements Unbinder {
  private MarksListFragment target;

  public MarksListFragment_ViewBinding(MarksListFragment target, View source) {
    this.target = target;

    // ButterKnife's findRequiredViewAsType throws, naming the field, if the id is missing or the
    // view has another type.
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragmentContainer'", RelativeLayout.class);
    target.edtSearch = Utils.findRequiredViewAsType(source, R.id.edt_search, "field 'edtSearch'", EditText.class);
    target.txtSearchCancel = Utils.findRequiredViewAsType(source, R.id.txt_search_cancel, "field 'txtSearchCancel'", TypefaceTextView.class);
    target.folderListView = Utils.findRequiredViewAsType(source, R.id.rv_folder_list_items, "field 'folderListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MarksListFragment target = this.target;
    // The target is cleared before the fields, so a second unbind call throws instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fragmentContainer = null;
    target.edtSearch = null;
    target.txtSearchCancel = null;
    target.folderListView = null;
  }
}
