package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.controllers.GroupTabGridViewController;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.component.MagicBoxColumnValue;
import com.melsavik.custom.component.MagicBoxFragment;
import com.melsavik.dialog.magicbox.MagicBoxColumnValueCommentDlgFragment;
import com.melsavik.dialog.magicbox.MagicBoxFileRelationsListDlgFragment;
import com.melsavik.dialog.magicbox.MagicBoxIconPickerDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.ClipboardManager;
import com.melsavik.helper.ColumnConfigHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.helper.magicbox.GroupStudentsMultiSelection;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.MarkType;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricColumn;
import com.melsavik.model.RubricRow;
import com.melsavik.model.Seat;
import com.melsavik.model.StudentGroup;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the long-press menus of the grid (cells, column headers, categories, standards and skills,
 * their averages, students and the group header), of the rubric editor, of the seating plan and of
 * the magic box. Their menu resources are empty, so every item is added here together with its
 * handler. A handler either opens the dialog that does the job, targeted at the fragment that
 * showed the menu with the request code that fragment already handles, or hands a result straight
 * to that fragment's onActivityResult under such a request code.
 */
public class DynamicContextualMenuHelper {

    // Request codes understood by the grid controller (GroupTabGridViewController.handleResult)
    private static final int REQUEST_EDIT_COLUMN = 3;
    private static final int REQUEST_ADD_COLUMN = 4;
    private static final int REQUEST_EDIT_STUDENT = 20;
    private static final int REQUEST_BULK_MARK = 220;
    private static final int REQUEST_SORT = 28;
    private static final int REQUEST_ACCESSORY_ICON = 29;
    private static final int REQUEST_COMMENT = 30;
    private static final int REQUEST_RANDOM_STUDENT = 57;
    private static final int REQUEST_STUDENT_ICON = 64;
    private static final int REQUEST_FILES = 85;
    private static final int REQUEST_COLUMN_PASTED = 143;
    private static final int REQUEST_EDIT_SKILL_COLUMN = 148;
    private static final int REQUEST_EDIT_STANDARD_COLUMN = 149;
    private static final int REQUEST_SKILL_ASSOCIATED_COLUMNS = 241;
    private static final int REQUEST_STANDARD_ASSOCIATED_COLUMNS = 242;
    // Request codes understood by GroupDetailsFragment
    private static final int REQUEST_GROUP_EDITED = 1;
    private static final int REQUEST_CONTACT = 54;
    private static final int REQUEST_GROUP_MESSAGE = 134;
    private static final int REQUEST_SEND_MESSAGE = 135;
    private static final int REQUEST_WORK_GROUPS = 151;
    // Request code of the seating plan that toggles whether a seat is hidden
    private static final int REQUEST_TOGGLE_SEAT = 27;
    // Request code of the rubric editor that reloads the rubric after a deletion
    private static final int REQUEST_RUBRIC_RELOAD = 118;

    // Clipboard types read back by ColumnConfigHelper when an average is pasted
    private static final String CLIPBOARD_STANDARD_AVERAGE = "StandardAverage";
    private static final String CLIPBOARD_SKILL_AVERAGE = "SkillAverage";

    private DynamicContextualMenuHelper() {
    }

    // region Grid cells

    /**
     * Cell menu: comment, accessory icon, attached files and, for groups with messaging, sending
     * the mark. Read-only groups get no items.
     */
    public static void newInstance(final Fragment fragment, ContextMenu menu, final ColumnValue columnValue) {
        final ColumnConfig columnConfig = columnValue.getColumnConfig();
        final Group group = columnConfig.getTab().getGroup();
        if (group.isReadOnly()) {
            return;
        }

        addItem(menu, R.string.ctxmenu_comment, new Runnable() {
            @Override
            public void run() {
                showDialog(fragment, ColumnValueCommentDlgFragment.newInstance(columnValue), REQUEST_COMMENT,
                        "ColumnValueCommentDlgFragment");
            }
        });

        addItem(menu, R.string.ctxmenu_icon, new Runnable() {
            @Override
            public void run() {
                // With request code 29 the picker offers every icon, not only the mark type's.
                showDialog(fragment, IconPickerDlgFragment.newInstance(columnValue), REQUEST_ACCESSORY_ICON,
                        "IconPickerDlgFragment");
            }
        });

        addItem(menu, R.string.ctxmenu_files, new Runnable() {
            @Override
            public void run() {
                showFileRelations(fragment, columnValue, group);
            }
        });

        if (canSendMessages(group)) {
            addItem(menu, R.string.ctxmenu_send, new Runnable() {
                @Override
                public void run() {
                    DialogFragment dialog = columnConfig.isRubricColumn()
                            ? EdVoiceSendDlgFragment.newInstance(columnValue, columnConfig.getRubric())
                            : EdVoiceSendDlgFragment.newInstance(columnValue);
                    showDialog(fragment, dialog, REQUEST_SEND_MESSAGE, "EdVoiceSendDlgFragment");
                }
            });
        }
    }

