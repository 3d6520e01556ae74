/*
 * Butter Knife binding for AcademyDlgFragment. The constructor fills each @BindView field from
 * source by resource id and fails if any view is missing or has the wrong class. unbind() nulls
 * the same fields once and throws on a second call.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.custom.TypefaceTextView;

public class AcademyDlgFragment_ViewBinding implements Unbinder {
  private AcademyDlgFragment target;

  /**
   * source must contain both the smartphone and the tablet containers, because all nine views are
   * required even though the fragment shows only one of the two layouts.
   */
  public AcademyDlgFragment_ViewBinding(AcademyDlgFragment target, View source) {
    this.target = target;

    target.tvClose = Utils.findRequiredViewAsType(source, R.id.tv_academy_close, "field 'tvClose'", TypefaceTextView.class);
    target.btnSeeAcademy = Utils.findRequiredViewAsType(source, R.id.btn_see_academy, "field 'btnSeeAcademy'", Button.class);
    target.rlSmartphoneLayout = Utils.findRequiredViewAsType(source, R.id.ll_additio_academy_media_smartphone, "field 'rlSmartphoneLayout'", RelativeLayout.class);
    target.ivArrowLeft = Utils.findRequiredViewAsType(source, R.id.ll_additio_academy_arrow_left, "field 'ivArrowLeft'", ImageView.class);
    target.ivArrowRight = Utils.findRequiredViewAsType(source, R.id.ll_additio_academy_arrow_right, "field 'ivArrowRight'", ImageView.class);
    target.imageSwitcher = Utils.findRequiredViewAsType(source, R.id.is_additio_academy_switcher, "field 'imageSwitcher'", ImageSwitcher.class);
    target.llTabletLayout = Utils.findRequiredViewAsType(source, R.id.ll_additio_academy_media_tablet, "field 'llTabletLayout'", LinearLayout.class);
    target.ivLeftImg = Utils.findRequiredViewAsType(source, R.id.additio_academy_tablet_left_img, "field 'ivLeftImg'", ImageView.class);
    target.ivRightImg = Utils.findRequiredViewAsType(source, R.id.additio_academy_tablet_right_img, "field 'ivRightImg'", ImageView.class);
  }

  @Override
  public void unbind() {
    AcademyDlgFragment target = this.target;
    // target doubles as the cleared flag, so a repeated unbind() fails instead of silently
    // passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvClose = null;
    target.btnSeeAcademy = null;
    target.rlSmartphoneLayout = null;
    target.ivArrowLeft = null;
    target.ivArrowRight = null;
    target.imageSwitcher = null;
    target.llTabletLayout = null;
    target.ivLeftImg = null;
    target.ivRightImg = null;
  }
}
