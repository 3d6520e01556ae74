/*
 * Keeps at most one MagicBox view for the whole process and copies its contents into table cells.
 * The public show, toggle, hide and bind overloads build a binder for an activity frame, a
 * fragment view or a dialog view. They then pass it to private variants that either reuse the
 * current box when its type matches, or destroy it and let the binder make and attach a new one.
 * The open flag, current box and type live on the singleton. These calls change them, and so does
 * the box's listener, which posts reset to the main thread when an action finishes.
 * canDropMagicBox decides whether a column may receive the box, and updateColumnValue writes the
 * box's value into a cell inside one database transaction.
 */
package com.melsavik.helper.magicbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.component.MagicBox;
import com.melsavik.custom.component.MagicBoxColumnValue;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.PendingEdvoiceNotificationService;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.FileDao;
import com.melsavik.model.FileRelation;
import com.melsavik.model.FileRelationDao;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricMarkDao;
import com.melsavik.model.RubricValue;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MagicBoxService {

    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * partly built instance.
     */
    private static volatile MagicBoxService sSoleInstance;

    /**
     * True while the box is shown; toggle and bind read it to choose between showing and hiding.
     */
    private boolean open;
    private MagicBox magicBox;
    /**
     * The screen kind the current box was made for; alreadyExists compares it to decide whether
     * the view can be reused.
     */
    private MagicBoxType type;

    private MagicBoxService() {
        open = false;

        // Refuses a second construction once the shared instance exists, for example one made
        // through reflection.
        if (MagicBoxService.sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * The unlocked check skips synchronization once the instance is set. The inner check stops two
     * threads that both saw null from each creating one.
     */
    public static MagicBoxService getInstance() {
        if (sSoleInstance == null) {
            synchronized (MagicBoxService.class) {
                if (sSoleInstance == null) sSoleInstance = new MagicBoxService();
            }
        }

        return sSoleInstance;
    }

    /**
     * Hands back the shared instance in place of this object, so a single instance stays in use.
     */
    protected MagicBoxService readResolve() {
        return getInstance();
    }

    /**
     * Returns false and changes nothing when the starter limit is reached, when fromColumnValue is
     * null, or when there is no box or the box holds no value. It also returns false when any step
     * throws, because the transaction is then rolled back. Otherwise it returns true.
     */
    public static boolean updateColumnValue(Context context, ColumnValue fromColumnValue) {
        boolean result = false;
        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        // Starter users are capped at 150 non-assist column configurations. With 150 already
        // present, the method returns false before reading the box.
        if (loginAndLicenseManager.userIsStarter() && ColumnConfig.getNonAssistColumnConfigCount(daoSession) >= 150) {
            return false;
        }

        MagicBoxColumnValue magicBoxColumnValue = null;
        MagicBox magicBox = getInstance().magicBox;

        if (magicBox != null) magicBoxColumnValue = magicBox.getColumnValue();

        if (fromColumnValue != null && magicBoxColumnValue != null) {
            SQLiteDatabase db = ((AppCommons) context.getApplicationContext()).getDaoSession().getDatabase();
            // All writes below share this transaction. endTransaction in finally rolls them back
            // unless setTransactionSuccessful has been reached.
            db.beginTransaction();

            try {
                // The clone is taken before any setter runs, so the command snapshot and the
                // notification compare against the prior state.
                ColumnValue oldColumnValue = fromColumnValue.clone();

                // Texto, notas e icono
                fromColumnValue.setIconNameValue(magicBoxColumnValue.getIconNameValue());
                // Text, numeric value and icon are overwritten even when the box holds null.
                // Comment and accessory only apply when the box has one.
                fromColumnValue.setTextValue(magicBoxColumnValue.getTextValue());
                fromColumnValue.setNumericValue(magicBoxColumnValue.getNumericValue());
                // El comentario se añade al anterior con un "\n" delante
                if (magicBoxColumnValue.getComment() != null) {
                    String fromColumnValueComment = fromColumnValue.getComment();
                    // Example: an original "Late" plus the box comment "Absent" gives
                    // "Late\nAbsent". An empty or null original takes the box comment alone.
                    if (TextUtils.isEmpty(fromColumnValueComment)) {
                        // El comentario original está vacío
                        fromColumnValue.setComment(magicBoxColumnValue.getComment());
                    } else {
                        // El comentario original contiene texto
                        String newComment = fromColumnValueComment + "\n" + magicBoxColumnValue.getComment();
                        fromColumnValue.setComment(newComment);
                    }
                }
                // Accesorios
                if (magicBoxColumnValue.getAccessoryIconName() != null) {
                    fromColumnValue.setAccessoryIconName(magicBoxColumnValue.getAccessoryIconName());
                }
                // Estándares
                RubricMarkDao rubricMarkDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getRubricMarkDao();
                List<RubricValue> oldRubricValueList = new ArrayList<>();

                // Each old rubric value is collected before its mark is deleted, so the old
                // snapshot can still list it.
                for (RubricMark rubricMark : fromColumnValue.getRubricMarkList()) {
                    oldRubricValueList.add(rubricMark.getRubricValue());
                    rubricMark.delete();
                }
                List<RubricValue> newRubricValueList = new ArrayList<>();
                for (RubricMark rubricMark : magicBoxColumnValue.getRubricMarkList()) {
                    // The clone, not the box's own mark, is given the target cell id.
                    // insertOrReplace overwrites any row with the same key.
                    RubricMark newRubricMark = rubricMark.clone();
                    newRubricMark.setColumnValueId(fromColumnValue.getId());
                    rubricMarkDao.insertOrReplace(newRubricMark);
                    newRubricValueList.add(newRubricMark.getRubricValue());

                }
                // Clears the cached mark list so later reads load the newly inserted marks.
                fromColumnValue.resetRubricMarkList();
                // Archivos adjuntos
                final FileDao fileDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getFileDao();
                // Maps each of the box's file relations to its File row, so new relations can be
                // made for the target cell.
                List<File> fileList = new ArrayList<>(Collections2.transform(magicBoxColumnValue.getFileRelationList(),
                        new Function<FileRelation, File>() {
                            /**
                             * Loads the file referenced by the relation.
                             *
                             */
                            @Override
                            public File apply(FileRelation input) {
                                return fileDao.load(input.getFileId());
                            }
                        }));
                // These files are appended after the cell's existing attachments rather than
                // replacing them.
                attachFilesToColumnValue(context, fromColumnValue, fileList);

                // Guardando valores
                fromColumnValue.update();

                // Share structure and register command
                Gson gson = ShareStructureHelper.gson;
                Context appContext = context.getApplicationContext();
                // The group is taken through the column's tab and is the scope the command is
                // registered under.
                Group group = fromColumnValue.getColumnConfig().getTab().getGroup();
                Map<String, Object> oldValues;
                Map<String, Object> newValues;

                // Rubric columns are serialized together with their rubric values: the old list
                // comes from the deleted marks and the new list from the inserted ones.
                if (fromColumnValue.isRubricColumn()) {

                    oldValues = ((AppCommons) appContext).getCommandStackManager().parseForShareColumnValueRubric(
                            gson, oldColumnValue, oldRubricValueList);


                    newValues = ((AppCommons) appContext).getCommandStackManager().parseForShareColumnValueRubric(
                            gson, fromColumnValue, newRubricValueList);

                } else {

                    oldValues = ((AppCommons) appContext).getCommandStackManager().parseForShareColumnValue(
                            gson, oldColumnValue);
                    newValues = ((AppCommons) appContext).getCommandStackManager().parseForShareColumnValue(
                            gson, fromColumnValue);
                }
                ((AppCommons) appContext).getCommandStackManager().addCommand(appContext, group,
                        3,
                        oldValues, newValues, fromColumnValue.getId().toString());

                ((MainActivity) context).invalidateOptionsMenu();

                // Refresh columns values
                fromColumnValue.updateForcingRecalculation();
                // Runs after the cell is saved, so dependent columns recalculate from the new
                // value.
                fromColumnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                // Crear notificación de guardado
                PendingEdvoiceNotificationService pennes = new PendingEdvoiceNotificationService(context);
                // The notification handler receives the updated cell and the pre-change clone.
                pennes.handleSaveColumnValueNotification(fromColumnValue, oldColumnValue);

                // Only reached if every step above completed without throwing.
                db.setTransactionSuccessful();
                result = true;
            } catch (Exception ex) {
                // Exceptions are swallowed here, so result stays false and the transaction is
                // rolled back.
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Returns true only when a box exists and the column is not calculated, locked or an EdQuizz
     * column. The screen must also not be in assist or seating-plan mode, and the box's rubric or
     * mark type must fit the column. Example: a numeric box onto an open text column is accepted;
     * a picker box onto an open number column is rejected.
     */
    public static boolean canDropMagicBox(ColumnConfig columnConfig, boolean isInteractionModeAssistOrSeatingPlan) {
        boolean result = false;
        MagicBoxService service = getInstance();

        if (columnConfig != null && service.magicBox != null && !columnConfig.isCalculated() && !columnConfig.isLockedActive() && !columnConfig.isEdQuizz())
        // Si es asistente no puede hacer drag y drop
        {
            if (isInteractionModeAssistOrSeatingPlan) return false;

            // Validación en el caso de estándar
            if (columnConfig.isRubricColumn()) {
                // A rubric column accepts only a box carrying a rubric with the same id.
                if (service.magicBox.getRubric() == null || !columnConfig.getRubricId().equals(service.magicBox.getRubric().getId())) {
                    return false;
                }
            }
            // Validación en el caso de tipos de notas
            else {
                // Other columns must allow editing marks, be mark-type columns and face a box that
                // has a mark type.
                if (!columnConfig.canEditMarks() || !columnConfig.isMarkTypeColumn() ||
                        service.magicBox.getMarkType() == null) {
                    return false;
                }
                switch (service.magicBox.getMarkType().getType()) {
                    case MarkType.MARK_TYPE_NUMERIC_TYPE:
                        // A numeric box fits a column with its own mark type, or any open number
                        // or open text column.
                        if (!(columnConfig.getMarkTypeId().equals(service.magicBox.getMarkType().getId()) ||
                                (columnConfig.getMarkType().getType() == MarkType.MARK_TYPE_OPEN_NUMBER_TYPE ||
                                        columnConfig.getMarkType().getType() == MarkType.MARK_TYPE_OPEN_TEXT_TYPE))) {
                            return false;
                        }
                        break;
                    case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                        // Open text only goes into open text columns.
                        if (columnConfig.getMarkType().getType() != MarkType.MARK_TYPE_OPEN_TEXT_TYPE) {
                            return false;
                        }
                        break;
                    case MarkType.MARK_TYPE_PICKER_TYPE:
                        // A picker box fits a column with its own mark type, or an open text
                        // column.
                        if (!(columnConfig.getMarkTypeId().equals(service.magicBox.getMarkType().getId()) ||
                                columnConfig.getMarkType().getType() == MarkType.MARK_TYPE_OPEN_TEXT_TYPE)) {
                            return false;
                        }
                        break;
                    case MarkType.MARK_TYPE_ICON_TYPE:
                        // An icon box needs exactly the same mark type and returns that answer
                        // directly.
                        return columnConfig.getMarkTypeId().equals(service.magicBox.getMarkType().getId());
                    case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                        // Open number fits open number or open text columns.
                        if (columnConfig.getMarkType().getType() != MarkType.MARK_TYPE_OPEN_NUMBER_TYPE &&
                                columnConfig.getMarkType().getType() != MarkType.MARK_TYPE_OPEN_TEXT_TYPE) {
                            return false;
                        }
                        break;
                    default:
                        // Any other box mark type is rejected.
                        return false;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Creates one relation per file, numbered after the highest existing position for the cell's
     * guid. Example: with existing positions up to 2, two new files get positions 3 and 4. Nothing
     * is written when the cell is null or its guid is empty.
     */
    private static void attachFilesToColumnValue(Context context, ColumnValue columnValue, List<File> files) {
        if (columnValue != null) {
            // lista de relaciones bien formadas
            List<FileRelation> fileRelationList = new ArrayList<>();
            String guid = columnValue.getGuid();
            if (!TextUtils.isEmpty(guid)) {
                int maxValue = FileRelation.getMaxPosition(FileRelation.getFileRelationsForRelatedObjectGuid(context, guid, null));
                int position = maxValue + 1;

                // Insertar todos los archivos
                for (File file : files) {
                    FileRelation fileRelation = FileRelation.createFileRelationForColumnValue(context, file.getId(), guid);
                    // A null relation is skipped without using up a position.
                    if (fileRelation != null) {
                        fileRelation.setPosition(position);
                        position++;
                        fileRelationList.add(fileRelation);
                    }
                }
                // Guardar las relaciones creadas
                if (fileRelationList.size() > 0) {
                    FileRelationDao fileRelationDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getFileRelationDao();
                    for (FileRelation fileRelation : fileRelationList) {
                        fileRelationDao.insert(fileRelation);
                    }
                }
            }
        }

    }

    private static MagicBox createMagicBox(Context context) {
        return new MagicBox(context);
    }

    /**
     * Reuse needs an existing view and a matching type; a box made for GRID is rebuilt when
     * SEATING_PLAN is requested.
     */
    private static boolean alreadyExists(MagicBoxType type, MagicBoxService service) {
        return service.magicBox != null && service.type != null && service.type == type;
    }

    /**
     * Defers creation: make() runs only when show needs a new box. It adds the box to parentView
     * with wrap-content layout params and binds it to the activity's fragment manager.
     */
    private static MagicBoxContainerBinder getContainerBinder(final FragmentActivity activity, final ViewGroup parentView) {
        return new MagicBoxContainerBinder() {
            @Override
            public MagicBox make() {
                final MagicBoxService service = MagicBoxService.getInstance();
                MagicBox magicBox = createMagicBox(activity);
                parentView.addView(magicBox, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));

                magicBox.bind(activity.getSupportFragmentManager(), parentView, getMagicBoxActionListener(service));

                return magicBox;
            }
        };
    }

    /**
     * The dialog variant binds with the dialog's child fragment manager instead of the activity's.
     */
    private static MagicBoxContainerBinder getContainerBinder(final DialogFragment dialogFragment, final ViewGroup dlgView) {
        return new MagicBoxContainerBinder() {
            @Override
            public MagicBox make() {
                final MagicBoxService service = MagicBoxService.getInstance();
                MagicBox magicBox = createMagicBox(dialogFragment.getContext());
                dlgView.addView(magicBox, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));

                magicBox.bind(dialogFragment.getChildFragmentManager(), dlgView, getMagicBoxActionListener(service));

                return magicBox;
            }
        };
    }

    /**
     * Keeps the open flag in step with what the box reports about its own visibility.
     */
    private static MagicBox.OnMagicBoxActionListener getMagicBoxActionListener(final MagicBoxService service) {
        return new MagicBox.OnMagicBoxActionListener() {
            @Override
            public void onShow() {
                service.open = true;
            }

            @Override
            public void onHide(boolean finishAction) {
                // After a finished action, reset is posted to the main looper, so it runs after
                // this callback returns rather than removing the view during it.
                if (finishAction) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            MagicBoxService.reset();
                        }
                    };

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(task);
                } else {
                    // A plain hide keeps the view and its type, so the next show can reuse them.
                    service.open = false;
                }
            }
        };
    }

    public static void show(DialogFragment dialogFragment, ViewGroup dlgView, Group group, MagicBoxType type) {
        show(group, type, getContainerBinder(dialogFragment, dlgView));
    }

    public static void show(Fragment fragment, Group group, MagicBoxType type) {
        // The fragment's root view is cast to ViewGroup and becomes the box's parent.
        show(group, type, getContainerBinder(fragment.getActivity(), (ViewGroup) fragment.getView()));
    }

    public static void show(FragmentActivity activity, Group group, MagicBoxType type) {
        // The box is attached to the activity's frame_container view.
        show(group, type, getContainerBinder(activity, (ViewGroup) activity.findViewById(R.id.frame_container)));
    }

    private static void show(Group group, MagicBoxType type, MagicBoxContainerBinder binder) {

        final MagicBoxService service = MagicBoxService.getInstance();

        // A matching box is simply shown again. Otherwise any old box is detached before the
        // binder makes a new one.
        if (alreadyExists(type, service)) {
            service.magicBox.showView(group);
        } else {
            destroy();
            service.magicBox = binder.make();
            service.magicBox.showView(group);
        }

        // Type and open are set on both branches, and the analytics event fires on every show.
        service.type = type;
        service.open = true;
        CountlyManager.getInstance().trackEvent("magic_box_opened");

    }

    public static void toggle(final DialogFragment dialogFragment, final ViewGroup dlgView, final Group group, MagicBoxType type) {
        toggle(group, type, getContainerBinder(dialogFragment, dlgView));
    }

    public static void toggle(final Fragment fragment, final Group group, MagicBoxType type) {
        toggle(group, type, getContainerBinder(fragment.getActivity(), (ViewGroup) fragment.getView()));
    }

    public static void toggle(final FragmentActivity activity, final Group group, MagicBoxType type) {
        toggle(group, type, getContainerBinder(activity, (ViewGroup) activity.findViewById(R.id.frame_container)));
    }

    /**
     * Chooses by the open flag: a shown box is hidden, and a closed one is shown or created.
     */
    private static void toggle(final Group group, MagicBoxType type, MagicBoxContainerBinder binder) {
        MagicBoxService service = MagicBoxService.getInstance();
        if (service.open) {
            hide();
        } else {
            show(group, type, binder);
        }
    }

    public static void hide(DialogFragment dialogFragment) {
        hide();
    }

    public static void hide(final Fragment fragment) {
        // Delegates to the activity overload, which ends in the same private hide.
        hide(fragment.getActivity());
    }

    public static void hide(final FragmentActivity activity) {
        hide();
    }

    /**
     * Hides the view but leaves it attached for reuse. The open flag is cleared in either branch.
     */
    private static void hide() {
        final MagicBoxService service = MagicBoxService.getInstance();
        if (service.magicBox != null) {
            service.magicBox.hideView();
        } else {
            destroy();
        }

        service.open = false;
    }

    public static void bind(DialogFragment dialogFragment, ViewGroup dlgView, Group group, MagicBoxType type) {
        bind(group, type, getContainerBinder(dialogFragment, dlgView));
    }

    public static void bind(final Fragment fragment, final Group group, MagicBoxType type) {
        bind(group, type, getContainerBinder(fragment.getActivity(), (ViewGroup) fragment.getView()));
    }

    public static void bind(final FragmentActivity activity, final Group group, MagicBoxType type) {
        bind(group, type, getContainerBinder(activity, (ViewGroup) activity.findViewById(R.id.frame_container)));
    }

    /**
     * Re-applies the remembered open state to a given container: when open the box is shown,
     * reusing or rebuilding it; when closed it is hidden.
     */
    private static void bind(final Group group, MagicBoxType type, MagicBoxContainerBinder binder) {
        final MagicBoxService service = MagicBoxService.getInstance();
        if (service.open) {
            show(group, type, binder);
        } else {
            hide();
        }
    }

    /**
     * Detaches the box from its parent and drops the reference. Type and open are left as they
     * are; reset clears those.
     */
    public static void destroy() {
        final MagicBoxService service = MagicBoxService.getInstance();
        if (service.magicBox != null) {
            ViewParent parent = service.magicBox.getParent();
            if (parent != null) {
                ViewGroup viewGroupParent = (ViewGroup) parent;
                viewGroupParent.removeView(service.magicBox);
            }

            service.magicBox = null;
        }
    }

    /**
     * Returns the service to its initial state: no box, no type, closed.
     */
    public static void reset() {
        destroy();
        final MagicBoxService service = MagicBoxService.getInstance();
        service.type = null;
        service.open = false;
    }

    /**
     * Supplies a box that has already been made, attached to its container and bound.
     */
    interface MagicBoxContainerBinder {
        MagicBox make();

    }
}
