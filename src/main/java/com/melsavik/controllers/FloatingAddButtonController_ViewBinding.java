/*
 * Connects FloatingAddButtonController's four view fields to children found by id under a source
 * view, and clears them again on unbind(). The constructor looks up each id and fails if a view is
 * missing or has the wrong type. unbind() may be called only once.
 */
package com.melsavik.controllers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class FloatingAddButtonController_ViewBinding implements Unbinder {
  private FloatingAddButtonController target;

  public FloatingAddButtonController_ViewBinding(FloatingAddButtonController target) {
    // Uses the controller itself as the view to search, since the controller inflates its layout
    // into itself.
    this(target, target);
  }

  public FloatingAddButtonController_ViewBinding(FloatingAddButtonController target, View source) {
    this.target = target;

    // Bound as a plain View, because the controller only reads and replaces its background
    // drawable.
    target.background = Utils.findRequiredView(source, R.id.background, "field 'background'");
    target.ivFloatingAddButton = Utils.findRequiredViewAsType(source, R.id.iv_floating_add_button, "field 'ivFloatingAddButton'", ImageView.class);
    target.rlFAB = Utils.findRequiredViewAsType(source, R.id.rl_fab, "field 'rlFAB'", RelativeLayout.class);
    target.llItems = Utils.findRequiredViewAsType(source, R.id.ll_items, "field 'llItems'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    FloatingAddButtonController target = this.target;
    // A second unbind() throws here, because target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first means the binding no longer holds the controller even if a
    // later line fails.
    this.target = null;

    target.background = null;
    target.ivFloatingAddButton = null;
    target.rlFAB = null;
    target.llItems = null;
  }
}
