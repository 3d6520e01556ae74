package com.melsavik.controllers;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.HorizontalScrollViewListener;
import com.melsavik.custom.ObservableHorizontalScrollView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.DynamicContextualMenuHelper;
import com.melsavik.dialog.FilterAttendanceDlgFragment;
import com.melsavik.dialog.StandardsSkillsRadarDlgFragment;
import com.melsavik.dialog.TabDlgFragment;
import com.melsavik.dialog.tab.TabStandardSkillDlgFragment;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.WalktroughListItem;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;
import java.util.ArrayList;

/**
 * Group tab grid: the column-title strip and the column grid each scroll horizontally and are kept
 * at the same offset. Header actions and the walkthrough steps are wired to the hosting fragment.
 */
public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {

    @BindView(R.id.gridlayout_columns)
    GridTwoDimensionalValueCellView gridLayoutColumns;

    @BindView(R.id.ll_educamos_wrapper)
    LinearLayout llEducamos;

    @BindView(R.id.horiz_scrollview_columns)
    ObservableHorizontalScrollView horizontalScrollViewColumns;

    @BindView(R.id.horiz_scrollview_titles)
    ObservableHorizontalScrollView horizontalScrollViewTitles;

    @BindView(R.id.scrollview)
    ScrollView scrollView;

    @BindView(R.id.img_add_student)
    ImageView ivAddStudent;
    @BindView(R.id.txt_import_students)
    TypefaceTextView tvImportStudents;
    @BindView(R.id.txt_add_students)
    TypefaceTextView tvAddStudent;
    @BindView(R.id.img_import_students)
    ImageView ivImportStudents;
    @BindView(R.id.tv_students_tutorial)
    TypefaceTextView tvStudentsTutorial;
    @BindView(R.id.img_add_firstcolumn)
    ImageView imgAddFirstColumn;
    @BindView(R.id.img_filter_attendance)
    ImageView imgFilterAttendance;

    @BindView(R.id.img_send_pending_edvoice_notifications)
    ImageView imgSendPendingEdvoiceNotifications;

    @BindView(R.id.img_scroll_last_column)
    ImageView imgScrollLastColumn;

    @BindView(R.id.img_edit_tab)
    ImageView imgEditTab;

    @BindView(R.id.layout_filter_attendance)
    RelativeLayout layoutFilterAttendance;

    @BindView(R.id.layout_send_pending_edvoice_notifications)
    RelativeLayout layoutSendPendingEdvoiceNotifications;

    @BindView(R.id.layout_scroll_last_column)
    RelativeLayout layoutScrollLastColumn;

    @BindView(R.id.layout_edit_tab)
    RelativeLayout layoutEditTab;

    @BindView(R.id.txt_group_name)
    TypefaceTextView txtGroupName;

    @BindView(R.id.txt_group_description)
    TypefaceTextView txtGroupDescription;

    @BindView(R.id.txt_group_classroom)
    TypefaceTextView txtGroupClassroom;

    @BindView(R.id.walkthrough_step1)
    WalktroughListItem walkthroughStep1;

    @BindView(R.id.walkthrough_step2)
    WalktroughListItem walkthroughStep2;

    @BindView(R.id.walkthrough_step3)
    WalktroughListItem walkthroughStep3;

    @BindView(R.id.walkthrough_step4)
    WalktroughListItem walkthroughStep4;

    @BindView(R.id.walkthrough_step5)
    WalktroughListItem walkthroughStep5;

    @BindView(R.id.rl_group_info)
    RelativeLayout rlGroupInfo;

    @BindView(R.id.ll_group_read_only)
    ViewGroup vgGroupReadOnly;

    @BindView(R.id.iv_group_read_only)
    ImageView ivGroupReadOnly;

    @BindView(R.id.txt_group_read_only)
    TextView txtGroupReadOnly;

    @BindView(R.id.iv_group_base)
    ImageView ivGroupBase;

    @BindView(R.id.ll_group_base_wrapper)
    LinearLayout llGroupBase;

    @BindView(R.id.ll_google_classroom_wrapper)
    LinearLayout llGoogleClassroom;

    @BindView(R.id.ll_polp_wrapper)
    LinearLayout llPolp;

    @BindView(R.id.ll_moodle_wrapper)
    LinearLayout llMoodle;

    @BindView(R.id.ll_teams_wrapper)
    LinearLayout llTeams;

    private Fragment mFragment;
    private Group mGroup;
    private Tab mTab;
    /**
     * Last student row highlighted by a random pick, kept so it can be cleared before the next
     * pick.
     */
    private StudentGroup randomStudentGroup;
    private Boolean showHiddenColumns;

    /**
     * Passed to the radar dialog so it can clear the row highlight made when the dialog opened.
     */
    private final Runnable deselectColumnsRunnable;
    
    private Boolean step2Done;
    private Boolean step3Done;
    private Boolean step4Done;

    public DebouncedOnClickListener importStudentListener;
    public DebouncedOnClickListener addColumnListener;

    private final Context mContext;
    private final Resources mResources;


    public void updateExternalSourceViews() {

        // The base-group marker shows only when a base id is set, tinted with the group colour.
        if (mGroup.getGroupBaseId() != null) {
            llGroupBase.setVisibility(VISIBLE);
            ivGroupBase.setColorFilter(mGroup.getRGBColor(),
                    PorterDuff.Mode.MULTIPLY);
        } else {
            llGroupBase.setVisibility(GONE);
        }

        // Each external-source badge below is shown exactly when its flag is true and hidden
        // otherwise, so calling this again after the group changes keeps all badges in step.
        if (mGroup.isExternalSourceClassroom()) {

            llGoogleClassroom.setVisibility(VISIBLE);
            llGoogleClassroom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                // A null or empty link leaves the click without effect instead of starting an
                // intent with an unusable URI.
                if(mGroup.getExternalLink(1) != null && mGroup.getExternalLink(1).length() > 0) {
                    mFragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mGroup.getExternalLink(1))));
                }
                }
            });

        } else {
            llGoogleClassroom.setVisibility(GONE);
        }

        if(mGroup.isEducamos()){
            llEducamos.setVisibility(VISIBLE);
        }else{
            llEducamos.setVisibility(GONE);
        }

        if(mGroup.isPolp()){
            llPolp.setVisibility(VISIBLE);
        }else {
            llPolp.setVisibility(GONE);
        }

        if(mGroup.isMoodle()){
            llMoodle.setVisibility(VISIBLE);
        }else {
            llMoodle.setVisibility(GONE);
        }

        if(mGroup.isTeams()){
            llTeams.setVisibility(VISIBLE);
        }else {
            llTeams.setVisibility(GONE);
        }
    }

    public void onRefreshHeader() {
        // Standards, skills and specific-skills tabs need a full header rebuild. Other tabs keep
        // their header and only have the title and sub-header heights recomputed.
        if (getShowStandards() || getShowSkills() || getShowSpecificSkills()) {
            refreshHeader();
        } else {
            int headerHeight = getTabHeaderHeight(mRootColumnConfigList, showHiddenColumns);
            int subHeaderHeight = getSubHeaderHeigth();
            updateColumnTitlesHeight(headerHeight, subHeaderHeight);
        }
    }


    private final ArrayList<ColumnConfig> mRootColumnConfigList;

    public void onRefreshStudentsWithRandom(final StudentGroup studentGroup) {
        // Only one random pick stays highlighted: the previous one is cleared before the new one
        // is stored.
        if (randomStudentGroup != null) {
            deselectStudentGroupRow(randomStudentGroup);
        }
        randomStudentGroup = studentGroup;
        refreshStudents(new Runnable() {
            @Override
            public void run() {
                // Selection happens in the refresh callback so it applies to the rebuilt rows
                // rather than the ones being replaced.
                selectStudentGroupRow(studentGroup, false, false);
                // Posted so the scroll runs after the refreshed rows have been laid out. Scrolling
                // inside the refresh callback directly could use stale child positions.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Row offset is the per-row height times the row position. The dimension
                        // is truncated to int before multiplying, so 48.75 px at position 5 gives
                        // 48 * 5 = 240, not 243.
                        int y = (int) mResources.getDimension(R.dimen.grid_rows_height) * studentGroup
                                .getPosition();
                        // A group-specific row height replaces the dimension default and is
                        // converted to on-screen pixels before the same multiplication.
                        if (mGroup.getRowHeight() != null) {
                            y = Helper.convertFakePixelsToFakeDp(mResources, (int) mGroup
                                    .getRowHeight().doubleValue()) * studentGroup.getPosition();
                        }
                        scrollView.scrollTo(0, y);
                    }
                });
            }
        });
    }

    public void updateGroupInfoViewsForReadOnly() {
        // Row height is applied before the null check on mGroup, so it runs even when no group is
        // set.
        updateGroupRowHeight();
        if (mGroup != null) {
            // Read-only groups get no group context menu and no long-click action from this
            // method.
            if (mGroup.isReadOnly()) {
                rlGroupInfo.setOnLongClickListener(null);
            } else {
                rlGroupInfo.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v,
                                                    ContextMenu.ContextMenuInfo menuInfo) {
                        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
                        inflater.inflate(R.menu.contextual_menu_group, menu);

                        // Selected student rows are cleared while the group menu is built, so the
                        // menu acts on the group alone.
                        deselectAllStudentGroupRow();
                        DynamicContextualMenuHelper.newInstance(mFragment, menu, mGroup);
                    }
                });
            }

            if (mGroup.isReadOnly()) {
                imgAddFirstColumn.setOnClickListener(null);
                // INVISIBLE keeps the button's space in the layout, so the header does not shift
                // between read-only and editable groups.
                imgAddFirstColumn.setVisibility(View.INVISIBLE);

            } else {
                // Picks up whatever addColumnListener holds at call time; reassigning the field
                // later does not update the button until this method runs again.
                imgAddFirstColumn.setOnClickListener(addColumnListener);
                imgAddFirstColumn.setVisibility(View.VISIBLE);
            }

            if (mGroup.isReadOnly()) {
                vgGroupReadOnly.setVisibility(VISIBLE);
                // The read-only badge is tinted with the same group colour as its label.
                ivGroupReadOnly.setColorFilter(new PorterDuffColorFilter(mGroup.getRGBColor(),
                        PorterDuff.Mode.MULTIPLY));
                txtGroupReadOnly.setTextColor(mGroup.getRGBColor());
            } else {
                vgGroupReadOnly.setVisibility(GONE);
            }
        }
    }

    private void initializeViews() {


        layoutFilterAttendance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only attendance tabs open the filter. A null tab or any other tab kind makes the
                // click do nothing.
                if (mTab != null && mTab.isAssistance()) {
                    DialogFragment newFragment = FilterAttendanceDlgFragment.newInstance(mTab);
                    newFragment.setShowsDialog(true);
                    newFragment.setTargetFragment(mFragment, 78);
                    newFragment.show(mFragment.getFragmentManager(), "FilterAttendanceDlgFragment");
                }
            }
        });

        layoutSendPendingEdvoiceNotifications.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With communications disabled the click is silently ignored. Without Wi-Fi the
                // user only sees a no-connection message and nothing is sent.
                if (mGroup.isCommunicationsEnabled()) {
                    if (checkIfWifiIsAvailable()) {

                        DialogInterface.OnClickListener dialogClickListener =
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Sending happens only on the positive button;
                                                // cancelling closes the dialog with no side effects.
                                                syncPendingEdvoiceNotification(mFragment.getActivity());
                                              break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };

                        String message;
                        // mTab is dereferenced here without the null check used by the attendance
                        // filter.
                        if (mTab.isAssistance()) {
                            message = mContext.getString(R.string.sendPendingEdvoiceNotification_attendance_confirmation);
                        } else {
                            message = mContext.getString(R.string.sendPendingEdvoiceNotification_mark_confirmation);
                        }

                        CustomAlertDialog alertDialog = new CustomAlertDialog(mFragment, dialogClickListener);
                        alertDialog.showConfirmDialogCustom(
                                mContext.getString(R.string.alert),
                                message,
                                mContext.getString(R.string.OK),
                                mContext.getString(R.string.cancel));

                    } else {
                        CustomAlertDialog alertDialog = new CustomAlertDialog(mFragment, null);
                        alertDialog.showMessageDialog(mContext.getString(R.string.noInternetConnection));
                    }
                }
            }
        });

        HorizontalScrollViewListener onScrollViewListener = new HorizontalScrollViewListener() {
            @Override
            public void onScrollChanged(
                    ObservableHorizontalScrollView scrollView,
                    int x, int y,
                    int old_x, int old_y) {

                // Each scroll view mirrors its offset into the other. When the partner arrives it
                // is already at x, and platform scrollTo reports only real moves, so the echo ends
                // after one round. The identity checks make any other scroll view sharing this
                // listener a no-op.
                if (scrollView == horizontalScrollViewTitles) {
                    horizontalScrollViewColumns.scrollTo(x, y);
                } else if (scrollView == horizontalScrollViewColumns) {
                    horizontalScrollViewTitles.scrollTo(x, y);
                }
            }
        };

        horizontalScrollViewTitles.setScrollViewListener(onScrollViewListener);
        horizontalScrollViewColumns.setScrollViewListener(onScrollViewListener);

        layoutScrollLastColumn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both scrolls are posted so fullScroll runs after any pending layout and sees the
                // final content width.
                horizontalScrollViewTitles.post(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScrollViewTitles.fullScroll(View.FOCUS_RIGHT);
                    }
                });
                horizontalScrollViewColumns.post(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScrollViewColumns.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        });

        layoutEditTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checks run in this order, so a tab flagged as both skills and another kind
                // opens as skills (type 0).
                if (mTab.isSkillsTab() || mTab.isSpecificSkillsTab() || mTab.isStandardsTab()) {
                    // 0: skills, 2: specific skills, 1: standards
                    int type;
                    if (mTab.isSkillsTab()) {
                        type = 0;
                    } else if (mTab.isSpecificSkillsTab()) {
                        type = 2;
                    } else {
                        type = 1;
                    }

                    DialogFragment newFragment = com.melsavik.dialog.tab.TabStandardSkillDlgFragment
                            .newInstance(mTab, type);
                    newFragment.setShowsDialog(true);
                    // The request code is delivered back to mFragment as the target, so it must
                    // match what that fragment handles in its result callback.
                    newFragment.setTargetFragment(mFragment, 6);
                    newFragment.show(mFragment.getFragmentManager(), "TabStandardSkillDlgFragment");

                } else {
                    DialogFragment newFragment = TabDlgFragment.newInstance(mTab);
                    newFragment.setShowsDialog(true);
                    newFragment.setTargetFragment(mFragment, 6);
                    newFragment.show(mFragment.getFragmentManager(), "TabDlgFragment");
                }
            }
        });


        imgAddFirstColumn.setTag(1);


        tvStudentsTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpTopic(mContext.getString(R.string.help_addNewStudent_url));
            }
        });

        gridLayoutColumns.setOnRadarClickListener(new GridTwoDimensionalValueCellView.RadarCellInterface() {
            @Override
            public void onClick(View view, StudentGroup studentGroup, Boolean showStandards, Boolean showSkills, Boolean showSpecificSkills) {
                // The row is highlighted before the radar dialog opens. deselectColumnsRunnable is
                // handed to the dialog to undo that highlight.
                selectStudentGroupRow(studentGroup, false, true);
                DialogFragment newFragment = StandardsSkillsRadarDlgFragment.newInstance(studentGroup, mTab, showStandards, showSkills, showSpecificSkills, deselectColumnsRunnable);
                newFragment.setShowsDialog(true);
                newFragment.show(mFragment.getFragmentManager(), "ColumnConfigDlgFragment");
            }
        });

        // importStudentListener and addColumnListener are read when this runs. They must be
        // assigned before initializeViews, or these steps and the add-column button get a null
        // listener.
        walkthroughStep1.addClickListener(importStudentListener);

        walkthroughStep2.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GroupDetailsFragment)mFragment).getEvaluationActions(((GroupDetailsFragment)mFragment).getActionBarView()).run();
                // Walkthrough flags are only ever set to true here; a step once marked done stays
                // done for this view's lifetime.
                step2Done = true;
                walkthroughStep2.setStepDone(step2Done);
            }
        });

        walkthroughStep3.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GroupDetailsFragment)mFragment).getFabController().setFolded(false);
                step3Done = true;
                walkthroughStep3.setStepDone(step3Done);
            }
        });

        walkthroughStep4.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GroupDetailsFragment)mFragment).getOthersActions(((GroupDetailsFragment)mFragment).getActionBarView()).run();
                step4Done = true;
                walkthroughStep4.setStepDone(step4Done);
            }
        });

        walkthroughStep5.addClickListener(addColumnListener);

        updateGroupInfoViewsForReadOnly();
    }


    public void updateViewsColor() {

        // Groups without a stored colour fall back to the red text colour for every tinted view
        // below.
        int groupColor = ContextCompat.getColor(mContext, R.color.textcolor_red);
        if (mGroup.getColor() != null) {
            groupColor = mGroup.getRGBColor();
        }

        txtGroupName.setTextColor(groupColor);
        txtGroupDescription.setTextColor(groupColor);
        txtGroupClassroom.setTextColor(groupColor);

        ivAddStudent.setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
        imgAddFirstColumn.setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
        imgScrollLastColumn.setColorFilter(
                new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));
        imgEditTab.setColorFilter(new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));
        tvImportStudents.setTextColor(groupColor);
        tvAddStudent.setTextColor(groupColor);
        ivImportStudents.setColorFilter(
                new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));

        SpannableString chosenText = new SpannableString(mContext.getString(R.string.help_how));
        // The underline spans the whole help text. Flag 0 takes the span's default behaviour for
        // text inserted at its ends.
        chosenText.setSpan(new UnderlineSpan(), 0, chosenText.length(), 0);
        tvStudentsTutorial.setText(chosenText);
        tvStudentsTutorial.setTextColor(groupColor);

        imgFilterAttendance.setColorFilter(
                new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));

        imgSendPendingEdvoiceNotifications.setColorFilter(
                new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));

        // Student rows are redrawn so they pick up the new group colour along with the header.
        refreshAllStudentViews();

    }

    /**
     * Moves titles and columns together. Each is posted separately so both scroll after layout,
     * even if the sync listener has not yet run.
     */
    private void moveScrollsToFocus(final int focus) {
        horizontalScrollViewTitles.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollViewTitles.fullScroll(focus);
            }
        });
        horizontalScrollViewColumns.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollViewColumns.fullScroll(focus);
            }
        });
    }

}
