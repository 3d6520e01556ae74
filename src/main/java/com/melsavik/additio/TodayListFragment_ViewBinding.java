/*
 * Connects TodayListFragment's view fields to the views of its inflated layout and releases them
 * again. The constructor looks up each id in source with findRequiredViewAsType, which fails when
 * a view is absent or of another class. It assigns each result straight into the fragment's
 * fields, so those fields must be reachable from this class. unbind works once: it drops the
 * target first, then nulls every bound field.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.controllers.VideoTutorialController;
import com.melsavik.custom.TypefaceTextView;

public class TodayListFragment_ViewBinding implements Unbinder {
  private TodayListFragment target;

  public TodayListFragment_ViewBinding(TodayListFragment target, View source) {
    this.target = target;

    target.rlContainer = Utils.findRequiredViewAsType(source, R.id.rl_container, "field 'rlContainer'", RelativeLayout.class);
    target.layoutList = Utils.findRequiredViewAsType(source, R.id.layout_list, "field 'layoutList'", RelativeLayout.class);
    target.layoutEmpty = Utils.findRequiredViewAsType(source, R.id.layout_empty, "field 'layoutEmpty'", LinearLayout.class);
    target.txtDate = Utils.findRequiredViewAsType(source, R.id.txt_date, "field 'txtDate'", TypefaceTextView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
    target.txtEnjoy = Utils.findRequiredViewAsType(source, R.id.txt_enjoy, "field 'txtEnjoy'", TypefaceTextView.class);
    target.txtQuote = Utils.findRequiredViewAsType(source, R.id.txt_quote, "field 'txtQuote'", TypefaceTextView.class);
    target.txtAuthor = Utils.findRequiredViewAsType(source, R.id.txt_author, "field 'txtAuthor'", TypefaceTextView.class);
    target.layoutButtons = Utils.findRequiredViewAsType(source, R.id.layout_buttons, "field 'layoutButtons'", RelativeLayout.class);
    // The layout's video_tutorial_view must itself be a VideoTutorialController, or the typed
    // lookup fails.
    target.videoTutorialController = Utils.findRequiredViewAsType(source, R.id.video_tutorial_view, "field 'videoTutorialController'", VideoTutorialController.class);
  }

  @Override
  public void unbind() {
    TodayListFragment target = this.target;
    // Because target is cleared on the first call, any later unbind throws instead of nulling
    // fields on a missing fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlContainer = null;
    target.layoutList = null;
    target.layoutEmpty = null;
    target.txtDate = null;
    target.txtTitle = null;
    target.txtEnjoy = null;
    target.txtQuote = null;
    target.txtAuthor = null;
    target.layoutButtons = null;
    target.videoTutorialController = null;
  }
}
