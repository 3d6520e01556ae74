/*
 * Binds the fragment's view fields. The constructor looks up each view in source by id, casts it
 * to the expected type and stores it in the matching field of the target; Butter Knife's
 * findRequiredViewAsType throws if a required view is missing. unbind nulls every field and clears
 * target, so calling it a second time throws.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.custom.TypefaceTextView;

public class FilesListFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; null means the bindings are gone.
   */
  private FilesListFragment target;

  public FilesListFragment_ViewBinding(FilesListFragment target, View source) {
    this.target = target;

    target.llContainer =
        Utils.findRequiredViewAsType(source, R.id.ll_container, "field 'llContainer'", LinearLayout.class);
    target.layoutMain = Utils.findRequiredViewAsType(source, R.id.layout_main, "field 'layoutMain'", RelativeLayout.class);
    target.fragmentContainer = Utils.findRequiredViewAsType(source,
        R.id.fragment_container, "field 'fragmentContainer'", RelativeLayout.class);
    target.txtTitle =
        Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
    target.llSearch = Utils.findRequiredViewAsType(source, R.id.layout_search, "field 'llSearch'", LinearLayout.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.edt_search, "field 'etSearch'", EditText.class);
    target.txtSearchCancel = Utils.findRequiredViewAsType(source, R.id.txt_search_cancel, "field 'txtSearchCancel'", TypefaceTextView.class);
    // The list reuses the id rv_folder_list_items.
    target.rvListView = Utils.findRequiredViewAsType(source, R.id.rv_folder_list_items, "field 'rvListView'", RecyclerView.class);
    target.layoutEmpty = Utils.findRequiredViewAsType(source, R.id.layout_empty, "field 'layoutEmpty'", RelativeLayout.class);
    target.fabController = Utils.findRequiredViewAsType(source, R.id.floating_add_button, "field 'fabController'", FloatingAddButtonController.class);
  }

  @Override
  public void unbind() {
    FilesListFragment target = this.target;
    // Guards against a second unbind, because the first one has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llContainer = null;
    target.layoutMain = null;
    target.fragmentContainer = null;
    target.txtTitle = null;
    target.llSearch = null;
    target.etSearch = null;
    target.txtSearchCancel = null;
    target.rvListView = null;
    target.layoutEmpty = null;
    target.fabController = null;
  }
}