    // endregion

    // region Column headers

    /**
     * Column header menu: mark every shown student at once, copy, paste (a copied column, a copied
     * standard or skill, or a copied average), paste as a link, attached files and sending the
     * marks.
     */
    public static void newInstance(final Fragment fragment, ContextMenu menu, final ColumnConfig columnConfig) {
        final Group group = columnConfig.getTab().getGroup();
        if (group.isReadOnly()) {
            return;
        }

        if (canMarkWholeColumn(columnConfig)) {
            addItem(menu, R.string.ctxmenu_mark_all, new Runnable() {
                @Override
                public void run() {
                    showBulkMarkDialog(fragment, columnConfig);
                }
            });
        }

        addCopyColumnItem(fragment, menu, columnConfig);
        addPasteItems(fragment, menu, group, columnConfig);

        addItem(menu, R.string.ctxmenu_files, new Runnable() {
            @Override
            public void run() {
                showFileRelations(fragment, columnConfig, group);
            }
        });

        if (canSendMessages(group) && !columnConfig.isCategoryColumn()) {
            addItem(menu, R.string.ctxmenu_send, new Runnable() {
                @Override
                public void run() {
                    DialogFragment dialog = columnConfig.isRubricColumn()
                            ? EdVoiceSendDlgFragment.newInstance(columnConfig, columnConfig.getRubric())
                            : EdVoiceSendDlgFragment.newInstance(columnConfig);
                    showDialog(fragment, dialog, REQUEST_SEND_MESSAGE, "EdVoiceSendDlgFragment");
                }
            });
        }
    }

    /**
     * Category header menu: add a column inside it, edit it, sort its columns, copy it and paste
     * into it.
     */
    public static void newInstanceForCategory(final Fragment fragment, ContextMenu menu, final ColumnConfig columnConfig) {
        final Context context = fragment.requireContext();
        final Group group = columnConfig.getTab().getGroup();
        if (group.isReadOnly()) {
            return;
        }

        addItem(menu, R.string.ctxmenu_add_column, new Runnable() {
            @Override
            public void run() {
                // Same limit as the category tap: the category's own tab must have room.
                if (columnConfig.getTab().getColumnConfigList().size() >= ColumnConfig.getGridMaxColumns()) {
                    new CustomAlertDialog(fragment, null).showMessageDialog(
                            context.getString(R.string.group_details_max_columns));
                } else {
                    showDialog(fragment, ColumnConfigDlgFragment.newInstance(columnConfig, true), REQUEST_ADD_COLUMN,
                            "ColumnConfigDlgFragment");
                }
            }
        });

        addItem(menu, R.string.ctxmenu_edit_category, new Runnable() {
            @Override
            public void run() {
                showDialog(fragment, ColumnConfigDlgFragment.newInstance(columnConfig.getTab(), columnConfig),
                        REQUEST_EDIT_COLUMN, "ColumnConfigDlgFragment");
            }
        });

        if (columnConfig.getColumnConfigList().size() > 1) {
            addItem(menu, R.string.ctxmenu_sort_columns, new Runnable() {
                @Override
                public void run() {
                    showDialog(fragment, SortCategoryColumnDlgFragment.newInstance(columnConfig), REQUEST_SORT,
                            "SortCategoryColumnDlgFragment");
                }
            });
        }

        addCopyColumnItem(fragment, menu, columnConfig);
        addPasteItems(fragment, menu, group, columnConfig);
    }

    // endregion

    // region Standards and skills

