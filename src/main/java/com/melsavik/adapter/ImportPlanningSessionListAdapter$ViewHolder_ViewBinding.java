/*
 * Looks up a planning-import row's colour strip and three text columns and stores them in the
 * ViewHolder fields, so the list adapter can fill them without repeated lookups. Each lookup fails
 * if its id is absent, and the three columns must be TypefaceTextView instances. unbind clears the
 * fields once and throws if it is called again.
 */
package com.melsavik.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ImportPlanningSessionListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ImportPlanningSessionListAdapter.ViewHolder target;

  public ImportPlanningSessionListAdapter$ViewHolder_ViewBinding(ImportPlanningSessionListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The colour strip is a plain View, so no type check is made, unlike the three columns below.
    target.vGroupColor = Utils.findRequiredView(source, R.id.view_group_color, "field 'vGroupColor'");
    target.sessionStartDate = Utils.findRequiredViewAsType(source, R.id.txt_column1, "field 'sessionStartDate'", TypefaceTextView.class);
    target.currentPlanning = Utils.findRequiredViewAsType(source, R.id.txt_column2, "field 'currentPlanning'", TypefaceTextView.class);
    target.newPlanning = Utils.findRequiredViewAsType(source, R.id.txt_column3, "field 'newPlanning'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    // Nulling target before clearing the fields makes a second unbind hit the
    // IllegalStateException rather than clear the fields twice.
    ImportPlanningSessionListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vGroupColor = null;
    target.sessionStartDate = null;
    target.currentPlanning = null;
    target.newPlanning = null;
  }
}
