/*
 * Butter Knife binding that, when constructed, finds the title, cancel, save and folder-list views
 * in the inflated layout and stores them on the target fragment, and on unbind clears them again.
 */
package com.melsavik.dialog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class GroupCalendarVisibilityDlgFragment_ViewBinding implements Unbinder {
  private GroupCalendarVisibilityDlgFragment target;

  public GroupCalendarVisibilityDlgFragment_ViewBinding(GroupCalendarVisibilityDlgFragment target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout or the view is not of the given
    // class.
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
    target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TypefaceTextView.class);
    target.txtSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'txtSave'", TypefaceTextView.class);
    target.folderListView = Utils.findRequiredViewAsType(source, R.id.rv_folder_list_items, "field 'folderListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    GroupCalendarVisibilityDlgFragment target = this.target;
    // Unbind can run only once: the first call nulls the target, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtTitle = null;
    target.txtCancel = null;
    target.txtSave = null;
    target.folderListView = null;
  }
}