    /**
     * Skill column menu: edit its column, choose the columns it is associated with, and copy it so
     * it can be pasted as a numeric column.
     */
    public static void newInstance(final Fragment fragment, ContextMenu menu, final GroupSkill groupSkill) {
        if (groupSkill.getGroup() != null && groupSkill.getGroup().isReadOnly()) {
            return;
        }

        if (groupSkill.getColumnConfig() != null) {
            addItem(menu, R.string.ctxmenu_edit_column, new Runnable() {
                @Override
                public void run() {
                    sendResult(fragment, REQUEST_EDIT_SKILL_COLUMN, "groupSkill", groupSkill);
                }
            });
        }

        addItem(menu, R.string.ctxmenu_associated_columns, new Runnable() {
            @Override
            public void run() {
                sendResult(fragment, REQUEST_SKILL_ASSOCIATED_COLUMNS, "groupSkill", groupSkill);
            }
        });

        addItem(menu, R.string.copy, new Runnable() {
            @Override
            public void run() {
                copyToClipboard(fragment.requireContext(), groupSkill);
            }
        });
    }

    /**
     * Standard column menu, as the skill one.
     */
    public static void newInstance(final Fragment fragment, ContextMenu menu, final GroupStandard groupStandard) {
        if (groupStandard.getGroup() != null && groupStandard.getGroup().isReadOnly()) {
            return;
        }

        if (groupStandard.getColumnConfig() != null) {
            addItem(menu, R.string.ctxmenu_edit_column, new Runnable() {
                @Override
                public void run() {
                    sendResult(fragment, REQUEST_EDIT_STANDARD_COLUMN, "groupStandard", groupStandard);
                }
            });
        }

        addItem(menu, R.string.ctxmenu_associated_columns, new Runnable() {
            @Override
            public void run() {
                sendResult(fragment, REQUEST_STANDARD_ASSOCIATED_COLUMNS, "groupStandard", groupStandard);
            }
        });

        addItem(menu, R.string.copy, new Runnable() {
            @Override
            public void run() {
                copyToClipboard(fragment.requireContext(), groupStandard);
            }
        });
    }

    /**
     * Average column of the standards tab: copies its values so they can be pasted as a numeric
     * column of the same group.
     */
    public static void newInstanceForStandardsAverage(final Fragment fragment, ContextMenu menu, final Group group,
                                                      final ArrayList<ColumnValue> columnValues) {
        addCopyAverageItem(fragment, menu, group, columnValues, CLIPBOARD_STANDARD_AVERAGE);
    }

    /**
     * Average column of a skills tab, as the standards one.
     */
    public static void newInstanceForSkillAverage(final Fragment fragment, ContextMenu menu, final Group group,
                                                  final ArrayList<ColumnValue> columnValues) {
        addCopyAverageItem(fragment, menu, group, columnValues, CLIPBOARD_SKILL_AVERAGE);
    }

    // endregion

    // region Group and students

    /**
     * Group header menu: edit the group, sort, pick a random student, contact students and
     * families, and send a message when the group has messaging.
     */
    public static void newInstance(final Fragment fragment, ContextMenu menu, final Group group) {
        addItem(menu, R.string.menu_group_details_actions_action_edit_group, new Runnable() {
            @Override
            public void run() {
                showDialog(fragment, GroupDlgFragment.newInstance(group), REQUEST_GROUP_EDITED, "addGroupDlgFragment");
            }
        });

        addItem(menu, R.string.menu_group_details_actions_action_sort, new Runnable() {
            @Override
            public void run() {
                showDialog(fragment, SortDlgFragment.newInstance(group), REQUEST_SORT, "sortDlgFragment");
            }
        });

        addItem(menu, R.string.evaluate_coevaluate_randomStudent, new Runnable() {
            @Override
            public void run() {
                showDialog(fragment, StudentRandomDlgFragment.newInstance(group), REQUEST_RANDOM_STUDENT,
                        "StudentRandomDlgFragment");
            }
        });

        if (group.isEnabled()) {
            addItem(menu, R.string.menu_group_details_actions_action_contact, new Runnable() {
                @Override
                public void run() {
                    showDialog(fragment, ContactWithDlgFragment.newInstance(group, null), REQUEST_CONTACT,
                            "ContactWithDlgFragment");
                }
            });
        }

        if (canSendMessages(group)) {
            addItem(menu, R.string.menu_group_details_actions_action_edvoice_send_message, new Runnable() {
                @Override
                public void run() {
                    showDialog(fragment, EdVoiceSendDlgFragment.newInstance(group), REQUEST_GROUP_MESSAGE,
                            "EdVoiceSendMessageDlgFragment");
                }
            });
        }
    }

