/*
 * Connects CollaborateInfoDlgFragment's five annotated view fields to views in an inflated layout
 * and clears them again on unbind.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class CollaborateInfoDlgFragment_ViewBinding implements Unbinder {
  private CollaborateInfoDlgFragment target;

  public CollaborateInfoDlgFragment_ViewBinding(CollaborateInfoDlgFragment target, View source) {
    this.target = target;

    target.txtClose = Utils.findRequiredViewAsType(source, R.id.txt_close, "field 'txtClose'", TextView.class);
    target.txtLater = Utils.findRequiredViewAsType(source, R.id.txt_later, "field 'txtLater'", TextView.class);
    target.txtNoShowMore = Utils.findRequiredViewAsType(source, R.id.txt_no_show_more, "field 'txtNoShowMore'", TextView.class);
    target.btnContact = Utils.findRequiredViewAsType(source, R.id.btn_contact, "field 'btnContact'", Button.class);
    target.imageBackground = Utils.findRequiredViewAsType(source, R.id.img_background, "field 'imageBackground'", ImageView.class);
  }

  @Override
  public void unbind() {
    CollaborateInfoDlgFragment target = this.target;
    // Clearing this.target makes unbind one-shot, so a second call fails here instead of silently
    // passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtClose = null;
    target.txtLater = null;
    target.txtNoShowMore = null;
    target.btnContact = null;
    target.imageBackground = null;
  }
}
