/*
 * Looks up the three child views of a FloatingAddButtonOptionView by id in a source view and
 * assigns them to the target's package-visible fields. unbind sets those fields back to null.
 */
package com.melsavik.custom;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class FloatingAddButtonOptionView_ViewBinding implements Unbinder {
  private FloatingAddButtonOptionView target;

  public FloatingAddButtonOptionView_ViewBinding(FloatingAddButtonOptionView target) {
    // Uses the target itself as the view tree to search.
    this(target, target);
  }

  public FloatingAddButtonOptionView_ViewBinding(FloatingAddButtonOptionView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, when the id is absent or the view has
    // another type.
    target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", ImageView.class);
    target.txtDescription = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'txtDescription'", TypefaceTextView.class);
    target.ivOption = Utils.findRequiredViewAsType(source, R.id.iv_floating_add_button_option, "field 'ivOption'", ImageView.class);
  }

  @Override
  public void unbind() {
    FloatingAddButtonOptionView target = this.target;
    // A second unbind call throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.background = null;
    target.txtDescription = null;
    target.ivOption = null;
  }
}
