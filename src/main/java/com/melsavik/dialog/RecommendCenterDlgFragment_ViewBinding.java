/*
 * Links the recommendation dialog's view fields to the views in its inflated layout by id, and
 * unlinks them again. The constructor looks up each view with findRequiredViewAsType, which fails
 * when a view is missing or has a different type. The quoted field name is used in that error
 * message. unbind clears the same fields once.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class RecommendCenterDlgFragment_ViewBinding implements Unbinder {
  private RecommendCenterDlgFragment target;

  public RecommendCenterDlgFragment_ViewBinding(RecommendCenterDlgFragment target, View source) {
    this.target = target;

    target.tvClose = Utils.findRequiredViewAsType(source, R.id.txt_close, "field 'tvClose'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_recommender_title, "field 'tvTitle'", TypefaceTextView.class);
    target.llLayout = Utils.findRequiredViewAsType(source, R.id.ll_recommender_layout, "field 'llLayout'", LinearLayout.class);
    target.llLine = Utils.findRequiredViewAsType(source, R.id.ll_recommender_line, "field 'llLine'", LinearLayout.class);
    target.etCenterName = Utils.findRequiredViewAsType(source, R.id.et_recommender_center_name, "field 'etCenterName'", EditText.class);
    target.etResponsible = Utils.findRequiredViewAsType(source, R.id.et_recommender_responsible, "field 'etResponsible'", EditText.class);
    target.cbPrivacy = Utils.findRequiredViewAsType(source, R.id.cb_recommender_privacy, "field 'cbPrivacy'", CheckBox.class);
    target.tvPrivacy = Utils.findRequiredViewAsType(source, R.id.txt_recommender_privacy, "field 'tvPrivacy'", TypefaceTextView.class);
    target.btnRequestInfo = Utils.findRequiredViewAsType(source, R.id.btn_recommender_request_information, "field 'btnRequestInfo'", Button.class);
    target.tvContactUs = Utils.findRequiredViewAsType(source, R.id.tv_recommender_contact_us, "field 'tvContactUs'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is copied locally and the stored reference is cleared first, so a second unbind
    // call hits the exception below.
    RecommendCenterDlgFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting each field to null releases the fragment's references to the old views.
    target.tvClose = null;
    target.tvTitle = null;
    target.llLayout = null;
    target.llLine = null;
    target.etCenterName = null;
    target.etResponsible = null;
    target.cbPrivacy = null;
    target.tvPrivacy = null;
    target.btnRequestInfo = null;
    target.tvContactUs = null;
  }
}
