package com.melsavik.controllers;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.dialog.AttendanceSummaryDlgFragment;
import com.melsavik.dialog.ColumnConfigDlgFragment;
import com.melsavik.dialog.ContextualStandardsSkillsDlgFragment;
import com.melsavik.dialog.DynamicContextualMenuHelper;
import com.melsavik.dialog.FormulaFxDlgFragment;
import com.melsavik.dialog.FormulaGeneratorDlgFragment;
import com.melsavik.dialog.PlanningPreviewDlgFragment;
import com.melsavik.dialog.StudentDlgFragment;
import com.melsavik.dialog.StudentImportDlgFragment;
import com.melsavik.dialog.standardskill.StandardSkillColumnConfigDlgFragment;
import com.melsavik.dialog.standardskill.StandardSkillGroupDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.Helper;
import com.melsavik.helper.PendingEdvoiceNotificationService;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.helper.magicbox.GroupStudentsMultiSelection;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.MarkType;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;
import com.google.common.collect.Iterables;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {

  private final GroupTabGridViewController self;

  private final View rootView;
  private final Context mContext;
  private final Resources mResources;
  private final DaoSession mDaoSession;
  private final LoginAndLicenseManager loginManager;
  private final GroupStudentsMultiSelection groupStudentsMultiSelection;
  private final Typeface interRegular;
  @BindView(R.id.gridlayout_columns)
  GridTwoDimensionalValueCellView gridLayoutColumns;

  private final ArrayList<View> mStudentGroupViewList;
  private final ArrayList<StudentGroup> mStudentGroupList;
  private ArrayList<StudentGroup> mFilteredStudentGroupList;
  private final ArrayList<ColumnConfig> mAllColumnConfigList;
  private final ArrayList<ColumnConfig> mRootColumnConfigList;

  private Tab mTab;
  private Group mGroup;
  private Fragment mFragment;
  private final int GROUP_DETAILS_TIME_BETWEEN_CLICKS = 999;
  private final int COLUMN_VALUE_BACKGROUND_ALPHA = 120;
  private final int COLUMN_VALUE_CATEGORY_BACKGROUND_ALPHA = 76;
  /**
   * The value is evaluated once, when the instance is created.
   */
  private final int MAX_NUMBER_OF_COLUMNS = ColumnConfig.getGridMaxColumns();
  private Boolean showHiddenColumns = false;

  private Runnable onEmptyGroupSkillsCallback;
  private Runnable onEmptyGroupStandardsCallback;

  private Boolean mAsyncTaskWorking = false;

  private Boolean step2Done = false;
  private Boolean step3Done = false;
  private Boolean step4Done = false;

  /**
   * This is handed to dialogs as a callback that clears the row selection.
   */
  private final Runnable deselectColumnsRunnable = new Runnable() {
    @Override
    public void run() {
      deselectAllStudentGroupRow();
    }
  };

  public GroupTabGridViewController(Context context, AttributeSet attrs) {
    super(context, attrs);

    self = this;

    setOrientation(VERTICAL);
    setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // With a non-null root, inflate attaches the layout to this view and returns the root, so
    // rootView is this controller itself.
    rootView = LayoutInflater.from(context).inflate(R.layout.group_details_grid_inflate, this);

    mContext = getContext();
    mResources = mContext.getResources();
    mDaoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
    loginManager = LoginAndLicenseManager.getInstance();
    groupStudentsMultiSelection = new GroupStudentsMultiSelection();

    interRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_regular.ttf");

    // Binding must happen before gridLayoutColumns is touched on the next line; until then the
    // field is null.
    ButterKnife.bind(this, rootView);

    gridLayoutColumns.resetMatrix();

    mStudentGroupViewList = new ArrayList<>();
    mStudentGroupList = new ArrayList<>();
    mFilteredStudentGroupList = new ArrayList<>();
    mAllColumnConfigList = new ArrayList<>();
    mRootColumnConfigList = new ArrayList<>();

    mFilteredStudentGroupList = new ArrayList<>();

    // This runs last, once the binding and every list exist.
    initializeViews();

  }

  /**************************************************************************************
   *                                                                                                                           *
   *																V I E W     L I S T E N E R S															*
   *                                                                                                                           *
   **************************************************************************************/

  public DebouncedOnClickListener columnCellStandardSkillAverageOnClickListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
    }
  };

  /**
   * Returning true consumes the long click, so no further long-click handling follows.
   */
  public View.OnLongClickListener columnCellStandardSkillAverageOnLongClickListener = new OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      return true;
    }
  };

  public DebouncedOnClickListener studentOnClickListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Student click listener
      Long studentId = Long.valueOf(v.getTag().toString());
      // The view tag must hold a numeric student id; Long.valueOf throws NumberFormatException
      // otherwise. The student is loaded from the database and mapped to its membership in the
      // current group.
      StudentGroup studentGroup = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getStudentDao().load(studentId).getStudentGroupByGroup(mGroup);
      selectStudentGroupRowAndKeepRandomStudent(studentGroup);
      showStudentDialog(studentId, 20);
    }
  };

  public DebouncedOnClickListener columnCellOnClickListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // The tag holds the ColumnValue of the tapped cell and is null for an empty cell.
      final ColumnValue columnValue = (ColumnValue) v.getTag();
      if (columnValue != null) {
        final ColumnConfig columnConfig = columnValue.getColumnConfig();
        // Columns that do not allow mark editing ignore the click entirely, apart from the
        // deselection above.
        if (columnConfig.canEditMarks()) {
          // Attendance columns are exempt from the starter limit. For other columns, starter users
          // are blocked once more than 150 non-attendance columns exist. The count is read from
          // the database on every click.
          if (!columnConfig.isAttendanceType() && loginManager.userIsStarter()
              && ColumnConfig.getNonAssistColumnConfigCount(mDaoSession) > 150) {
            // Si la versió de l'usuari és starter no pot seguir.
            StarterLimitationsHelper.showStarterLimitation(mFragment.getFragmentManager(),
                1, mContext);
          } else {
            // avoid editing edquizz columnvalue
            if (!columnValue.getColumnConfig().isEdQuizz()) {
              // A locked column only shows a warning, even when it is a calculated column.
              if (columnValue.getColumnConfig().isLockedActive()) {
                new CustomAlertDialog(mFragment, null).showWarningDialog(mContext.getString(R.string.alert),
                    mContext.getString(R.string.columnConfig_lock_alert));
              } else {
                // deals with calculated columns
                if (columnValue.getColumnConfig().isCalculatedFormulaColumn()) {
                  // The column is selected before any dialog opens, so it stays highlighted behind
                  // the dialog.
                  selectColumnConfig(columnConfig);
                  // Values that can override the column formula first ask whether to edit the
                  // column or just this student. Otherwise the column editor opens directly.
                  if (columnValue.isOverwriteFormula()) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                          // Positive answer: edit the formula of the whole column. No column value
                          // is passed, and the column's own formula is used.
                          case DialogInterface.BUTTON_POSITIVE:
                            // The virtual mark type picks the formula editor. Type 1 opens
                            // FormulaGeneratorDlgFragment, and types 10, 11, 14, 13 and 12 open
                            // FormulaFxDlgFragment with mode 0, 2, 3, 5 and 4. Any other type
                            // opens nothing. The same mapping appears in the student branch, the
                            // non-overwrite branch and innerFormulaOnClickListener, so all four
                            // must be kept in step.
                            if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 1) {
                              FormulaGeneratorDlgFragment formulaGeneratorDlgFragment = FormulaGeneratorDlgFragment.newInstance(columnValue.getColumnConfig());
                              formulaGeneratorDlgFragment.setShowsDialog(true);
                              formulaGeneratorDlgFragment.setTargetFragment(mFragment,
                                  25);
                              formulaGeneratorDlgFragment.show(mFragment.getFragmentManager(),
                                  "FormulaGeneratorDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 10) {
                              DialogFragment dialogFxFragment =
                                  FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                                      0,columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 11) {
                              DialogFragment dialogFxFragment =
                                  FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                                      2,columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 14) {
                              DialogFragment dialogFxFragment =
                                  FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                                      3,columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }   else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 13) {
                              DialogFragment dialogFxFragment =
                                  FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                                      5,columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }   else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 12) {
                              DialogFragment dialogFxFragment =
                                  FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                                      4,columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }
                            break;

                          // Negative answer: edit this student's value only. The row is cleared
                          // and then only this cell's row is selected. Each dialog's dismiss
                          // listener clears the selection again once it closes.
                          case DialogInterface.BUTTON_NEGATIVE:
                            // edit the calculated value of this student only
                            deselectAllStudentGroupRow();
                            selectStudentGroupRow(columnValue);

                            if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 1) {
                              FormulaGeneratorDlgFragment formulaGeneratorDlgFragment = FormulaGeneratorDlgFragment.newInstance(columnValue.getColumnConfig(),
                                  columnValue);
                              formulaGeneratorDlgFragment.setShowsDialog(true);
                              formulaGeneratorDlgFragment.setTargetFragment(mFragment,
                                  25);

                              formulaGeneratorDlgFragment
                                  .setDissmissListener(new FormulaGeneratorDlgFragment.OnDismissListener() {
                                    @Override
                                    public void onDismiss(
                                        FormulaGeneratorDlgFragment dialogInterface) {
                                      // deselect inner grid
                                      deselectAllStudentGroupRow();
                                    }
                                  });

                              formulaGeneratorDlgFragment.show(mFragment.getFragmentManager(),
                                  "FormulaGeneratorDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 10) {
                              FormulaFxDlgFragment dialogFxFragment = FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(),
                                  columnValue.getColumnConfig(), columnValue, 0,
                                  columnValue.getFormula() != null ? columnValue.getFormula() : columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.setDissmissListener(new FormulaFxDlgFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(FormulaFxDlgFragment fragment) {
                                  deselectAllStudentGroupRow();
                                }
                              });
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 11) {
                              FormulaFxDlgFragment dialogFxFragment = FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(),
                                  columnValue.getColumnConfig(), columnValue, 2,
                                  columnValue.getFormula() != null ? columnValue.getFormula() : columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.setDissmissListener(new FormulaFxDlgFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(FormulaFxDlgFragment fragment) {
                                  deselectAllStudentGroupRow();
                                }
                              });
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 14) {
                              FormulaFxDlgFragment dialogFxFragment = FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(),
                                  columnValue.getColumnConfig(), columnValue, 3,
                                  columnValue.getFormula() != null ? columnValue.getFormula() : columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.setDissmissListener(new FormulaFxDlgFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(FormulaFxDlgFragment fragment) {
                                  deselectAllStudentGroupRow();
                                }
                              });
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }  else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 13) {
                              FormulaFxDlgFragment dialogFxFragment = FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(),
                                  columnValue.getColumnConfig(), columnValue, 5,
                                  columnValue.getFormula() != null ? columnValue.getFormula() : columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.setDissmissListener(new FormulaFxDlgFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(FormulaFxDlgFragment fragment) {
                                  deselectAllStudentGroupRow();
                                }
                              });
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }  else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 12) {
                              FormulaFxDlgFragment dialogFxFragment = FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(),
                                  columnValue.getColumnConfig(), columnValue, 4,
                                  columnValue.getFormula() != null ? columnValue.getFormula() : columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.setDissmissListener(new FormulaFxDlgFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(FormulaFxDlgFragment fragment) {
                                  deselectAllStudentGroupRow();
                                }
                              });
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }

                            break;
                        }
                      }
                    };
                    new CustomAlertDialog(mFragment, dialogClickListener).showConfirmDialogCustom(mContext.getString(R.string.alert),
                        mContext.getString(R.string.group_formulaGenerator_question),
                        mContext.getString(R.string.group_formulaGenerator_column),
                        mContext.getString(R.string.group_formulaGenerator_student));
                  } else {
                    //Show formula generator dialog fragment
                    if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 1) {
                      FormulaGeneratorDlgFragment formulaGeneratorDlgFragment = FormulaGeneratorDlgFragment.newInstance(columnValue.getColumnConfig());
                      formulaGeneratorDlgFragment.setShowsDialog(true);
                      formulaGeneratorDlgFragment.setTargetFragment(mFragment,
                          25);
                      formulaGeneratorDlgFragment.show(mFragment.getFragmentManager(),
                          "FormulaGeneratorDlgFragment");
                    } else if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 10) {
                      DialogFragment dialogFxFragment =
                          FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                              0,columnValue.getColumnConfig().getFormula());
                      dialogFxFragment.setShowsDialog(true);
                      dialogFxFragment.setTargetFragment(mFragment, 62);
                      dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

                    }
                    else if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 11) {
                      DialogFragment dialogFxFragment =
                          FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                              2,columnValue.getColumnConfig().getFormula());
                      dialogFxFragment.setShowsDialog(true);
                      dialogFxFragment.setTargetFragment(mFragment, 62);
                      dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                    } else if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 14) {
                      DialogFragment dialogFxFragment =
                          FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                              3,columnValue.getColumnConfig().getFormula());
                      dialogFxFragment.setShowsDialog(true);
                      dialogFxFragment.setTargetFragment(mFragment, 62);
                      dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                    }  else if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 13) {
                      DialogFragment dialogFxFragment =
                          FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                              5,columnValue.getColumnConfig().getFormula());
                      dialogFxFragment.setShowsDialog(true);
                      dialogFxFragment.setTargetFragment(mFragment, 62);
                      dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                    }  else if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 12) {
                      DialogFragment dialogFxFragment =
                          FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                              4,columnValue.getColumnConfig().getFormula());
                      dialogFxFragment.setShowsDialog(true);
                      dialogFxFragment.setTargetFragment(mFragment, 62);
                      dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                    }
                  }
                } else {
                  // The mark type decides the editor. Types 1 and 3 use the picker; 2 and 5 use
                  // the open editor; 4 uses the picker on attendance tabs and the icon picker
                  // elsewhere; 6 uses the positive/negative editor. Other types open nothing. A
                  // rubric is considered only when the column has no mark type.
                  if (columnValue.getColumnConfig().getMarkType() != null) {
                    switch (columnValue.getColumnConfig().getMarkType().getType()) {
                      case 1:
                      case 3:
                        openMarkTypePickerTypeDlgFragment(columnValue, false);
                        break;
                      case 2:
                      case 5:
                        openMarkTypeOpenTypeDlgFragment(columnValue, false);
                        break;
                      case 4:
                        // Assistance tab always has dots
                        if (columnValue.getColumnConfig().getTab().isAssistance()) {
                          openMarkTypePickerTypeDlgFragment(columnValue, false);
                        } else {
                          openIconPickerDlgFragment(columnValue, false);
                        }
                        break;
                      case 6:
                        openMarkTypePosNegTypeDlgFragment(columnValue, false);
                        break;
                    }
                  } else if (columnValue.getColumnConfig().getRubric() != null) {
                    openRubricMarkerDlgFragment(columnValue, false);
                  }
                }
              }
            } else {
              // Values of edQuizz columns are never edited from the grid. The user gets a warning
              // instead.
              new CustomAlertDialog(mFragment, null).showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.columnValue_edquizz_blocked));
            }
          }
        }
      } else {
        // A null tag means the tapped cell holds no value. In that case the only effect is the
        // starter-limit notice, shown when 150 or more non-attendance columns exist.
        if (loginManager.userIsStarter() && ColumnConfig.getNonAssistColumnConfigCount(mDaoSession) >= 150) {
          // starter users can not change that
          StarterLimitationsHelper.showStarterLimitation(mFragment.getFragmentManager(),
              1, mContext);
        }
      }
    }
  };

  public View.OnCreateContextMenuListener columnCellOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // context menu
      ColumnValue columnValue = (ColumnValue) v.getTag();
      // Check for null objects
      if (columnValue != null) {
        // The row of the pressed value stays selected while the menu is built.
        selectStudentGroupRow(columnValue);
        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_columnvalue, menu);
        DynamicContextualMenuHelper.newInstance(mFragment, menu, columnValue);
      }
    }
  };

  public DebouncedOnClickListener importStudentListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Import students click listener
      DialogFragment studentImportDlgFragment = StudentImportDlgFragment.newInstance(mGroup);
      studentImportDlgFragment.setShowsDialog(true);
      studentImportDlgFragment.setTargetFragment(mFragment,
          21);
      studentImportDlgFragment.show(mFragment.getFragmentManager(),
          "StudentImportDlgFragment");
    }
  };

  public DebouncedOnClickListener addColumnListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {

      // deselect inner grid
      deselectAllStudentGroupRow();
      // A disabled group ignores the add-column button.
      if (mGroup.isEnabled()) {
        // Only a tab that is stored in the database can receive new columns.
        if (mTab != null && mTab.isAttachedInDAO()) {
          // Resetting before the size check makes the count reflect the stored columns rather than
          // a cached list.
          mTab.resetColumnConfigList();
          // The limit is read once when the controller is built. Example: with a limit of 100, a
          // tab holding 100 columns shows the message and gets no new column.
          if (mTab.getColumnConfigList().size() >= MAX_NUMBER_OF_COLUMNS) {
            //Too many columns
            new CustomAlertDialog(mFragment, null).showMessageDialog(
                mContext.getString(R.string.group_details_max_columns));
          } else {
            // Assistance Tabs
            if (mTab.isAssistance()) {
              ColumnConfig previousColumnConfig = null;
              ArrayList<ColumnConfig> allColumnConfigList = null;

              boolean filterApplied = false;
              boolean showComunicatLink = false;
              // The previous column is the template for the new attendance column. It is null on
              // an empty tab. With both filter dates set, it is the last filtered attendance
              // column, falling back to the last column of the tab when the filter matches
              // nothing. Without a complete filter, it is the last column of the tab.
              if (mTab.getColumnConfigList().size() > 0) {
                if (mTab.getFilterStartDate() != null && mTab.getFilterEndDate() != null) {
                  filterApplied = true;
                  allColumnConfigList = mTab.getFilteredAttendanceColumnConfigList();
                  if (allColumnConfigList != null && allColumnConfigList.size() > 0) {
                    previousColumnConfig =
                        Iterables.getLast(allColumnConfigList);
                  } else {
                    previousColumnConfig =
                        Iterables.getLast(mTab.getColumnConfigList());
                  }
                  //check if today is in the filter
                  Date today = Calendar.getInstance().getTime();
                  // The bounds are inclusive, and the comparison uses the current time of day as
                  // well as the date. Only a time strictly before the start or after the end
                  // counts as outside the filter.
                  if (today.compareTo(mTab.getFilterStartDate()) < 0 || today
                          .compareTo(mTab.getFilterEndDate()) > 0) {
                    //today is out of the filter, so the new column will not be visible
                    showComunicatLink = true;
                  }

                } else {
                  previousColumnConfig =
                      Iterables.getLast(mTab.getColumnConfigList());
                }
              }
              // Without an attendance mark type no column is created. The out-of-filter notice and
              // the list reset below still run.
              MarkType assistanceMarkType = mGroup.getAttendanceMarkType();
              if (assistanceMarkType != null) {
                ColumnConfig newAssistanceColumnConfig =
                    ColumnConfig
                        .createAssistanceColumnConfig(mContext, mTab,
                            previousColumnConfig,
                            assistanceMarkType, mFilteredStudentGroupList);
                // create/save changelog
                ((GroupDetailsFragment) mFragment).addCommand(
                    0, null, null,
                    newAssistanceColumnConfig.getId().toString());
                // clean tab list (should reflect new column)
                mTab.resetColumnConfigList();
                // add new column to the columns list
                addNewColumnConfig(newAssistanceColumnConfig);
                //checks pending edvoice to handle
                PendingEdvoiceNotificationService pendingEdvoiceNotificationService =
                    new PendingEdvoiceNotificationService(mContext);
                pendingEdvoiceNotificationService
                    .handleSaveColumnConfigNotification(newAssistanceColumnConfig);
                // With a date filter active, the column lists are rebuilt so the new column
                // appears or not according to the filter, keeping the scroll position.
                if (filterApplied) {
                  refreshColumnConfigsAndRestorePosition();
                }
              }
              // The new column was saved but falls outside the date filter. This message explains
              // why it does not appear.
              if (showComunicatLink) {
                showCustomAlertDialog(
                    mContext.getString(R.string.attendance_notVisibleByFilter));
              }
              // clean tab list (should reflect new column)
              mTab.resetColumnConfigList();
            } else {
              // Attendance tabs skip this check. Every other tab type is blocked for starter users
              // at 150 or more non-attendance columns.
              if (loginManager.userIsStarter()
                  && ColumnConfig.getNonAssistColumnConfigCount(mDaoSession)
                  >= 150) {
                StarterLimitationsHelper.showStarterLimitation(
                    mFragment.getFragmentManager(),
                    1,
                    mContext);
              } else {

                // Quick Tabs
                if (mTab.isQuick() && mTab.getColumnConfigList().size() > 0) {
                  List<ColumnConfig> allColumnConfigList =
                      mTab.getAllColumnConfigListIgnoringChildrenOnFolds(showHiddenColumns);
                  // clean tab list (should reflect new column)
                  mTab.resetColumnConfigList();
                  ColumnConfig lastColumnConfig =
                      !allColumnConfigList.isEmpty() ? Iterables
                          .getLast(allColumnConfigList) : null;
                  if (lastColumnConfig != null) {

                    ColumnConfig newQuickColumnConfig =
                        ColumnConfig
                            .createQuickColumnConfig(mContext,
                                lastColumnConfig, mFilteredStudentGroupList);
                    // create/save changelog
                    ((GroupDetailsFragment) mFragment).addCommand(
                        0, null, null,
                        newQuickColumnConfig.getId().toString());
                    // clean tab list (should reflect new column)
                    mTab.resetColumnConfigList();
                    // add new column to the columns list
                    addNewColumnConfig(newQuickColumnConfig);
                    // Update header values/refresh
                    onRefreshHeader();
                    // A calculated copy needs its values recalculated before it shows correct
                    // marks.
                    if (newQuickColumnConfig.isCalculatedFormulaColumn()) {
                      newQuickColumnConfig.updateColumnValuesForcingRecalculation();
                    }
                    // update columnvalues of columns depending on the new column (recursively)
                    if (newQuickColumnConfig.getColumnConfigSkillList().size() > 0 ||
                        newQuickColumnConfig.getColumnConfigStandardList().size() > 0) {
                      newQuickColumnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                    }
                    //checks pending edvoice to handle
                    PendingEdvoiceNotificationService pendingEdvoiceNotificationService =
                        new PendingEdvoiceNotificationService(mContext);
                    pendingEdvoiceNotificationService
                        .handleSaveColumnConfigNotification(newQuickColumnConfig);
                  }
                }
                // Standards Tabs
                else if (mTab.getType() != null && mTab.getType()
                    .intValue() == 3) {
                  // Show StandardSkillGroupDlgFragment dialog to get the markType
                  DialogFragment standardSkillGroupDlgFragment =
                      StandardSkillGroupDlgFragment.newInstance(
                          1,
                          mGroup);
                  standardSkillGroupDlgFragment.setShowsDialog(true);
                  standardSkillGroupDlgFragment.setTargetFragment(mFragment,
                      137);
                  standardSkillGroupDlgFragment.show(mFragment.getFragmentManager(),
                      "SubHeaderColumnDlgFragment");
                  // Skills Tabs
                } else if (mTab.getType() != null && mTab.getType().intValue() == 2) {
                  // Show StandardSkillGroupDlgFragment dialog to get the markType
                  DialogFragment standardSkillGroupDlgFragment =
                      StandardSkillGroupDlgFragment.newInstance(
                          0,
                          mGroup);
                  standardSkillGroupDlgFragment.setShowsDialog(true);
                  standardSkillGroupDlgFragment.setTargetFragment(mFragment,
                      136);
                  standardSkillGroupDlgFragment.show(mFragment.getFragmentManager(),
                      "SubHeaderColumnDlgFragment");
                  // Specific Skills Tabs
                } else if (mTab.getType() != null && mTab.getType()
                    .intValue() == 4) {
                  // Show StandardSkillGroupDlgFragment dialog to get the markType
                  DialogFragment standardSkillGroupDlgFragment =
                      StandardSkillGroupDlgFragment.newInstance(
                          2,
                          mGroup);
                  standardSkillGroupDlgFragment.setShowsDialog(true);
                  standardSkillGroupDlgFragment.setTargetFragment(mFragment,
                      136);
                  standardSkillGroupDlgFragment.show(mFragment.getFragmentManager(),
                      "SubHeaderColumnDlgFragment");
                } else {
                  // Add column view on Empty Tab //
                  DialogFragment columnDlgFragment =
                      ColumnConfigDlgFragment.newInstance(mTab, mFilteredStudentGroupList, null);
                  columnDlgFragment.setShowsDialog(true);
                  columnDlgFragment.setTargetFragment(mFragment,
                      3);
                  columnDlgFragment.show(mFragment.getFragmentManager(), "addColumnDlgFragment");
                }
                // clean tab list (should reflect new column)
                mTab.resetColumnConfigList();
              }
            }
          }
        }
      }
    }
  };

  public DebouncedOnClickListener columnCellAttendanceSummaryOnClickListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      StudentGroup studentGroup = (StudentGroup) v.getTag();

      // The attendance summary sits after every column, so its column index equals the column
      // count. Example: with 8 columns the summary is at index 8.
      int columnPosition = mAllColumnConfigList.size();
      // The row index comes from the filtered list, since that is the list the grid shows.
      int rowPosition = getFilteredStudentGroupListPosition(studentGroup);

      // deselect inner grid
      deselectAllStudentGroupRow();
      // select studentGroup row again
      selectStudentGroupRow(rowPosition, columnPosition, true);

      AttendanceSummaryDlgFragment attendanceSummaryDlgFragment =
          AttendanceSummaryDlgFragment.newInstance(studentGroup, mTab.getFilterStartDate(),
              mTab.getFilterEndDate());
      attendanceSummaryDlgFragment.setShowsDialog(true);
      attendanceSummaryDlgFragment.setTargetFragment(mFragment,
          126);
      attendanceSummaryDlgFragment
          .setDissmissListener(new AttendanceSummaryDlgFragment.OnDismissListener() {
            @Override
            public void onDismiss(AttendanceSummaryDlgFragment dialogInterface) {
              // deselect inner grid
              deselectAllStudentGroupRow();
            }
          });
      attendanceSummaryDlgFragment.show(mFragment.getFragmentManager(),
          "AttendanceSummaryDlgFragment");
    }
  };

  public DebouncedOnClickListener addStudentListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Add student click listener
      if (mGroup.isEnabled()) {
        // A result of 0 means a student may be added. Any other result shows the limit warning,
        // with 150 filled into the message.
        if (mGroup.canAddStudents(null, 0) == 0) {
          final DialogFragment studentDlgFragment = StudentDlgFragment.newInstance(mGroup);
          studentDlgFragment.setShowsDialog(true);
          studentDlgFragment.setTargetFragment(mFragment,
              2);
          studentDlgFragment.show(mFragment.getFragmentManager(), "addStudentDlgFragment");
        } else {
          // Show message Dialog
          new CustomAlertDialog(mFragment, null).showWarningDialog(
              mContext.getResources().getString(R.string.alert),
              String.format(mContext.getString(R.string.groupbase_view_students_max_reached),
                  150));
        }
      }
    }
  };

  // Click row
  public DebouncedOnClickListener columnGroupSkillOnClickListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // GroupSkill click
      GroupSkill groupSkill = (GroupSkill) v.getTag();
      // Check for null objects (clicked on empty row??)
      if (groupSkill != null && groupSkill.getSkill() != null) {
        selectColumnConfig(groupSkill.getColumnConfig());
        // Show dialog at this position
        DialogFragment contextualStandardsSkillsDlgFragment =
            ContextualStandardsSkillsDlgFragment
                .newInstance(mGroup, groupSkill,
                    Helper.getViewCenterPositionOnScreen(v), deselectColumnsRunnable);
        contextualStandardsSkillsDlgFragment.setShowsDialog(true);
        contextualStandardsSkillsDlgFragment.setTargetFragment(mFragment,
            27);
        contextualStandardsSkillsDlgFragment
            .show(mFragment.getFragmentManager(), "ContextualStandardsSkillsDlgFragment");
      }
    }
  };

  //                                                  LONG CLIC
  public View.OnCreateContextMenuListener columnGroupSkillOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // GroupSkill contextual menu
      GroupSkill groupSkill = (GroupSkill) v.getTag();
      // Check for null objects (clicked on empty row?)
      if (groupSkill != null) {
        selectColumnConfig(groupSkill.getColumnConfig());

        //SHOW LONG MENU FOR SKILL
        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_standard_skill, menu);
        DynamicContextualMenuHelper.newInstance(mFragment, menu, groupSkill);
      }
    }
  };

  public DebouncedOnClickListener columnGroupStandardOnClickListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // GroupStandard click
      GroupStandard groupStandard = (GroupStandard) v.getTag();
      // Check for null objects (clicked on empty row?)
      if (groupStandard != null && groupStandard.getStandard() != null) {
        selectColumnConfig(groupStandard.getColumnConfig());
        // Show dialog at this position
        DialogFragment contextualStandardsSkillsDlgFragment =
            ContextualStandardsSkillsDlgFragment
                .newInstance(mGroup, groupStandard,
                    Helper.getViewCenterPositionOnScreen(v), deselectColumnsRunnable);
        contextualStandardsSkillsDlgFragment.setShowsDialog(true);
        contextualStandardsSkillsDlgFragment.setTargetFragment(mFragment,
            27);
        contextualStandardsSkillsDlgFragment
            .show(mFragment.getFragmentManager(), "ContextualStandardsSkillsDlgFragment");
      }
    }
  };
  //                                                LONG CLIC
  public View.OnCreateContextMenuListener columnGroupStandardOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // context menu
      GroupStandard groupStandard = (GroupStandard) v.getTag();
      // Check for null objects (clicked on empty row??)
      if (groupStandard !=null) {
        selectColumnConfig(groupStandard.getColumnConfig());

        //SHOW LONG MENU FOR STANDARD
        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_standard_skill, menu);

        DynamicContextualMenuHelper.newInstance(mFragment, menu, groupStandard);
      }

    }
  };

  public DebouncedOnClickListener columnTitleStandardSkillAverageOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
    }
  };

  //LONG CLICK
  public View.OnCreateContextMenuListener columnTitleStandardSkillAverageOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // context menu
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      // Check for null objects (clicked on empty row??)
      if (columnConfig != null) {

        setAverageColumn(columnConfig);

        selectAverageColumn();

        // The last grid column is read only after the average column is set and selected. The menu
        // helpers receive those values.
        ArrayList<ColumnValue> columnValues = gridLayoutColumns.getLastColumn();

        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_standard_skill, menu);

        // Only standards, skills and specific skills tabs get the dynamic menu entries. Other tab
        // types get the inflated menu as it is.
        if (mTab.isStandardsTab()) {
          DynamicContextualMenuHelper.newInstanceForStandardsAverage(mFragment, menu, mGroup, columnValues);
        } else if (mTab.isSkillsTab() || mTab.isSpecificSkillsTab()) {
          DynamicContextualMenuHelper.newInstanceForSkillAverage(mFragment, menu, mGroup, columnValues);
        }
      }
    }
  };

  //SHORT CLIC
  public DebouncedOnClickListener columnStandardOnClickListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Column click listener (launch standards config dialog)
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      //check if there are standards, so we avoid column editing and report the action
      if (!(mGroup.getGroupStandardList() != null && mGroup.getGroupStandardList().size() > 0)) {
        if (onEmptyGroupStandardsCallback != null) {
          onEmptyGroupStandardsCallback.run();
        }
        return;
      }
      // Mark type 2 columns cannot take linked standards or skills, so an alert replaces the
      // dialog.
      if (columnConfig.getMarkType() != null && columnConfig.getMarkType().getType().intValue() == 2) {
        // show alert
        showCustomAlertDialog(mContext.getString(R.string.columnConfig_error_linkingSkillsToATextColumnConfig));
      } else {
        // Prevent multiple click on the cell
        if (mFragment.getFragmentManager().findFragmentByTag("StandardSkillColumnConfigDlgFragment") == null) {
          selectColumnConfig(columnConfig);
          DialogFragment standardSkillColumnConfigDlgFragment =
              StandardSkillColumnConfigDlgFragment.newInstance(1, mGroup, columnConfig,
                  Boolean.valueOf(mGroup.isReadOnly()), Boolean.valueOf(false), deselectColumnsRunnable);
          standardSkillColumnConfigDlgFragment.setShowsDialog(true);
          standardSkillColumnConfigDlgFragment.setTargetFragment(mFragment, 137);
          standardSkillColumnConfigDlgFragment.show(mFragment.getFragmentManager(),
              "StandardSkillColumnConfigDlgFragment");
        }
      }
    }
  };

  public View.OnCreateContextMenuListener columnStandardOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      // Check for null objects (clicked on empty column?)
      if (columnConfig != null && columnConfig.getColumnConfigStandardList() != null && columnConfig.getColumnConfigStandardList().size() > 0 &&
          columnConfig.getDisplayableColumnConfigStandards().size() > 0) {
        selectColumnConfig(columnConfig);
        // Show dialog at this position
        DialogFragment contextualStandardsSkillsDlgFragment =
            ContextualStandardsSkillsDlgFragment.newInstance(mGroup, columnConfig,
                ContextualStandardsSkillsDlgFragment.TYPE_CONTEXTUAL_COLUMNCONFIG_STANDARD,
                Helper.getViewCenterPositionOnScreen(v), deselectColumnsRunnable);
        contextualStandardsSkillsDlgFragment.setShowsDialog(true);
        contextualStandardsSkillsDlgFragment.setTargetFragment(mFragment,
            27);
        contextualStandardsSkillsDlgFragment.show(mFragment.getFragmentManager(),
            "ContextualStandardsSkillsDlgFragment");

      }
    }
  };

  public DebouncedOnClickListener columnSkillOnClickListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Column click listener (launch skills config dialog)
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      //check if there are skills, so we avoid column editing and report the action
      if (!(mGroup.getGroupSkillList() != null && mGroup.getGroupSkillList().size() > 0)) {
        if (onEmptyGroupSkillsCallback != null) {
          onEmptyGroupSkillsCallback.run();
        }
        return;
      }
      //check if skills can be linked to the column
      if (columnConfig.getMarkType() != null && columnConfig.getMarkType().getType().intValue() == 2) {
        // show alert
        showCustomAlertDialog(mContext.getString(R.string.columnConfig_error_linkingSkillsToATextColumnConfig));
      } else {
        // Prevent multiple click on the cell
        if (mFragment.getFragmentManager().findFragmentByTag("StandardSkillColumnConfigDlgFragment") == null) {
          selectColumnConfig(columnConfig);
          DialogFragment standardSkillColumnConfigDlgFragment =
              StandardSkillColumnConfigDlgFragment.newInstance(0, mGroup, columnConfig,
                  Boolean.valueOf(mGroup.isReadOnly()), Boolean.valueOf(false), deselectColumnsRunnable);
          standardSkillColumnConfigDlgFragment.setShowsDialog(true);
          standardSkillColumnConfigDlgFragment.setTargetFragment(mFragment, 136);
          standardSkillColumnConfigDlgFragment.show(mFragment.getFragmentManager(),
              "StandardSkillColumnConfigDlgFragment");
        }
      }

    }
  };

  //                                     LONG CLIC
  public View.OnCreateContextMenuListener columnSkillOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // context menu
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      // Check for null objects (clicked on empty column?)
      if (columnConfig != null && columnConfig.getDisplayableColumnConfigSkills().size() > 0) {

        selectColumnConfig(columnConfig);

        // Show dialog at this position
        DialogFragment contextualStandardsSkillsDlgFragment =
            ContextualStandardsSkillsDlgFragment
                .newInstance(mGroup, columnConfig,
                    ContextualStandardsSkillsDlgFragment.TYPE_CONTEXTUAL_COLUMNCONFIG_SKILL,
                    Helper.getViewCenterPositionOnScreen(v), deselectColumnsRunnable);
        contextualStandardsSkillsDlgFragment.setShowsDialog(true);
        contextualStandardsSkillsDlgFragment.setTargetFragment(mFragment,
            27);
        contextualStandardsSkillsDlgFragment
            .show(mFragment.getFragmentManager(), "ContextualStandardsSkillsDlgFragment");

      }
    }
  };

  //COLUMN HEADER
  public View.OnCreateContextMenuListener columnTitleOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // context menu
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      // Check for null objects (clicked on empty row??)
      if (columnConfig != null) {

        selectColumnConfig(columnConfig);

        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_columnconfig, menu);
        DynamicContextualMenuHelper.newInstance(mFragment, menu, columnConfig);

      }
    }
  };

  //Header group column
  public DebouncedOnClickListener columnTitleOnClickListener = new DebouncedOnClickListener(999) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Column Click click listener (launch edit columnDlgFragment)

      ColumnConfig columnConfig = (ColumnConfig) v.getTag();

      selectColumnConfig(columnConfig);

      // Open dialog
      DialogFragment columnConfigDlgFragment =
          ColumnConfigDlgFragment.newInstance(mTab, columnConfig);
      columnConfigDlgFragment.setShowsDialog(true);
      columnConfigDlgFragment.setTargetFragment(mFragment,
          3);
      columnConfigDlgFragment.show(mFragment.getFragmentManager(), "ColumnConfigDlgFragment");
    }
  };

  DebouncedOnClickListener categoryColumnOnClickListener = new DebouncedOnClickListener(
      Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Column Click click listener (launch add column dialog)
      ColumnConfig columnConfigCategory = ((ColumnConfig)v.getTag());
      // A missing column ends the click with no selection change.
      if (columnConfigCategory == null) {
        return;
      }
      if (columnConfigCategory.isCategoryColumn()) {

        selectColumnConfig(columnConfigCategory);

        // The limit is read again here and checked against the category's own tab, not against
        // mTab.
        int columnLimit = ColumnConfig.getGridMaxColumns();
        if (columnConfigCategory.getTab().getColumnConfigList().size() >= columnLimit){
          // column limit reached
          new CustomAlertDialog(mFragment, null).showMessageDialog(
              mContext.getString(R.string.group_details_max_columns));
        } else {
          // Add Column dialog
          DialogFragment columnDlgFragment =
              ColumnConfigDlgFragment.newInstance(columnConfigCategory, true);
          columnDlgFragment.setShowsDialog(true);
          columnDlgFragment.setTargetFragment(mFragment,
              4);
          // This dialog is shown through the activity's fragment manager, while the others in this
          // class use the fragment's manager. The result is still targeted at mFragment with
          // request code 4.
          columnDlgFragment.show(mFragment.requireActivity().getSupportFragmentManager(),
              "ColumnConfigDlgFragment");
        }
      }
    }
  };

  DebouncedOnClickListener innerCategoryColumnOnClickListener = new DebouncedOnClickListener(
      Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

    @Override
    public void onDebouncedClick(View view) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      ColumnConfig columnConfig = (ColumnConfig) view.getTag();
      // add contextual menu
      view.setOnCreateContextMenuListener(innerCategoryColumnOnCreateContextMenuListener);
      // -- show context menu
      if (!(columnConfig.isCategoryColumn())) {
        return;
      }
      // Showing a context menu at given coordinates needs API 24. Older versions use the default
      // position. The column width and header height are truncated to int before conversion.
      if (Build.VERSION.SDK_INT >= 24) {
        view.showContextMenu(Helper.convertFakePixelsToFakeDp(mContext.getResources(), (int)columnConfig.getWidth().doubleValue()),
            Helper.convertFakePixelsToFakeDp(mContext.getResources(), (int)columnConfig.getTab().getHeaderHeight().doubleValue()) );
      } else {
        view.showContextMenu();
      }
    }
  };

  public View.OnCreateContextMenuListener innerCategoryColumnOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // context menu
      ColumnConfig columnConfig = (ColumnConfig)v.getTag();
      if (columnConfig != null) {
        selectColumnConfig(columnConfig);
        //show contextual menu for categories
        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_columnconfig, menu);
        DynamicContextualMenuHelper.newInstanceForCategory(mFragment, menu, columnConfig);
      }
    }
  };

  DebouncedOnClickListener innerFormulaOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View view) {
      // deselect inner grid
      deselectAllStudentGroupRow();

      ColumnConfig columnConfig = (ColumnConfig)view.getTag();
      // Non-calculated columns are only selected; no editor opens.
      if (columnConfig != null) {
        selectColumnConfig(columnConfig);
        if (columnConfig.isCalculated()) {

          LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
          DaoSession daoSession =
              ((AppCommons) mContext.getApplicationContext())
                  .getDaoSession();
          // The same starter rule as for grid cells applies: blocked above 150 non-attendance
          // columns. Non-calculated columns only get selected.
          if (loginManager.userIsStarter() &&
              ColumnConfig.getNonAssistColumnConfigCount(daoSession) > 150) {
            // Si la versió de l'usuari és starter no pot seguir.
            StarterLimitationsHelper
                .showStarterLimitation(mFragment.getFragmentManager(),
                    1, mContext);
          }
          else {
            // Calculated columns
            if (columnConfig.getVirtualMarkTypeType() == 1) {

              FormulaGeneratorDlgFragment formulaGeneratorDlgFragment = FormulaGeneratorDlgFragment
                  .newInstance(columnConfig);
              formulaGeneratorDlgFragment.setShowsDialog(true);
              formulaGeneratorDlgFragment.setTargetFragment(mFragment,
                  25);
              formulaGeneratorDlgFragment
                  .show(mFragment.getFragmentManager(), "FormulaGeneratorDlgFragment");

            } else if (columnConfig.getVirtualMarkTypeType() == 10) {

              DialogFragment dialogFxFragment =
                  FormulaFxDlgFragment.newInstance(columnConfig.getTab().getGroup(),
                      columnConfig,null,
                      0, columnConfig.getFormula());
              dialogFxFragment.setShowsDialog(true);
              dialogFxFragment.setTargetFragment(mFragment,
                  62);
              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

            } else if (columnConfig.getVirtualMarkTypeType() == 11) {
              DialogFragment dialogFxFragment =
                  FormulaFxDlgFragment.newInstance(columnConfig.getTab().getGroup(),
                      columnConfig,null,
                      2, columnConfig.getFormula());
              dialogFxFragment.setShowsDialog(true);
              dialogFxFragment.setTargetFragment(mFragment,
                  62);
              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

            }
            else if (columnConfig.getVirtualMarkTypeType() == 14) {
              DialogFragment dialogFxFragment =
                  FormulaFxDlgFragment.newInstance(columnConfig.getTab().getGroup(),
                      columnConfig,null,
                      3, columnConfig.getFormula());
              dialogFxFragment.setShowsDialog(true);
              dialogFxFragment.setTargetFragment(mFragment,
                  62);
              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

            }
            else if (columnConfig.getVirtualMarkTypeType() == 13) {
              DialogFragment dialogFxFragment =
                  FormulaFxDlgFragment.newInstance(columnConfig.getTab().getGroup(),
                      columnConfig,null,
                      5, columnConfig.getFormula());
              dialogFxFragment.setShowsDialog(true);
              dialogFxFragment.setTargetFragment(mFragment,
                  62);
              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

            }
            else if (columnConfig.getVirtualMarkTypeType() == 12) {
              DialogFragment dialogFxFragment =
                  FormulaFxDlgFragment.newInstance(columnConfig.getTab().getGroup(),
                      columnConfig,null,
                      4, columnConfig.getFormula());
              dialogFxFragment.setShowsDialog(true);
              dialogFxFragment.setTargetFragment(mFragment,
                  62);
              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

            }

          }

        }
      }
    }
  };

  //listener for activity columns
  DebouncedOnClickListener activityOnClickListener =
      new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
        @Override
        public void onDebouncedClick(View view) {
          // deselect inner grid
          deselectAllStudentGroupRow();

          final ColumnConfig columnConfig = (ColumnConfig)view.getTag();
          if (columnConfig != null) {
            selectColumnConfig(columnConfig);

            // Only columns linked to a planning activity open the preview. The planning is reached
            // through the activity's section.
            if (columnConfig.getPlanningSectionActivity() != null) {
              PlanningPreviewDlgFragment
                  .newInstance(columnConfig.getPlanningSectionActivity()
                          .getPlanningSection()
                          .getPlanning(), true, deselectColumnsRunnable)
                  .show(mFragment.getFragmentManager(), "PlanningPreviewDlgFragment");
            }

          }
        }
      };
}
