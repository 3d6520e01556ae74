/*
 * Binds the section row's title view to a ViewHolderSection and clears it on unbind; a second
 * unbind throws because the holder reference is already gone.
 */
package com.melsavik.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class StandardSkillListAdapter$ViewHolderSection_ViewBinding implements Unbinder {
  private StandardSkillListAdapter.ViewHolderSection target;

  public StandardSkillListAdapter$ViewHolderSection_ViewBinding(
      StandardSkillListAdapter.ViewHolderSection target, View source) {
    this.target = target;

    // Fails if the row lacks the title view or it is not a TypefaceTextView.
    target.title = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'title'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    StandardSkillListAdapter.ViewHolderSection target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
  }
}
