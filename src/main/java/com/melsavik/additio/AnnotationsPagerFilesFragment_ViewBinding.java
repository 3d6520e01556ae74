/*
 * Finds five view fields of AnnotationsPagerFilesFragment by id under a root view and nulls them
 * again on unbind. The constructor resolves each one at once; a missing view or a view of the
 * wrong type makes Utils.findRequiredViewAsType throw with the field's name. unbind clears target
 * first, so a second call throws IllegalStateException.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.custom.TypefaceTextView;

public class AnnotationsPagerFilesFragment_ViewBinding implements Unbinder {
  private AnnotationsPagerFilesFragment target;

  public AnnotationsPagerFilesFragment_ViewBinding(AnnotationsPagerFilesFragment target,
      View source) {
    this.target = target;

    target.noItems = Utils.findRequiredViewAsType(source, R.id.txt_no_items, "field 'noItems'", TypefaceTextView.class);
    target.ivAddResource = Utils.findRequiredViewAsType(source, R.id.iv_add_resource, "field 'ivAddResource'", ImageView.class);
    target.edtSearch = Utils.findRequiredViewAsType(source, R.id.edt_search, "field 'edtSearch'", EditText.class);
    target.txtSearchCancel = Utils.findRequiredViewAsType(source, R.id.txt_search_cancel, "field 'txtSearchCancel'", TypefaceTextView.class);
    // Despite the field name, this binds the view with id expandable_list, which must be a
    // RecyclerView.
    target.folderListView = Utils.findRequiredViewAsType(source, R.id.expandable_list, "field 'folderListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AnnotationsPagerFilesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noItems = null;
    target.ivAddResource = null;
    target.edtSearch = null;
    target.txtSearchCancel = null;
    target.folderListView = null;
  }
}
