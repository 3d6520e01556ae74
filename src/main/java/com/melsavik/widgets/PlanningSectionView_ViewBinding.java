/*
 * Looks up the child views of a PlanningSectionView by resource id, stores them in that view's
 * fields, and clears the same fields again on unbind. The one-argument constructor searches the
 * target itself. The two-argument one lets another root view be searched. Each instance can unbind
 * only once.
 */
package com.melsavik.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class PlanningSectionView_ViewBinding implements Unbinder {
  /**
   * Holds the view whose fields were filled, so that unbind knows what to clear. It becomes null
   * after unbind, which marks the bindings as cleared.
   */
  private PlanningSectionView target;

  public PlanningSectionView_ViewBinding(PlanningSectionView target) {
    // The view acts as its own root, so every id below must be found inside the
    // PlanningSectionView itself.
    this(target, target);
  }

  public PlanningSectionView_ViewBinding(PlanningSectionView target, View source) {
    this.target = target;

    // Every lookup here is required. If an id is missing from source, the lookup fails and names
    // the quoted field, so the layout must contain all fourteen ids. The AsType variants also cast
    // the found view to the given class.
    target.dndHandler = Utils.findRequiredView(source, R.id.planningSectionHandler, "field 'dndHandler'");
    target.etTitle = Utils.findRequiredViewAsType(source, R.id.et_planning_section_title, "field 'etTitle'", EditText.class);
    target.etContent = Utils.findRequiredViewAsType(source, R.id.et_planning_section_content, "field 'etContent'", EditText.class);
    target.planningSectionFiles = Utils.findRequiredViewAsType(source, R.id.planning_section_files, "field 'planningSectionFiles'", IconFilesView.class);
    target.planningSectionTextContainer = Utils.findRequiredViewAsType(source, R.id.planningSectionTextContainer, "field 'planningSectionTextContainer'", ViewGroup.class);
    target.planningSectionActivityContainer = Utils.findRequiredViewAsType(source, R.id.planningSectionActivityContainer, "field 'planningSectionActivityContainer'", ViewGroup.class);
    target.planningSectionActivityNotEvaluableContainer = Utils.findRequiredViewAsType(source, R.id.planningSectionActivityNotEvaluableContainer, "field 'planningSectionActivityNotEvaluableContainer'", ViewGroup.class);
    target.planningSectionActivityEvaluableContainer = Utils.findRequiredViewAsType(source, R.id.planningSectionActivityEvaluableContainer, "field 'planningSectionActivityEvaluableContainer'", ViewGroup.class);
    target.planningSectionActivityStandardSkillsContainer = Utils.findRequiredViewAsType(source, R.id.planningSectionActivityStandardSkillsContainer, "field 'planningSectionActivityStandardSkillsContainer'", ViewGroup.class);
    target.planningSectionActivityNotEvaluableList = Utils.findRequiredViewAsType(source, R.id.planningSectionActivityNotEvaluableList, "field 'planningSectionActivityNotEvaluableList'", ViewGroup.class);
    target.planningSectionActivityEvaluableList = Utils.findRequiredViewAsType(source, R.id.planningSectionActivityEvaluableList, "field 'planningSectionActivityEvaluableList'", ViewGroup.class);
    // These two fields need the views with these ids to be PlanningSectionActivitySubitemView
    // instances, or the cast fails while binding.
    target.planningSectionActivitySkillsList = Utils.findRequiredViewAsType(source, R.id.planningSectionActivitySkillsList, "field 'planningSectionActivitySkillsList'", PlanningSectionActivitySubitemView.class);
    target.planningSectionActivityStandardsList = Utils.findRequiredViewAsType(source, R.id.planningSectionActivityStandardsList, "field 'planningSectionActivityStandardsList'", PlanningSectionActivitySubitemView.class);
    target.rlAddPlanningSectionActivity = Utils.findRequiredView(source, R.id.rl_addPlanningSectionActivity, "field 'rlAddPlanningSectionActivity'");
  }

  @Override
  public void unbind() {
    PlanningSectionView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is nulled before the view fields are cleared, so a second call to unbind reaches
    // the check above and throws instead of clearing twice.
    this.target = null;

    // Dropping every reference lets the views be released while the binding object itself is still
    // held.
    target.dndHandler = null;
    target.etTitle = null;
    target.etContent = null;
    target.planningSectionFiles = null;
    target.planningSectionTextContainer = null;
    target.planningSectionActivityContainer = null;
    target.planningSectionActivityNotEvaluableContainer = null;
    target.planningSectionActivityEvaluableContainer = null;
    target.planningSectionActivityStandardSkillsContainer = null;
    target.planningSectionActivityNotEvaluableList = null;
    target.planningSectionActivityEvaluableList = null;
    target.planningSectionActivitySkillsList = null;
    target.planningSectionActivityStandardsList = null;
    target.rlAddPlanningSectionActivity = null;
  }
}
