/*
 * Fills every view field of a week-section item holder from the row passed in, and unbind() nulls
 * them all so the holder no longer keeps the row's views. The constructor fails fast with an
 * exception if any id is missing or the view has the wrong class, so the item layout must provide
 * all twelve ids.
 */
package com.melsavik.adapter;

import android.view.View;
import android.widget.ImageView;
import butterknife.Unbinder;
import butterknife.internal.Utils;
import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

/**
 * Binds the annotated views of WeekSectionRecycleViewAdapter.WeekSectionViewHolder from the inflated layout. Each lookup throws if the view
 * is missing or has another type.
 */
public class WeekSectionRecycleViewAdapter$WeekSectionViewHolder_ViewBinding implements Unbinder {
  private WeekSectionRecycleViewAdapter.WeekSectionViewHolder target;

  public WeekSectionRecycleViewAdapter$WeekSectionViewHolder_ViewBinding(WeekSectionRecycleViewAdapter.WeekSectionViewHolder target, View source) {
    // The target is kept so unbind() can find the holder again; it is the only state this object
    // holds.
    this.target = target;

    target.noEvents = Utils.findRequiredViewAsType(source, R.id.txt_no_events, "field 'noEvents'", TypefaceTextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.txt_time, "field 'time'", TypefaceTextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'title'", TypefaceTextView.class);
    target.titleDescription = Utils.findRequiredViewAsType(source, R.id.txt_title_description, "field 'titleDescription'", TypefaceTextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'description'", TypefaceTextView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.txt_duration, "field 'duration'", TypefaceTextView.class);
    target.imgStudent = Utils.findRequiredViewAsType(source, R.id.img_student, "field 'imgStudent'", ImageView.class);
    target.imgGroup = Utils.findRequiredViewAsType(source, R.id.img_group, "field 'imgGroup'", ImageView.class);
    target.imgAnnotations = Utils.findRequiredViewAsType(source, R.id.img_annotations, "field 'imgAnnotations'", ImageView.class);
    target.imgCalendar = Utils.findRequiredViewAsType(source, R.id.img_calendar, "field 'imgCalendar'", ImageView.class);
    target.imgPlanning = Utils.findRequiredViewAsType(source, R.id.img_planning, "field 'imgPlanning'", ImageView.class);
    // The group colour field is a plain View, so only presence is checked, not a subclass type.
    target.groupColor = Utils.findRequiredView(source, R.id.view_groupcolor, "field 'groupColor'");
  }

  @Override
  public void unbind() {
    WeekSectionRecycleViewAdapter.WeekSectionViewHolder target = this.target;
    // Clearing the target first makes each binding single-use: a repeated unbind() reaches this
    // check and throws instead of touching the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noEvents = null;
    target.time = null;
    target.title = null;
    target.titleDescription = null;
    target.description = null;
    target.duration = null;
    target.imgStudent = null;
    target.imgGroup = null;
    target.imgAnnotations = null;
    target.imgCalendar = null;
    target.imgPlanning = null;
    target.groupColor = null;
  }
}