    /**
     * Student row menu. Edit, icon, message and report act on the pressed student. With more than
     * one student selected, the selection can become a new work group or be cleared.
     */
    public static void newInstance(final Fragment fragment, ContextMenu menu, final StudentGroup studentGroup,
                                   final GroupStudentsMultiSelection multiSelection,
                                   final GroupTabGridViewController controller) {
        final Group group = studentGroup.getGroup();

        addItem(menu, R.string.ctxmenu_edit_student, new Runnable() {
            @Override
            public void run() {
                showDialog(fragment, StudentDlgFragment.newInstance(studentGroup.getStudent(), group),
                        REQUEST_EDIT_STUDENT, "addStudentDlgFragment");
            }
        });

        addItem(menu, R.string.ctxmenu_icon, new Runnable() {
            @Override
            public void run() {
                showDialog(fragment, IconPickerDlgFragment.newInstance(studentGroup), REQUEST_STUDENT_ICON,
                        "IconPickerDlgFragment");
            }
        });

        if (canSendMessages(group)) {
            addItem(menu, R.string.menu_student_actions_action_edvoice_send_message, new Runnable() {
                @Override
                public void run() {
                    showDialog(fragment, EdVoiceSendDlgFragment.newInstance(studentGroup), REQUEST_SEND_MESSAGE,
                            "EdVoiceSendDlgFragment");
                }
            });
        }

        addItem(menu, R.string.menu_student_actions_action_student_generate_report, new Runnable() {
            @Override
            public void run() {
                DialogFragment dialog = ReportGeneratorDlgFragment.newInstance(studentGroup);
                dialog.setShowsDialog(true);
                dialog.show(fragment.getFragmentManager(), "ReportGeneratorDlgFragment");
            }
        });

        if (multiSelection != null && multiSelection.count() > 1) {
            addItem(menu, R.string.ctxmenu_new_work_group, new Runnable() {
                @Override
                public void run() {
                    if (LoginAndLicenseManager.getInstance().userIsStarter()) {
                        StarterLimitationsHelper.showStarterLimitation(fragment.getFragmentManager(), 3,
                                fragment.requireContext());
                        return;
                    }
                    ArrayList<StudentGroup> selected = new ArrayList<>();
                    for (StudentGroup sg : group.getStudentGroupList()) {
                        if (multiSelection.contains(sg)) {
                            selected.add(sg);
                        }
                    }
                    showDialog(fragment, WorkGroupDlgFragment.newInstance(selected, group, null, true),
                            REQUEST_WORK_GROUPS, "WorkGroupDlgFragment");
                }
            });

            addItem(menu, R.string.ctxmenu_clear_selection, new Runnable() {
                @Override
                public void run() {
                    // Deselecting every row also empties the multi-selection.
                    multiSelection.clear();
                    if (controller != null) {
                        controller.deselectAllStudentGroupRow();
                    }
                }
            });
        }
    }

    // endregion

    // region Rubric editor

    /**
     * Rubric level menu: edit the level or delete it (the caller offers the menu only while the
     * rubric has more than one level).
     */
    public static void newInstance(final Fragment fragment, ContextMenu menu, final RubricColumn rubricColumn) {
        addItem(menu, R.string.ctxmenu_edit, new Runnable() {
            @Override
            public void run() {
                // Request code 90 is the one the rubric editor uses for an edited level.
                showDialog(fragment, RubricGridValueFromDefaultDlgFragment.newInstance(rubricColumn), 90,
                        "rubricGridValueDlgFragment");
            }
        });

        addItem(menu, R.string.delete, new Runnable() {
            @Override
            public void run() {
                confirmRubricDeletion(fragment, rubricColumn.getRubric(), R.string.rubric_delete_column, new Runnable() {
                    @Override
                    public void run() {
                        Rubric rubric = rubricColumn.getRubric();
                        if (rubric.getRubricColumnList().size() > 1) {
                            rubric.removeRubricColumn(rubricColumn);
                            rubric.resetRubricColumnList();
                        }
                    }
                });
            }
        });
    }

