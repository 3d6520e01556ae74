/*
 * Binds six view fields of AnnotationsListFragment to views found by id under a given root view,
 * and clears them again through the ButterKnife Unbinder contract. The constructor does every
 * lookup at once, so the root must already hold each id with a view of the stated type. If one is
 * missing or has the wrong type, Utils.findRequiredViewAsType throws, naming the field. unbind
 * works once per instance: it nulls target first, so a second call throws IllegalStateException.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.custom.AdditioLabelsTextView;
import com.melsavik.custom.TypefaceTextView;

public class AnnotationsListFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment from construction until unbind; null afterward is the marker that bindings
   * are cleared.
   */
  private AnnotationsListFragment target;

  public AnnotationsListFragment_ViewBinding(AnnotationsListFragment target, View source) {
    this.target = target;

    target.layoutEmpty = Utils.findRequiredViewAsType(source, R.id.layout_empty, "field 'layoutEmpty'", RelativeLayout.class);
    target.layoutSearch = Utils.findRequiredViewAsType(source, R.id.layout_search, "field 'layoutSearch'", LinearLayout.class);
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_annotationslist_container, "field 'fragmentContainer'", RelativeLayout.class);
    target.txtSearchCancel = Utils.findRequiredViewAsType(source, R.id.txt_search_cancel, "field 'txtSearchCancel'", TypefaceTextView.class);
    target.mChipEditTextView = Utils.findRequiredViewAsType(source, R.id.chipView, "field 'mChipEditTextView'", AdditioLabelsTextView.class);
    target.folderListView = Utils.findRequiredViewAsType(source, R.id.rv_folder_list_items, "field 'folderListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AnnotationsListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any later unbind call fails at the check above.
    this.target = null;

    target.layoutEmpty = null;
    target.layoutSearch = null;
    target.fragmentContainer = null;
    target.txtSearchCancel = null;
    target.mChipEditTextView = null;
    target.folderListView = null;
  }
}
