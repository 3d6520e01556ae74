/*
 * Holds the ButterKnife binding for IconFilesView: the constructor looks up the icon, badge
 * container, badge image and badge text by id under the source view, and unbind clears them, once
 * per instance.
 */
package com.melsavik.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class IconFilesView_ViewBinding implements Unbinder {
  private IconFilesView target;

  public IconFilesView_ViewBinding(IconFilesView target) {
    this(target, target);
  }

  public IconFilesView_ViewBinding(IconFilesView target, View source) {
    this.target = target;

    target.ivIconFile = Utils.findRequiredViewAsType(source, R.id.iv_icon_file, "field 'ivIconFile'", ImageView.class);
    // flBallon only has to exist; it is stored as a plain View with no type check.
    target.flBallon = Utils.findRequiredView(source, R.id.fl_ballon, "field 'flBallon'");
    target.ivBallon = Utils.findRequiredViewAsType(source, R.id.iv_ballon, "field 'ivBallon'", ImageView.class);
    target.tvBallon = Utils.findRequiredViewAsType(source, R.id.tv_ballon, "field 'tvBallon'", TextView.class);
  }

  @Override
  public void unbind() {
    IconFilesView target = this.target;
    // The first unbind cleared target, so calling it again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivIconFile = null;
    target.flBallon = null;
    target.ivBallon = null;
    target.tvBallon = null;
  }
}
