/*
 * Connects HolidaysListFragment's two view fields to views found by id under the given root, and
 * clears them on unbind. ButterKnife.bind in onCreateView creates this binder.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class HolidaysListFragment_ViewBinding implements Unbinder {
  private HolidaysListFragment target;

  public HolidaysListFragment_ViewBinding(HolidaysListFragment target, View source) {
    this.target = target;

    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragmentContainer'", RelativeLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.rv_holidays_list, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    HolidaysListFragment target = this.target;
    // A second unbind throws, because the first call already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fragmentContainer = null;
    target.listView = null;
  }
}
