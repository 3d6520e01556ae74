/*
 * Connects the fragment's view fields to the inflated layout: the constructor looks up each view
 * by id and assigns it to the target, and each lookup fails if the id is missing. unbind clears
 * the same seven fields.
 */
package com.melsavik.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.github.mikephil.charting.charts.RadarChart;

public class StandardsSkillsRadarDlgFragment_ViewBinding implements Unbinder {
  private StandardsSkillsRadarDlgFragment target;

  public StandardsSkillsRadarDlgFragment_ViewBinding(StandardsSkillsRadarDlgFragment target,
      View source) {
    this.target = target;

    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
    target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TypefaceTextView.class);
    target.btnStudentAverage = Utils.findRequiredView(source, R.id.btn_student_average, "field 'btnStudentAverage'");
    target.btnGroupAverage = Utils.findRequiredView(source, R.id.btn_group_average, "field 'btnGroupAverage'");
    target.txtStudentName = Utils.findRequiredViewAsType(source, R.id.txt_student_name, "field 'txtStudentName'", TypefaceTextView.class);
    target.txtGroupAverage = Utils.findRequiredViewAsType(source, R.id.txt_group_average, "field 'txtGroupAverage'", TypefaceTextView.class);
    target.radarChart = Utils.findRequiredViewAsType(source, R.id.radar_chart, "field 'radarChart'", RadarChart.class);
  }

  @Override
  public void unbind() {
    StandardsSkillsRadarDlgFragment target = this.target;
    // A second unbind throws, because the first one clears target before the fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtTitle = null;
    target.txtCancel = null;
    target.btnStudentAverage = null;
    target.btnGroupAverage = null;
    target.txtStudentName = null;
    target.txtGroupAverage = null;
    target.radarChart = null;
  }
}
