/*
 * Fills GroupTabGridViewController's view fields from children of a source view, looked up by
 * resource id, and sets them all back to null in unbind(). The fields are assigned directly, so in
 * the controller they must be visible within this package, not private. Each lookup fails at
 * construction if the id is absent or the view has a different type. After unbind() the
 * controller's view fields are null, and a second unbind() throws.
 */
package com.melsavik.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.ObservableHorizontalScrollView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.widgets.WalktroughListItem;
import com.melsavik.widgets.grid.GridTabHeaderView;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;

public class GroupTabGridViewController_ViewBinding implements Unbinder {
  /**
   * The bound controller. It stays set until unbind() clears it, which marks this binding as used
   * up.
   */
  private GroupTabGridViewController target;

  public GroupTabGridViewController_ViewBinding(GroupTabGridViewController target) {
    // Uses the controller itself as the search root, for when the controller is the view holding
    // the whole layout.
    this(target, target);
  }

  public GroupTabGridViewController_ViewBinding(GroupTabGridViewController target, View source) {
    // Stored before the lookups so unbind() can find the controller later. If a lookup throws, the
    // binding is never returned.
    this.target = target;

    // The field-name text is used only in the exception message when the view cannot be found or
    // cast, so a bad layout reports which field failed.
    target.rlGroupInfo = Utils.findRequiredViewAsType(source, R.id.rl_group_info, "field 'rlGroupInfo'", RelativeLayout.class);
    // Bound as the app's TypefaceTextView, so the layout must use that class for this id and not a
    // plain TextView.
    target.txtGroupName = Utils.findRequiredViewAsType(source, R.id.txt_group_name, "field 'txtGroupName'", TypefaceTextView.class);
    target.txtGroupDescription = Utils.findRequiredViewAsType(source, R.id.txt_group_description, "field 'txtGroupDescription'", TypefaceTextView.class);
    target.txtGroupClassroom = Utils.findRequiredViewAsType(source, R.id.txt_group_classroom, "field 'txtGroupClassroom'", TypefaceTextView.class);
    // The layout and image pairs here and below bind a wrapper group and its icon separately, so
    // the controller can change each one on its own.
    target.llGroupBase = Utils.findRequiredViewAsType(source, R.id.ll_group_base_wrapper, "field 'llGroupBase'", LinearLayout.class);
    target.ivGroupBase = Utils.findRequiredViewAsType(source, R.id.iv_group_base, "field 'ivGroupBase'", ImageView.class);
    // Five LinearLayout wrappers are bound in a row; each must exist in the layout even if the
    // controller later hides it.
    target.llGoogleClassroom = Utils.findRequiredViewAsType(source, R.id.ll_google_classroom_wrapper, "field 'llGoogleClassroom'", LinearLayout.class);
    target.llEducamos = Utils.findRequiredViewAsType(source, R.id.ll_educamos_wrapper, "field 'llEducamos'", LinearLayout.class);
    target.llPolp = Utils.findRequiredViewAsType(source, R.id.ll_polp_wrapper, "field 'llPolp'", LinearLayout.class);
    target.llMoodle = Utils.findRequiredViewAsType(source, R.id.ll_moodle_wrapper, "field 'llMoodle'", LinearLayout.class);
    target.llTeams = Utils.findRequiredViewAsType(source, R.id.ll_teams_wrapper, "field 'llTeams'", LinearLayout.class);
    target.ivTabTitleIcon = Utils.findRequiredViewAsType(source, R.id.iv_tab_title_icon, "field 'ivTabTitleIcon'", ImageView.class);
    target.txtTabTitle = Utils.findRequiredViewAsType(source, R.id.txt_tab_title, "field 'txtTabTitle'", TypefaceTextView.class);
    // Each header action is bound as a RelativeLayout container plus an ImageView icon, for the
    // filter, notification, scroll and edit actions.
    target.layoutFilterAttendance = Utils.findRequiredViewAsType(source, R.id.layout_filter_attendance, "field 'layoutFilterAttendance'", RelativeLayout.class);
    target.imgFilterAttendance = Utils.findRequiredViewAsType(source, R.id.img_filter_attendance, "field 'imgFilterAttendance'", ImageView.class);
    target.layoutSendPendingEdvoiceNotifications = Utils.findRequiredViewAsType(source, R.id.layout_send_pending_edvoice_notifications, "field 'layoutSendPendingEdvoiceNotifications'", RelativeLayout.class);
    target.imgSendPendingEdvoiceNotifications = Utils.findRequiredViewAsType(source, R.id.img_send_pending_edvoice_notifications, "field 'imgSendPendingEdvoiceNotifications'", ImageView.class);
    // The vertical ScrollView that contains the grid rows.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollView'", ScrollView.class);
    // Two ObservableHorizontalScrollView instances, one over the column titles and one over the
    // column cells. The controller can pair their scroll events because both are bound.
    target.horizontalScrollViewTitles = Utils.findRequiredViewAsType(source, R.id.horiz_scrollview_titles, "field 'horizontalScrollViewTitles'", ObservableHorizontalScrollView.class);
    target.horizontalScrollViewColumns = Utils.findRequiredViewAsType(source, R.id.horiz_scrollview_columns, "field 'horizontalScrollViewColumns'", ObservableHorizontalScrollView.class);
    // The students column is a plain GridLayout, while the titles and values use the app's own
    // grid classes, so each id must have exactly these types.
    target.gridLayoutStudents = Utils.findRequiredViewAsType(source, R.id.gridlayout_students, "field 'gridLayoutStudents'", GridLayout.class);
    target.gridLayoutTitles = Utils.findRequiredViewAsType(source, R.id.gridlayout_titles, "field 'gridLayoutTitles'", GridTabHeaderView.class);
    target.gridLayoutColumns = Utils.findRequiredViewAsType(source, R.id.gridlayout_columns, "field 'gridLayoutColumns'", GridTwoDimensionalValueCellView.class);
    // Another container and icon pair, bound like the header actions above.
    target.layoutScrollLastColumn = Utils.findRequiredViewAsType(source, R.id.layout_scroll_last_column, "field 'layoutScrollLastColumn'", RelativeLayout.class);
    target.imgScrollLastColumn = Utils.findRequiredViewAsType(source, R.id.img_scroll_last_column, "field 'imgScrollLastColumn'", ImageView.class);
    target.layoutEditTab = Utils.findRequiredViewAsType(source, R.id.layout_edit_tab, "field 'layoutEditTab'", RelativeLayout.class);
    target.imgEditTab = Utils.findRequiredViewAsType(source, R.id.img_edit_tab, "field 'imgEditTab'", ImageView.class);
    // The titles layout and the empty-titles layout are bound separately so the controller can
    // swap between them.
    target.layoutColumnTitles = Utils.findRequiredViewAsType(source, R.id.layout_titles, "field 'layoutColumnTitles'", RelativeLayout.class);
    target.layoutNoColumnTitles = Utils.findRequiredViewAsType(source, R.id.layout_empty_titles, "field 'layoutNoColumnTitles'", RelativeLayout.class);
    target.imgAddFirstColumn = Utils.findRequiredViewAsType(source, R.id.img_add_firstcolumn, "field 'imgAddFirstColumn'", ImageView.class);
    // The views for the empty-students state are bound apart from the student grid.
    target.tvStudentsTutorial = Utils.findRequiredViewAsType(source, R.id.tv_students_tutorial, "field 'tvStudentsTutorial'", TypefaceTextView.class);
    target.lyEmptyStudents = Utils.findRequiredViewAsType(source, R.id.layout_empty_students, "field 'lyEmptyStudents'", RelativeLayout.class);
    target.ivImportStudents = Utils.findRequiredViewAsType(source, R.id.img_import_students, "field 'ivImportStudents'", ImageView.class);
    target.tvImportStudents = Utils.findRequiredViewAsType(source, R.id.txt_import_students, "field 'tvImportStudents'", TypefaceTextView.class);
    target.lyAddFirstStudent = Utils.findRequiredViewAsType(source, R.id.layout_add_student, "field 'lyAddFirstStudent'", RelativeLayout.class);
    target.ivAddStudent = Utils.findRequiredViewAsType(source, R.id.img_add_student, "field 'ivAddStudent'", ImageView.class);
    target.tvAddStudent = Utils.findRequiredViewAsType(source, R.id.txt_add_students, "field 'tvAddStudent'", TypefaceTextView.class);
    // Bound as a plain View with no type check, so the layout can use any view class for the
    // divider.
    target.gridDivider = Utils.findRequiredView(source, R.id.grid_divider, "field 'gridDivider'");
    target.walkthroughLayout = Utils.findRequiredViewAsType(source, R.id.layout_walkthrough, "field 'walkthroughLayout'", RelativeLayout.class);
    // Bound as a generic ViewGroup, so any container class in the layout satisfies this lookup.
    target.vgGroupReadOnly = Utils.findRequiredViewAsType(source, R.id.ll_group_read_only, "field 'vgGroupReadOnly'", ViewGroup.class);
    target.ivGroupReadOnly = Utils.findRequiredViewAsType(source, R.id.iv_group_read_only, "field 'ivGroupReadOnly'", ImageView.class);
    target.txtGroupReadOnly = Utils.findRequiredViewAsType(source, R.id.txt_group_read_only, "field 'txtGroupReadOnly'", TextView.class);
    // Five walkthrough steps share one type and are bound by separate ids, which must all be in
    // the layout.
    target.walkthroughStep1 = Utils.findRequiredViewAsType(source, R.id.walkthrough_step1, "field 'walkthroughStep1'", WalktroughListItem.class);
    target.walkthroughStep2 = Utils.findRequiredViewAsType(source, R.id.walkthrough_step2, "field 'walkthroughStep2'", WalktroughListItem.class);
    target.walkthroughStep3 = Utils.findRequiredViewAsType(source, R.id.walkthrough_step3, "field 'walkthroughStep3'", WalktroughListItem.class);
    target.walkthroughStep4 = Utils.findRequiredViewAsType(source, R.id.walkthrough_step4, "field 'walkthroughStep4'", WalktroughListItem.class);
    target.walkthroughStep5 = Utils.findRequiredViewAsType(source, R.id.walkthrough_step5, "field 'walkthroughStep5'", WalktroughListItem.class);
  }

