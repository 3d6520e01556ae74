/*
 * Shows a group's seating plan as a full-screen dialog where each student seat is a draggable
 * SeatView placed on a zoomable two-dimensional canvas. On resume it loads or creates the selected
 * plan in a background task and then builds one view per seat. Without a selected column the seats
 * can be dragged, selected and opened with a double tap. With a column chosen through the bottom
 * bar, tapping a seat opens a mark-entry dialog, and the result comes back through
 * onActivityResult, which saves it, records an undo command and redraws that seat's mark. A timed
 * random pick highlights seats step by step and can, in complete-circle mode, exclude students
 * already picked until everyone has had a turn.
 */
package com.melsavik.dialog;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.custom.ConditionalValueResult;
import com.melsavik.additio.R;
import com.melsavik.custom.ColumnValueRepresentation;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.TwoDScrollView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.seatingplan.SeatingPlanColumnSelectorDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.MagicWandFullCicle;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.PendingEdvoiceNotificationService;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupDao;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Seat;
import com.melsavik.model.SeatDao;
import com.melsavik.model.SeatingPlan;
import com.melsavik.model.SeatingPlanDao;
import com.melsavik.model.Settings;
import com.melsavik.model.Student;
import com.melsavik.model.Tab;
import com.melsavik.widgets.SeatView;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class SeatingPlanDlgFragment extends DialogFragment {


    /**
     * Extra key under which closeDialog returns hasChanges to the target fragment.
     */
    public static final String TAG_SEATING_PLAN_CHANGES = "refresh";
    /**
     * Base auto-scroll distance per drag event and the margin used when scrolling a picked seat
     * into view. It is multiplied by the zoom factor during drags.
     */
    public static final int SCROLL_STEP = 10;
    LoginAndLicenseManager loginManager;
    DaoSession mDaoSession;
    /**
     * Lets anonymous listeners pass this fragment as a target fragment or alert owner without
     * qualifying the outer class.
     */
    private SeatingPlanDlgFragment self = this;
    private TypefaceTextView txtClassMapTitle;
    private TwoDScrollView scrollView;
    private RelativeLayout layoutStudents;
    private ImageView ivRandomize;
    private View rootView;
    private RelativeLayout fragmentContainer;
    private SeatingPlanDao seatingPlanDao;
    private SeatingPlan selectedSeatingPlan;
    /**
     * Seats of the selected plan in display order, set only by the background tasks. Each one gets
     * exactly one SeatView child of layoutStudents.
     */
    private ArrayList<Seat> seats;
    private Context context;
    private Group group;
    private GroupDao groupDao;
    /**
     * When false, hidden seats are made INVISIBLE, so they keep their place in the layout but are
     * not drawn. The value is reloaded from the selected plan in updateSeatingPlan.
     */
    private Boolean showHiddenSeats = false;
    private FloatingHelpLayout floatingHelp;
    /**
     * Step runnable and handler of the running random pick, kept as fields so that onDismiss can
     * cancel pending steps.
     */
    private Runnable runnable;
    private Handler handler;
    /**
     * Main-thread handler that hides the zoom percentage badge a short time after the last scale
     * event.
     */
    private final Handler zoomHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideZoomRunnable = new Runnable() {
        @Override
        public void run() {
            layoutZoomScale.setVisibility(View.GONE);
        }
    };
    /**
     * Delay in milliseconds between random-pick steps. Three times this value, 750 ms, is how long
     * the zoom badge stays visible.
     */
    private int interval = 250;
    /**
     * Number of steps a random pick runs before it settles on a seat. A hidden seat drawn by the
     * random index still uses up a step.
     */
    private int randomSteps = 10;
    private int nextStep = 0;
    private SeatDao seatDao;
    /**
     * GUIDs of students already picked in complete-circle mode. It is loaded from
     * MagicWandFullCicle for the current plan and saved back after each completed pick.
     */
    private Set<String> pickedStudentsGUID;
    /**
     * Pool the random index draws from. In complete-circle mode getCurrentSeats narrows it to
     * students not yet picked.
     */
    private ArrayList<Seat> randomSeats;
    /**
     * Seat currently shown by the random pick. When the pick ends it is the chosen one.
     */
    private Seat seatSelected;
    private SeatView animatedView;
    private FrameLayout layoutZoomScale;
    private TypefaceTextView textViewZoomScale;
    /**
     * Setting value compared against the literal "true" to turn on complete-circle mode for picks,
     * menu items and magic marks.
     */
    private String randomizeCompleteCircle;
    /**
     * Set in onCreate from the group's role. It turns off zooming, dragging, seat listeners and
     * the column selector.
     */
    private boolean isReadOnly;
    /**
     * Visible size of the scroll view, measured after layout in setDialogDimensions. The drag
     * listener uses it to decide when to auto-scroll.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Becomes true after any mark edit or column-selector refresh, and is never reset. closeDialog
     * reports it to the caller.
     */
    private boolean hasChanges = false;

    /**
     * Column whose marks are shown on the seats. Null means layout mode: seats can be dragged and
     * tapping selects them instead of editing marks.
     */
    private ColumnConfig mSelectedColumnConfig;

    /**
     * Views bound by ButterKnife in onCreateView. They must be bound before initializeViews sets
     * their click listeners.
     */
    @BindView(R.id.layout_column_selector)
    ViewGroup rlColumnSelector;
    @BindView(R.id.layout_column_selected)
    ViewGroup rlColumnSelected;
    @BindView(R.id.txt_title_column_selected)
    TypefaceTextView tvTitleColumnSelected;
    @BindView(R.id.fl_remove_column_selected)
    View flRemoveColumnSelected;

    /**
     * Drag handler for the whole seat canvas. It auto-scrolls near the edges while dragging and
     * drops the seat centred under the finger if it fits inside the canvas.
     */
    private View.OnDragListener seatDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            // The local state is the SeatView passed to startDrag by the long-click listener.
            View view = (View) event.getLocalState();
            final int itemWidth = view.getWidth();
            final int itemHeight = view.getHeight();
            int scrollx;
            int scrolly;

            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    int xx = Math.round(event.getX());
                    int yy = Math.round(event.getY());
                    // The zoom is stored as a percentage, so a lastZoom of 150 gives a factor of
                    // 1.5 and auto-scroll steps of 15 pixels.
                    double zoom = selectedSeatingPlan.getLastZoom() / 100;
                    if (xx >= layoutStudents.getLeft() && yy >= layoutStudents.getTop()) {
                        // Finger position converted to scroll-view coordinates. The auto-scroll
                        // checks below compare it with one seat's size from each edge.
                        scrollx = (int) ((xx * zoom) - scrollView.getScrollX());
                        scrolly = (int) ((yy * zoom) - scrollView.getScrollY());

                        if (scrollx < itemWidth)
                            scrollView.scrollBy((int) (-SCROLL_STEP * zoom), 0);       // move left.
                        if (scrolly < itemHeight)
                            scrollView.scrollBy(0, (int) (-SCROLL_STEP * zoom));      // move up.

                        // screenWidth and screenHeight stay 0 until the post in
                        // setDialogDimensions runs.
                        if ((scrollx + itemWidth) > screenWidth) {
                            scrollView.scrollBy((int) (SCROLL_STEP * zoom), 0);       // move right.
                        }
                        if ((scrolly + itemHeight) > screenHeight) {
                            scrollView.scrollBy(0, (int) (SCROLL_STEP * zoom));       // move down.
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    // Shows the dragged seat again when the drag leaves the canvas, because the
                    // long-click listener hid it.
                    view.setVisibility(View.VISIBLE);
                    break;
                case DragEvent.ACTION_DROP:
                    // Centres the seat on the drop point. A drop at (300, 200) for a 120×80 view
                    // places its corner at (240, 160).
                    int x_cord = (int) event.getX() - view.getWidth() / 2;
                    int y_cord = (int) event.getY() - view.getHeight() / 2;

                    // The seat is moved only if it lies wholly inside the canvas. Otherwise it
                    // just becomes visible again at its old place.
                    if (x_cord >= layoutStudents.getLeft() && y_cord >= layoutStudents.getTop() && (x_cord + view.getWidth()) <= layoutStudents.getRight() && (y_cord + view.getHeight()) <= layoutStudents.getBottom()) {
                        view.setX(x_cord);
                        view.setY(y_cord);
                        // Removing and re-adding the view as the last child draws it above the
                        // other seats.
                        layoutStudents.removeView(view);
                        layoutStudents.addView(view, layoutStudents.getChildCount());
                        view.setVisibility(View.VISIBLE);
                        // Persists the new place, converted back from pixels to stored units.
                        saveLastSeatViewPosition(view, x_cord, y_cord);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
                default:
                    return false;
            }
            return true;
        }
    };


    /**
     * Mark-entry click used on seats while a column is selected. It opens the dialog that fits the
     * column's mark type, and each dialog reports back with request code 26.
     */
    private DebouncedOnClickListener seatOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
        @Override
        public void onDebouncedClick(View v) {
            // Columns whose tab has an external source are not editable from here, so the click
            // does nothing.
            Tab tab = mSelectedColumnConfig.getTab();
            if (!tab.isExternalSource()) {
                // Each SeatView carries its Seat under R.id.tag_seat_object. loadSeatViews sets
                // this tag.
                Seat seat = (Seat) v.getTag(R.id.tag_seat_object);
                ColumnValue columnValue = mSelectedColumnConfig.getColumnValueByStudentGroup(seat.getStudentGroup());
                // A seat with no value in this column, a column without edit rights, or an EdQuizz
                // column ignores the click.
                if (columnValue != null && mSelectedColumnConfig.canEditMarks() && !mSelectedColumnConfig.isEdQuizz()) {
                    // A locked column only shows a warning dialog.
                    if (mSelectedColumnConfig.isLockedActive()) {
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                        customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.columnConfig_lock_alert));
                    } else if (!mSelectedColumnConfig.isCalculatedFormulaColumn()) {
                        if (mSelectedColumnConfig.getMarkType() != null) {
                            // Starter users who already have at least 150 non-assist columns see
                            // the limitation screen instead of the editor. Attendance columns are
                            // exempt.
                            if (loginManager.userIsStarter() && ColumnConfig.getNonAssistColumnConfigCount(mDaoSession) >= 150 && !mSelectedColumnConfig.isAttendanceType()) {
                                StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 1, context);
                            } else {
                                // Open text and open number share one editor. Numeric and picker
                                // types share the picker. Pos/neg has its own dialog.
                                switch (mSelectedColumnConfig.getMarkType().getType()) {
                                    case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                                    case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                                        openMarkTypeOpenTypeDlgFragment(columnValue);
                                        break;
                                    case MarkType.MARK_TYPE_ICON_TYPE:
                                        // Icon marks on an assistance tab use the picker, whose
                                        // result carries a MarkTypeValue. Other icon columns use
                                        // the icon picker, whose result carries an IconIndex.
                                        if (tab.isAssistance()) {
                                            openMarkTypePickerTypeDlgFragment(columnValue);
                                        } else {
                                            openIconPickerDlgFragment(columnValue);
                                        }
                                        break;
                                    case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
                                        openMarkTypePosNegTypeDlgFragment(columnValue);
                                        break;
                                    case MarkType.MARK_TYPE_NUMERIC_TYPE:
                                    case MarkType.MARK_TYPE_PICKER_TYPE:
                                        openMarkTypePickerTypeDlgFragment(columnValue);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (mSelectedColumnConfig.getRubric() != null) {
                            // Columns with a rubric instead of a mark type open the rubric grid.
                            openRubricMarkerDlgFragment(columnValue);
                        }
                    }

                }
            }
        }
    };

    /**
     * A long press starts a drag that carries the view itself as local state, so the drop handlers
     * can move it. The original view is hidden while its shadow moves.
     */
    private View.OnLongClickListener seatingTouchListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The clip data is only a placeholder. The drop handlers read the local state, not the
            // clip.
            ClipData data = ClipData.newPlainText("Student", "Drag");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            v.startDrag(data, shadowBuilder, v, 0);
            v.setVisibility(View.INVISIBLE);
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    public static SeatingPlanDlgFragment newInstance() {
        return new SeatingPlanDlgFragment();
    }


    /**
     * Factory that stores the group under the key "Group". onCreate reads it back, and the
     * fragment needs it to work.
     */
    public static SeatingPlanDlgFragment newInstance(Group group) {
        SeatingPlanDlgFragment fragment = new SeatingPlanDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
        // onCreate reads group right after this block, so the fragment must be created through
        // newInstance(Group).
        if (getArguments() != null) {
            if (getArguments().containsKey("Group")) {
                group = (Group) getArguments().getSerializable("Group");
            }
        }

        // A null role counts as writable. Only a role value of 3 makes the plan read-only.
        isReadOnly = group.getRole() != null && group.getRole() == 3;
    }


    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before content is set, so this runs before
        // inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The application context is kept and cast to AppCommons to reach the shared DaoSession
        // and the command stack.
        context = getActivity().getApplicationContext();

        this.loginManager = LoginAndLicenseManager.getInstance();

        mDaoSession = ((AppCommons) context).getDaoSession();
        seatingPlanDao = mDaoSession.getSeatingPlanDao();
        seatDao = mDaoSession.getSeatDao();
        groupDao = mDaoSession.getGroupDao();

        rootView = inflater.inflate(R.layout.dlgfragment_seating_plan, container, false);
        fragmentContainer = (RelativeLayout) rootView.findViewById(R.id.fragment_container);

        // ButterKnife binding has to come before initializeViews, which uses the bound bottom-bar
        // views.
        ButterKnife.bind(this, rootView);

        // The plan itself is not loaded here. onResume posts showSeatingPlan after the dialog is
        // sized.
        initializeViews();
        CountlyManager.getInstance().trackEvent("seating_plan_opened");

        return rootView;

    }

    @Override
    public void onStart() {

        super.onStart();

        //set on key listener to intercept back button pressed event
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes through closeDialog so the caller receives the change flag.
                // Returning true for every key consumes all key events sent to the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeDialog();
                }
                return true;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Dimensions are set first so the posted load runs after the full-screen layout pass, when
        // the views have their final size.
        setDialogDimensions();
        // Runs on every resume, so the plan and its seats are reloaded each time the dialog comes
        // back to the foreground.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                showSeatingPlan(false);
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 26 comes from the mark-entry dialogs opened by the open* helpers. The
        // returned ColumnValue is written, recalculated and redrawn on its seat.
        if (requestCode == 26) {

            // A result with RESULT_OK is needed to save. Other results go to the keyboard-hiding
            // branch below.
            if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnValue")) {
                final ColumnValue columnValue = (ColumnValue) data.getExtras().get("ColumnValue");
                // Copy taken before any edit, passed to the notification service as the previous
                // state. The rubric branch replaces it with the copy sent back by the dialog.
                ColumnValue columnValue_old = columnValue.clone();
                // Any saved result marks the plan as changed, even if the value ends up equal.
                hasChanges = true;
                Gson gson = ShareStructureHelper.gson;

                // Formats numbers with at most two decimals, rounding half up. For example, 7.125
                // becomes "7.13" and 8.0 becomes "8".
                DecimalFormat decimalFormat = new DecimalFormat("0.##");
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

                // For mark-type columns, a share map is taken before and after the edit, so only
                // real changes of text or number are recorded as undo commands.
                if (columnValue.getColumnConfig().isMarkTypeColumn()) {
                    /* MARK TYPE VALUE */
                    Map<String, Object> columnValueMap = ((AppCommons) context.getApplicationContext()).getCommandStackManager().parseForShareColumnValue(gson, columnValue);

                    // Each case clears or sets the icon, text and numeric fields, then saves the
                    // value, forces recalculation, updates dependent columns and redraws the seat.
                    switch (columnValue.getColumnConfig().getMarkType().getType()) {
                        case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                            // Open text: the typed text is kept as-is, and a numeric copy is
                            // stored when it parses with a comma read as a decimal point, for
                            // example "7,5" → 7.5. Non-numeric or empty text stores a null number.
                            if (data != null && data.getExtras() != null && data.getExtras().containsKey("value")) {
                                String text = data.getExtras().getString("value");
                                columnValue.setIconNameValue(null);
                                columnValue.setTextValue(text);
                                Double numericValue = null;
                                try {
                                    if (text != null && !text.isEmpty()) {
                                        numericValue = Double.parseDouble(text.replace(",", "."));
                                    }
                                } catch (NumberFormatException e) {
                                }
                                // The failed parse above is silent, so numericValue simply stays
                                // null.
                                columnValue.setNumericValue(numericValue);
                                // update saves the value. The two calls after it recalculate this
                                // value and refresh dependent columns, in that order, before the
                                // seat is redrawn.
                                columnValue.update();
                                columnValue.updateForcingRecalculation();
                                columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                updateColumnValueView(columnValue);
                            }
                            break;
                        case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                            if (data != null && data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
                                Double numericValue;
                                // The "nothing" key clears the mark even though numericValue is
                                // also present.
                                if (data.getExtras().containsKey("nothing")) {
                                    numericValue = null;
                                } else {
                                    numericValue = data.getExtras().getDouble("numericValue");
                                }
                                columnValue.setIconNameValue(null);
                                columnValue.setNumericValue(numericValue);
                                // Text mirrors the number, for example 7.125 → "7.13".
                                columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                                columnValue.update();
                                columnValue.updateForcingRecalculation();
                                columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                updateColumnValueView(columnValue);
                            }
                            break;
                        case MarkType.MARK_TYPE_NUMERIC_TYPE:
                        case MarkType.MARK_TYPE_PICKER_TYPE:
                            // Picker and numeric types take name and number from the chosen
                            // MarkTypeValue. A null choice clears both.
                            if (data != null && data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
                                MarkTypeValue markTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
                                columnValue.setIconNameValue(null);
                                columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                                columnValue.update();
                                columnValue.updateForcingRecalculation();
                                columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                updateColumnValueView(columnValue);
                            }

                            break;
                        case MarkType.MARK_TYPE_ICON_TYPE:
                            // Assistance icons come from a MarkTypeValue, matching the picker used
                            // for them in seatOnClickListener.
                            if (columnValue.getColumnConfig().getTab().isAssistance()) {
                                if (data != null && data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
                                    MarkTypeValue markTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
                                    columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                    columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                                    columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    updateColumnValueView(columnValue);
                                }
                            } else {

                                // For the icon picker, the index selects an icon name from the
                                // mark type. The value with that icon then supplies the number and
                                // icon. A null index clears both.
                                if (data != null && data.getExtras() != null && data.getExtras().containsKey("IconIndex")) {
                                    Integer iconIndex = (Integer) data.getExtras().get("IconIndex");
                                    if (iconIndex != null) {
                                        String[] icons = columnValue.getColumnConfig().getMarkType().getMarkTypeValueIcons();
                                        List<MarkTypeValue> list = columnValue.getColumnConfig().getMarkType().getMarkTypeValueList();
                                        MarkTypeValue markTypeValue = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(list, icons[iconIndex]);
                                        columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                        columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);

                                    } else {
                                        columnValue.setNumericValue(null);
                                        columnValue.setIconNameValue(null);
                                    }
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    updateColumnValueView(columnValue);
                                }
                            }

                            break;
                        case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
                            if (data != null && data.getExtras() != null && data.getExtras().containsKey("value")) {
                                // Pos/neg results are a Double counter. Its text form goes through
                                // the column's rounding and conditional values, and an empty
                                // representation is stored as "" rather than null.
                                Double value = (Double) data.getExtras().getSerializable("value");
                                columnValue.setIconNameValue(null);
                                if (value != null) {
                                    ConditionalValueResult columnValueRepresentation = ColumnValue.applyRoundAndConditionalValues(columnValue.getColumnConfig(), value, "");
                                    String text = columnValueRepresentation.getStringValue();
                                    columnValue.setTextValue(!Strings.isNullOrEmpty(text) ? text : "");
                                    columnValue.setNumericValue(value);
                                } else {
                                    columnValue.setTextValue(null);
                                    columnValue.setNumericValue(null);
                                }
                                columnValue.update();
                                columnValue.updateForcingRecalculation();
                                columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                updateColumnValueView(columnValue);
                            }
                            break;
                        default:
                            break;
                    }

                    // State after the edit, compared field by field with the snapshot taken before
                    // it.
                    Map<String, Object> columnValueMapNew = ((AppCommons) context.getApplicationContext()).getCommandStackManager().parseForShareColumnValue(gson, columnValue);

                    String text_value1 = (String) columnValueMap.get("text_value");
                    String text_value2 = (String) columnValueMapNew.get("text_value");

                    Double numeric_value1 = (Double) columnValueMap.get("numeric_value");
                    Double numeric_value2 = (Double) columnValueMapNew.get("numeric_value");

                    // Null-safe equality: two nulls count as equal, and a null against a value
                    // counts as different.
                    Boolean textEqual = text_value1 == null ? text_value2 == null : text_value1.equals(text_value2);
                    Boolean numericEqual = numeric_value1 == null ? numeric_value2 == null : numeric_value1.equals(numeric_value2);

                    // The undo command holds both maps. The options menu is rebuilt, so its undo
                    // state can reflect the new command.
                    if (!textEqual || !numericEqual) {
                        ((AppCommons) context.getApplicationContext()).getCommandStackManager().addCommand(context.getApplicationContext(), columnValue.getColumnConfig().getTab().getGroup(), 3, columnValueMap, columnValueMapNew, columnValue.getId().toString());
                        getActivity().invalidateOptionsMenu();
                    }

                } else if (columnValue.getColumnConfig().isRubricColumn()) {

                    // The rubric dialog sends back its own copy of the value and rubric values
                    // from before the edit. An undo command is added only when text, number or the
                    // list of rubric values changed.
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("OldColumnValue") && data.getExtras().containsKey("OldRubricValues")) {
                        columnValue_old = (ColumnValue) data.getExtras().getSerializable("OldColumnValue");
                        List<RubricValue> oldRubricValues = (List<RubricValue>) data.getExtras().getSerializable("OldRubricValues");
                        // The old copy's cached rubric marks are reset. Its values come from
                        // oldRubricValues, passed in next to it.
                        columnValue_old.resetRubricMarkList();
                        List<RubricValue> newRubricValues = new ArrayList<>();
                        for (RubricMark rubricMark : columnValue.getRubricMarkList()) {
                            newRubricValues.add(rubricMark.getRubricValue());
                        }

                        Map<String, Object> columnValueMapOld = ((AppCommons) context.getApplicationContext()).getCommandStackManager().parseForShareColumnValueRubric(gson, columnValue_old, oldRubricValues);
                        Map<String, Object> columnValueMapNew = ((AppCommons) context.getApplicationContext()).getCommandStackManager().parseForShareColumnValueRubric(gson, columnValue, newRubricValues);

                        String text_value1 = (String) columnValueMapOld.get("text_value");
                        String text_value2 = (String) columnValueMapNew.get("text_value");

                        Double numeric_value1 = (Double) columnValueMapOld.get("numeric_value");
                        Double numeric_value2 = (Double) columnValueMapNew.get("numeric_value");

                        Boolean textEqual = text_value1 == null ? text_value2 == null : text_value1.equals(text_value2);
                        Boolean numericEqual = numeric_value1 == null ? numeric_value2 == null : numeric_value1.equals(numeric_value2);
                        // List equality compares the rubric values in order, so the same values in
                        // another order count as a change.
                        Boolean rubricValuesEqual = newRubricValues.equals(oldRubricValues);

                        if (!textEqual || !numericEqual || !rubricValuesEqual) {
                            ((AppCommons) context.getApplicationContext()).getCommandStackManager().addCommand(context.getApplicationContext(), columnValue.getColumnConfig().getTab().getGroup(), 3, columnValueMapOld, columnValueMapNew, columnValue.getId().toString());
                        }
                    }

                    // Recalculation and redraw run even when the dialog sent no old state. No
                    // update call comes first in this branch.
                    columnValue.updateForcingRecalculation();
                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                    updateColumnValueView(columnValue);
                } else if (columnValue.isCalculated()) {
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
                        Double numericValue;
                        if (data.getExtras().containsKey("nothing")) {
                            numericValue = null;
                        } else {
                            numericValue = data.getExtras().getDouble("numericValue");
                        }
                        // First override: the calculated value is saved to the old fields before
                        // the manual one replaces it. Percent columns store a fraction, so
                        // entering 85 stores 0.85 with the text "85 %".
                        if (!columnValue.isOverwrite() && numericValue != null) {
                            columnValue.setNumericOldValue(columnValue.getNumericValue());
                            columnValue.setTextOldValue(columnValue.getTextValue());
                            if (columnValue.isCalculatedAttendancePercentColumn()) {
                                columnValue.setNumericValue(numericValue / 100);
                                columnValue.setTextValue(decimalFormat.format(numericValue) + " %");
                            } else {
                                columnValue.setNumericValue(numericValue);
                                columnValue.setTextValue(decimalFormat.format(numericValue));
                            }
                        }
                        // Not overwritten with no value: nothing changes. Overwritten with no
                        // value: the calculated value is restored and the saved copy cleared. Any
                        // other case writes the manual value again.
                        if (!columnValue.isOverwrite() && numericValue == null) {

                        } else if (columnValue.isOverwrite() && numericValue == null) {
                            columnValue.setNumericValue(columnValue.getNumericOldValue());
                            columnValue.setTextValue(columnValue.getTextOldValue());
                            columnValue.setNumericOldValue(null);
                            columnValue.setTextOldValue(null);
                        } else {
                            if (columnValue.isCalculatedAttendancePercentColumn()) {
                                columnValue.setNumericValue(numericValue != null ? numericValue / 100 : null);
                                columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) + " %" : null);

                            } else {
                                columnValue.setNumericValue(numericValue != null ? numericValue : null);
                                columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                            }
                        }
                        columnValue.update();
                        columnValue.updateForcingRecalculation();
                        columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        updateColumnValueView(columnValue);
                    }
                }

                // Passes the edited value and its earlier copy to the notification service after
                // every saved edit.
                if (columnValue != null && columnValue_old != null) {
                    new PendingEdvoiceNotificationService(context).handleSaveColumnValueNotification(columnValue, columnValue_old);
                }

            } else if (data.getExtras().containsKey("ColumnValue")) {
                // Input method function don't close automatically in SeatingPlan (mark value input)
                if (getActivity() != null && getActivity().getCurrentFocus() != null)
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // Result without RESULT_OK: only the soft keyboard is hidden, because it does not
                // close on its own in this dialog.
                ColumnValue columnValue = (ColumnValue) data.getExtras().get("ColumnValue");
            }

        } else if (requestCode == 27) {
            // Applies a seat result, inverting its hidden flag: false gives hidden, and true or
            // null gives shown.
            if (resultCode == Activity.RESULT_OK) {
                if (data.getExtras().containsKey("Seat")) {
                    Seat updatedSeat = (Seat) data.getExtras().get("Seat");
                    if (updatedSeat != null) {
                        // Finds the SeatView whose tagged seat has the same id, so the change is
                        // applied to the instance shown on screen.
                        for (int i = 0; i < layoutStudents.getChildCount(); i++) {
                            SeatView seatView = (SeatView) layoutStudents.getChildAt(i);
                            Seat seat = (Seat) seatView.getTag(R.id.tag_seat_object);
                            if (seat.getId().equals(updatedSeat.getId())) {
                                // Toggle the hidden state of the seat
                                Boolean hidden = updatedSeat.getHidden() != null && !updatedSeat.getHidden();
                                // The view's own Seat is changed and saved, not the deserialized
                                // copy from the result.
                                seatView.setTag(R.id.tag_seat_object, seat);
                                seat.setHidden(hidden);
                                setSeatVisible(seatView, seat);
                                // Saves the hidden flag after the view's visibility has already
                                // been updated.
                                seatDao.update(seat);
                                break;
                            }

                        }
                    }
                }

            }
        } else if (requestCode == 97) {

            // Request code 97 comes from the seating plan list. An intent without extras asks for
            // a new plan. A "seatingPlan" extra switches plans. An "oldSeatingPlanList" extra
            // triggers a deletion.
            if (resultCode == Activity.RESULT_OK) {
                if (data.getExtras() == null) {
                    showSeatingPlan(true);
                } else if (data.getExtras().containsKey("seatingPlan")) {
                    SeatingPlan selectedSeatingPlan = (SeatingPlan) data.getExtras().get("seatingPlan");
                    // Reloads only when a different plan was chosen.
                    if (selectedSeatingPlan != null && !selectedSeatingPlan.equals(this.selectedSeatingPlan)) {
                        selectSeatingPlan(selectedSeatingPlan);
                        showSeatingPlan(false);
                    }
                } else if (data.getExtras().containsKey("oldSeatingPlanList")) {
                    // The group's plans are reloaded from storage. The first one whose id is
                    // missing from the old list is deleted with its seats, and only that one,
                    // because of the break.
                    ArrayList<SeatingPlan> oldSeatingPlanList = (ArrayList<SeatingPlan>) data.getExtras().get("oldSeatingPlanList");
                    group.resetSeatingPlanList();
                    for (SeatingPlan seatingPlan : group.getSeatingPlanList()) {
                        Boolean found = false;
                        for (SeatingPlan oldSeatingPlan : oldSeatingPlanList) {
                            if (seatingPlan.getId().equals(oldSeatingPlan.getId())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            // If the deleted plan was the selected one and the old list is not
                            // empty, the old list's first plan is selected before the deletion.
                            if (seatingPlan.getGuid() != null && seatingPlan.getIsSelected() && oldSeatingPlanList.size() > 0) {
                                selectSeatingPlan(oldSeatingPlanList.get(0));
                            }
                            // Seats are deleted before their plan. The group is saved and the
                            // current plan is reloaded afterwards.
                            seatingPlan.deleteSeats();
                            seatingPlan.delete();
                            groupDao.update(group);
                            showSeatingPlan(false);
                            break;
                        }
                    }

                }
            }

        } else if (requestCode == 98) {
            // Request code 98 is passed on to the open plan list dialog. Only when that dialog
            // exists is a rename of the current plan also applied to the title here.
            Fragment fragment = getFragmentManager().findFragmentByTag("seatingPlanListDlgFragment");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);

                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("SeatingPlan")) {
                        SeatingPlan seatingPlan = (SeatingPlan) data.getExtras().get("SeatingPlan");
                        // Renames apply only to the displayed plan and only with a non-empty name.
                        if (seatingPlan != null && seatingPlan.getId().equals(selectedSeatingPlan.getId())) {
                            if (!(seatingPlan.getName() == null) && !seatingPlan.getName().isEmpty()) {
                                selectedSeatingPlan.setName(seatingPlan.getName());
                                txtClassMapTitle.setText(seatingPlan.getName());
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 140) {

            // Request code 140 comes from the column selector. Its refresh flag can only turn
            // hasChanges on, never off.
            if (resultCode == Activity.RESULT_OK) {
                Boolean refresh = (data.getExtras().containsKey("refresh") ? data.getExtras().getBoolean("refresh") : false);
                hasChanges = (hasChanges || refresh) ? true : false;

                // The chosen column switches the seats into mark mode. A refresh also records an
                // undo command for that column and rebuilds the options menu.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("ColumnConfig")) {
                    mSelectedColumnConfig = (ColumnConfig) data.getExtras().get("ColumnConfig");
                    if(refresh) {
                        ((AppCommons) context.getApplicationContext()).getCommandStackManager().addCommand(context.getApplicationContext(), mSelectedColumnConfig.getTab().getGroup(), 0, null, null, mSelectedColumnConfig.getId().toString());
                        self.getActivity().invalidateOptionsMenu();
                    }
                    // The bottom bar is updated and the seats are rebuilt, so each seat gets the
                    // marker click listener and shows its mark.
                    updateBottomBarView();
                    loadSeatViews();
                }
            }
        }

    }

    /**
     * Applies a seat's hidden state. A hidden seat stays visible only when showHiddenSeats is on,
     * and otherwise becomes INVISIBLE, keeping its space in the layout.
     */
    private void setSeatVisible(SeatView seatView, Seat seat) {
        seatView.setHidden(seat.getHidden());
        if (seat.getHidden()) {
            if (showHiddenSeats) {
                seatView.setVisibility(View.VISIBLE);
            } else {
                seatView.setVisibility(View.INVISIBLE);
            }
        } else {
            seatView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Finds the SeatView of the value's student group by comparing ids. If several match, the last
     * child wins. Null comes back when none matches.
     */
    private SeatView findSeatValueView(ColumnValue columnValue) {
        SeatView seatView = null;
        for (int i = 0; i < layoutStudents.getChildCount(); i++) {
            SeatView aux = (SeatView) layoutStudents.getChildAt(i);
            Seat seat = (Seat) aux.getTag(R.id.tag_seat_object);
            // Every child of layoutStudents is assumed to be a SeatView with a Seat tag, as built
            // in loadSeatViews.
            if (seat.getStudentGroupId().equals(columnValue.getStudentGroupId())) {
                seatView = aux;
            }
        }
        return seatView;
    }

    /**
     * Redraws one value on its seat. Values not attached to the DAO are skipped.
     */
    private void updateColumnValueView(ColumnValue columnValue) {
        if (columnValue != null && columnValue.isAttachedInDAO()) {
            SeatView seatView = findSeatValueView(columnValue);
            updateColumnValueView(columnValue, seatView);
        }

    }

    /**
     * Shows the value on the given seat, as an icon for icon, attendance or iconed values, and
     * otherwise as text.
     */
    private void updateColumnValueView(ColumnValue columnValue, SeatView seatView) {
        if (columnValue != null && columnValue.isAttachedInDAO()) {
            // The mark is hidden first, so it stays hidden if no representation is drawn.
            seatView.showMark(false);
            // The display representation comes from the value itself, with its formatting and icon
            // name.
            ColumnValueRepresentation columnValueRepresentation = ColumnValue.valueRepresentationFromColumnValue(mDaoSession, columnValue, false);

            if (columnValue.getColumnConfig().isIconListType() || columnValue.getColumnConfig().isAttendanceType() || !Strings.isNullOrEmpty(columnValue.getIconNameValue())) {
                Integer resID = null;
                if (columnValue.getIconNameValue() != null) {
                    // For icon values, the representation string is looked up as a drawable name.
                    // An unknown name gives id 0, which leaves resID null.
                    int id = context.getResources().getIdentifier(columnValueRepresentation.getStringValue(), "drawable", context.getPackageName());
                    if (id > 0) {
                        resID = id;
                    }
                }
                seatView.showMark(true);
                seatView.setMark(resID);

            } else {
                seatView.showMark(true);
                // Text marks show the formatted string from the representation.
                seatView.setMark(columnValueRepresentation.getStringValue());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Controlar el cambio de orientación
        super.onConfigurationChanged(newConfig);
        // The dialog is re-sized and the seats rebuilt for the new screen. The posted removal
        // drops any floating help view after the current layout pass.
        setDialogDimensions();
        loadSeatViews();
        // Remove floatingHelp view if exists
        fragmentContainer.post(new Runnable() {
            @Override
            public void run() {

                if (floatingHelp != null && floatingHelp.getParent() != null) {
                    fragmentContainer.removeView(floatingHelp);

                }
                floatingHelp = null;
            }
        });
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops pending random-pick steps so they do not run after the dialog is gone.
        if (handler != null)
            handler.removeCallbacks(runnable);
    }

    /**
     * Wires the header, the random-pick button, zoom handling and the bottom column bar. It also
     * colours the header with the group colour and registers the canvas drag listener when the
     * plan is editable.
     */
    private void initializeViews() {

        TypefaceTextView txtClose = (TypefaceTextView) rootView.findViewById(R.id.txt_close);

        // Close goes through closeDialog so the caller gets the change flag.
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                closeDialog();
            }
        });

        //menu button
        ImageView ivMenu = (ImageView) rootView.findViewById(R.id.iv_menu);
        ivMenu.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                showPopupMenu(v);
            }
        });

        RelativeLayout layoutClassMap = (RelativeLayout) rootView.findViewById(R.id.layout_classmap);
        // Opens the plan list anchored at the header's screen position. Its result comes back with
        // code 97.
        layoutClassMap.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Screen position of the header, passed to the list dialog as its anchor.
                int[] location = Helper.getViewPositionOnScreen(v);
                DialogFragment dialogFragment = SeatingPlanListDlgFragment.newInstance(group, location);
                dialogFragment.setTargetFragment(self, 97);
                dialogFragment.setShowsDialog(true);
                dialogFragment.show(getFragmentManager(), "seatingPlanListDlgFragment");
            }
        });

        TypefaceTextView txtClassTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_title_group);
        txtClassTitle.setText(group.getTitle());


        txtClassMapTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_title_map);
        ivRandomize = (ImageView) rootView.findViewById(R.id.iv_randomize);
        // The button is disabled while a pick runs. It is enabled again when the pick finishes,
        // when every seat is hidden, or at once when there are no seats.
        ivRandomize.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                ivRandomize.setEnabled(false);
                if (seats.size() > 0) {
                    calculateRandomStudent();
                } else {
                    ivRandomize.setEnabled(true);
                }
            }
        });
        // Pick state is created here, before any background task fills it.
        pickedStudentsGUID = new HashSet<>();
        randomSeats = new ArrayList<Seat>();
        // Read once. Changes to the setting apply on the next opening.
        randomizeCompleteCircle = Settings.getRandomizeCompleteCircle(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue();


        // Header, group title and random button take the group colour only when the group has one.
        // The arrow is multiplied with black.
        if (group.getRGBColor() != null) {
            RelativeLayout rlHeader = (RelativeLayout) rootView.findViewById(R.id.layout_header);
            rlHeader.setBackgroundColor(group.getRGBColor());
            txtClassTitle.setTextColor(group.getRGBColor());

            ImageView ivArrow = (ImageView) rootView.findViewById(R.id.iv_arrow);
            ivArrow.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));

            ivRandomize.setColorFilter(new PorterDuffColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY));
        }


        layoutStudents = (RelativeLayout) rootView.findViewById(R.id.layout_students);
        layoutZoomScale = (FrameLayout) rootView.findViewById(R.id.fl_zoom_scale);


        textViewZoomScale = (TypefaceTextView) rootView.findViewById(R.id.txt_zoom_scale);
        scrollView = (TwoDScrollView) rootView.findViewById(R.id.scroll_view);

        // Pinch zoom: it scales the canvas, shows the percentage badge and saves the zoom as a
        // whole percentage on each scale event. Read-only plans ignore it.
        scrollView.setScaleCallback(new TwoDScrollView.ScaleCallback() {
            @Override
            public void onScale(float zoom) {
                // Read-only plans ignore scale events, so zoom, badge and saved zoom all stay
                // unchanged.
                if (!isReadOnly) {
                    setLayoutStudentsScale(zoom);

                    layoutZoomScale.setVisibility(View.VISIBLE);
                    // The badge shows the rounded percentage. A zoom of 1.234 reads "123%".
                    textViewZoomScale.setText(String.format("%d%s", Math.round(zoom * 100), "%"));

                    // Restarting the delayed hide on every event keeps the badge visible while
                    // scaling continues.
                    zoomHandler.removeCallbacks(hideZoomRunnable);
                    zoomHandler.postDelayed(hideZoomRunnable, interval * 3);

                    // Whole-percentage zoom, stored as a Double so loadSeatViews can turn it back
                    // into a factor: 1.234 → 123.0.
                    float newZoom = Math.round(zoom * 100);
                    selectedSeatingPlan.setLastZoom(Double.parseDouble(newZoom + ""));
                    seatingPlanDao.update(selectedSeatingPlan);
                }
            }

            // At the end of a pinch the view scrolls back to the top-left corner.
            @Override
            public void onScaleEnd() {
                scrollView.smoothScrollTo(0, 0);
            }
        });

        // Both the empty and the filled column bar open the column selector with code 140. The
        // current column is passed so it can be preselected.
        rlColumnSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isReadOnly) {
                    SeatingPlanColumnSelectorDlgFragment dialogFragment = SeatingPlanColumnSelectorDlgFragment.newInstance(group, mSelectedColumnConfig);
                    dialogFragment.setTargetFragment(self, 140);
                    dialogFragment.show(getFragmentManager(), "SeatingPlanColumnSelectorDlgFragment");
                }
            }
        });

        rlColumnSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isReadOnly) {
                    SeatingPlanColumnSelectorDlgFragment dialogFragment = SeatingPlanColumnSelectorDlgFragment.newInstance(group, mSelectedColumnConfig);
                    dialogFragment.setTargetFragment(self, 140);
                    dialogFragment.show(getFragmentManager(), "SeatingPlanColumnSelectorDlgFragment");
                }
            }
        });

        // Removing the column returns the seats to layout mode.
        flRemoveColumnSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedColumnConfig = null;
                updateBottomBarView();
                loadSeatViews();
            }
        });

        // Shows the column bar that fits the starting state, with no column selected.
        updateBottomBarView();
        // Only editable plans accept drops on the canvas.
        if (!isReadOnly) {
            layoutStudents.setOnDragListener(seatDragListener);
        }


    }

    /**
     * Rebuilds every SeatView from seats and the selected plan. It must run on the UI thread after
     * a background task has set both fields.
     */
    private void loadSeatViews() {

        txtClassMapTitle.setText(selectedSeatingPlan.getName());

        // Old views are removed, because this runs again after orientation, column and plan
        // changes.
        if (layoutStudents.getChildCount() > 0) {
            layoutStudents.removeAllViews();
        }

        // A null stored zoom means 100 %. A stored 150 gives a factor of 1.5.
        float zoom = 1;
        if (selectedSeatingPlan.getLastZoom() != null) {
            zoom = (selectedSeatingPlan.getLastZoom().floatValue() / 100);
        }
        // The scroll view and the canvas get the same factor, so pinch gestures continue from the
        // saved zoom.
        scrollView.setScale(zoom);
        setLayoutStudentsScale(zoom);

        RelativeLayout.LayoutParams layoutParams;
        SeatView seatView;

        int pos = 0;
        // Child index follows seat order, so index pos matches the position in seats.
        for (Seat seat : seats) {
            Student student = seat.getStudentGroup().getStudent();
            seatView = new SeatView(context, null);

            // The magic mark shows students already picked in complete-circle mode, as recorded
            // for this plan's GUID.
            if (MagicWandFullCicle.checkIfStudentGUIDIsPicked(context, seat.getStudentGroup().getStudent().getGuid(), selectedSeatingPlan.getGuid())) {
                seatView.setMagic(true);
            } else {
                seatView.setMagic(false);
            }

            // In mark mode each seat shows its value for the selected column. Otherwise no mark is
            // shown.
            if(mSelectedColumnConfig == null){
                seatView.showMark(false);
            }else {
                seatView.showMark(true);
                ColumnValue columnValue = mSelectedColumnConfig.getColumnValueByStudentGroup(seat.getStudentGroup());
                updateColumnValueView(columnValue, seatView);
            }

            seatView.setStudentName(student.getFullName(mDaoSession));
            seatView.setGroupColor(group.getRGBColor());
            seatView.setPicture(student.getPicture());
            // Visibility depends on the hidden flag and showHiddenSeats.
            setSeatVisible(seatView, seat);

            // Read-only seats get no listeners. The others get drag and selection in layout mode,
            // or the mark editor in column mode.
            if (!isReadOnly) {
                if (mSelectedColumnConfig == null) {
                    setupSeatDefault(seatView);
                } else {
                    setupSeatMarker(seatView);
                }
            }
            // This tag is what every other handler uses to get from a view back to its Seat.
            seatView.setTag(R.id.tag_seat_object, seat);
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Stored positions are in device-independent units and are converted with xdpi/160.
            // With xdpi 320, an X of 100 becomes a 200-pixel margin.
            layoutParams.leftMargin = convertSeatPositionToPixels(seat.getPositionX().intValue());
            layoutParams.topMargin = convertSeatPositionToPixels(seat.getPositionY().intValue());
            layoutStudents.addView(seatView, pos, layoutParams);
            pos++;
        }

    }

    /**
     * In mark mode a seat only opens the editor on tap. It cannot be dragged or double-tapped.
     */
    private void setupSeatMarker(SeatView layoutStudentSeating) {

        layoutStudentSeating.setOnClickListener(seatOnClickListener);
    }

    /**
     * Layout-mode seat: a tap selects it alone, a double tap opens its contextual menu, a long
     * press starts a drag, and dropping another seat on it stacks the dragged one on top.
     */
    private void setupSeatDefault(final SeatView layoutStudentSeating) {

        // Clears the selection of every seat before selecting this one, so at most one seat is
        // selected.
        layoutStudentSeating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < layoutStudents.getChildCount(); i++) {
                    SeatView seatView = (SeatView) layoutStudents.getChildAt(i);
                    seatView.setSelected(false);
                }
                layoutStudentSeating.setSelected(true);
            }
        });

        // The detector reports true for a double tap. Single touches fall through to the click and
        // long-click listeners.
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDoubleTapListener());

        layoutStudentSeating.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only a double tap builds the seat's contextual popup and passes it to
                // DynamicContextualMenuHelper with this fragment.
                Boolean returnValue = gestureDetector.onTouchEvent(motionEvent);
                if (returnValue) {
                    Seat seat = (Seat) view.getTag(R.id.tag_seat_object);
                    if (seat != null) {

                        PopupMenu popup = new PopupMenu(context, view);
                        popup.inflate(R.menu.contextual_menu_seat);
                        DynamicContextualMenuHelper.newInstance(self, popup, seat);
                    }
                }
                // Returning false for other touches lets the click and long-click listeners run.
                return returnValue;
            }
        });

        layoutStudentSeating.setOnLongClickListener(seatingTouchListener);

        // Dropping a seat onto another one places the dragged seat 5 pixels right of and below the
        // target, drawn above it, and saves that place.
        layoutStudentSeating.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                final int action = event.getAction();
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        break;
                    case DragEvent.ACTION_DROP:
                        // Gets the dragged view and places it over this seat
                        View view = (View) event.getLocalState();
                        // Uses the target's drawn position, so seats dropped onto each other do
                        // not cover each other fully.
                        int x_cord = (int) (v.getX() + 5);
                        int y_cord = (int) (v.getY() + 5);
                        view.setX(x_cord);
                        view.setY(y_cord);
                        layoutStudents.removeView(view);
                        layoutStudents.addView(view, layoutStudents.getChildCount());
                        view.setVisibility(View.VISIBLE);
                        saveLastSeatViewPosition(view, x_cord, y_cord);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Marks only the given plan as selected in the group's freshly loaded list and saves every
     * plan. A plan not yet in the list leaves all of them deselected.
     */
    private void selectSeatingPlan(SeatingPlan selectedSeatingPlan) {
        group.resetSeatingPlanList();
        // Plans are compared with equals. Each plan is saved, even if its flag did not change.
        for (SeatingPlan seatingPlan : group.getSeatingPlanList()) {
            if (!seatingPlan.equals(selectedSeatingPlan)) {
                seatingPlan.setIsSelected(false);
            } else {
                seatingPlan.setIsSelected(true);
            }
            seatingPlanDao.update(seatingPlan);
        }
    }

    /**
     * Stored seat units to pixels, using xdpi/160 as the factor. With a factor of 2, 100 becomes
     * 200.
     */
    private int convertSeatPositionToPixels(int value) {
        return Math.round(value * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Inverse of convertSeatPositionToPixels. With a factor of 2, 240 pixels becomes 120.
     */
    private int convertSeatPositionToDp(int value) {
        return Math.round(value / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Scales the canvas from its top-left corner and resizes it, so the scroll view can reach
     * every scaled seat.
     */
    private void setLayoutStudentsScale(float zoom) {
        // A pivot of 0,0 keeps the origin fixed, so scaled positions grow to the right and down.
        layoutStudents.setPivotX(0);
        layoutStudents.setPivotY(0);

        layoutStudents.setScaleX(zoom);
        layoutStudents.setScaleY(zoom);

        // set dimensions to fit all seats and scale
        ViewGroup.LayoutParams params = layoutStudents.getLayoutParams();
        // The canvas covers a 2048-unit square times the zoom. At zoom 1.5 with a factor of 2,
        // that is 2048 × 1.5 = 3072 units, or 6144 pixels.
        params.width = convertSeatPositionToPixels((int) (2048 * zoom));
        params.height = convertSeatPositionToPixels((int) (2048 * zoom));
        layoutStudents.setLayoutParams(params);

        // Another relayout and redraw follow each layout change of the canvas.
        layoutStudents.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layoutStudents.invalidate();
                layoutStudents.requestLayout();

            }
        });

        // After the resize is applied, the scroll view is laid out again and moved to the top-left
        // corner.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.invalidate();
                scrollView.requestLayout();
                scrollView.fullScroll(View.FOCUS_UP, View.FOCUS_LEFT);
                scrollView.removeCallbacks(this);
            }
        }, 1);

    }


    /**
     * Creates a plan when asked or when the group has none, and otherwise loads the current one.
     * Both paths continue in a background task.
     */
    private void showSeatingPlan(Boolean newMapClicked) {
        //Obtenemos lista de seatingPlan
        group.resetSeatingPlanList();
        // Any exception while choosing the path dismisses the dialog.
        try {
            if (newMapClicked || group.getSeatingPlanList().size() == 0) {
                addSeatingPlan();
            } else {
                updateSeatingPlan();
            }
        } catch (Exception e) {
            this.dismiss();
        }
    }

    /**
     * Header menu. It toggles hidden seats, saving the choice on the plan, and resets the
     * picked-students record.
     */
    private void showPopupMenu(View view) {

        PopupMenu popup = new PopupMenu(getActivity(), view);
        //inflating menu from xml resource
        popup.inflate(R.menu.classmap_actions);

        // menu item click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Hidden-seat toggle: the new state is the opposite of the item's check mark. Only
                // seats flagged hidden are refreshed, since the others stay visible either way.
                switch (item.getItemId()) {
                    case R.id.action_group_resetMagicWand:
                        resetMagicWand();
                        break;
                    case R.id.action_show_hidden_students:
                        // The flag comes from the item's check state before the click, inverted.
                        showHiddenSeats = !item.isChecked();
                        item.setChecked(showHiddenSeats);
                        // Save setting if is selected
                        selectedSeatingPlan.setShowHiddenSeats(showHiddenSeats);
                        seatingPlanDao.update(selectedSeatingPlan);

                        // Only seats with a hidden flag need their visibility changed.
                        for (int i = 0; i < layoutStudents.getChildCount(); i++) {
                            SeatView seatView = (SeatView) layoutStudents.getChildAt(i);
                            Seat seat = (Seat) seatView.getTag(R.id.tag_seat_object);
                            Boolean hidden = seat.getHidden() != null ? seat.getHidden() : false;
                            if (hidden) {
                                setSeatVisible(seatView, seat);
                            }
                        }
                        break;
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });

        // The toggle is disabled for read-only plans and shows the current state. The reset item
        // appears only in complete-circle mode.
        MenuItem menuItem = popup.getMenu().findItem(R.id.action_show_hidden_students);
        menuItem.setEnabled(!isReadOnly);
        menuItem.setChecked(showHiddenSeats);

        boolean isCompleteCircle = "true".equals(randomizeCompleteCircle);
        menuItem = popup.getMenu().findItem(R.id.action_group_resetMagicWand);
        menuItem.setVisible(isCompleteCircle);

        //displaying the popup
        popup.show();
    }


    /**
     * Makes the dialog fill the screen. It also measures the scroll view after the next layout,
     * for the drag auto-scroll bounds.
     */
    private void setDialogDimensions() {
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The current window attributes are copied so only width and height change.
        params.copyFrom(window.getAttributes());

        //This makes the dialog take up the full width
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(params);

        // The size is read in a post because the new window size is applied only in a later layout
        // pass.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                screenWidth = scrollView.getWidth();
                screenHeight = scrollView.getHeight();
            }
        });
    }

    /**
     * Gesture listener that reports only the double tap as handled.
     */
    private class GestureDoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

    /**
     * Returns a random index into randomSeats. An empty pool makes nextInt throw, which is caught
     * and turned into index 0.
     */
    private int getRandomIndex() {
        Random random = new Random();
        int index = 0;
        try {
            index = random.nextInt(randomSeats.size());
        } catch (Exception e) {
            index = 0;
        }
        return index;
    }

    /**
     * Starts a random pick: it takes the pool of seats allowed to be picked and then steps through
     * random seats every interval milliseconds until randomSteps steps have passed.
     */
    private void calculateRandomStudent() {
        // In complete-circle mode, students already picked are left out. If none remain, the
        // record is reset and every seat comes back.
        randomSeats = getCurrentSeats();

        nextStep = 0;

        try {
            // The handler is kept in a field so onDismiss can cancel the steps.
            handler = new Handler();

            // One step: a visible current seat counts a step and is highlighted. Until the count
            // reaches randomSteps, another random seat is drawn and the step is posted again. At
            // the end the pick is recorded, in complete-circle mode, and the button is enabled
            // again.
            runnable = new Runnable() {
                @Override
                public void run() {

                    // Without a current seat that has a student, the step ends without posting
                    // another.
                    if (seatSelected != null && seatSelected.getStudentGroup().getStudent() != null) {
                        // Random finish if count is complete (randomSteps)
                        if (!seatSelected.getHidden()) {
                            // Step 10 of 10 calls showAnimatedSeat with step ≥ randomSteps, which
                            // starts the final animation.
                            nextStep++;
                            showAnimatedSeat(seatSelected, nextStep);
                        }
                        // When the count is still below the limit, another seat is drawn.
                        // Otherwise the pick ends in the else branch.
                        if (nextStep < randomSteps) {

                            // The seat is drawn from the filtered pool. A hidden seat can be drawn
                            // and is skipped below.
                            seatSelected = randomSeats.get(getRandomIndex());
                            // Si el seat está oculto, pasamos al siguiente sin contar
                            if (!seatSelected.getHidden()) {
                                handler.postDelayed(this, interval);
                            } else {
                                // A hidden draw uses up a step without being shown. If that was
                                // the last step, the finish runs at once with a delay of 0.
                                nextStep++;
                                if (nextStep < randomSteps) {
                                    handler.postDelayed(this, interval);
                                } else {
                                    handler.postDelayed(this, 0);
                                }
                            }
                        } else {
                            // The seat current at the end is the one added to the picked record.
                            if ("true".equals(randomizeCompleteCircle)) {
                                updateMagicWandCompleteCicle();
                            }
                            if (handler != null) handler.removeCallbacks(this);
                            ivRandomize.setEnabled(true);
                        }
                    }
                }
            };


            // With several seats, the first visible one in seat order starts the steps. If every
            // seat is hidden, no step is posted and the button is enabled again.
            if (seats.size() > 1) {

                // Buscamos el primer seat visible al inicio para evitar tener que hacer varias llamadas cuando el primero está oculto
                for (int i = 0; i < seats.size(); i++) {
                    seatSelected = seats.get(i);
                    if (!seatSelected.getHidden()) {
                        // Comenzamos el proceso de animación
                        handler.postDelayed(runnable, interval);
                        break;
                    }
                }
                if (seatSelected.getHidden()) ivRandomize.setEnabled(true);
            } else {
                // A single seat in complete-circle mode still runs the steps, so it is recorded as
                // picked.
                if ("true".equals(randomizeCompleteCircle)) {
                    for (int i = 0; i < seats.size(); i++) {
                        seatSelected = seats.get(i);
                        if (!seatSelected.getHidden()) {
                            handler.postDelayed(runnable, interval);
                            break;
                        }
                    }
                    if (seatSelected.getHidden()) ivRandomize.setEnabled(true);

                } else {
                    // A single seat without complete-circle mode skips the steps and gets only the
                    // final animation, with step set to randomSteps.
                    seatSelected = seats.get(0);
                    if (!seatSelected.getHidden()) {
                        showAnimatedSeat(seatSelected, randomSteps);
                    } else {
                        if (handler != null) handler.removeCallbacks(runnable);
                        ivRandomize.setEnabled(true);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are reported to Crashlytics only outside development mode. The pick then
            // simply does not run.
            if(!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Clears the picked record stored for this plan, the in-memory GUIDs and the pool, and removes
     * every magic mark.
     */
    private void resetMagicWand() {
        MagicWandFullCicle.resetPickedStudentsInGroupGUIDForSeatingPlan(context, selectedSeatingPlan.getGuid());
        pickedStudentsGUID.clear();
        randomSeats.clear();
        for (int i = 0; i < layoutStudents.getChildCount(); i++) {
            SeatView seatView = (SeatView) layoutStudents.getChildAt(i);
            seatView.setMagic(false);
        }
    }

    /**
     * Adds the chosen student to the picked set and saves the whole set under the plan's GUID.
     */
    private void updateMagicWandCompleteCicle() {
        pickedStudentsGUID.add(seatSelected.getStudentGroup().getStudent().getGuid());
        MagicWandFullCicle.saveCurrentPickedStudentsGUIDForSeatingPlan(context, pickedStudentsGUID, selectedSeatingPlan.getGuid());

    }

    /**
     * Returns the pool a pick draws from. Without complete-circle mode this is randomSeats itself.
     * With it, this is a new list without students already picked, refilled with all seats once
     * nobody is left.
     */
    private ArrayList<Seat> getCurrentSeats() {
        ArrayList<Seat> avaliableSeats;
        if("true".equals(randomizeCompleteCircle)) {
            avaliableSeats = new ArrayList<Seat>();
            avaliableSeats.addAll(randomSeats);
            for (Seat seat : randomSeats) {
                // Seats whose student has no GUID are never left out.
                if ((seat.getStudentGroup().getStudent() != null && seat.getStudentGroup().getStudent().getGuid() != null && pickedStudentsGUID.contains(seat.getStudentGroup().getStudent().getGuid()))) {
                    avaliableSeats.remove(seat);
                }
            }
            if (avaliableSeats.size() == 0) {
                // Limpiamos el listado de picked students
                resetMagicWand();
                // After the reset, which empties randomSeats, both the returned list and
                // randomSeats are refilled with every sorted seat of the plan.
                avaliableSeats.addAll(selectedSeatingPlan.getSortedSeats());
                randomSeats.addAll(selectedSeatingPlan.getSortedSeats());
            }
        }else{
            avaliableSeats = randomSeats;
        }

        return avaliableSeats;
    }

    /**
     * Highlights the seat for one pick step. On the final step it also starts the closing
     * animation 500 ms later.
     */
    private void showAnimatedSeat(Seat seatSelected, int step) {
        animatedView = null;
        // Every seat is deselected, and the view tagged with the same seat id becomes the animated
        // one.
        for (int i = 0; i < layoutStudents.getChildCount(); i++) {
            SeatView seatView = (SeatView) layoutStudents.getChildAt(i);
            seatView.setSelected(false);
            Seat seatEnum = (Seat) seatView.getTag(R.id.tag_seat_object);
            if (seatEnum.getId().equals(seatSelected.getId())) {
                animatedView = seatView;
            }
        }

        if (animatedView != null) {
            int colorFrom = getResources().getColor(R.color.background_darkgray);
            int colorTo = getResources().getColor(R.color.background_seating_yellow);
            // 100 ms fade of the seat background from dark gray to the yellow highlight.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    animatedView.setCustomBackgroundColor((Integer) animator.getAnimatedValue());
                }

            });

            colorAnimation.setDuration(100);
            colorAnimation.start();

            // The final step waits 500 ms and then restores the group colour, marks the seat as
            // picked, scrolls it into view and plays the scale animation.
            if (step >= randomSteps) {

                final Animation anim = AnimationUtils.loadAnimation(context, R.anim.seating_scale);

                final Handler finishAnimHandler = new Handler();
                Runnable finishAnimRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // The background goes back to the group colour, ending the yellow
                        // highlight.
                        animatedView.setCustomBackgroundColor(group.getRGBColor());

                        // In complete-circle mode the chosen seat gets its magic mark.
                        if ("true".equals(randomizeCompleteCircle)) {
                            for (int i = 0; i < layoutStudents.getChildCount(); i++) {
                                SeatView seatView = (SeatView) layoutStudents.getChildAt(i);
                                Seat seat = (Seat) animatedView.getTag(R.id.tag_seat_object);
                                animatedView.setMagic(true);
                            }
                        }

                        // Scroll to the picked seat if it is not visible
                        Rect scrollBounds = new Rect();
                        // The seat's local visible rect is false when the seat is entirely off
                        // screen. The view then scrolls so the seat lands near the top-left of the
                        // view, offset by one seat size plus SCROLL_STEP.
                        scrollView.getHitRect(scrollBounds);
                        if (!animatedView.getLocalVisibleRect(scrollBounds)) {
                            scrollView.smoothScrollTo((int) animatedView.getX() - animatedView.getWidth() - SCROLL_STEP, (int) animatedView.getY() - animatedView.getHeight() - SCROLL_STEP);
                        }

                        // The scale animation comes last, once the seat is in view.
                        animatedView.startAnimation(anim);

                        if (finishAnimHandler != null) finishAnimHandler.removeCallbacks(this);
                        // The button is enabled here too, so a single-seat pick without steps can
                        // run again.
                        ivRandomize.setEnabled(true);
                    }
                };
                finishAnimHandler.postDelayed(finishAnimRunnable, 500);
            }
        }
    }


    /**
     * Reports hasChanges to the target fragment under TAG_SEATING_PLAN_CHANGES with RESULT_OK,
     * then dismisses. A target fragment must have been set by the opener.
     */
    private void closeDialog() {
        final Intent data = new Intent();
        data.putExtra(TAG_SEATING_PLAN_CHANGES, this.hasChanges);
        // The target is called directly, with its own request code, before dismiss.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        dismiss();
    }

    /**
     * Shows either the "choose column" bar or the bar naming the selected column.
     */
    private void updateBottomBarView() {
        // Read-only plans always show the empty selector. Its click does nothing while isReadOnly
        // is set.
        if(isReadOnly){
            rlColumnSelector.setVisibility(View.VISIBLE);
            rlColumnSelected.setVisibility(View.GONE);
            return;
        }

        if (mSelectedColumnConfig == null) {
            rlColumnSelector.setVisibility(View.VISIBLE);
            rlColumnSelected.setVisibility(View.GONE);
        } else {
            rlColumnSelector.setVisibility(View.GONE);
            rlColumnSelected.setVisibility(View.VISIBLE);
            // The label joins tab and column title with "  >  ".
            String labelColumnSelected = String.format("%s  >  %s", mSelectedColumnConfig.getTab().getTitle(), mSelectedColumnConfig.getTitle());
            tvTitleColumnSelected.setText(labelColumnSelected);
        }
    }

    /**
     * Saves a seat's new place, converting pixels back to stored units, and gives it an order
     * computed from all other seats.
     */
    private void saveLastSeatViewPosition(View v, int x, int y) {

        // The moved seat is left out, so its old order does not count toward the maximum.
        ArrayList<Seat> tmpSeats = new ArrayList<>();
        tmpSeats.addAll(seats);
        Seat seat = (Seat) v.getTag(R.id.tag_seat_object);
        int pos = seats.indexOf(seat);
        if (pos >= 0) {
            tmpSeats.remove(pos);
        }

        // With a factor of 2, a drop at pixel 240 is stored as 120.
        seat.setPositionX((double) convertSeatPositionToDp(x));
        seat.setPositionY((double) convertSeatPositionToDp(y));
        // The order value comes from Seat.getMaxOrderOfSeats over the other seats, matching the
        // redraw that put this view last.
        seat.setPosition(Seat.getMaxOrderOfSeats(tmpSeats));
        seatDao.update(seat);
    }

    /**
     * Each open* helper shows its editor with this fragment as target and request code 26. The
     * edited value comes back through onActivityResult.
     */
    private void openMarkTypePickerTypeDlgFragment(ColumnValue columnValue) {

        DialogFragment dialogFragment = MarkTypePickerTypeDlgFragment.newInstance(columnValue, false);
        dialogFragment.setShowsDialog(true);
        dialogFragment.setTargetFragment(self, 26);
        dialogFragment.show(getFragmentManager(), "MarkTypePickerTypeDlgFragment");
    }

    /**
     * Opens the pos/neg editor. Its result is a Double under "value".
     */
    private void openMarkTypePosNegTypeDlgFragment(ColumnValue columnValue) {
        DialogFragment dialogFragment = MarkTypePosNegTypeDlgFragment.newInstance(columnValue, false);
        dialogFragment.setShowsDialog(true);
        dialogFragment.setTargetFragment(self, 26);
        dialogFragment.show(getFragmentManager(), "MarkTypePosNegTypeDlgFragment");
    }

    /**
     * Opens the editor for open text and open number marks.
     */
    private void openMarkTypeOpenTypeDlgFragment(ColumnValue columnValue) {

        DialogFragment dialogFragment = MarkTypeOpenTypeDlgFragment.newInstance(columnValue, false);
        dialogFragment.setShowsDialog(true);
        dialogFragment.setTargetFragment(self, 26);
        dialogFragment.show(getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
    }


    /**
     * Opens the icon picker. Its result is an IconIndex, resolved against the mark type's icons.
     */
    private void openIconPickerDlgFragment(ColumnValue columnValue) {

        DialogFragment dialogFragment = IconPickerDlgFragment.newInstance(columnValue, false);
        dialogFragment.setShowsDialog(true);
        dialogFragment.setTargetFragment(self, 26);
        dialogFragment.show(getFragmentManager(), "MarkTypePickerTypeDlgFragment");
    }

    /**
     * Opens the rubric grid. Its result carries the previous value and rubric values for undo.
     */
    private void openRubricMarkerDlgFragment(ColumnValue columnValue) {

        DialogFragment dialogFragment = RubricGridDlgFragment.newInstance(columnValue, false);
        dialogFragment.setTargetFragment(self, 26);
        dialogFragment.setShowsDialog(true);
        dialogFragment.show(getFragmentManager(), "rubricGridDlgFragment");
    }

    /**
     * Creates a new plan for the group in a background task. It saves the plan, selects it,
     * generates seats for the current orientation, loads the picked record and then rebuilds the
     * views on the UI thread.
     */
    private void addSeatingPlan() {

        AdditioAsyncTask db = new AdditioAsyncTask() {
            // The progress dialog is created with the activity, at the time the task is built on
            // the UI thread.
            private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                // The loading dialog appears only while this fragment is attached and visible.
                if (!self.isDetached() && self.isVisible()) {
                    progressDialog.show();
                }
                // Orientation is read on the UI thread before the background work, which uses it
                // to place the generated seats.
                isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            }

            private Boolean isPortrait;

            @Override
            public void doInBackground() {
                // The background thread runs at the highest priority.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                group.resetSeatingPlanList();
                selectedSeatingPlan = new SeatingPlan();
                // The name counts existing plans, so with two plans the new one is named with the
                // number 3.
                selectedSeatingPlan.setName(String.format("%s %d", getString(R.string.seatingPlan_title), group.getSeatingPlanList().size() + 1));
                selectedSeatingPlan.setGroup(group);
                selectedSeatingPlan.setGuid(UUID.randomUUID().toString());
                selectedSeatingPlan.setLastZoom(100d);
                selectedSeatingPlan.setGridWidth(2048d);
                selectedSeatingPlan.setGridHeight(2048d);
                // The new plan goes after all existing ones: its position is the largest position
                // plus one.
                selectedSeatingPlan.setPosition(Group.getSeatingPlanMaxPosition(group.getSeatingPlanList()) + 1);
                // Runs before the new plan is saved, so it deselects every existing plan. The next
                // line selects the new one.
                selectSeatingPlan(selectedSeatingPlan);
                selectedSeatingPlan.setIsSelected(true);
                selectedSeatingPlan.setShowHiddenSeats(showHiddenSeats);

                // The group is saved before the plan is inserted.
                groupDao.update(group);

                // A new plan has no id yet, so it is inserted. The update branch covers a plan
                // that already got an id.
                if (selectedSeatingPlan.getId() != null) {
                    seatingPlanDao.update(selectedSeatingPlan);
                } else {
                    seatingPlanDao.insert(selectedSeatingPlan);
                }

                // Seats are generated for the group's students, arranged for the orientation read
                // earlier.
                seats = selectedSeatingPlan.getCreatedSeats(isPortrait);

                //Cargamos seats pickeados aleatoriamente
                if ("true".equals(randomizeCompleteCircle)) {
                    // In complete-circle mode, the picked students stored for this plan's GUID
                    // replace the in-memory set. A null record leaves the set as it is.
                    Set<String> pickedStudentsInGroup = MagicWandFullCicle.loadCurrentPickedStudentsGUIDForSeatingPlan(context, selectedSeatingPlan.getGuid());
                    if (pickedStudentsInGroup != null) {
                        pickedStudentsGUID.clear();
                        pickedStudentsGUID.addAll(pickedStudentsInGroup);
                    }
                }

                // The generated seats are saved with the plan.
                selectedSeatingPlan.insertOrUpdateSeats(mDaoSession, seats);
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The pool is refilled with the new seats and filtered, then the views are built,
                // all on the UI thread.
                randomSeats.clear();
                randomSeats.addAll(seats);
                randomSeats = getCurrentSeats();
                loadSeatViews();
            }
        };

        // The task starts on execute. shutdown follows immediately if the task reports it is not
        // shut down yet.
        db.execute();
        if (!db.isShutdown()) {
            db.shutdown();
        }
    }

    /**
     * Loads the group's current plan in a background task, adds or removes seats for students who
     * joined or left, and rebuilds the views on the UI thread.
     */
    private void updateSeatingPlan() {

        AdditioAsyncTask db = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                if (!self.isDetached() && self.isVisible()) {
                    progressDialog.show();
                }
                // The DaoSession cache is cleared so the reads below return stored data, not
                // objects changed in memory earlier.
                AppCommons appCommons = (AppCommons) context.getApplicationContext();
                appCommons.getDaoSession().clear();
                isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            }

            private Boolean isPortrait;

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                // If no plan is marked selected, the first one in the group's order is used. The
                // group must have at least one plan, which showSeatingPlan checks first.
                selectedSeatingPlan = SeatingPlan.getCurrentSeatingPlan(mDaoSession, group);
                if (selectedSeatingPlan == null) {
                    selectedSeatingPlan = group.getOrderedSeatingPlanList().get(0);
                }
                // The hidden-seat toggle is taken from the plan being loaded.
                showHiddenSeats = selectedSeatingPlan.getShowHiddenSeats();
                //Obtenemos lista de studentGroups actualizada de la aseignatura
                group.resetStudentGroupList();
                //Actualizamos la posición de los seats (students added/deleted)
                ArrayList<Seat> tmpSeats = selectedSeatingPlan.getUpdatedSeats(isPortrait);
                // Seats that changed because students were added or removed are saved with the
                // plan. Then the full sorted list becomes seats.
                if (tmpSeats.size() > 0) {
                    selectedSeatingPlan.insertOrUpdateSeats(mDaoSession, tmpSeats);
                    seatingPlanDao.update(selectedSeatingPlan);
                }

                //Obtenemos lista de seats actualizada
                seats = selectedSeatingPlan.getSortedSeats();
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                //Cargamos seats pickeados aleatoriamente
                if ("true".equals(randomizeCompleteCircle)) {
                    Set<String> pickedStudentsInGroup = MagicWandFullCicle.loadCurrentPickedStudentsGUIDForSeatingPlan(context, selectedSeatingPlan.getGuid());
                    if (pickedStudentsInGroup != null) {
                        pickedStudentsGUID.clear();
                        pickedStudentsGUID.addAll(pickedStudentsInGroup);
                    }
                }

                // As after creation: the pool is refilled from the loaded seats and filtered, and
                // the views are rebuilt.
                randomSeats.clear();
                randomSeats.addAll(seats);
                randomSeats = getCurrentSeats();
                loadSeatViews();
            }
        };

        db.execute();
        if (!db.isShutdown()) {
            db.shutdown();
        }
    }
}
