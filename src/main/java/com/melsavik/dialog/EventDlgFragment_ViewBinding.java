/*
 * Fills an EventDlgFragment's view fields from an inflated layout and clears them again. The
 * constructor resolves single views by id and also builds two lists, icons and labels, from groups
 * of ids. unbind releases the target and nulls every field it set, and it throws if called twice.
 * Five ids are bound twice: the save, start date, start time, end time and repeat end date views
 * go to their own fields and also into labels, so the same view object is reachable both ways.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;

public class EventDlgFragment_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind; null marks that the bindings were cleared.
   */
  private EventDlgFragment target;

  public EventDlgFragment_ViewBinding(EventDlgFragment target, View source) {
    this.target = target;

    // Every lookup throws if the id is missing or the view has another class, so the layout must
    // contain each id listed here, including the ones used only inside the lists.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'tvTitle'", TextView.class);
    target.editTitle = Utils.findRequiredViewAsType(source, R.id.edit_title, "field 'editTitle'", FloatLabeledEditText.class);
    target.tvRepeatEnd = Utils.findRequiredViewAsType(source, R.id.txt_repeat_end_date, "field 'tvRepeatEnd'", TypefaceTextView.class);
    target.etRepeatEnd = Utils.findRequiredViewAsType(source, R.id.et_repeat_end_date, "field 'etRepeatEnd'", EditText.class);
    target.txtTitleStartDate = Utils.findRequiredViewAsType(source, R.id.title_start_date, "field 'txtTitleStartDate'", TypefaceTextView.class);
    target.editDate = Utils.findRequiredViewAsType(source, R.id.edit_startdate, "field 'editDate'", EditText.class);
    target.txtTitleStartTime = Utils.findRequiredViewAsType(source, R.id.title_start_time, "field 'txtTitleStartTime'", TypefaceTextView.class);
    target.editStartTime = Utils.findRequiredViewAsType(source, R.id.edit_starttime, "field 'editStartTime'", EditText.class);
    target.txtTitleEndTime = Utils.findRequiredViewAsType(source, R.id.title_end_time, "field 'txtTitleEndTime'", TypefaceTextView.class);
    target.editEndTime = Utils.findRequiredViewAsType(source, R.id.edit_endtime, "field 'editEndTime'", EditText.class);
    target.txtSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'txtSave'", TypefaceTextView.class);
    target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TypefaceTextView.class);
    target.txtActions = Utils.findRequiredViewAsType(source, R.id.txt_actions, "field 'txtActions'", TypefaceTextView.class);
    target.etAlarm = Utils.findRequiredViewAsType(source, R.id.et_alarm, "field 'etAlarm'", EditText.class);
    target.etRepeat = Utils.findRequiredViewAsType(source, R.id.et_repeat, "field 'etRepeat'", EditText.class);
    target.layoutGroup = Utils.findRequiredViewAsType(source, R.id.layout_open_group, "field 'layoutGroup'", LinearLayout.class);
    target.llRepeat = Utils.findRequiredViewAsType(source, R.id.ll_repeat, "field 'llRepeat'", LinearLayout.class);
    // listFilteringNull gathers the three icon views into a list in argument order (annotation,
    // resource, group) and drops nulls; because each element comes from a required lookup, a
    // missing id throws before the list is built.
    target.icons = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.ic_annotation, "field 'icons'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.ic_resource, "field 'icons'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.ic_group, "field 'icons'", ImageView.class));
    // The ids txt_alarm and txt_repeat are reached only through this list, while the other five
    // are also bound to single fields above; list order follows the arguments, so code that
    // indexes labels depends on this sequence.
    target.labels = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'labels'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.title_start_date, "field 'labels'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.title_start_time, "field 'labels'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.title_end_time, "field 'labels'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.txt_alarm, "field 'labels'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.txt_repeat, "field 'labels'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.txt_repeat_end_date, "field 'labels'", TextView.class));
  }

  @Override
  public void unbind() {
    EventDlgFragment target = this.target;
    // The target is copied to a local and the field is nulled before any clearing, so a second
    // call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.editTitle = null;
    target.tvRepeatEnd = null;
    target.etRepeatEnd = null;
    target.txtTitleStartDate = null;
    target.editDate = null;
    target.txtTitleStartTime = null;
    target.editStartTime = null;
    target.txtTitleEndTime = null;
    target.editEndTime = null;
    target.txtSave = null;
    target.txtCancel = null;
    target.txtActions = null;
    target.etAlarm = null;
    target.etRepeat = null;
    target.layoutGroup = null;
    target.llRepeat = null;
    // The lists are dropped as whole references, which releases the views they held along with
    // them.
    target.icons = null;
    target.labels = null;
  }
}
