/*
 * Pastes a new column under a given parent column in a group's grid. It takes its source either
 * from the column copied on the application object or, when none can be pasted, from the
 * application's clipboard manager. The copied-column path first applies a 150-column limit for
 * starter users. It then decides whether to ask, with a two-button dialog, if values should be
 * copied too, and both the ask and no-ask routes end in pasteAndNotifyNewColumnConfig. The
 * clipboard path handles a group standard, a group skill or a JSON object of numeric rows. Each of
 * these is written as a new column plus one value per student group inside a single database
 * transaction. Results go back to the caller through ColumnConfigPastedCallback.notifyPasted.
 */
package com.melsavik.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.MarkType;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import org.json.simple.JSONObject;

public class ColumnConfigHelper {


    /**
     * canPasteColumnConfig on the application object picks the branch. When it is true, the copied
     * column is pasted. Otherwise the clipboard is checked in a fixed order: a group standard
     * first, then a group skill, then a JSON object. If none of these is held, nothing happens and
     * the callback is not called.
     */
    public static void managePasteColumnConfig(
            Context mContext, Fragment mFragment, Group mGroup, final ColumnConfig mColumnConfig,
            com.melsavik.helper.ColumnConfigHelper.ColumnConfigPastedCallback callback) {

        // Paste a copied column config
        if (((AppCommons) mContext.getApplicationContext()).canPasteColumnConfig()) {

            LoginAndLicenseManager mAccountManager = LoginAndLicenseManager.getInstance();

            DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

            // check total columns
            ColumnConfig mCopiedColumnConfig = ((AppCommons) mContext.getApplicationContext()).getCopyColumnConfig();

            // Starter users are limited to 150 non-assist columns. The paste is refused when the
            // count is already at the limit, or when the count plus the copied column's children
            // plus the column itself would pass it. For example, 140 existing columns and a copied
            // category with 10 children gives 140 + 10 + 1 = 151, so the limitation screen is
            // shown instead.
            if (mAccountManager.userIsStarter() && (ColumnConfig.getNonAssistColumnConfigCount(daoSession) >= 150 || (ColumnConfig.getNonAssistColumnConfigCount(daoSession) + mCopiedColumnConfig.getColumnConfigList().size() + 1 > 150))) {
                StarterLimitationsHelper.showStarterLimitation(mFragment.getFragmentManager(), 1, mContext);
            } else {
                // from column
                Group mFromGroup = mCopiedColumnConfig.getTab().getGroup();

                // Paste a column Config
                if (mCopiedColumnConfig != null) {

                    // Kept in a local so the anonymous dialog listeners below can capture it,
                    // because the paste only runs later, when a dialog button is pressed.
                    ColumnConfig mNewColumnParam = mColumnConfig;

                    // When the copied column comes from this same group, the paste goes through
                    // the four-argument overload. That overload passes a null message flag, so the
                    // three-argument pasteCurrentCopiedColumnConfig is used.
                    if (mGroup.getId().equals(mFromGroup.getId())) {

                        // Listener if we can copy or not values
                        final DialogInterface.OnClickListener copyCallback = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                boolean copyValues = false;

                                // Only the positive button turns copying on. The negative button,
                                // or any other value of which, pastes the column without its
                                // values.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    copyValues = false;
                                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // paste columnValues too
                                    copyValues = true;
                                }

                                pasteAndNotifyNewColumnConfig(mContext, mNewColumnParam, copyValues, callback);

                                // The dialog is dismissed only after the paste and the callback
                                // have run.
                                dialog.dismiss();
                            }
                        };

                        // Check whether to show dialog informing that values can be copied
                        boolean showCopyValuesDialog = canShowCopyValuesMessage(mCopiedColumnConfig);

                        // The question is only asked when the copied column has a rubric, or has a
                        // mark type outside the three calculated attendance types. A category
                        // column also qualifies if any of its children does. Otherwise the column
                        // is pasted straight away without values.
                        if (showCopyValuesDialog) {
                            CustomAlertDialog mConfirmDialog = new CustomAlertDialog(mFragment, copyCallback);
                            mConfirmDialog.showConfirmDialogWith2Buttons(mContext.getString(R.string.alert), mContext.getString(R.string.copyPasteColumn_question_copyValues));
                        } else {
                            pasteAndNotifyNewColumnConfig(mContext, mNewColumnParam, false, callback);
                        }
                    } else {

                        // Listener if we can copy or not values
                        final DialogInterface.OnClickListener copyCallback = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                boolean copyValues = false;

                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    copyValues = false;
                                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // paste columnValues too
                                    copyValues = true;
                                }

                                // Across groups, the five-argument overload is called with an
                                // explicit false message flag. This selects the
                                // pasteCurrentCopiedColumnConfig variant that takes that flag.
                                pasteAndNotifyNewColumnConfig(mContext, mNewColumnParam, copyValues, false, callback);

                                dialog.dismiss();
                            }
                        };

                        // Across groups, values are offered only if at least one student matches
                        // between the two groups. The column must also be either not a calculated
                        // formula column or a category column. A non-category formula column, or
                        // groups with no matching student, get a plain paste with no values.
                        if (areStudentsMatchingInGroups(mGroup, mFromGroup) && (!mCopiedColumnConfig.isCalculatedFormulaColumn() || mCopiedColumnConfig.isCategoryColumn())) {
                            CustomAlertDialog mConfirmDialog = new CustomAlertDialog(mFragment, copyCallback);
                            mConfirmDialog.showConfirmDialogWith2Buttons(mContext.getString(R.string.alert), mContext.getString(R.string.copyPasteColumn_question_copyValuesMatchingStudents));
                        } else {
                            pasteAndNotifyNewColumnConfig(mContext, mNewColumnParam, false, false, callback);
                        }
                    }
                }
            }
        } else {

            DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

            // Formats with at most two decimals, rounding half up. For example, 7.125 becomes
            // "7.13", 2.5 stays "2.5" and 8.0 becomes "8". The same formatter gives the text value
            // of every cell the clipboard paths write.
            DecimalFormat df = new DecimalFormat("0.##");
            df.setRoundingMode(RoundingMode.HALF_UP);

            ColumnConfig newColumnConfig = null;

            ClipboardManager cbm = ((AppCommons) mContext.getApplicationContext()).getClipboardManager();
            // Standards and skills take precedence. The JSON branch below is reached only when
            // neither type is on the clipboard.
            boolean hasClipboardItem = cbm.hasClipboard(new ClipboardManager.TypeValidator<GroupStandard>(GroupStandard.class))
                    || cbm.hasClipboard(new ClipboardManager.TypeValidator<GroupSkill>(GroupSkill.class));
            if (hasClipboardItem) {

                if (cbm.hasClipboard(new ClipboardManager.TypeValidator<GroupStandard>(GroupStandard.class))) {
                    // The clipboard gives back a clone. Only its id is used, to reload the stored
                    // row, so the group id and relations checked below come from the database
                    // rather than the clone.
                    GroupStandard groupStandard = (GroupStandard) cbm.cloneItem();
                    groupStandard = daoSession.getGroupStandardDao().load(groupStandard.getId());

                    // A standard can only be pasted into the group it belongs to. For another
                    // group a warning is shown and no column is created.
                    if (mGroup.getId().equals(groupStandard.getGroupId())) {
                        newColumnConfig = insertColumnConfigFromGroupStandard(mContext, mGroup, mColumnConfig, groupStandard, daoSession, df);
                    } else {
                        CustomAlertDialog mAlert = new CustomAlertDialog(mFragment, null);
                        mAlert.showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.not_paste_standardSkillColumns));
                    }
                } else if (cbm.hasClipboard(new ClipboardManager.TypeValidator<GroupSkill>(GroupSkill.class))) {
                    // Same as the standard branch: the clone's id reloads the stored skill before
                    // its group is compared.
                    GroupSkill groupSkill = (GroupSkill) cbm.cloneItem();
                    groupSkill = daoSession.getGroupSkillDao().load(groupSkill.getId());

                    if (mGroup.getId().equals(groupSkill.getGroupId())) {
                        newColumnConfig = insertColumnConfigFromGroupSkill(mContext, mGroup, mColumnConfig, groupSkill, daoSession, df);
                    } else {
                        CustomAlertDialog mAlert = new CustomAlertDialog(mFragment, null);
                        mAlert.showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.not_paste_standardSkillColumns));
                    }
                }

                // The clipboard is cleared whatever the outcome of the standard or skill branch,
                // including a refused group or a failed insert. The callback runs only when a
                // column was actually created.
                cbm.clearItem();
                if (newColumnConfig != null) {
                    callback.notifyPasted(newColumnConfig);
                }
            } else if (cbm.hasClipboard(new ClipboardManager.TypeValidator<JSONObject>(JSONObject.class))) {
                JSONObject pasteObject = (JSONObject) cbm.cloneItem();

                if (pasteObject != null) {
                    // A JSON item missing any of the type, group_id or data keys, or a null clone,
                    // is ignored. In that case no warning is shown and the clipboard is kept.
                    if (pasteObject.containsKey("type") && pasteObject.containsKey("group_id") && pasteObject.containsKey("data")) {
                        Long groupId = (Long) pasteObject.get("group_id");

                        if (mGroup.getId().equals(groupId)) {
                            // data must hold one Double per student group, in the same order as
                            // the target group's student list. A null entry is stored as 0.
                            List<Double> rows = (List<Double>) pasteObject.get("data");
                            newColumnConfig = insertColumnConfigWithNumericValues(mContext, mGroup, mColumnConfig, rows, daoSession, df);

                            // A null column or a missing id means the insert transaction did not
                            // commit. In that case the title and average-row settings are not applied.
                            if (newColumnConfig != null && newColumnConfig.getId() != null) {
                                String type = (String) pasteObject.get("type");
                                // Only the two average types get the average title and take the
                                // average-row setting from the matching standard or skill tab. Any
                                // other type keeps the defaults set when the column was created.
                                switch (type) {
                                    case "StandardAverage":
                                        newColumnConfig.setTitle(mContext.getString(R.string.rubric_result_average));
                                        Tab standardTab = mGroup.getStandardTab();
                                        if (standardTab != null) {
                                            TabConfiguration tb = TabConfiguration.build(standardTab);
                                            newColumnConfig.setAddAverageRow(tb.isAverageRowEnabled());
                                        }
                                        // The title and average-row flag are changed after the
                                        // insert has committed, so they need their own update call
                                        // to be saved.
                                        newColumnConfig.update();
                                        break;
                                    case "SkillAverage":
                                        newColumnConfig.setTitle(mContext.getString(R.string.rubric_result_average));
                                        Tab skillTab = mGroup.getSkillTab();
                                        if (skillTab != null) {
                                            TabConfiguration tb = TabConfiguration.build(skillTab);
                                            newColumnConfig.setAddAverageRow(tb.isAverageRowEnabled());
                                        }
                                        newColumnConfig.update();
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Clearing and notifying happen only when the group matched. The
                            // callback fires only when the column was saved.
                            cbm.clearItem();
                            if (newColumnConfig != null) {
                                callback.notifyPasted(newColumnConfig);
                            }
                        } else {
                            // When group_id does not match, only a warning is shown. Unlike the
                            // standard and skill branch, the clipboard item is left in place.
                            CustomAlertDialog mAlert = new CustomAlertDialog(mFragment, null);
                            mAlert.showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.not_paste_standardSkillColumns));
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a linked column only when the copied column comes from this same group. For any
     * other group it returns silently and the callback is never called.
     */
    public static void managePasteAsLinkColumnConfig(
            Context mContext, Group mGroup, final ColumnConfig mColumnConfig,
            com.melsavik.helper.ColumnConfigHelper.ColumnConfigPastedCallback callback) {

        // from column
        ColumnConfig mCopiedColumnConfig = ((AppCommons) mContext.getApplicationContext()).getCopyColumnConfig();
        Group mFromGroup = mCopiedColumnConfig.getTab().getGroup();

        if (mGroup.getId().equals(mFromGroup.getId())) {
            pasteAsLinkAndNotifyNewColumnConfig(mContext, mColumnConfig, callback);
        }
    }

    /**
     * Returns true when the column has a rubric, or has a mark type that is not one of the three
     * calculated attendance types. A category column that fails this test is still true if any
     * child passes, checked recursively. For example, a category with no rubric and no mark type,
     * holding one child with a rubric, gives true.
     */
    private static boolean canShowCopyValuesMessage(ColumnConfig pColumnConfig) {
        // Check to show message copyPasteColumn_question_copyValues
        boolean showCopyValuesDialog = true;

        if (pColumnConfig.getRubric() == null && (pColumnConfig.getMarkType() == null || pColumnConfig.getMarkType().getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE) || pColumnConfig.getMarkType().getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE) || pColumnConfig.getMarkType().getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE))) {
            showCopyValuesDialog = false;
        }

        if (!showCopyValuesDialog && pColumnConfig.isCategoryColumn()) {
            List<ColumnConfig> columnConfigList = pColumnConfig.getColumnConfigList();

            // Once a child has made the result true, the loop keeps going but skips the remaining
            // recursive checks.
            for (ColumnConfig columnConfig : columnConfigList) {
                if (!showCopyValuesDialog) {
                    showCopyValuesDialog = canShowCopyValuesMessage(columnConfig);
                }
            }
        }
        return showCopyValuesDialog;
    }

    /**
     * True as soon as any student of the target group matches any student of the source group. An
     * empty student list in either group gives false. The outer loop stops after the first match,
     * and the inner list is fetched again for each outer student.
     */
    private static boolean areStudentsMatchingInGroups(Group pGroup, Group pFromGroup) {
        boolean pStudentsMatch = false;

        List<StudentGroup> studentGroupList = pGroup.getStudentGroupList();
        for (StudentGroup studentGroup : studentGroupList) {
            if(pStudentsMatch) break;

            Student student = studentGroup.getStudent();
            List<StudentGroup> fromStudentGroupList = pFromGroup.getStudentGroupList();
            for (StudentGroup fromStudentGroup : fromStudentGroupList) {

                Student fromStudent = fromStudentGroup.getStudent();

                // Students match either by the same id, or by name and surname equal after
                // lower-casing. So "Ana Ruiz" and "ANA RUIZ" match even when their ids differ.
                if ((student.getName().toLowerCase().equals(fromStudent.getName().toLowerCase()) && student.getSurname().toLowerCase().equals(fromStudent.getSurname().toLowerCase())) || student.getId().equals(fromStudent.getId())) {
                    pStudentsMatch = true;
                    break;
                }
            }
        }
        return pStudentsMatch;
    }

    /**
     * Creates an open-numeric child column under the parent and fills one value per student group
     * from rows. It returns the new column, or null when anything in the transaction throws.
     */
    private static ColumnConfig insertColumnConfigWithNumericValues(Context context, Group group,
                                                                    ColumnConfig parentColumnConfig,
                                                                    List<Double> rows,
                                                                    DaoSession daoSession,
                                                                    DecimalFormat df) {
        ColumnConfig standardColumnConfig = new ColumnConfig();

        SQLiteDatabase db = daoSession.getDatabase();
        // The column and all of its values are written in one transaction. Any exception, such as
        // rows being shorter than the student list, rolls everything back, and the exception is
        // swallowed. Null is returned in that case.
        db.beginTransaction();

        try {
            standardColumnConfig.setDefaults();
            // When the lookup by 2 finds no own mark type, a default open-numeric mark type is
            // created and used instead.
            MarkType markType = MarkType.getOwnMarkTypeByType(daoSession, 2);
            if (markType == null) {
                markType = MarkType.createDefaultMarkTypeOpenNumeric(context);
            }
            standardColumnConfig.setMarkTypeId(markType.getId());
            standardColumnConfig.setMarkType(markType);

            parentColumnConfig.insertColumnConfig(standardColumnConfig);

            List<StudentGroup> studentGroups = group.getStudentGroupList();
            for (StudentGroup studentGroup : studentGroups) {
                ColumnValue columnValue = standardColumnConfig.getColumnValueByStudentGroup(studentGroup);
                // Each row is matched to a student by the student group's position in the group's
                // list. With three students and rows [9.5, null, 7], the numeric values become
                // 9.5, 0 and 7 and the texts "9.5", "0" and "7". A row list shorter than the
                // student list throws and rolls back the whole column.
                Double value = rows.get(group.getStudentGroupList().indexOf(studentGroup));
                columnValue.setTextValue(df.format(value != null ? value : 0));
                columnValue.setNumericValue(value != null ? value : 0);
                columnValue.insertOrUpdate(daoSession);
            }

            db.setTransactionSuccessful();
        } catch (Exception ignored) {
            standardColumnConfig = null;
        } finally {
            db.endTransaction();
        }

        return standardColumnConfig;
    }

    /**
     * Builds a skill column under the parent in one transaction. If the skill already has its own
     * column, that column is reused through pasteSourceColumnConfig; otherwise a fresh visible
     * column is made on the parent's tab at the standard-skill width. Either way it is retitled
     * from the skill's acronym and description, given a plain numeric mark type, inserted, and
     * filled per student. The parent category is then recalculated. Any exception rolls back,
     * prints the stack trace and returns null.
     */
    private static ColumnConfig insertColumnConfigFromGroupSkill(Context context, Group group, ColumnConfig parentColumnConfig, GroupSkill groupSkill, DaoSession daoSession, DecimalFormat df) {
        SQLiteDatabase db = daoSession.getDatabase();
        db.beginTransaction();

        ColumnConfig standardColumnConfig = null;

        try {
            if (groupSkill.getColumnConfig() != null) {
                standardColumnConfig = ((AppCommons) context.getApplicationContext()).pasteSourceColumnConfig(context, groupSkill.getColumnConfig(), parentColumnConfig, true, true);
            } else {
                Tab mTab = parentColumnConfig.getTab();

                standardColumnConfig = new ColumnConfig();
                standardColumnConfig.setTab(mTab);
                standardColumnConfig.setHidden(false);
                standardColumnConfig.setWidth((double) Constants.COLUMN_STANDARD_SKILL_WIDTH);

                // The notification service is handed the new column before it is inserted. On this
                // branch the copied column held by the application object is then cleared.
                PendingEdvoiceNotificationService mPendingEdvoiceNotificationService = new PendingEdvoiceNotificationService(context);
                mPendingEdvoiceNotificationService.handleSaveColumnConfigNotification(standardColumnConfig);

                ((AppCommons) context.getApplicationContext()).setCopyColumnConfig(null);
            }

            standardColumnConfig.setTitle(groupSkill.getSkill().getAcronym());
            standardColumnConfig.setSubtitle1(groupSkill.getSkill().getDescription());
            Tab skillTab = groupSkill.getGroup().getSkillTab();
            if (skillTab != null) {
                TabConfiguration tb = TabConfiguration.build(skillTab);
                standardColumnConfig.setAddAverageRow(tb.isAverageRowEnabled());
            }
            // Unlike the numeric-rows paste, which uses getOwnMarkTypeByType, the mark type here
            // comes from getByDefaultTypeIdentifier. The same open-numeric fallback applies when
            // nothing is found.
            MarkType markType = MarkType.getByDefaultTypeIdentifier(daoSession, 2);
            if (markType == null) {
                markType = MarkType.createDefaultMarkTypeOpenNumeric(context);
            }
            standardColumnConfig.setMarkTypeId(markType.getId());
            standardColumnConfig.setMarkType(markType);
            // The virtual mark type is cleared and the calculated flag is turned off. This way a
            // reused source column becomes a plain value column rather than keeping a formula.
            standardColumnConfig.setVirtualMarkTypeType(null);
            standardColumnConfig.setIsCalculatedColumn(false);

            parentColumnConfig.insertColumnConfig(standardColumnConfig);

            List<StudentGroup> studentGroups = group.getStudentGroupList();
            for (StudentGroup studentGroup : studentGroups) {
                ColumnValue columnValue = standardColumnConfig.getColumnValueByStudentGroup(studentGroup);
                // For groups where isMigrated_6_0 is true, no skill value is filled in. Each value
                // row is still saved with whatever getColumnValueByStudentGroup returned.
                if (!group.isMigrated_6_0()) {
                    Double value = groupSkill.getStudentGroupValue(daoSession, studentGroup);
                    columnValue.setTextValue(df.format(value != null ? value : 0));
                    columnValue.setNumericValue(value != null ? value : 0);
                }
                columnValue.insertOrUpdate(daoSession);

            }

            // The parent category's formula is rebuilt, saved, and then its values are
            // recalculated. This keeps the category in step with the inserted child inside the
            // same transaction.
            ColumnConfig parentColumnConfig2 = standardColumnConfig.getParentColumnConfig();
            if (parentColumnConfig2 != null) {
                parentColumnConfig2.updateCategoryColumnFormula();
                parentColumnConfig2.update();
                parentColumnConfig2.updateColumnValuesForcingRecalculation();
            }

            // Only a successful run commits. On failure the stack trace is printed and null is
            // returned.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            standardColumnConfig = null;
        } finally {
            db.endTransaction();
        }

        return standardColumnConfig;
    }

    /**
     * Follows the same steps as the skill variant, with a few differences. It uses the standard's
     * code and description, the standard tab's average-row setting, and getStudentGroupValue
     * called with false. Unlike the skill variant, a failure is not printed; it only rolls back
     * and returns null.
     */
    private static ColumnConfig insertColumnConfigFromGroupStandard(Context context, Group group, ColumnConfig parentColumnConfig, GroupStandard groupStandard, DaoSession daoSession, DecimalFormat df) {
        SQLiteDatabase db = daoSession.getDatabase();
        db.beginTransaction();

        ColumnConfig standardColumnConfig = null;
        try {

            if (groupStandard.getColumnConfig() != null) {
                standardColumnConfig = ((AppCommons) context.getApplicationContext()).pasteSourceColumnConfig(context, groupStandard.getColumnConfig(), parentColumnConfig, true, true);
            } else {
                Tab mTab = parentColumnConfig.getTab();

                standardColumnConfig = new ColumnConfig();
                standardColumnConfig.setTab(mTab);
                standardColumnConfig.setHidden(false);
                standardColumnConfig.setWidth((double) Constants.COLUMN_STANDARD_SKILL_WIDTH);

                PendingEdvoiceNotificationService mPendingEdvoiceNotificationService = new PendingEdvoiceNotificationService(context);
                mPendingEdvoiceNotificationService.handleSaveColumnConfigNotification(standardColumnConfig);

                ((AppCommons) context.getApplicationContext()).setCopyColumnConfig(null);
            }

            standardColumnConfig.setTitle(groupStandard.getStandard().getCode());
            standardColumnConfig.setSubtitle1(groupStandard.getStandard().getDescription());
            Tab standardTab = groupStandard.getGroup().getStandardTab();
            if (standardTab != null) {
                TabConfiguration tb = TabConfiguration.build(standardTab);
                standardColumnConfig.setAddAverageRow(tb.isAverageRowEnabled());
            }
            MarkType markType = MarkType.getByDefaultTypeIdentifier(daoSession, 2);
            if (markType == null) {
                markType = MarkType.createDefaultMarkTypeOpenNumeric(context);
            }
            standardColumnConfig.setMarkTypeId(markType.getId());
            standardColumnConfig.setMarkType(markType);
            standardColumnConfig.setVirtualMarkTypeType(null);
            standardColumnConfig.setIsCalculatedColumn(false);

            parentColumnConfig.insertColumnConfig(standardColumnConfig);

            List<StudentGroup> studentGroups = group.getStudentGroupList();
            for (StudentGroup studentGroup : studentGroups) {
                ColumnValue columnValue = standardColumnConfig.getColumnValueByStudentGroup(studentGroup);
                if (!group.isMigrated_6_0()) {
                    // A null value from the standard is stored as 0 in both the text and numeric
                    // fields, as in the other fill loops.
                    Double value = groupStandard.getStudentGroupValue(studentGroup, false);
                    columnValue.setTextValue(df.format(value != null ? value : 0));
                    columnValue.setNumericValue(value != null ? value : 0);
                }
                columnValue.insertOrUpdate(daoSession);
            }

            ColumnConfig parentColumnConfig2 = standardColumnConfig.getParentColumnConfig();
            if (parentColumnConfig2 != null) {
                parentColumnConfig2.updateCategoryColumnFormula();
                parentColumnConfig2.update();
                parentColumnConfig2.updateColumnValuesForcingRecalculation();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            standardColumnConfig = null;
        } finally {
            db.endTransaction();
        }

        return standardColumnConfig;
    }

    /**
     * Calls the full overload with a null message flag, which selects the three-argument
     * pasteCurrentCopiedColumnConfig.
     */
    private static void pasteAndNotifyNewColumnConfig(Context mContext,
                                                      ColumnConfig mNewColumnParam, boolean pCopyValues,
                                                      ColumnConfigPastedCallback callback) {
        pasteAndNotifyNewColumnConfig(mContext, mNewColumnParam, pCopyValues, null, callback);
    }

    private static void pasteAndNotifyNewColumnConfig(Context mContext,
                                                      ColumnConfig mNewColumnParam, boolean pCopyValues,
                                                      Boolean pMessageCopyValues,
                                                      ColumnConfigPastedCallback callback) {
        // A null flag calls pasteCurrentCopiedColumnConfig without the message argument; a
        // non-null flag passes its value through. The callback then receives whatever column was
        // returned.
        ColumnConfig newColumnConfig = pMessageCopyValues != null ? ((AppCommons) mContext.getApplicationContext()).pasteCurrentCopiedColumnConfig(mContext, mNewColumnParam, Boolean.valueOf(pCopyValues), pMessageCopyValues.booleanValue()) : ((AppCommons) mContext.getApplicationContext()).pasteCurrentCopiedColumnConfig(mContext, mNewColumnParam, Boolean.valueOf(pCopyValues));
        callback.notifyPasted(newColumnConfig);
    }

    private static void pasteAsLinkAndNotifyNewColumnConfig(Context mContext,
                                                            ColumnConfig mNewColumnParam,
                                                            ColumnConfigPastedCallback callback) {
        // The copied column is the link source, and the link goes into the tab of the given parent
        // column. The copied column is cleared from the application object after the link is
        // created.
        ColumnConfig fromColumn = ((AppCommons) mContext.getApplicationContext()).getCopyColumnConfig();
        ColumnConfig toColumn = mNewColumnParam;

        ColumnConfig newColumnConfig = ColumnConfig.createLinkFromColumnConfig(mContext, toColumn.getTab(), mNewColumnParam, fromColumn);
        ((AppCommons) mContext.getApplicationContext()).setCopyColumnConfig(null);
        callback.notifyPasted(newColumnConfig);
    }

    /**
     * Receives the column a paste produced. The copied-column and link paths call it with whatever
     * the paste returned, while the clipboard paths call it only with a non-null column.
     */
    public interface ColumnConfigPastedCallback {
        void notifyPasted(ColumnConfig newColumn);
    }

}
