/*
 * Holds the ButterKnife binding for DiaryNoteDeprecatedView: the constructor looks up the four
 * annotated fields by id under the source view, and unbind clears them, once per instance.
 */
package com.melsavik.widgets;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class DiaryNoteDeprecatedView_ViewBinding implements Unbinder {
  private DiaryNoteDeprecatedView target;

  public DiaryNoteDeprecatedView_ViewBinding(DiaryNoteDeprecatedView target) {
    this(target, target);
  }

  public DiaryNoteDeprecatedView_ViewBinding(DiaryNoteDeprecatedView target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'tvTitle'", TextView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'tvDescription'", TextView.class);
    // vBorder is a plain View, so the lookup checks only that it exists, not its type; a missing
    // id still throws.
    target.vBorder = Utils.findRequiredView(source, R.id.view_groupcolor, "field 'vBorder'");
    target.llNoteBorder = Utils.findRequiredViewAsType(source, R.id.diarynote_view_border, "field 'llNoteBorder'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DiaryNoteDeprecatedView target = this.target;
    // The first unbind cleared target, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvDescription = null;
    target.vBorder = null;
    target.llNoteBorder = null;
  }
}
