/*
 * Binds StudentPhotoDlgFragment's four buttons: the constructor looks each one up by id in the
 * inflated view and assigns it to the matching fragment field, and the lookup fails if a view is
 * missing or of the wrong type. unbind nulls the same fields, so a second call throws
 * IllegalStateException.
 */
package com.melsavik.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class StudentPhotoDlgFragment_ViewBinding implements Unbinder {
  private StudentPhotoDlgFragment target;

  public StudentPhotoDlgFragment_ViewBinding(StudentPhotoDlgFragment target, View source) {
    this.target = target;

    target.tvSelectExisting = Utils.findRequiredViewAsType(source, R.id.btn_select_exisiting, "field 'tvSelectExisting'", TypefaceTextView.class);
    target.tvTakePicture = Utils.findRequiredViewAsType(source, R.id.btn_take_picture, "field 'tvTakePicture'", TypefaceTextView.class);
    target.tvPreview = Utils.findRequiredViewAsType(source, R.id.btn_preview, "field 'tvPreview'", TypefaceTextView.class);
    target.tvDelete = Utils.findRequiredViewAsType(source, R.id.btn_delete, "field 'tvDelete'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    StudentPhotoDlgFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, which marks this binder as used.
    this.target = null;

    target.tvSelectExisting = null;
    target.tvTakePicture = null;
    target.tvPreview = null;
    target.tvDelete = null;
  }
}