    /**
     * Rubric criterion menu: edit the criterion or delete it (offered only while the rubric has
     * more than one criterion).
     */
    public static void newInstance(final Fragment fragment, ContextMenu menu, final RubricRow rubricRow) {
        addItem(menu, R.string.ctxmenu_edit, new Runnable() {
            @Override
            public void run() {
                // Request code 91 is the one the rubric editor uses for an edited criterion.
                showDialog(fragment, RubricGridValueFromRowDlgFragment.newInstance(rubricRow), 91,
                        "rubricGridValueDlgFragment");
            }
        });

        addItem(menu, R.string.delete, new Runnable() {
            @Override
            public void run() {
                confirmRubricDeletion(fragment, rubricRow.getRubric(), R.string.rubric_delete_row, new Runnable() {
                    @Override
                    public void run() {
                        Rubric rubric = rubricRow.getRubric();
                        if (rubric.getRubricRowList().size() > 1) {
                            rubric.removeRubricRow(rubricRow);
                            rubric.resetRubricRowList();
                        }
                    }
                });
            }
        });
    }

    // endregion

    // region Seating plan

    /**
     * Seat menu (a popup, shown here): hides the seat's student from the plan, or shows it again.
     */
    public static void newInstance(final Fragment fragment, PopupMenu popup, final Seat seat) {
        boolean hidden = seat.getHidden() != null && seat.getHidden();
        addItem(popup.getMenu(), hidden ? R.string.ctxmenu_show_student : R.string.ctxmenu_hide_student, new Runnable() {
            @Override
            public void run() {
                // The seating plan flips the hidden state of the seat it receives.
                sendResult(fragment, REQUEST_TOGGLE_SEAT, "Seat", seat);
            }
        });
        popup.show();
    }

    // endregion

    // region Magic box

    /**
     * Magic box value menu when it holds a mark type value.
     */
    public static void newInstanceForMagicBox(MagicBoxFragment fragment, ContextMenu menu, Group group,
                                              MagicBoxColumnValue columnValue, MarkType markType) {
        addMagicBoxItems(fragment, menu, group, columnValue);
    }

    /**
     * Magic box value menu when it holds a rubric mark.
     */
    public static void newInstanceForMagicBox(MagicBoxFragment fragment, ContextMenu menu, Group group,
                                              MagicBoxColumnValue columnValue, Rubric rubric) {
        addMagicBoxItems(fragment, menu, group, columnValue);
    }

    /**
     * Comment, accessory icon and files of the value carried by the magic box. The results go to
     * the box's fragment, which stores them on the value dragged onto the students.
     */
    private static void addMagicBoxItems(final MagicBoxFragment fragment, Menu menu, final Group group,
                                         final MagicBoxColumnValue columnValue) {
        addItem(menu, R.string.ctxmenu_comment, new Runnable() {
            @Override
            public void run() {
                showDialog(fragment, MagicBoxColumnValueCommentDlgFragment.newInstance(group, columnValue),
                        MagicBoxFragment.REQUEST_COMMENT, "MagicBoxColumnValueCommentDlgFragment");
            }
        });

        addItem(menu, R.string.ctxmenu_icon, new Runnable() {
            @Override
            public void run() {
                showDialog(fragment, MagicBoxIconPickerDlgFragment.newInstance(group, columnValue),
                        MagicBoxFragment.REQUEST_ACCESSORY_ICON, "MagicBoxIconPickerDlgFragment");
            }
        });

        addItem(menu, R.string.ctxmenu_files, new Runnable() {
            @Override
            public void run() {
                // Attaching files needs a logged-in user, as everywhere else.
                if (!LoginAndLicenseManager.getInstance().userIsLogged()) {
                    ((AppCommons) fragment.requireContext().getApplicationContext()).getPremiumManager()
                            .showResourcesAlert(fragment);
                } else {
                    showDialog(fragment, MagicBoxFileRelationsListDlgFragment.newInstance(group, columnValue),
                            MagicBoxFragment.REQUEST_FILES, "MagicBoxFileRelationsListDlgFragment");
                }
            }
        });
    }

    // endregion