  @Override
  public void unbind() {
    // Copied to a local so the null check and the clearing below work on the same reference after
    // this.target is set to null.
    GroupTabGridViewController target = this.target;
    // Makes a repeated unbind() fail loudly instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field set in the constructor is set back to null here, in the same order, so the
    // controller keeps no views after unbinding. Any code in the controller that runs after this
    // must handle null fields.
    target.rlGroupInfo = null;
    target.txtGroupName = null;
    target.txtGroupDescription = null;
    target.txtGroupClassroom = null;
    target.llGroupBase = null;
    target.ivGroupBase = null;
    target.llGoogleClassroom = null;
    target.llEducamos = null;
    target.llPolp = null;
    target.llMoodle = null;
    target.llTeams = null;
    target.ivTabTitleIcon = null;
    target.txtTabTitle = null;
    target.layoutFilterAttendance = null;
    target.imgFilterAttendance = null;
    target.layoutSendPendingEdvoiceNotifications = null;
    target.imgSendPendingEdvoiceNotifications = null;
    target.scrollView = null;
    target.horizontalScrollViewTitles = null;
    target.horizontalScrollViewColumns = null;
    // The three grid views are cleared along with the rest, so the controller must not touch its
    // grid after unbind().
    target.gridLayoutStudents = null;
    target.gridLayoutTitles = null;
    target.gridLayoutColumns = null;
    target.layoutScrollLastColumn = null;
    target.imgScrollLastColumn = null;
    target.layoutEditTab = null;
    target.imgEditTab = null;
    target.layoutColumnTitles = null;
    target.layoutNoColumnTitles = null;
    target.imgAddFirstColumn = null;
    target.tvStudentsTutorial = null;
    target.lyEmptyStudents = null;
    target.ivImportStudents = null;
    target.tvImportStudents = null;
    target.lyAddFirstStudent = null;
    target.ivAddStudent = null;
    target.tvAddStudent = null;
    // The divider is cleared like the typed fields, though it was bound as a plain View.
    target.gridDivider = null;
    target.walkthroughLayout = null;
    target.vgGroupReadOnly = null;
    target.ivGroupReadOnly = null;
    target.txtGroupReadOnly = null;
    // The five walkthrough steps are cleared last, in the order they were bound.
    target.walkthroughStep1 = null;
    target.walkthroughStep2 = null;
    target.walkthroughStep3 = null;
    target.walkthroughStep4 = null;
    target.walkthroughStep5 = null;
  }
}
