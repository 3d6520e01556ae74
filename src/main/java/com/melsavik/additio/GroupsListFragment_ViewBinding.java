/*
 * Binds the fragment's folder list, empty-state layout and container by id through Butter Knife
 * lookups that throw if a view is missing; unbind nulls the three fields and the target, so
 * calling it twice throws.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class GroupsListFragment_ViewBinding implements Unbinder {
  private GroupsListFragment target;

  public GroupsListFragment_ViewBinding(GroupsListFragment target, View source) {
    this.target = target;

    // Uses the same rv_folder_list_items id as the files list fragment.
    target.folderListView = Utils.findRequiredViewAsType(source, R.id.rv_folder_list_items, "field 'folderListView'", RecyclerView.class);
    target.layoutEmpty = Utils.findRequiredViewAsType(source, R.id.layout_empty, "field 'layoutEmpty'", RelativeLayout.class);
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragmentContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    GroupsListFragment target = this.target;
    // Throws once the bindings have been cleared, since target is then null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.folderListView = null;
    target.layoutEmpty = null;
    target.fragmentContainer = null;
  }
}
