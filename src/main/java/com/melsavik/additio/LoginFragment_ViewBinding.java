/*
 * Binds LoginFragment's view fields. The constructor looks up three required views in the root
 * view by id and assigns them to the fragment's fields. unbind clears those fields and the target
 * reference, and it can succeed only once.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.custom.TypefaceTextView;

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  public LoginFragment_ViewBinding(LoginFragment target, View source) {
    this.target = target;

    target.layoutMain = Utils.findRequiredViewAsType(source, R.id.layout_main, "field 'layoutMain'", RelativeLayout.class);
    target.txtDescription = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'txtDescription'", TypefaceTextView.class);
    target.ivBackground = Utils.findRequiredViewAsType(source, R.id.img_background, "field 'ivBackground'", ImageView.class);
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    // A second unbind finds the target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutMain = null;
    target.txtDescription = null;
    target.ivBackground = null;
  }
}
