/*
 * Binds a holiday row's title and dates text views into its ViewHolder fields on construction and
 * clears them on unbind. findRequiredViewAsType fails if either id is missing from the layout or
 * the view is not a TypefaceTextView. unbind may run only once: a second call throws
 * IllegalStateException because target is already null.
 */
package com.melsavik.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class HolidayListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private HolidayListAdapter.ViewHolder target;

  public HolidayListAdapter$ViewHolder_ViewBinding(HolidayListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_item_holiday_title, "field 'tvTitle'", TypefaceTextView.class);
    target.tvDates = Utils.findRequiredViewAsType(source, R.id.tv_item_holiday_dates, "field 'tvDates'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    // Copying target to a local before nulling the field lets the fields below still be cleared.
    HolidayListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvDates = null;
  }
}
