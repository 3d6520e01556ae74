package com.melsavik.controllers;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.dialog.ColumnConfigDlgFragment;
import com.melsavik.dialog.PictureImportGroupPictureDlgFragment;
import com.melsavik.dialog.StudentImportExcelDlgFragment;
import com.melsavik.dialog.StudentImportQuickDlgFragment;
import com.melsavik.dialog.standardskill.StandardSkillAssociatedColumnsConfigDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.CommandStackManager;
import com.melsavik.helper.PendingEdvoiceNotificationService;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricMarkDao;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Holds the grid and scroll view for one Tab of a Group. It applies the results of dialogs opened
 * from it to the grid and records undo commands for them.
 */
public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {

    @BindView(R.id.gridlayout_columns)
    GridTwoDimensionalValueCellView gridLayoutColumns;
    @BindView(R.id.scrollview)
    ScrollView scrollView;
    private Group mGroup;
    private Tab mTab;
    /**
     * Every branch that records an undo command casts this to GroupDetailsFragment, so it must be
     * one. Dialogs opened here use it as their target fragment and take its FragmentManager.
     */
    private Fragment mFragment;
    private final ArrayList<ColumnConfig> mAllColumnConfigList;
    private int mGroupRowHeight;
    /**
     * The bulk edit (request 220) changes only cells whose student group is in this list. The list
     * is also passed to every cell redraw.
     */
    private ArrayList<StudentGroup> mFilteredStudentGroupList;
    private final Runnable deselectColumnsRunnable;
    private final Context mContext;
    private final DaoSession mDaoSession;

    /**
     * Dispatches a dialog result by the request code it was started with and returns whether it
     * was consumed. Most codes read data.getExtras() without a null check, so for those codes the
     * Intent and its extras must be present. Cases that open another dialog target the same
     * fragment with a request code that comes back here.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // Reset at the start of every request code, including ones that end up unhandled.
        mTab.resetColumnConfigList();
        boolean handled;
        String msg;

        Gson gson = ShareStructureHelper.gson;
        // The application context must be an AppCommons.
        CommandStackManager commandStackManager = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager();

        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    mGroup.resetStudentGroupList();

                    // Crashlytics breadcrumbs are sent only outside development mode. They never
                    // affect what is handled.
                    if (!Constants.DEVELOPMENT_MODE) {
                        msg = "STUDENT_DIALOG_FRAGMENT";
                        FirebaseCrashlytics.getInstance().log(msg);
                    }

                    refreshStudentsAndReloadColumnConfigs();

                    // Posted so the scroll runs after the current message, once the reloaded rows
                    // are in the layout. The view then ends at the bottom of the list.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                    // Commands 9 and 8 carry only the student group id, with no before/after maps.
                    // If both extras are present, both commands are recorded, deletion first.
                    if (data.getExtras().containsKey("DeletedStudentGroup")) {
                        StudentGroup studentGroup = (StudentGroup) data.getExtras().getSerializable("DeletedStudentGroup");
                        ((GroupDetailsFragment) mFragment).addCommand(9, null, null, studentGroup.getId().toString());
                    }

                    if (data.getExtras().containsKey("CreatedStudentGroup")) {
                        StudentGroup studentGroup = (StudentGroup) data.getExtras().getSerializable("CreatedStudentGroup");
                        ((GroupDetailsFragment) mFragment).addCommand(8, null, null, studentGroup.getId().toString());
                    }

                    handled = true;
                } else {
                    handled = false;
                }

                // Runs for OK and non-OK results alike.
                deselectAllStudentGroupRow();

                break;
            case 3:
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("ColumnConfig")) {
                        ColumnConfig columnConfig = (ColumnConfig) data.getExtras().get("ColumnConfig");

                        // Without an operation extra, the columns are reloaded and the change is
                        // inferred from ColumnConfigOriginal below.
                        if (data.getExtras().containsKey("operation")) {
                            // The -1 default cannot be reached after the containsKey check. Any
                            // code other than 0, 1 or 2 does nothing.
                            int operation = data.getExtras().getInt("operation", -1);

                            switch (operation) {
                                case 0:
                                    ColumnConfig parentColumnConfig = columnConfig.getParentColumnConfig();

                                    // Only a top-level column is added on its own. A column with a
                                    // parent triggers a full reload with the position restored.
                                    if (parentColumnConfig == null) {
                                        addNewColumnConfig(columnConfig);
                                    } else {
                                        refreshColumnConfigsAndRestorePosition();
                                    }

                                    PendingEdvoiceNotificationService pendingEdvoiceNotificationService = new PendingEdvoiceNotificationService(mContext);
                                    pendingEdvoiceNotificationService.handleSaveColumnConfigNotification(columnConfig);

                                    ((GroupDetailsFragment) mFragment).addCommand(0, null, null, columnConfig.getId().toString());
                                    break;
                                case 1:
                                    ColumnConfig oldColumnConfig = (ColumnConfig) data.getExtras().get("ColumnConfigOriginal");

                                    // Si s'ha canviat l'estat de visibilitat.
                                    if (columnConfig.isHidden() != oldColumnConfig.isHidden()) {
                                        // Showing or hiding a column changes the set of drawn
                                        // columns, so the whole grid is reloaded.
                                        refreshColumnConfigsAndRestorePosition();
                                    } else if (columnConfig.getDependentColumnConfigList().size() > 0) {
                                        // With dependent columns, the standards/skills columns are
                                        // refreshed when the column is linked to any GroupStandard
                                        // or GroupSkill. Otherwise the whole grid reloads.
                                        if (columnConfig.getGroupStandardList().size() > 0 || columnConfig.getGroupSkillList().size() > 0) {
                                            refreshStandardsSkillsColumns();
                                        } else {
                                            refreshColumnConfigsAndRestorePosition();
                                        }
                                    } else {
                                        // With no visibility change and no dependents, only this
                                        // column is redrawn.
                                        updateColumn(columnConfig);

                                        //TODO Perquè s'ha de refrescar la taula ??
                                        if (columnConfig.getTab() != null && columnConfig.getTab().isAssistance()) {
                                            // On an attendance tab the full reload happens only
                                            // when both filter dates are set. With one date
                                            // missing, the single-column update above is all that
                                            // runs.
                                            if (columnConfig.getTab().getFilterStartDate() != null && columnConfig.getTab().getFilterEndDate() != null) {
                                                refreshColumnConfigsAndRestorePosition();
                                            }
                                        } else if (columnConfig.getGroupStandardList().size() > 0 || columnConfig.getGroupSkillList().size() > 0) {
                                            refreshStandardsSkillsColumns();
                                        }
                                    }

                                    // The new side is built from the column's current values; the
                                    // old side uses the dialog's list as given. No command is
                                    // recorded when OldColumnValues is absent.
                                    if (data.getExtras().containsKey("OldColumnValues")) {
                                        List oldColumnValueList = (List) data.getExtras().getSerializable("OldColumnValues");
                                        List<Map> columnValueList = new ArrayList<>();
                                        for (ColumnValue columnValue : columnConfig.getColumnValueList()) {
                                            Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);
                                            columnValueList.add(columnValueMap);
                                        }
                                        Map<String, Object> oldColumnConfigMap = commandStackManager.parseForShareColumnConfig(gson, oldColumnConfig, oldColumnValueList);
                                        Map<String, Object> columnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfig, columnValueList);

                                        // An edit that leaves both maps equal records no command.
                                        if (!columnConfigsEquals(oldColumnConfigMap, columnConfigMap)) {
                                            ((GroupDetailsFragment) mFragment).addCommand(1, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                                        }
                                    }
                                    break;
                                case 2:
                                    refreshColumnConfigsAndRestorePosition();
                                    ((GroupDetailsFragment) mFragment).addCommand(2, null, null, columnConfig.getId().toString());
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // With no operation extra, the columns always reload. A null
                            // ColumnConfigOriginal is recorded as command 0, a non-null one as
                            // command 1 only if it differs, and a missing key records nothing.
                            refreshColumnConfigsAndRestorePosition();
                            if (data.getExtras().containsKey("ColumnConfigOriginal")) {
                                ColumnConfig oldColumnConfig = (ColumnConfig) data.getExtras().get("ColumnConfigOriginal");
                                if (oldColumnConfig != null) {
                                    // Values are passed as null, so only the column's own fields
                                    // are compared.
                                    Map<String, Object> oldColumnConfigMap = commandStackManager.parseForShareColumnConfig(gson, oldColumnConfig, null);
                                    Map<String, Object> columnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfig, null);
                                    if (!oldColumnConfigMap.equals(columnConfigMap)) {
                                        ((GroupDetailsFragment) mFragment).addCommand(1, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                                    }
                                } else {
                                    ((GroupDetailsFragment) mFragment).addCommand(0, null, null, columnConfig.getId().toString());
                                }
                            }
                        }

                        if (!Constants.DEVELOPMENT_MODE) {
                            msg = "COLUMN_CONFIG_DIALOG_FRAGMENT";
                            FirebaseCrashlytics.getInstance().log(msg);
                        }
                    }

                    handled = true;
                } else {
                    // On OK the selected rows are kept; only a non-OK result deselects them.
                    deselectAllStudentGroupRow();
                    handled = false;
                }

                break;
            case 20:
                if (resultCode == Activity.RESULT_OK) {
                    // The group's student list is reset before the returned student is looked up
                    // in it.
                    mGroup.resetStudentGroupList();

                    if (data.getExtras().containsKey("Student")) {
                        if (!Constants.DEVELOPMENT_MODE) {
                            msg = "UPDATE_STUDENT_DIALOG_FRAGMENT";
                            FirebaseCrashlytics.getInstance().log(msg);
                        }

                        Student student = (Student) data.getExtras().getSerializable("Student");

                        if (student != null) {
                            // The filtered list is refreshed before the student group is looked up
                            // and redrawn.
                            refreshFilteredStudentGroup(student);
                            StudentGroup studentGroup = student.getStudentGroupByGroup(mGroup);
                            updateStudentView(studentGroup);
                        }
                    }

                    // refreshAll set to true reloads all students and columns. False or absent
                    // keeps the single-row update.
                    if (data.getExtras().containsKey("refreshAll")) {
                        if (data.getExtras().getBoolean("refreshAll")) {
                            if (!Constants.DEVELOPMENT_MODE) {
                                msg = "DELETE_STUDENT_DIALOG_FRAGMENT";
                                FirebaseCrashlytics.getInstance().log(msg);
                            }

                            refreshStudentsAndReloadColumnConfigs();
                        }
                    }

                    if (data.getExtras().containsKey("DeletedStudentGroup")) {
                        StudentGroup studentGroup = (StudentGroup) data.getExtras().getSerializable("DeletedStudentGroup");
                        ((GroupDetailsFragment) mFragment).addCommand(9, null, null, studentGroup.getId().toString());
                    }

                    handled = true;
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();

                break;
            case 21:
                if (resultCode == Activity.RESULT_OK) {
                    // The first of quickImport, excelImport and groupPicture that is present wins.
                    // Each opens a follow-up dialog whose result comes back as request 117, 118 or
                    // 119. With none of them, the import has finished and the students are
                    // reloaded.
                    if (data.getExtras() != null && data.getExtras().containsKey("quickImport")) {
                        StudentImportQuickDlgFragment studentImportQuickDlgFragment = StudentImportQuickDlgFragment.newInstance(mGroup);
                        studentImportQuickDlgFragment.setTargetFragment(mFragment, 117);
                        studentImportQuickDlgFragment.show(mFragment.getFragmentManager(), "studentQuickImportQuickDlgFragment");
                    } else if (data.getExtras() != null && data.getExtras().containsKey("excelImport")) {
                        StudentImportExcelDlgFragment studentImportExcelDlgFragment = StudentImportExcelDlgFragment.newInstance(mGroup);
                        studentImportExcelDlgFragment.setTargetFragment(mFragment, 118);
                        studentImportExcelDlgFragment.show(mFragment.getFragmentManager(), "studentExcelImportDlgFragment");
                    } else if (data.getExtras() != null && data.getExtras().containsKey("groupPicture")) {
                        PictureImportGroupPictureDlgFragment pictureImportGroupPictureDlgFragment = PictureImportGroupPictureDlgFragment.newInstance(mGroup);
                        pictureImportGroupPictureDlgFragment.setTargetFragment(mFragment, 119);
                        pictureImportGroupPictureDlgFragment.show(mFragment.getFragmentManager(), "studentGroupPictureImportDlgFragment");
                    } else {
                        mGroup.resetStudentGroupList();

                        if (!Constants.DEVELOPMENT_MODE) {
                            msg = "STUDENT_IMPORT_DIALOG_FRAGMENT";
                            FirebaseCrashlytics.getInstance().log(msg);
                        }

                        // Called before the students are reloaded.
                        updateExternalSourceViews();
                        refreshStudentsAndReloadColumnConfigs();
                    }

                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case 25:
                // Logged before the result code is checked, so cancelled results are logged too.
                if (!Constants.DEVELOPMENT_MODE) {
                    msg = "FORMULA_GENERATOR_DIALOG_FRAGMENT";
                    FirebaseCrashlytics.getInstance().log(msg);
                }

                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnConfig")) {
                    handled = true;

                    ColumnConfig columnConfig = (ColumnConfig) data.getExtras().get("ColumnConfig");
                    // The column is refreshed before its formula and dependents are read.
                    columnConfig.refresh();

                    if (data.getExtras().containsKey("refresh")) {
                        if (data.getExtras().getBoolean("refresh")) {
                            if (data.getExtras().containsKey("ColumnConfigOriginal")) {
                                ColumnConfig columnConfigOriginal = (ColumnConfig) data.getExtras().getSerializable("ColumnConfigOriginal");
                                // Null-safe: two null formulas count as equal. Only a formula
                                // change records command 1.
                                boolean isEquals = columnConfigOriginal.getFormula() == null ? columnConfig.getFormula() == null : columnConfigOriginal.getFormula().equals(columnConfig.getFormula());

                                if (!isEquals) {
                                    Map<String, Object> oldColumnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfigOriginal, null);
                                    Map<String, Object> columnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfig, null);
                                    ((GroupDetailsFragment) mFragment).addCommand(1, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                                }
                            }

                            // Dependent columns found through smart sort need a full reload;
                            // otherwise only this column is redrawn.
                            if (columnConfig.getDependentColumnConfigListWithSmartSort().size() > 0) {
                                refreshColumnConfigsAndRestorePosition();
                            } else {
                                updateColumn(columnConfig);
                            }
                        }
                    }

                    // Per-cell formula change. All three extras must be present, and
                    // Objects.equals treats two null formulas as equal, so nothing is recorded in
                    // that case.
                    if (data.getExtras().containsKey("oldFormula") && data.getExtras().containsKey("newFormula") && data.getExtras().containsKey("ColumnValue")) {
                        ColumnValue columnValue = (ColumnValue) data.getExtras().getSerializable("ColumnValue");
                        String oldFormula = data.getExtras().getString("oldFormula");
                        String newFormula = data.getExtras().getString("newFormula");

                        if (!Objects.equals(oldFormula, newFormula)) {
                            Map<String, Object> oldColumnValueFormulaMap = commandStackManager.parseForShareColumnValueFormula(gson, columnValue, oldFormula);
                            Map<String, Object> columnValueFormulaMap = commandStackManager.parseForShareColumnValueFormula(gson, columnValue, newFormula);
                            ((GroupDetailsFragment) mFragment).addCommand(7, oldColumnValueFormulaMap, columnValueFormulaMap, columnValue.getId().toString());
                        }
                    }
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();

                break;
            case 26:
                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnValue")) {
                    ColumnValue columnValue = (ColumnValue) data.getExtras().get("ColumnValue");
                    // The clone is the "before" state passed to the notification service at the
                    // end. The rubric branch replaces it with the OldColumnValue sent by the
                    // dialog.
                    ColumnValue originalColumnValue = columnValue.clone();
                    deselectStudentGroupRow(columnValue);
                    // "0.##" keeps at most two decimals and drops trailing zeros: 8.0 gives "8",
                    // 6.5 gives "6.5", and 7.125 gives "7.13" with HALF_UP. The decimal separator
                    // follows the default locale.
                    DecimalFormat decimalFormat = new DecimalFormat("0.##");
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

                    if (columnValue.getColumnConfig().isMarkTypeColumn()) {
                        // This snapshot must be taken before any setter below, so the undo command
                        // holds the pre-edit values.
                        Map<String, Object> oldColumnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);

                        // Branches by mark type code. 1 and 3 take a MarkTypeValue, 2 takes free
                        // text, 4 takes a MarkTypeValue on attendance tabs and an icon index
                        // elsewhere, 5 takes a number with a "nothing" flag, and 6 takes a Double
                        // under "value". Unknown codes change nothing but still reach the
                        // notification call.
                        switch (columnValue.getColumnConfig().getMarkType().getType()) {
                            case 1:
                            case 3:
                                if (data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
                                    MarkTypeValue markTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
                                    columnValue.setIconNameValue(null);
                                    // A null MarkTypeValue clears both number and text.
                                    columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                    columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                                    // Every branch uses the same sequence: persist, force
                                    // recalculation, update dependent columns, move to the next
                                    // student, then redraw the cell. A missing extra skips the
                                    // whole sequence and leaves the cell unchanged.
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    jumpToNextStudent(data, columnValue);
                                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                }
                                break;
                            case 2:
                                if (data.getExtras() != null && data.getExtras().containsKey("value")) {
                                    String value = data.getExtras().getString("value");
                                    columnValue.setIconNameValue(null);
                                    columnValue.setTextValue(value);
                                    Double numericValue;
                                    if (value != null) {
                                        try {
                                            if (!value.isEmpty()) {
                                                // Commas are read as decimal points, so "7,5" stores
                                                // 7.5. Text that does not parse, such as "A", is
                                                // kept as text with no number. An empty string keeps
                                                // "" as text with a null number.
                                                numericValue = Double.parseDouble(value.replace(",", "."));
                                            } else {
                                                numericValue = null;
                                            }
                                        } catch (NumberFormatException e) {
                                            numericValue = null;
                                        }
                                    } else {
                                        numericValue = null;
                                    }
                                    columnValue.setNumericValue(numericValue);
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    jumpToNextStudent(data, columnValue);
                                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                }
                                break;
                            case 4:
                                // On attendance tabs the chosen MarkTypeValue also sets the icon.
                                // Elsewhere the icon index is mapped to the MarkTypeValue whose
                                // icon image matches, and the text is cleared.
                                if (columnValue.getColumnConfig().getTab().isAssistance()) {
                                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
                                        MarkTypeValue markTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
                                        columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                        columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                                        columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                                        columnValue.update();
                                        columnValue.updateForcingRecalculation();
                                        columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                        jumpToNextStudent(data, columnValue);
                                        gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                    }
                                } else if (data.getExtras() != null && data.getExtras().containsKey("IconIndex")) {
                                    Integer iconIndex = (Integer) data.getExtras().get("IconIndex");
                                    if (iconIndex != null) {
                                        String[] markTypeValueIcons = columnValue.getColumnConfig().getMarkType().getMarkTypeValueIcons();
                                        // IconIndex must be a valid index into the mark type's
                                        // icon array. If no MarkTypeValue has that icon, number
                                        // and icon are both cleared.
                                        MarkTypeValue markTypeValue = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(columnValue.getColumnConfig().getMarkType().getMarkTypeValueList(), markTypeValueIcons[iconIndex.intValue()]);
                                        columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                        columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                                    } else {
                                        columnValue.setNumericValue(null);
                                        columnValue.setIconNameValue(null);
                                    }
                                    columnValue.setTextValue(null);
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    jumpToNextStudent(data, columnValue);
                                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                }
                                break;
                            case 5:
                                if (data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
                                    Double numericValue;
                                    // The presence of "nothing" clears the cell, but
                                    // "numericValue" must still be present to enter this branch.
                                    if (data.getExtras().containsKey("nothing")) {
                                        numericValue = null;
                                    } else {
                                        numericValue = data.getExtras().getDouble("numericValue");
                                    }
                                    columnValue.setIconNameValue(null);
                                    columnValue.setNumericValue(numericValue);
                                    columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    jumpToNextStudent(data, columnValue);
                                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                }
                                break;
                            case 6:
                                if (data.getExtras() != null && data.getExtras().containsKey("value")) {
                                    // A null Double clears both number and text.
                                    Double numericValue = (Double) data.getExtras().getSerializable("value");
                                    columnValue.setIconNameValue(null);
                                    columnValue.setNumericValue(numericValue);
                                    columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    jumpToNextStudent(data, columnValue);
                                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                }
                                break;
                            default:
                                break;
                        }

                        // Command 3 is recorded only when text_value or numeric_value differs. A
                        // change that only touches the icon is not recorded.
                        Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);
                        String oldTextValue = (String) oldColumnValueMap.get("text_value");
                        String textValue = (String) columnValueMap.get("text_value");
                        Double oldNumericValue = (Double) oldColumnValueMap.get("numeric_value");
                        Double numericValue = (Double) columnValueMap.get("numeric_value");
                        boolean textEquals = Objects.equals(oldTextValue, textValue);
                        boolean numericEquals = Objects.equals(oldNumericValue, numericValue);
                        if (!textEquals || !numericEquals) {
                            ((GroupDetailsFragment) mFragment).addCommand(3, oldColumnValueMap, columnValueMap, columnValue.getId().toString());
                        }
                    } else if (columnValue.getColumnConfig().isRubricColumn()) {
                        // Undo is recorded only when the dialog sends both OldColumnValue and
                        // OldRubricValues. The recalculation and redraw below run either way.
                        if (data.getExtras() != null && data.getExtras().containsKey("OldColumnValue") && data.getExtras().containsKey("OldRubricValues")) {
                            originalColumnValue = (ColumnValue) data.getExtras().getSerializable("OldColumnValue");
                            List oldRubricValueList = (List) data.getExtras().getSerializable("OldRubricValues");
                            // The old copy's rubric mark list is reset before it is parsed with
                            // the old rubric values.
                            originalColumnValue.resetRubricMarkList();
                            List<RubricValue> rubricValueList = new ArrayList<>();
                            for (RubricMark rubricMark : columnValue.getRubricMarkList()) {
                                rubricValueList.add(rubricMark.getRubricValue());
                            }
                            Map<String, Object> oldColumnValueMap = commandStackManager.parseForShareColumnValueRubric(gson, originalColumnValue, oldRubricValueList);
                            Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValueRubric(gson, columnValue, rubricValueList);
                            String oldTextValue = (String) oldColumnValueMap.get("text_value");
                            String textValue = (String) columnValueMap.get("text_value");
                            Double oldNumericValue = (Double) oldColumnValueMap.get("numeric_value");
                            Double numericValue = (Double) columnValueMap.get("numeric_value");
                            boolean textEquals = oldTextValue == null ? textValue == null : oldTextValue.equals(textValue);
                            boolean numericEquals = oldNumericValue == null ? numericValue == null : oldNumericValue.equals(numericValue);
                            // Rubric values are compared as well, so changing individual marks
                            // records command 3 even when the resulting text and number are
                            // unchanged.
                            boolean rubricValuesEquals = rubricValueList.equals(oldRubricValueList);
                            if (!textEquals || !numericEquals || !rubricValuesEquals) {
                                ((GroupDetailsFragment) mFragment).addCommand(3, oldColumnValueMap, columnValueMap, columnValue.getId().toString());
                            }
                        }
                        columnValue.updateForcingRecalculation();
                        columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        jumpToNextStudent(data, columnValue);
                        gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                    } else if (columnValue.isCalculated() && data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
                        Double newValue;
                        if (data.getExtras().containsKey("nothing")) {
                            newValue = null;
                        } else {
                            newValue = data.getExtras().getDouble("numericValue");
                        }
                        Map<String, Object> oldColumnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);

                        // Keep the calculated value as the old value when it is overwritten
                        if (!columnValue.isOverwrite() && newValue != null) {
                            // Only the first override of a still-calculated cell stores the
                            // current value in the old fields. Later overrides leave them alone,
                            // so removing the override brings back the first calculated value.
                            String textValue = columnValue.getTextValue();
                            Double numericValue = columnValue.getNumericValue();
                            // Typing the number the cell already shows changes nothing here, and
                            // no old value is stored.
                            if (!newValue.equals(numericValue)) {
                                // When only the number exists, the old text is rebuilt from it:
                                // 7.125 becomes "7.13" with HALF_UP. A cell with neither is stored
                                // as 0.0 and "0", so removing the override later brings back a
                                // zero instead of an empty cell.
                                if (numericValue != null && textValue == null) {
                                    textValue = decimalFormat.format(numericValue);
                                } else if (numericValue == null && textValue == null) {
                                    numericValue = 0.0;
                                    textValue = "0";
                                }
                                columnValue.setIconNameValue(null);
                                columnValue.setNumericOldValue(numericValue);
                                columnValue.setTextOldValue(textValue);
                                if (columnValue.isCalculatedAttendancePercentColumn()) {
                                    // Attendance percent columns take the entry as a percentage
                                    // but store a fraction: typing 85 stores 0.85 with the text
                                    // "85 %".
                                    columnValue.setNumericValue(newValue / 100.0);
                                    columnValue.setTextValue(decimalFormat.format(newValue) + " %");
                                } else {
                                    columnValue.setNumericValue(newValue);
                                    columnValue.setTextValue(decimalFormat.format(newValue));
                                }
                            }
                        }

                        // This is set only when the entered number matches the stored old value.
                        // It suppresses the undo command below even though the old fields were
                        // cleared.
                        boolean restoredOriginalValue = false;
                        if (columnValue.isOverwrite() || newValue != null) {
                            // Removing an override moves the saved calculated value back into the
                            // shown fields and empties the old fields.
                            if (columnValue.isOverwrite() && newValue == null) {
                                columnValue.setNumericValue(columnValue.getNumericOldValue());
                                columnValue.setTextValue(columnValue.getTextOldValue());
                                columnValue.setNumericOldValue(null);
                                columnValue.setTextOldValue(null);
                            } else {
                                // This is read from the snapshot taken before the first block, not
                                // from the cell, because the first block may already have written
                                // the old fields.
                                Double originalNumericOldValue = (Double) oldColumnValueMap.get("numeric_old_value");
                                // Entering exactly the stored original number clears both old
                                // fields. The shown fields are not written in this branch.
                                if (newValue != null && newValue.equals(originalNumericOldValue)) {
                                    columnValue.setNumericOldValue(null);
                                    columnValue.setTextOldValue(null);
                                    restoredOriginalValue = true;
                                } else if (columnValue.isCalculatedAttendancePercentColumn()) {
                                    columnValue.setNumericValue(newValue != null ? Double.valueOf(newValue.doubleValue() / 100.0) : null);
                                    columnValue.setTextValue(newValue != null ? decimalFormat.format(newValue) + " %" : null);
                                } else {
                                    columnValue.setNumericValue(newValue);
                                    columnValue.setTextValue(newValue != null ? decimalFormat.format(newValue) : null);
                                }
                            }
                        }

                        Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);
                        String oldTextValue = (String) oldColumnValueMap.get("text_value");
                        String textValue = (String) columnValueMap.get("text_value");
                        Double oldNumericValue = (Double) oldColumnValueMap.get("numeric_value");
                        Double numericValue = (Double) columnValueMap.get("numeric_value");
                        String oldTextOldValue = (String) oldColumnValueMap.get("text_old_value");
                        String textOldValue = (String) columnValueMap.get("text_old_value");
                        Double oldNumericOldValue = (Double) oldColumnValueMap.get("numeric_old_value");
                        Double numericOldValue = (Double) columnValueMap.get("numeric_old_value");
                        boolean textEquals = oldTextValue == null ? textValue == null : oldTextValue.equals(textValue);
                        boolean numericEquals = oldNumericValue == null ? numericValue == null : oldNumericValue.equals(numericValue);
                        boolean textOldEquals = oldTextOldValue == null ? textOldValue == null : oldTextOldValue.equals(textOldValue);
                        boolean numericOldEquals = oldNumericOldValue == null ? numericOldValue == null : oldNumericOldValue.equals(numericOldValue);
                        // Command 6 compares all four fields. Moving a value into or out of the
                        // old fields counts as a change even when the shown number stays the same.
                        if ((!textEquals || !numericEquals || !textOldEquals || !numericOldEquals) && !restoredOriginalValue) {
                            ((GroupDetailsFragment) mFragment).addCommand(6, oldColumnValueMap, columnValueMap, columnValue.getId().toString());
                        }
                        // The cell is persisted only after the before/after maps are built. Unlike
                        // the mark-type cells, this branch does not move to the next student.
                        columnValue.update();
                        columnValue.updateForcingRecalculation();
                        columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                    }

                    // This runs for every OK result that carries a cell, including branches that
                    // changed nothing, with the pre-edit state as the second argument.
                    new PendingEdvoiceNotificationService(mContext).handleSaveColumnValueNotification(columnValue, originalColumnValue);
                } else if (data.getExtras().containsKey("ColumnValue")) {
                    if (mFragment.getActivity() != null && mFragment.getActivity().getCurrentFocus() != null) {
                        mFragment.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }

                    ColumnValue columnValue = (ColumnValue) data.getExtras().get("ColumnValue");

                    if (columnValue != null) {
                        deselectStudentGroupRow(columnValue);
                    }
                }

                // Request 26 always reports handled, whatever the result code.
                handled = true;

                break;
            case 27:
                // refreshAll set to true reports the result as unhandled, whatever the result
                // code, and changes nothing here.
                if (data.getExtras().containsKey("refreshAll") && data.getExtras().getBoolean("refreshAll")) {
                    handled = false;
                } else {
                    if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnConfig")) {
                        ColumnConfig columnConfig = (ColumnConfig) data.getExtras().get("ColumnConfig");

                        if (columnConfig != null) {
                            if (mTab != null) {
                                mTab.resetColumnConfigList();

                                // A category column that has child columns records no command 0.
                                if (!columnConfig.isCategoryColumn() || columnConfig.getColumnConfigList().size() <= 0) {
                                    ((GroupDetailsFragment) mFragment).addCommand(0, null, null, columnConfig.getId().toString());
                                }
                            }

                            if (!Constants.DEVELOPMENT_MODE) {
                                msg = "CONTEXTUAL_MENU_PASTE";
                                FirebaseCrashlytics.getInstance().log(msg);
                            }

                            refreshColumnConfigsAndRestorePosition();
                        }
                    }

                    handled = true;
                }
                break;
            case 28:
                // Handled only when one of the sort flags is true; StudentsSorted wins if both are
                // set. The breadcrumb is logged whenever extras exist.
                handled = false;

                if (data != null && data.getExtras() != null) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        msg = "SORT_DIALOG_FRAGMENT";
                        FirebaseCrashlytics.getInstance().log(msg);
                    }

                    if (data.getExtras().containsKey("StudentsSorted") && data.getExtras().getBoolean("StudentsSorted")) {
                        mGroup.resetStudentGroupList();
                        refreshStudentsAndReloadColumnConfigs();
                        handled = true;
                    } else if (data.getExtras().containsKey("ColumnsSorted") && data.getExtras().getBoolean("ColumnsSorted")) {
                        refreshColumnConfigsAndRestorePosition();
                        handled = true;
                    }
                }

                break;
            case 29:
                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnValue")) {
                    handled = true;

                    ColumnValue columnValue = (ColumnValue) data.getExtras().get("ColumnValue");

                    if (data.getExtras() != null && data.getExtras().containsKey("IconIndex")) {
                        Integer iconIndex = (Integer) data.getExtras().get("IconIndex");
                        String iconName = (String) data.getExtras().get("IconName");

                        Map<String, Object> oldColumnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);

                        // A null IconIndex clears the accessory icon even when IconName is
                        // present.
                        if (iconIndex != null) columnValue.setAccessoryIconName(iconName);
                        else columnValue.setAccessoryIconName(null);

                        Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);

                        // Null-safe comparison: command 4 is recorded only when the icon name
                        // actually changed. The cell is saved through its DAO either way.
                        if (oldColumnValueMap.get("accessory_icon_name") == null ? columnValueMap.get("accessory_icon_name") != null : !oldColumnValueMap.get("accessory_icon_name").equals(columnValueMap.get("accessory_icon_name"))) {
                            ((GroupDetailsFragment) mFragment).addCommand(4, oldColumnValueMap, columnValueMap, columnValue.getId().toString());
                        }

                        ((AppCommons) mContext.getApplicationContext()).getDaoSession().getColumnValueDao().update(columnValue);
                        gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, false, false, mFilteredStudentGroupList, mGroupRowHeight);
                    }
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();

                break;
            case 30:
                // The keyboard is hidden for every result, before the result code is checked.
                hideKeyboard();

                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnValue")) {
                    handled = true;

                    ColumnValue columnValue = (ColumnValue) data.getExtras().get("ColumnValue");

                    if (data.getExtras() != null && data.getExtras().containsKey("value")) {
                        String value = data.getExtras().getString("value");
                        Map<String, Object> oldColumnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);
                        columnValue.setComment(value);
                        Map<String, Object> newColumnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);

                        // Command 5 is recorded only when the comment changed; a null and a
                        // non-null comment count as different.
                        if (oldColumnValueMap.get("comment") == null ? newColumnValueMap.get("comment") != null : !oldColumnValueMap.get("comment").equals(newColumnValueMap.get("comment"))) {
                            ((GroupDetailsFragment) mFragment).addCommand(5, oldColumnValueMap, newColumnValueMap, columnValue.getId().toString());
                        }

                        ((AppCommons) mContext.getApplicationContext()).getDaoSession().getColumnValueDao().update(columnValue);
                        gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, false, false, mFilteredStudentGroupList, mGroupRowHeight);
                    }
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();

                break;
            case 57:
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("StudentGroup")) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        msg = "RANDOM_STUDENT";
                        FirebaseCrashlytics.getInstance().log(msg);
                    }

                    onRefreshStudentsWithRandom((StudentGroup) data.getExtras().getSerializable("StudentGroup"));
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case 62:
                if (resultCode == Activity.RESULT_OK) {
                    handled = true;

                    // An OK result without a functionFormula extra is reported unhandled.
                    if (data == null || data.getExtras() == null || !data.getExtras().containsKey("functionFormula")) {
                        handled = false;
                    } else {
                        String functionFormula = data.getExtras().getString("functionFormula");
                        ColumnConfig columnConfig = (ColumnConfig) data.getExtras().getSerializable("columnConfig");
                        ColumnValue columnValue = (ColumnValue) data.getExtras().getSerializable("columnValue");

                        // A column formula takes priority; the per-cell path is used only when
                        // columnConfig is null. A null functionFormula does nothing on either
                        // path.
                        if (columnConfig != null) {
                            if (functionFormula != null) {
                                saveFxFormula(columnConfig, null, functionFormula);

                                // Undo needs both extras. A null OldColumnConfig is recorded as a
                                // creation (command 0).
                                if (data.getExtras().containsKey("OldColumnValues") && data.getExtras().containsKey("OldColumnConfig")) {
                                    ColumnConfig oldColumnConfig = (ColumnConfig) data.getExtras().get("OldColumnConfig");

                                    if (oldColumnConfig == null) {
                                        ((GroupDetailsFragment) mFragment).addCommand(0, null, null, columnConfig.getId().toString());
                                    } else {
                                        List oldColumnValueList = (List) data.getExtras().getSerializable("OldColumnValues");
                                        List<Map> columnValueList = new ArrayList<>();
                                        for (ColumnValue columnValue2 : columnConfig.getColumnValueList()) {
                                            Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue2);
                                            columnValueList.add(columnValueMap);
                                        }
                                        Map<String, Object> oldColumnConfigMap = commandStackManager.parseForShareColumnConfig(gson, oldColumnConfig, oldColumnValueList);
                                        Map<String, Object> columnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfig, columnValueList);

                                        if (!oldColumnConfigMap.equals(columnConfigMap)) {
                                            ((GroupDetailsFragment) mFragment).addCommand(1, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                                        }
                                    }
                                }
                            }
                        } else {
                            if (columnValue != null) {
                                if (functionFormula != null) {
                                    // oldFormula stays null when the cell has no ColumnValueExt.
                                    String oldFormula;

                                    if (columnValue.getColumnValueExt() == null) {
                                        oldFormula = null;
                                    } else if (columnValue.getColumnValueExt() == null) {
                                        oldFormula = null;
                                    } else {
                                        oldFormula = columnValue.getColumnValueExt().getFormula();
                                    }

                                    Map<String, Object> oldColumnValueMap = null;
                                    Map<String, Object> columnValueMap = null;

                                    // A cell's first formula is recorded as going from null to the
                                    // new formula.
                                    if (oldFormula == null) {
                                        oldColumnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, null);
                                        columnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, functionFormula);
                                    } else {
                                        boolean deleteOverwrite;

                                        if (data.getExtras() != null && data.getExtras().containsKey("deleteOverwrite")) {
                                            deleteOverwrite = data.getExtras().getBoolean("deleteOverwrite");
                                        } else {
                                            deleteOverwrite = false;
                                        }

                                        // With deleteOverwrite, the command records the formula
                                        // going from oldFormula to null.
                                        if (deleteOverwrite) {
                                            oldColumnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, oldFormula);
                                            columnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, null);
                                        } else {
                                            // An unchanged formula leaves both maps null, so no
                                            // command 7 is recorded below.
                                            if (!oldFormula.equals(functionFormula)) {
                                                oldColumnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, oldFormula);
                                                columnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, functionFormula);
                                            }
                                        }
                                    }

                                    if (oldColumnValueMap != null && columnValueMap != null) {
                                        ((GroupDetailsFragment) mFragment).addCommand(7, oldColumnValueMap, columnValueMap, columnValue.getId().toString());
                                    }

                                    // The formula is saved whether or not a command was recorded.
                                    saveFxFormula(null, columnValue, functionFormula);
                                }
                            }
                        }
                    }
                } else {
                    // A cancelled formula dialog still reloads the columns, may record the column
                    // change it carries, and is reported handled. Other non-OK codes are
                    // unhandled.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        refreshColumnConfigsAndRestorePosition();

                        if (data != null && data.getExtras() != null && data.getExtras().containsKey("ColumnConfigOriginal") && data.getExtras().containsKey("ColumnConfig")) {
                            ColumnConfig columnConfig = (ColumnConfig) data.getExtras().get("ColumnConfig");
                            ColumnConfig oldColumnConfig = (ColumnConfig) data.getExtras().get("ColumnConfigOriginal");

                            if (oldColumnConfig != null) {
                                Map<String, Object> oldColumnConfigMap = commandStackManager.parseForShareColumnConfig(gson, oldColumnConfig, null);
                                Map<String, Object> columnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfig, null);

                                if (!oldColumnConfigMap.equals(columnConfigMap)) {
                                    ((GroupDetailsFragment) mFragment).addCommand(1, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                                }
                            } else {
                                ((GroupDetailsFragment) mFragment).addCommand(0, null, null, columnConfig.getId().toString());
                            }
                        }

                        handled = true;
                    } else {
                        handled = false;
                    }
                }

                deselectAllStudentGroupRow();

                break;
            case 64: {
                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("StudentGroup")) {
                    handled = true;
                    StudentGroup studentGroup = (StudentGroup) data.getExtras().get("StudentGroup");

                    if (data.getExtras() != null && data.getExtras().containsKey("IconIndex")) {
                        Integer iconIndex = (Integer) data.getExtras().get("IconIndex");
                        String iconName = (String) data.getExtras().get("IconName");
                        // A null IconIndex clears the student group's icon even when IconName is
                        // present.
                        if (iconIndex != null) studentGroup.setIconName(iconName);
                        else studentGroup.setIconName(null);
                        ((AppCommons) mContext.getApplicationContext()).getDaoSession().getStudentGroupDao().update(studentGroup);
                        refreshFilteredStudentGroup(studentGroup);
                        updateStudentView(studentGroup);
                    }
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();
                break;
            }
            case 78:
                if (resultCode == Activity.RESULT_OK) {
                    // Only the presence of a Tab extra matters. The filter icon is updated before
                    // the columns reload.
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("Tab")) {
                        Tab tab = (Tab) data.getExtras().get("Tab");

                        updateAttendanceFilterIcon();
                        refreshColumnConfigs();
                    }

                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case 85:
                // RelatedColumnValueId wins when both ids are present. Request 85 is reported
                // handled whatever the result code.
                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("RelatedColumnValueId")) {
                    Long relatedColumnValueId = data.getExtras().getLong("RelatedColumnValueId");
                    ColumnValue columnValue = ColumnValue.getEntityById(mDaoSession, new ColumnValue(), relatedColumnValueId);
                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, false, false, mFilteredStudentGroupList, mGroupRowHeight);
                } else if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("RelatedColumnConfigId")) {
                    Long relatedColumnConfigId = data.getExtras().getLong("RelatedColumnConfigId");
                    updateColumn(ColumnConfig.getEntityById(mDaoSession, new ColumnConfig(), relatedColumnConfigId));
                }

                handled = true;

                deselectAllStudentGroupRow();

                break;
            case 117:
            case 118:
            case 119: {
                // refreshStudents must be present for an OK result to count as handled; a false
                // value skips the reload.
                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("refreshStudents")) {
                    if (data.getExtras().getBoolean("refreshStudents")) {
                        refreshStudentsAndReloadColumnConfigs();
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case 136:
            case 137:
                if (resultCode == Activity.RESULT_OK) {
                    // The header is refreshed when a ColumnConfig comes back, and the
                    // standards/skills columns when a Group comes back. The tab's standard/skill
                    // config is recalculated on every OK.
                    if (data != null && data.getExtras().containsKey("ColumnConfig") && (ColumnConfig) data.getExtras().get("ColumnConfig") != null) {
                        refreshHeader();
                    }

                    if (data != null && data.getExtras().containsKey("Group") && (Group) data.getExtras().get("Group") != null) {
                        refreshStandardsSkillsColumns();
                    }

                    mTab.recalculateStandardSkillsConfig();
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case 143:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("ColumnConfig")) {
                        refreshColumnConfigsAndRestorePosition();
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case 148:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("groupSkill")) {
                        GroupSkill gs = (GroupSkill) data.getSerializableExtra("groupSkill");
                        // Only a GroupSkill linked to a column opens the dialog. The tag check
                        // stops a second column dialog from opening while one is shown. Request
                        // code 3 sends its result back to case 3 above.
                        if (gs.getColumnConfig() != null && mFragment.getFragmentManager().findFragmentByTag("ColumnConfigDlgFragment") == null) {
                            DialogFragment columnConfigDlgFragment = ColumnConfigDlgFragment.newInstance(mTab, gs.getColumnConfig());
                            columnConfigDlgFragment.setShowsDialog(true);
                            columnConfigDlgFragment.setTargetFragment(mFragment, 3);
                            columnConfigDlgFragment.show(mFragment.getFragmentManager(), "ColumnConfigDlgFragment");
                        }
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case 149:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("groupStandard")) {
                        GroupStandard gs = (GroupStandard) data.getSerializableExtra("groupStandard");
                        if (gs.getColumnConfig() != null && mFragment.getFragmentManager().findFragmentByTag("ColumnConfigDlgFragment") == null) {
                            DialogFragment columnConfigDlgFragment = ColumnConfigDlgFragment.newInstance(mTab, gs.getColumnConfig());
                            columnConfigDlgFragment.setShowsDialog(true);
                            columnConfigDlgFragment.setTargetFragment(mFragment, 3);
                            columnConfigDlgFragment.show(mFragment.getFragmentManager(), "ColumnConfigDlgFragment");
                        }
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case 220:
                // Bulk edit of one column. It needs the ColumnConfig extra and an OK result;
                // otherwise the result is unhandled.
                if (data.getExtras().containsKey("ColumnConfig")) {
                    ColumnConfig columnConfig = (ColumnConfig) data.getExtras().getSerializable("ColumnConfig");

                    if (resultCode == Activity.RESULT_OK) {
                        List<ColumnValue> originalColumnValueList = new ArrayList<>();
                        List<ColumnValue> updatedColumnValueList = new ArrayList<>();
                        List<Map<String, Object>> oldColumnValueMapList = new ArrayList<>();
                        List<Map<String, Object>> newColumnValueMapList = new ArrayList<>();
                        Map<String, Object> oldColumnConfigMap = new HashMap<>();
                        Map<String, Object> columnConfigMap = new HashMap<>();
                        DecimalFormat decimalFormat = new DecimalFormat("0.##");
                        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

                        // Mark-type bulk edit. Collections2.filter returns a live view that
                        // re-runs the predicate; copying it into an ArrayList fixes the set of
                        // cells before any of them is changed.
                        if (columnConfig.isMarkTypeColumn()) {
                            // Apply the value to every visible student of the column
                            for (ColumnValue columnValue : new ArrayList<>(Collections2.filter(columnConfig.getColumnValueList(), new Predicate<ColumnValue>() {
                                @Override
                                public boolean apply(@Nullable ColumnValue value) {
                                    return mFilteredStudentGroupList.contains(value.getStudentGroup());
                                }
                            }))) {
                                // The snapshot and the clone are taken before the switch changes
                                // the cell. originalColumnValueList and updatedColumnValueList
                                // grow in pairs, so index i names the same cell in both; the
                                // notification loop below relies on this.
                                oldColumnValueMapList.add(commandStackManager.parseForShareColumnValue(gson, columnValue));
                                originalColumnValueList.add(columnValue.clone());

                                switch (columnValue.getColumnConfig().getMarkType().getType()) {
                                    case 1:
                                    case 3:
                                        if (data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
                                            MarkTypeValue markTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
                                            columnValue.setIconNameValue(null);
                                            columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                            columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                                            columnValue.update();
                                            columnValue.updateForcingRecalculation();
                                            columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                            jumpToNextStudent(data, columnValue);
                                            gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                        }
                                        break;
                                    case 2:
                                        if (data.getExtras() != null && data.getExtras().containsKey("value")) {
                                            String value = data.getExtras().getString("value");
                                            columnValue.setIconNameValue(null);
                                            columnValue.setTextValue(value);
                                            Double numericValue;
                                            if (value != null) {
                                                try {
                                                    if (!value.isEmpty()) {
                                                        numericValue = Double.parseDouble(value.replace(",", "."));
                                                    } else {
                                                        numericValue = null;
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    numericValue = null;
                                                }
                                            } else {
                                                numericValue = null;
                                            }
                                            columnValue.setNumericValue(numericValue);
                                            columnValue.update();
                                            columnValue.updateForcingRecalculation();
                                            columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                            jumpToNextStudent(data, columnValue);
                                            gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                        }
                                        break;
                                    case 4:
                                        if (columnValue.getColumnConfig().getTab().isAssistance()) {
                                            if (data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
                                                MarkTypeValue markTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
                                                columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                                columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                                                columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                                                columnValue.update();
                                                columnValue.updateForcingRecalculation();
                                                columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                                jumpToNextStudent(data, columnValue);
                                                gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                            }
                                        } else if (data.getExtras() != null && data.getExtras().containsKey("IconIndex")) {
                                            Integer iconIndex = (Integer) data.getExtras().get("IconIndex");
                                            if (iconIndex != null) {
                                                String[] markTypeValueIcons = columnValue.getColumnConfig().getMarkType().getMarkTypeValueIcons();
                                                MarkTypeValue markTypeValue = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(columnValue.getColumnConfig().getMarkType().getMarkTypeValueList(), markTypeValueIcons[iconIndex.intValue()]);
                                                columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                                columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                                            } else {
                                                columnValue.setNumericValue(null);
                                                columnValue.setIconNameValue(null);
                                            }
                                            columnValue.setTextValue(null);
                                            columnValue.update();
                                            columnValue.updateForcingRecalculation();
                                            columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                            jumpToNextStudent(data, columnValue);
                                            gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                        }
                                        break;
                                    case 5:
                                        if (data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
                                            Double numericValue;
                                            if (data.getExtras().containsKey("nothing")) {
                                                numericValue = null;
                                            } else {
                                                numericValue = data.getExtras().getDouble("numericValue");
                                            }
                                            columnValue.setIconNameValue(null);
                                            columnValue.setNumericValue(numericValue);
                                            columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                                            columnValue.update();
                                            columnValue.updateForcingRecalculation();
                                            columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                            jumpToNextStudent(data, columnValue);
                                            gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                        }
                                        break;
                                    case 6:
                                        if (data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
                                            // Here type 6 reads its Double from "numericValue"
                                            // with getSerializable. A null Double clears the cell.
                                            Double numericValue = (Double) data.getExtras().getSerializable("numericValue");
                                            columnValue.setIconNameValue(null);
                                            columnValue.setNumericValue(numericValue);
                                            columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                                            columnValue.update();
                                            columnValue.updateForcingRecalculation();
                                            columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                            jumpToNextStudent(data, columnValue);
                                            gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                newColumnValueMapList.add(commandStackManager.parseForShareColumnValue(gson, columnValue));
                                updatedColumnValueList.add(columnValue);
                            }
                            handled = true;
                        } else if (!columnConfig.isRubricColumn()) {
                            handled = false;
                        } else {
                            if (data.getExtras() != null && data.getExtras().containsKey("RubricMarkList")) {
                                Rubric rubric = columnConfig.getRubric();
                                List<RubricMark> rubricMarkList = (List<RubricMark>) data.getExtras().getSerializable("RubricMarkList");
                                // Copied from the live filtered view, so the set of cells is fixed
                                // before any marks are inserted.
                                List<ColumnValue> filteredColumnValueList = new ArrayList<>(Collections2.filter(columnConfig.getColumnValueList(), new Predicate<ColumnValue>() {
                                    @Override
                                    public boolean apply(@Nullable ColumnValue value) {
                                        return mFilteredStudentGroupList.contains(value.getStudentGroup());
                                    }
                                }));
                                List<RubricValue> oldRubricValueList = new ArrayList<>();
                                List<RubricValue> newRubricValueList = new ArrayList<>();
                                RubricMarkDao rubricMarkDao = mDaoSession.getRubricMarkDao();

                                for (ColumnValue columnValue : filteredColumnValueList) {
                                    for (RubricMark rubricMark : columnValue.getRubricMarkList()) {
                                        oldRubricValueList.add(rubricMark.getRubricValue());
                                    }
                                    oldColumnValueMapList.add(commandStackManager.parseForShareColumnValueRubric(gson, columnValue, oldRubricValueList));
                                    originalColumnValueList.add(columnValue.clone());

                                    ArrayList<RubricMark> newRubricMarkList = new ArrayList<>();
                                    for (RubricMark rubricMark : rubricMarkList) {
                                        // Each cell gets its own clones of the dialog's marks,
                                        // inserted before manageRubricMarks runs on them. The
                                        // dialog's list itself is never inserted.
                                        RubricMark newRubricMark = rubricMark.clone();
                                        newRubricMark.setColumnValue(columnValue);
                                        rubricMarkDao.insert(newRubricMark);
                                        newRubricMarkList.add(newRubricMark);
                                    }
                                    manageRubricMarks(rubric, newRubricMarkList, columnValue);

                                    for (RubricMark rubricMark : columnValue.getRubricMarkList()) {
                                        newRubricValueList.add(rubricMark.getRubricValue());
                                    }
                                    newColumnValueMapList.add(commandStackManager.parseForShareColumnValueRubric(gson, columnValue, newRubricValueList));
                                    updatedColumnValueList.add(columnValue);
                                }
                                // The grid is redrawn once after all cells, not once per cell.
                                refreshGridColumns();
                            }
                            handled = true;
                        }

                        // The whole bulk edit becomes one command 12 keyed by the column id. It
                        // holds the before and after lists in the order the cells were visited.
                        oldColumnConfigMap.put("column_values", oldColumnValueMapList);
                        columnConfigMap.put("column_values", newColumnValueMapList);
                        if (!oldColumnConfigMap.equals(columnConfigMap)) {
                            ((GroupDetailsFragment) mFragment).addCommand(12, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                        }

                        // One notification per changed cell, each with its own pre-edit clone.
                        for (int index = 0; index < originalColumnValueList.size(); index++) {
                            ColumnValue columnValue = updatedColumnValueList.get(index);
                            ColumnValue originalColumnValue = originalColumnValueList.get(index);
                            if (columnValue != null && originalColumnValue != null) {
                                new PendingEdvoiceNotificationService(mContext).handleSaveColumnValueNotification(columnValue, originalColumnValue);
                            }
                        }
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();

                break;
            case 241:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("groupSkill")) {
                        GroupSkill gs = (GroupSkill) data.getSerializableExtra("groupSkill");
                        // The first argument is 0 for a skill and 1 for a standard. Request codes
                        // 243 and 244 send the result to the case below.
                        DialogFragment stdAssQuestDlgFragment = StandardSkillAssociatedColumnsConfigDlgFragment.newInstance(0, gs, deselectColumnsRunnable);
                        stdAssQuestDlgFragment.setShowsDialog(true);
                        stdAssQuestDlgFragment.setTargetFragment(mFragment, 243);
                        stdAssQuestDlgFragment.show(mFragment.getFragmentManager(), "StandardSkillAssociatedColumnsConfigDlgFragment");
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case 242:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("groupStandard")) {
                        GroupStandard gs = (GroupStandard) data.getSerializableExtra("groupStandard");
                        DialogFragment stdAssQuestDlgFragment = StandardSkillAssociatedColumnsConfigDlgFragment.newInstance(1, gs, deselectColumnsRunnable);
                        stdAssQuestDlgFragment.setShowsDialog(true);
                        stdAssQuestDlgFragment.setTargetFragment(mFragment, 244);
                        stdAssQuestDlgFragment.show(mFragment.getFragmentManager(), "StandardSkillAssociatedColumnsConfigDlgFragment");
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case 243:
            case 244:
                if (resultCode == Activity.RESULT_OK) {
                    // Standards/skills columns are refreshed only when "modified" is true.
                    if (data.hasExtra("modified") && data.getBooleanExtra("modified", false))
                        refreshStandardsSkillsColumns();
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Unknown request codes are left unhandled.
            default:
                handled = false;
        }

        return handled;
    }
}
