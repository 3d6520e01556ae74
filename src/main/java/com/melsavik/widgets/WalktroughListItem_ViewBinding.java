/*
 * A binder for WalktroughListItem. It looks up the main layout, icon, step text and state icon by
 * id and assigns them to the item's package-private fields. unbind nulls those fields and can run
 * only once.
 */
package com.melsavik.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class WalktroughListItem_ViewBinding implements Unbinder {
  private WalktroughListItem target;

  public WalktroughListItem_ViewBinding(WalktroughListItem target) {
    // The item serves as both the target and the view tree to search.
    this(target, target);
  }

  public WalktroughListItem_ViewBinding(WalktroughListItem target, View source) {
    this.target = target;

    target.layoutMain = Utils.findRequiredViewAsType(source, R.id.layout_main, "field 'layoutMain'", RelativeLayout.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'icon'", ImageView.class);
    target.txtStep = Utils.findRequiredViewAsType(source, R.id.txt_step, "field 'txtStep'", TypefaceTextView.class);
    target.state = Utils.findRequiredViewAsType(source, R.id.iv_state, "field 'state'", ImageView.class);
  }

  @Override
  public void unbind() {
    WalktroughListItem target = this.target;
    // A second unbind throws, because the target reference was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutMain = null;
    target.icon = null;
    target.txtStep = null;
    target.state = null;
  }
}