    // region Shared item builders

    private static void addCopyColumnItem(final Fragment fragment, Menu menu, final ColumnConfig columnConfig) {
        addItem(menu, R.string.copy, new Runnable() {
            @Override
            public void run() {
                AppCommons appCommons = (AppCommons) fragment.requireContext().getApplicationContext();
                // A copied column takes the place of any copied standard, skill or average.
                appCommons.getClipboardManager().clearItem();
                appCommons.setCopyColumnConfig(columnConfig);
            }
        });
    }

    /**
     * Paste is offered while a column, a standard, a skill or an average is copied. Paste as a link
     * needs a copied column of the same group that is neither a category nor calculated by formula.
     */
    private static void addPasteItems(final Fragment fragment, Menu menu, final Group group, final ColumnConfig columnConfig) {
        final Context context = fragment.requireContext();
        final AppCommons appCommons = (AppCommons) context.getApplicationContext();
        ClipboardManager clipboard = appCommons.getClipboardManager();

        boolean canPaste = appCommons.canPasteColumnConfig()
                || clipboard.hasClipboard(new ClipboardManager.TypeValidator<GroupStandard>(GroupStandard.class))
                || clipboard.hasClipboard(new ClipboardManager.TypeValidator<GroupSkill>(GroupSkill.class))
                || clipboard.hasClipboard(new ClipboardManager.TypeValidator<JSONObject>(JSONObject.class));
        if (!canPaste) {
            return;
        }

        final ColumnConfigHelper.ColumnConfigPastedCallback pastedCallback = new ColumnConfigHelper.ColumnConfigPastedCallback() {
            @Override
            public void notifyPasted(ColumnConfig newColumn) {
                // The grid reloads its columns and keeps the scroll position.
                sendResult(fragment, REQUEST_COLUMN_PASTED, "ColumnConfig", newColumn);
            }
        };

        addItem(menu, R.string.paste, new Runnable() {
            @Override
            public void run() {
                ColumnConfigHelper.managePasteColumnConfig(context, fragment, group, columnConfig, pastedCallback);
            }
        });

        ColumnConfig copied = appCommons.canPasteColumnConfig() ? appCommons.getCopyColumnConfig() : null;
        if (copied != null && !copied.isCategoryColumn() && !copied.isCalculatedFormulaColumn()
                && copied.getTab() != null && copied.getTab().getGroup() != null
                && group.getId().equals(copied.getTab().getGroup().getId())) {
            addItem(menu, R.string.ctxmenu_paste_as_link, new Runnable() {
                @Override
                public void run() {
                    ColumnConfigHelper.managePasteAsLinkColumnConfig(context, group, columnConfig, pastedCallback);
                }
            });
        }
    }

    /**
     * The average is copied as the "type", "group_id" and "data" entries that ColumnConfigHelper
     * reads: one value per student, in the order of the group's student list.
     */
    private static void addCopyAverageItem(final Fragment fragment, Menu menu, final Group group,
                                           final List<ColumnValue> columnValues, final String type) {
        if (group == null || columnValues == null) {
            return;
        }
        addItem(menu, R.string.copy, new Runnable() {
            @Override
            public void run() {
                List<Double> data = new ArrayList<>();
                for (StudentGroup studentGroup : group.getStudentGroupList()) {
                    Double value = null;
                    for (ColumnValue columnValue : columnValues) {
                        if (columnValue != null && columnValue.getStudentGroupId() == studentGroup.getId()) {
                            value = columnValue.getNumericValue();
                            break;
                        }
                    }
                    data.add(value);
                }

                JSONObject average = new JSONObject();
                average.put("type", type);
                average.put("group_id", group.getId());
                average.put("data", data);
                copyToClipboard(fragment.requireContext(), average);
            }
        });
    }

    // endregion

    // region Handlers

