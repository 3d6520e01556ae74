/*
 * Binds CalendarWeekPager's title, previous and next buttons and WeekView from the inflated
 * layout, and unbind nulls those four fields. Each lookup fails with an error naming the quoted
 * field when the id is absent or its view has another type, and unbind may run only once because
 * it clears target before releasing the views.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.WeekView;

public class CalendarWeekPager_ViewBinding implements Unbinder {
  private CalendarWeekPager target;

  public CalendarWeekPager_ViewBinding(CalendarWeekPager target, View source) {
    this.target = target;

    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'txtTitle'", TypefaceTextView.class);
    target.previous = Utils.findRequiredViewAsType(source, R.id.layout_previous, "field 'previous'", RelativeLayout.class);
    target.next = Utils.findRequiredViewAsType(source, R.id.layout_next, "field 'next'", RelativeLayout.class);
    target.mWeekView = Utils.findRequiredViewAsType(source, R.id.weekView, "field 'mWeekView'", WeekView.class);
  }

  @Override
  public void unbind() {
    CalendarWeekPager target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtTitle = null;
    target.previous = null;
    target.next = null;
    target.mWeekView = null;
  }
}
