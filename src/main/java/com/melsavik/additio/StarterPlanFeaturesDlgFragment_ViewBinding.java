/*
 * Binds the four views of StarterPlanFeaturesDlgFragment into its fields by id and clears them
 * again on unbind. ButterKnife.bind returns this object as the Unbinder.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.widgets.subscription.VideoOverflowView;

public class StarterPlanFeaturesDlgFragment_ViewBinding implements Unbinder {
  private StarterPlanFeaturesDlgFragment target;

  public StarterPlanFeaturesDlgFragment_ViewBinding(StarterPlanFeaturesDlgFragment target,
      View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the view is missing or has another type.
    target.planVideoView = Utils.findRequiredViewAsType(source, R.id.starter_plan_videoview, "field 'planVideoView'", VideoOverflowView.class);
    target.btnContinue = Utils.findRequiredViewAsType(source, R.id.btn_additio_starter_continue, "field 'btnContinue'", Button.class);
    target.tvStarter3 = Utils.findRequiredViewAsType(source, R.id.additio_starter_text_3, "field 'tvStarter3'", TextView.class);
    target.tvBack = Utils.findRequiredViewAsType(source, R.id.additio_starter_features_back, "field 'tvBack'", TextView.class);
  }

  @Override
  public void unbind() {
    StarterPlanFeaturesDlgFragment target = this.target;
    // unbind works only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.planVideoView = null;
    target.btnContinue = null;
    target.tvStarter3 = null;
    target.tvBack = null;
  }
}
