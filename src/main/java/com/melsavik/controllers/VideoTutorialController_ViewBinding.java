/*
 * Binds the views of VideoTutorialController to its fields by ID and releases them in unbind.
 */
package com.melsavik.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class VideoTutorialController_ViewBinding implements Unbinder {
  private VideoTutorialController target;

  public VideoTutorialController_ViewBinding(VideoTutorialController target) {
    // The controller is the root that holds its inflated layout, so it is also the search source.
    this(target, target);
  }

  public VideoTutorialController_ViewBinding(VideoTutorialController target, View source) {
    this.target = target;

    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", ImageView.class);
    target.llyoutubeVideo = Utils.findRequiredViewAsType(source, R.id.ll_youtube_video, "field 'llyoutubeVideo'", ViewGroup.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.layout_container, "field 'container'", FrameLayout.class);
    // background is looked up as a plain View, so no type check applies to it. The other three
    // must match their declared types or the lookup throws.
    target.background = Utils.findRequiredView(source, R.id.background, "field 'background'");
  }

  @Override
  public void unbind() {
    VideoTutorialController target = this.target;
    // A second unbind throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnClose = null;
    target.llyoutubeVideo = null;
    target.container = null;
    target.background = null;
  }
}
