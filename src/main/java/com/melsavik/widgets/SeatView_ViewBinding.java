/*
 * A binder for SeatView. It looks up each required child view by id in the source view and assigns
 * it to SeatView's package-private fields. unbind nulls those fields and can run only once.
 * Finding views through findRequiredViewAsType means a missing id or wrong type fails at bind time
 * instead of later in an update method.
 */
package com.melsavik.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.grid.GridColumnValueView;

public class SeatView_ViewBinding implements Unbinder {
  private SeatView target;

  public SeatView_ViewBinding(SeatView target) {
    // The SeatView serves as both the target and the view tree to search.
    this(target, target);
  }

  public SeatView_ViewBinding(SeatView target, View source) {
    this.target = target;

    target.layoutStudentSeatContainer = Utils.findRequiredViewAsType(source, R.id.layout_seat_container, "field 'layoutStudentSeatContainer'", ViewGroup.class);
    target.layoutStudentSeating = Utils.findRequiredViewAsType(source, R.id.layout_student_seating, "field 'layoutStudentSeating'", ViewGroup.class);
    target.ivRandomSeat = Utils.findRequiredViewAsType(source, R.id.iv_randomSeat, "field 'ivRandomSeat'", ImageView.class);
    target.ivPhoto = Utils.findRequiredViewAsType(source, R.id.img_photo, "field 'ivPhoto'", ImageView.class);
    target.ivCircle = Utils.findRequiredViewAsType(source, R.id.img_circle, "field 'ivCircle'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.txt_student_name, "field 'tvName'", TypefaceTextView.class);
    target.flSeatValueContainer = Utils.findRequiredViewAsType(source, R.id.fl_seatValueContainer, "field 'flSeatValueContainer'", ViewGroup.class);
    target.flSeatValue = Utils.findRequiredViewAsType(source, R.id.fl_seatValue, "field 'flSeatValue'", ViewGroup.class);
    target.flBGSeatValue = Utils.findRequiredViewAsType(source, R.id.fl_bgSeatValue, "field 'flBGSeatValue'", ViewGroup.class);
    target.seatValue = Utils.findRequiredViewAsType(source, R.id.seatValue, "field 'seatValue'", GridColumnValueView.class);
  }

  @Override
  public void unbind() {
    SeatView target = this.target;
    // A second unbind throws, because the target reference was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means a repeat call is detected even if nulling a field were to fail.
    this.target = null;

    target.layoutStudentSeatContainer = null;
    target.layoutStudentSeating = null;
    target.ivRandomSeat = null;
    target.ivPhoto = null;
    target.ivCircle = null;
    target.tvName = null;
    target.flSeatValueContainer = null;
    target.flSeatValue = null;
    target.flBGSeatValue = null;
    target.seatValue = null;
  }
}