    private static void showBulkMarkDialog(Fragment fragment, ColumnConfig columnConfig) {
        DialogFragment dialog = null;
        if (columnConfig.isRubricColumn()) {
            dialog = RubricGridDlgFragment.newInstance(columnConfig);
        } else if (columnConfig.getMarkType() != null) {
            switch (columnConfig.getMarkType().getType()) {
                case MarkType.MARK_TYPE_NUMERIC_TYPE:
                case MarkType.MARK_TYPE_PICKER_TYPE:
                    dialog = MarkTypePickerTypeDlgFragment.newInstance(columnConfig);
                    break;
                case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                    dialog = MarkTypeOpenTypeDlgFragment.newInstance(columnConfig);
                    break;
                case MarkType.MARK_TYPE_ICON_TYPE:
                    // Attendance columns mark with the picker, other icon columns with the icons.
                    dialog = columnConfig.getTab().isAssistance()
                            ? MarkTypePickerTypeDlgFragment.newInstance(columnConfig)
                            : IconPickerDlgFragment.newInstance(columnConfig);
                    break;
                default:
                    break;
            }
        }
        if (dialog != null) {
            showDialog(fragment, dialog, REQUEST_BULK_MARK, "BulkMarkDlgFragment");
        }
    }

    /**
     * Only hand-entered columns of mark types the bulk result handles (or rubric columns) can be
     * marked at once.
     */
    private static boolean canMarkWholeColumn(ColumnConfig columnConfig) {
        if (columnConfig.isCategoryColumn() || columnConfig.isCalculated()) {
            return false;
        }
        if (columnConfig.isRubricColumn()) {
            return true;
        }
        MarkType markType = columnConfig.getMarkType();
        if (markType == null || markType.getType() == null) {
            return false;
        }
        int type = markType.getType();
        return type >= 1 && type <= 5;
    }

    private static void showFileRelations(Fragment fragment, java.io.Serializable relatedObject, Group group) {
        // Attaching files needs a logged-in user; otherwise the resources alert explains why.
        if (!LoginAndLicenseManager.getInstance().userIsLogged()) {
            ((AppCommons) fragment.requireContext().getApplicationContext()).getPremiumManager()
                    .showResourcesAlert(fragment);
        } else {
            DialogFragment dialog = FileRelationsListDlgFragment.newInstance(relatedObject, group);
            dialog.setRetainInstance(true);
            showDialog(fragment, dialog, REQUEST_FILES, "FileRelationsListDlgFragment");
        }
    }

    /**
     * Messaging needs a logged-in user, a group with messaging enabled and a role other than 3.
     */
    private static boolean canSendMessages(Group group) {
        return LoginAndLicenseManager.getInstance().userIsLogged()
                && group.isCommunicationsEnabled()
                && (group.getRole() == null || group.getRole() != 3);
    }

    /**
     * A copied standard, skill or average replaces a copied column, since pasting prefers the
     * column.
     */
    private static void copyToClipboard(Context context, java.io.Serializable item) {
        AppCommons appCommons = (AppCommons) context.getApplicationContext();
        appCommons.setCopyColumnConfig(null);
        appCommons.getClipboardManager().copyItem(item);
    }

    /**
     * Asks for confirmation, deletes inside one transaction and lets the rubric editor reload.
     */
    private static void confirmRubricDeletion(final Fragment fragment, final Rubric rubric, int messageId,
                                              final Runnable deletion) {
        final Context context = fragment.requireContext();
        DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                SQLiteDatabase db = ((AppCommons) context.getApplicationContext()).getDaoSession().getDatabase();
                db.beginTransaction();
                try {
                    deletion.run();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("Reload", true);
                bundle.putSerializable("Rubric", rubric);
                intent.putExtras(bundle);
                fragment.onActivityResult(REQUEST_RUBRIC_RELOAD, Activity.RESULT_OK, intent);
            }
        };
        new CustomAlertDialog(fragment, onConfirm).showConfirmDialog(context.getString(R.string.alert),
                context.getString(messageId));
    }

    // endregion

    // region Utilities

    private static void addItem(Menu menu, int titleId, final Runnable action) {
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, menu.size(), titleId);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                action.run();
                return true;
            }
        });
    }

    private static void showDialog(Fragment target, DialogFragment dialog, int requestCode, String tag) {
        dialog.setShowsDialog(true);
        dialog.setTargetFragment(target, requestCode);
        dialog.show(target.getFragmentManager(), tag);
    }

    private static void sendResult(Fragment fragment, int requestCode, String key, java.io.Serializable value) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable(key, value);
        intent.putExtras(bundle);
        fragment.onActivityResult(requestCode, Activity.RESULT_OK, intent);
    }

    // endregion
}
