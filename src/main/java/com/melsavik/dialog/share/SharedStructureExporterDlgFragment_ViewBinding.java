/*
 * Binds the five list views of SharedStructureExporterDlgFragment by id after the parent binding
 * has run, and clears them on unbind. Each lookup uses findRequiredViewAsType, which fails when
 * the id is missing or the view has a different type.
 */
package com.melsavik.dialog.share;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class SharedStructureExporterDlgFragment_ViewBinding extends ShareStructureDlgFragment_ViewBinding {
  private SharedStructureExporterDlgFragment target;

  public SharedStructureExporterDlgFragment_ViewBinding(SharedStructureExporterDlgFragment target,
      View source) {
    super(target, source);

    this.target = target;

    target.mTxtNoItems = Utils.findRequiredViewAsType(source, R.id.txt_no_share_structure_items, "field 'mTxtNoItems'", TypefaceTextView.class);
    target.mTxtSelectLabel = Utils.findRequiredViewAsType(source, R.id.txt_select_label, "field 'mTxtSelectLabel'", TypefaceTextView.class);
    target.mTxtSelectAll = Utils.findRequiredViewAsType(source, R.id.txt_select_all, "field 'mTxtSelectAll'", TypefaceTextView.class);
    target.mCbSelectAll = Utils.findRequiredViewAsType(source, R.id.cb_select_all, "field 'mCbSelectAll'", CheckBox.class);
    target.mListViewItemsToShare = Utils.findRequiredViewAsType(source, R.id.lv_share_structure_items, "field 'mListViewItemsToShare'", ListView.class);
  }

  @Override
  public void unbind() {
    SharedStructureExporterDlgFragment target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTxtNoItems = null;
    target.mTxtSelectLabel = null;
    target.mTxtSelectAll = null;
    target.mCbSelectAll = null;
    target.mListViewItemsToShare = null;

    // This class clears its own fields before the parent's bindings, the reverse of the
    // constructor's order.
    super.unbind();
  }
}
