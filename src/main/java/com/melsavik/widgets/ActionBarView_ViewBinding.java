/*
 * Holds the ButterKnife binding for ActionBarView. The constructor looks up each annotated field
 * by id under the source view and casts it to the field's type. unbind sets those fields back to
 * null. One instance serves one target, and unbind may run only once per instance.
 */
package com.melsavik.widgets;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ActionBarView_ViewBinding implements Unbinder {
  private ActionBarView target;

  public ActionBarView_ViewBinding(ActionBarView target) {
    // The view itself is used as the root for the id lookups.
    this(target, target);
  }

  public ActionBarView_ViewBinding(ActionBarView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has a different type, so a
    // layout without any of these seven ids fails at construction.
    target.rlEvaluation = Utils.findRequiredViewAsType(source, R.id.rl_actions_evaluation, "field 'rlEvaluation'", RelativeLayout.class);
    target.txtEvaluation = Utils.findRequiredViewAsType(source, R.id.txt_actions_evaluation, "field 'txtEvaluation'", TypefaceTextView.class);
    target.txtChat = Utils.findRequiredViewAsType(source, R.id.actions_chat, "field 'txtChat'", TypefaceTextView.class);
    target.txtPlanner = Utils.findRequiredViewAsType(source, R.id.actions_planner, "field 'txtPlanner'", TypefaceTextView.class);
    target.txtLearningAnalytics = Utils.findRequiredViewAsType(source, R.id.actions_learning_analytics, "field 'txtLearningAnalytics'", TypefaceTextView.class);
    target.rlOthers = Utils.findRequiredViewAsType(source, R.id.rl_actions_others, "field 'rlOthers'", RelativeLayout.class);
    target.txtOthers = Utils.findRequiredViewAsType(source, R.id.txt_actions_others, "field 'txtOthers'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    ActionBarView target = this.target;
    // Because target is cleared before the fields, a second unbind throws instead of quietly doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the target no longer refers to its child views; any later use of these fields in
    // ActionBarView would dereference null.
    target.rlEvaluation = null;
    target.txtEvaluation = null;
    target.txtChat = null;
    target.txtPlanner = null;
    target.txtLearningAnalytics = null;
    target.rlOthers = null;
    target.txtOthers = null;
  }
}
