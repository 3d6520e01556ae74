/*
 * Binds three views of the fragment (the details container, the content area and the floating add
 * button) to its fields through Butter Knife lookups; unbind clears those fields and the target,
 * after which a second unbind throws.
 */
package com.melsavik.additio;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.controllers.FloatingAddButtonController;

public class GroupDetailsFragment_ViewBinding implements Unbinder {
  private GroupDetailsFragment target;

  public GroupDetailsFragment_ViewBinding(GroupDetailsFragment target, View source) {
    this.target = target;

    // fragmentContainer is filled from layout_details and is typed only as ViewGroup.
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.layout_details, "field 'fragmentContainer'", ViewGroup.class);
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.rl_content, "field 'rlContent'", ViewGroup.class);
    target.fabController = Utils.findRequiredViewAsType(source, R.id.floating_add_button, "field 'fabController'", FloatingAddButtonController.class);
  }

  @Override
  public void unbind() {
    GroupDetailsFragment target = this.target;
    // A repeated unbind fails here because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fragmentContainer = null;
    target.rlContent = null;
    target.fabController = null;
  }
}
