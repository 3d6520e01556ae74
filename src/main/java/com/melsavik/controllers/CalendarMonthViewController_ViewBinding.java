/*
 * Finds the five views the controller marks with BindView by their ids in the source view and
 * stores them in its fields. The one-argument constructor uses the controller itself as the
 * source. findRequiredViewAsType fails at once if a view is missing or has another type. unbind
 * nulls those fields.
 */
package com.melsavik.controllers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomGridView;
import com.melsavik.custom.TypefaceTextView;

public class CalendarMonthViewController_ViewBinding implements Unbinder {
    private CalendarMonthViewController target;

    public CalendarMonthViewController_ViewBinding(CalendarMonthViewController target) {
        this(target, target);
    }

    public CalendarMonthViewController_ViewBinding(CalendarMonthViewController target, View source) {
        this.target = target;

        target.gridView = Utils.findRequiredViewAsType(source, R.id.gridview_month, "field 'gridView'", CustomGridView.class);
        target.txtTitle = Utils.findRequiredViewAsType(source, butterknife.R.id.title, "field 'txtTitle'", TypefaceTextView.class);
        target.previous = Utils.findRequiredViewAsType(source, R.id.layout_previous, "field 'previous'", RelativeLayout.class);
        target.next = Utils.findRequiredViewAsType(source, R.id.layout_next, "field 'next'", RelativeLayout.class);
        target.weekDays = Utils.findRequiredViewAsType(source, R.id.layout_week_days, "field 'weekDays'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        CalendarMonthViewController target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so a second unbind reaches the check above and
        // throws IllegalStateException.
        this.target = null;

        target.gridView = null;
        target.txtTitle = null;
        target.previous = null;
        target.next = null;
        target.weekDays = null;
    }
}
