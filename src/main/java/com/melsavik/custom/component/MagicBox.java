/*
 * Shows a floating, draggable box that holds one evaluation value for a group, draws it in a grid
 * cell, lets the user edit it through dialogs and drag it out as JSON text. The constructors run
 * init, which inflates the layout, chooses a first usable mark type and leaves the box hidden.
 * bind must then be called to supply the fragment manager, the drop zone and the listener, and to
 * set initialized; before that, cell refreshes and taps do nothing. showView waits for a first
 * layout when needed, then restores the selection, value and position saved in SharedPreferences,
 * and hideView saves them again. The selected mark type or rubric, the evaluation type and the
 * column value are shared by the dialogs, the context menu, the drag code and the saved state.
 */
package com.melsavik.custom.component;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.ColumnValueRepresentation;
import com.melsavik.custom.draggable.OnDragTouchListener;
import com.melsavik.dialog.DynamicContextualMenuHelper;
import com.melsavik.dialog.magicbox.MagicBoxIconPickerDlgFragment;
import com.melsavik.dialog.magicbox.MagicBoxMarkTypeAndRubricSelectorDlgFragment;
import com.melsavik.dialog.magicbox.MagicBoxMarkTypeOpenTypeDlgFragment;
import com.melsavik.dialog.magicbox.MagicBoxMarkTypePickerTypeDlgFragment;
import com.melsavik.dialog.magicbox.MagicBoxRubricGridDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.grid.GridColumnValueView;
import com.melsavik.helper.Helper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.Rubric;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Position, selection and value are kept as JSON under one SharedPreferences key, so all instances
 * in one app read and overwrite the same saved state.
 */
public class MagicBox extends LinearLayout implements MagicBoxStatable {

    /**
     * Receives every touch on the value cell and turns single and double taps into calls on
     * GestureListener.
     */
    private GestureDetector           gestureDetector;

    /**
     * bind appends the count of boxes created so far, so if two boxes were built before bind ran,
     * the tag ends in 2.
     */
    private static final String       TAG_FRAGMENT          = "TAG_MAGIC_BOX_FRAGMENT";

    // number of created instances, used to build the fragment tag
    private static int                mInstances            = 0;

    /**
     * Created in bind, where it moves the box inside the drop zone and saves state when a drag
     * ends; onConfigurationChanged also uses it, so bind must have run before that callback
     * arrives.
     */
    private OnDragTouchListener       touchListener;

    private Context                   mContext;

    private View                      rootView;

    /**
     * Set by showView and cleared by hideView; it supplies the border color and limits which mark
     * types and rubrics can be picked.
     */
    private Group                     group;

    /**
     * The value shown in the cell; restoreSavedState swaps in the saved instance, and the
     * default-value code changes its fields in place.
     */
    private MagicBoxColumnValue       columnValue;

    /**
     * Set by the two select methods just before they call applyDefaultValue, so that switch always
     * sees a value.
     */
    private EvaluationType            evaluationType;

    /**
     * Each select method clears the other one, but a restore can load both from their saved ids;
     * code that checks both looks at the mark type first.
     */
    private MarkType                  mMarkType;

    private Rubric                    mRubric;

    /**
     * Alias for this, used from the anonymous listeners.
     */
    private MagicBox                  self                  = this;

    /**
     * Becomes true only at the end of bind; until then cell refreshes return at once and single
     * taps are not handled.
     */
    private boolean                   initialized           = false;

    /**
     * Set after the first global layout, so later calls to showView can show the box at once.
     */
    private boolean                   viewMeasured          = false;

    /**
     * True once a position has been restored or the box centered, which stops restoreSavedState
     * from centering it again.
     */
    private boolean                   viewPositioned        = false;

    private DaoSession                mDaoSession;

    private FragmentManager           fm;

    /**
     * The area the box must lie fully inside; invalidPosition and centerInWindow both measure
     * against it.
     */
    private View                      dropZone;

    private OnMagicBoxActionListener  magicBoxActionListener;

    /**
     * Hosted in the R.id.fragment container and used as the target fragment of every dialog, so it
     * receives their results.
     */
    private MagicBoxFragment          fragment;

    @BindView(R.id.fragment)
    ViewGroup                         viewFragment;

    // //////////////////////////////////////////////////////////////////////
    // region[colors=gray] VIEWS
    // //////////////////////////////////////////////////////////////////////

    @BindView(R.id.btn_close)
    ImageView                         btnClose;

    /**
     * Opens the settings popup with the reset and mark-type options.
     */
    @BindView(R.id.btn_config)
    ImageView                         btnConfig;

    /**
     * Its background must be a GradientDrawable, because setMagicBoxColor casts it in order to set
     * a stroke in the group color.
     */
    @BindView(R.id.magic_box_container)
    ViewGroup                         magicBoxContainer;

    @BindView(R.id.rl_triangle)
    ViewGroup                         rlTriangle;

    /**
     * The grid cell that draws the value, comment triangle, file icon and accessory icon, and that
     * starts drags.
     */
    @BindView(R.id.grid_column_value)
    GridColumnValueView               columnValueCellView;

    // endregion

    public MagicBox(Context context) {
        // All four constructors end in init, so a new box is hidden (GONE) and already holds a
        // default mark type.
        super(context);
        init(context);
    }

    public MagicBox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MagicBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MagicBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    // region [colors=none] GETTERS & SETTERS

    public MagicBoxColumnValue getColumnValue() {
        return this.columnValue;
    }

    public void setColumnValue(MagicBoxColumnValue value) {
        this.columnValue = value;
    }

    public MarkType getMarkType() {
        return mMarkType;
    }

    public void setMarkType(MarkType markType) {
        this.mMarkType = markType;
    }

    public Rubric getRubric() {
        return mRubric;
    }

    public void setRubric(Rubric rubric) {
        this.mRubric = rubric;
    }

    public Group getGroup() {
        return this.group;
    }

    private void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Returns a new PointF each time, so callers cannot move the box by changing the result.
     */
    public PointF getPosition() {
        PointF p = new PointF();
        p.set(getX(), getY());

        return p;
    }

    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    // endregion

    private int getColor() {
        // Falls back to the app red while no group is set, for example after hideView.
        int color = ContextCompat.getColor(this.getContext(), R.color.additio_red);

        if (group != null) {
            color = group.getRGBColor();
        }
        return color;
    }

    // region [colors=none] OVERRIDES

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the normal measure pass, the cell is given its own measured size and refreshed
        // with update true, which keeps its comment and accessory flags. The box's own size is
        // then set again to the values measured first.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        columnValueCellView.setWidth(columnValueCellView.getMeasuredWidth());
        columnValueCellView.setHeight(columnValueCellView.getMeasuredHeight());
        updateMagicBoxColumnValueView(columnValue, true);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDetachedFromWindow() {
        // State is saved before super, while the box can still be VISIBLE; otherwise
        // saveCurrentState would skip it. onHide gets true here, unlike the false from hideView.
        saveCurrentState();
        super.onDetachedFromWindow();

        if (this.magicBoxActionListener != null) {
            this.magicBoxActionListener.onHide(true);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melsavik.custom.component.MagicBoxStatable#saveCurrentState
     * ()
     */
    @Override
    public void saveCurrentState() {
        // Hidden boxes never write, so hiding cannot overwrite the last visible state. If
        // convertStateToString returns null, putString with null removes the key, and
        // getSavedState then yields null.
        if (getVisibility() == VISIBLE) {
            String savedState = convertStateToString();

            SharedPreferences.Editor edit = getPreferences().edit();
            edit.putString("MagicBoxState", savedState);
            edit.apply();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melsavik.custom.component.MagicBoxStatable#convertStateToString
     * ()
     */
    @Override
    public String convertStateToString() {
        // Only the ids and the type of the mark type and rubric are stored; restoreSavedState
        // reloads the objects from the database.
        MagicBoxState state = new MagicBoxState();
        state.setColumnValue(columnValue);
        state.setMarkTypeId(this.mMarkType != null ? this.mMarkType.getId() : null);
        state.setMarkTypeType(this.mMarkType != null ? this.mMarkType.getType() : null);
        state.setRubricId(this.mRubric != null ? this.mRubric.getId() : null);
        state.setPosition(getPosition());

        // A null numeric value is not in the list and passes; Double.equals treats NaN as equal to
        // NaN, so a NaN value does match.
        Double numericValue = columnValue.getNumericValue();

        Gson gson = new Gson();
        // For a value of NaN or of plus or minus infinity, no JSON is produced and the method
        // returns null.
        if (Arrays.asList(Double.NaN, Double.NEGATIVE_INFINITY,Double.POSITIVE_INFINITY).contains(numericValue)) {
            return null;
        }

        return gson.toJson(state);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Posted so the check runs after the view has been laid out for the new configuration,
        // when the drop zone has its new size.
        this.post(new Runnable() {
            @Override
            public void run() {

                // If the box has ended up outside the drop zone, for example after a rotation
                // shrinks the width, it is centered and the new position is saved.
                if (invalidPosition()) {
                    centerInWindow();
                    saveCurrentState();
                    viewPositioned = true;
                }

                touchListener.updateBounds();

            }
        });
    }

    // endregion

    public void bind(FragmentManager fm, ViewGroup dropZone, final OnMagicBoxActionListener OnMagicBoxActionListener) {
        this.fm = fm;
        // Same lookup as in init; the application context must be the app's AppCommons class, or
        // the cast fails.
        this.mDaoSession = ((AppCommons) getContext().getApplicationContext()).getDaoSession();
        this.magicBoxActionListener = OnMagicBoxActionListener;
        this.dropZone = dropZone;

        // Dragging the box itself saves its new position when the drag ends; drag start needs no
        // work.
        this.touchListener = new OnDragTouchListener(this, dropZone,new OnDragTouchListener.OnDragActionListener() {
            @Override public void onDragStart(View v) { }

            @Override
            public void onDragEnd(View v) {
                saveCurrentState();
            }
        });

        this.setOnTouchListener(this.touchListener);

        // commit is asynchronous, so the fragment is attached later; setMagicBox is called right
        // away on the instance, not through the manager.
        this.fragment = new MagicBoxFragment();
        String tag = TAG_FRAGMENT + mInstances;
        FragmentTransaction ft = this.fm.beginTransaction();
        ft.replace(R.id.fragment, this.fragment, tag);
        ft.commit();
        this.fragment.setMagicBox(this);

        // Only now does updateMagicBoxColumnValueView draw; this first refresh keeps existing
        // comment and accessory flags because update is true.
        this.initialized = true;
        this.updateMagicBoxColumnValueView(this.columnValue, true);
    }

    public void onShowSettingsPopover(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_magicBox_configureMarkType:
                        // Always consumes the item, because showMarkTypeAndRubricSelector returns
                        // true.
                        return showMarkTypeAndRubricSelector();
                    case R.id.action_magicBox_reset:
                        resetMagicBox();
                        return true;
                    default:
                        return false;
                }
            }
        });

        popupMenu.inflate(R.menu.magicbox_actions);
        popupMenu.show();
    }

    /**
     * Compares both views in screen coordinates. For other at (0,0) sized 100x100 and this box at
     * (10,10) sized 50x50, the box is contained and the result is true. At (80,10) the right edge
     * is 130, past 100, so the result is false.
     */
    public boolean containsView(View other) {
        // other bounds, adjusted to screen coordinates
        int[] otherLocation = new int[2];
        other.getLocationOnScreen(otherLocation);
        Rect otherBounds = new Rect(otherLocation[0], otherLocation[1], otherLocation[0] + other.getWidth(), otherLocation[1] + other.getHeight());

        // our bounds, adjusted to screen coordinates
        int[] ourLocation = new int[2];
        this.getLocationOnScreen(ourLocation);
        Rect ourBounds = new Rect(ourLocation[0], ourLocation[1], ourLocation[0] + this.getWidth(), ourLocation[1] + this.getHeight());

        return otherBounds.contains(ourBounds);
    }

    public void showView(final Group group) {
        // Order matters: restoring needs the group to find usable mark types and needs a measured
        // size to center the box; the color needs the group.
        if (this.viewMeasured) {
            this.innerShowView();
            this.setGroup(group);
            this.restoreSavedState(getContext());
            this.setMagicBoxColor();

            if (self.magicBoxActionListener != null) {
                self.magicBoxActionListener.onShow();
            }
        } else {
            // INVISIBLE still lets the box be laid out, so its width and height are known before
            // it is centered or its position is checked.
            this.setVisibility(INVISIBLE);

            self.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once, so the show steps run for one layout only.
                    self.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewMeasured = true;
                    innerShowView();
                    setGroup(group);
                    restoreSavedState(getContext());
                    setMagicBoxColor();

                    if (self.magicBoxActionListener != null) {
                        self.magicBoxActionListener.onShow();
                    }
                }
            });
        }
    }

    public void innerHideView() {
        this.setVisibility(GONE);
    }

    /**
     * Saving comes first, while the box is still VISIBLE; the group is cleared after hiding, so
     * the colors fall back to the default red.
     */
    public void hideView() {
        this.saveCurrentState();
        this.innerHideView();
        this.setGroup(null);

        if (self.magicBoxActionListener != null) {
            self.magicBoxActionListener.onHide(false);
        }
    }

    /**
     * Halves use integer division before the float conversion. For a 1080-wide parent and a
     * 301-wide child, x is 540 minus 150, which is 390.
     */
    public void centerView(View parent, View child) {
        float cX = parent.getWidth() / 2 - child.getWidth() / 2;
        float cY = parent.getHeight() / 2 - child.getHeight() / 2;
        child.setX(cX);
        child.setY(cY);
    }

    /**
     * With update false, a value with no accessory icon or no comment clears that flag and the
     * cell is invalidated. With update true, those flags are left as they were.
     */
    public void updateMagicBoxColumnValueView(MagicBoxColumnValue columnValue, Boolean update) {
        if (!this.initialized) {
            return;
        }

        // Icon, text and strikethrough text are cleared first, so an icon value never keeps text
        // left from an earlier value, and the reverse.
        ColumnValueRepresentation columnValueRepresentation = columnValue.getColumnValueRepresentation();
        this.columnValueCellView.setIconResource(null);
        this.columnValueCellView.setText(null);
        this.columnValueCellView.setOverwrittenText(null);

        // Determinate the id of the icons and show it
        if (this.isIconType(columnValue)) {
            this.columnValueCellView.setText(null);

            // If the value has an icon, show it
            if (columnValue.getIconNameValue() != null) {
                // The drawable is looked up by the representation's string value; getIdentifier
                // returns 0 when no drawable has that name, and the cell then shows no icon.
                int icon = this.getContext().getResources().getIdentifier(columnValueRepresentation.getStringValue(), "drawable", this.getContext().getPackageName());
                if (icon > 0) {
                    this.columnValueCellView.setIconResource(icon);
                }
            }
        } else {
            this.columnValueCellView.setText(columnValueRepresentation.getStringValue());
            this.columnValueCellView.setOverwrittenText(columnValueRepresentation.getStringOldValue());
        }

        // Show the accessory icon of the value if it has one
        if (!TextUtils.isEmpty(columnValue.getAccessoryIconName())) {
            int icon = this.getContext().getResources().getIdentifier(columnValue.getAccessoryIconName(), "drawable", this.getContext().getPackageName());
            if (icon > 0) {
                this.columnValueCellView.setAccessoryIcon(true);
                this.columnValueCellView.setAccessoryIconResource(icon);
            } else {
                this.columnValueCellView.setAccessoryIcon(false);
                this.columnValueCellView.setAccessoryIconResource(null);
            }
        } else if (!update) {
            this.columnValueCellView.setAccessoryIcon(false);
            this.columnValueCellView.setAccessoryIconResource(null);
        }

        if (!TextUtils.isEmpty(columnValue.getComment())) {
            this.columnValueCellView.setComment(true);
            this.columnValueCellView.setCommentColor(this.getColor());
            this.columnValueCellView.initCommentTriangle();
        } else if (!update) {
            this.columnValueCellView.setComment(false);
        }

        // The file icon shows when the value has at least one file relation, drawn in the group
        // color.
        this.columnValueCellView.setFileIcon(columnValue.getFileRelationList().size() > 0);
        this.columnValueCellView.setFileIconColor(this.getColor());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        if (!update) {
            this.columnValueCellView.invalidate();
        }
    }


    /**
     * The rubric must not be null, since its id is read. Picking the rubric already selected
     * changes nothing. A new rubric clears the mark type, so applyDefaultValue leaves the value
     * empty.
     */
    public void onUpdateSelectedRubric(Rubric rubric) {
        this.evaluationType = EvaluationType.EVALUATION_RUBRIC;

        if (this.mRubric == null || !this.mRubric.getId().equals(rubric.getId())) {
            this.mRubric = rubric;
            this.mMarkType = null;
            this.applyDefaultValue();
            this.updateMagicBoxColumnValueView(this.columnValue, false);
        }
    }

    /**
     * setup clears mMarkType before calling this, so a null markType there still enters the
     * branch, and both the selection and the value are cleared.
     */
    public void onUpdateSelectedMarkType(MarkType markType) {
        this.evaluationType = EvaluationType.EVALUATION_MARKTYPE;

        if (this.mMarkType == null || !this.mMarkType.getId().equals(markType.getId())) {
            this.mRubric = null;
            this.mMarkType = markType;

            if (markType != null) {
                markType.resetMarkTypeValueList();
            }

            this.applyDefaultValue();
            this.updateMagicBoxColumnValueView(this.columnValue, false);
        }
    }

    @Override
    public MagicBoxState getSavedState() {
        SharedPreferences settings = getContext().getSharedPreferences("MagicBox", Context.MODE_PRIVATE);
        String savedState = settings.getString("MagicBoxState", null);

        Gson gson = new Gson();
        return gson.fromJson(savedState, MagicBoxState.class);
    }

    @Override
    public void restoreSavedState(Context context) {
        MagicBoxState stat = getSavedState();
        boolean saveState = false;

        if (stat != null) {
            // The saved value replaces the current one, but if the selection then falls back
            // below, the select methods overwrite its fields with the new defaults.
            self.columnValue = stat.getColumnValue();
            self.mMarkType = null;
            self.mRubric = null;

            // A saved id whose row can no longer be loaded leaves that field null, which leads to
            // the fallback below.
            if (stat.getMarkTypeId() != null) {
                self.mMarkType = mDaoSession.getMarkTypeDao().load(stat.getMarkTypeId());
            }

            if (stat.getRubricId() != null) {
                self.mRubric = mDaoSession.getRubricDao().load(stat.getRubricId());
            }

            // If the old value has no markType or rubric set it
            // automatically to the be the default mark type by type 5
            // (Default value)
            if (self.mMarkType == null && self.mRubric == null) {
                // If the default type, the first usable mark type and the first usable rubric all
                // fail, both selections stay null and only the position step can cause a save.
                MarkType markTypeDefault = MarkType.getMarkTypeByType(mDaoSession, 5);
                if (markTypeDefault != null) {
                    this.onUpdateSelectedMarkType(markTypeDefault);
                    saveState = true;
                } else {
                    // tries to select any markType
                    ArrayList<MarkType> listMarkTypes = MagicBoxMarkTypeAndRubricSelectorDlgFragment.getAllUsableMarkTypes(context, group);

                    if (listMarkTypes.size() > 0) {
                        this.onUpdateSelectedMarkType(listMarkTypes.get(0));
                        saveState = true;
                    } else {

                        //tries to select any rubic
                        ArrayList<Rubric> listRubrics = MagicBoxMarkTypeAndRubricSelectorDlgFragment.getAllUsableRubrics(context, group);

                        if (listRubrics.size() > 0) {
                            this.onUpdateSelectedRubric(listRubrics.get(0));
                            saveState = true;
                        }
                    }

                }
            }

            // A restored position outside the drop zone, for example one saved on a wider screen,
            // is replaced by the centered position.
            PointF position = stat.getPosition();
            if (position != null) {
                this.setPosition(position.x, position.y);
                if (this.invalidPosition()) {
                    this.centerInWindow();
                }

                viewPositioned = true;
                saveState = true;
            }

            this.updateMagicBoxColumnValueView(this.columnValue, false);
        }
        // Runs when nothing was saved or no position was stored, so the first show centers the
        // box.
        if (!this.viewPositioned) {
            centerInWindow();
            viewPositioned = true;
            saveState = true;
        }

        // At most one write, after every changed step has run.
        if (saveState) {
            this.saveCurrentState();
        }
    }

    // endregion

    // //////////////////////////////////////////////////////////////////////
    // region[colors=orange] PROTECTED METHODS
    // //////////////////////////////////////////////////////////////////////
    protected boolean invalidPosition() {
        // True when any part of the box lies outside the drop zone; dropZone is set in bind, so
        // this needs bind first.
        return !this.containsView(this.dropZone);
    }


    /**
     * The layout must be inflated before ButterKnife binds the views, and mContext must be set
     * before setup, because setup passes it on.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.component_magic_box, this, true);
        mDaoSession = ((AppCommons) getContext().getApplicationContext()).getDaoSession();
        mInstances++;
        ButterKnife.bind(this, rootView);

        this.mContext = context;


        this.setup();
        this.initializeView(context);
        // Every box starts GONE, and showView makes it visible.
        this.innerHideView();
    }

    private void setup() {
        // The mark type is cleared before the call, so onUpdateSelectedMarkType always takes its
        // branch and fills the fresh value with defaults. A null group means the choice is not
        // limited by group.
        this.columnValue = new MagicBoxColumnValue();
        this.mMarkType = null;

        ArrayList<MarkType> listMarkTypes = MagicBoxMarkTypeAndRubricSelectorDlgFragment.getAllUsableMarkTypes(this.mContext, null);
        this.onUpdateSelectedMarkType(listMarkTypes.size() > 0 ? listMarkTypes.get(0) : null);
    }

    private void initializeView(Context context) {
        Integer colorBackground = ContextCompat.getColor(context, R.color.list_background_alternated);

        this.columnValueCellView.setRealBackgroundColor(colorBackground);
        this.columnValueCellView.setPadding((int) context.getResources().getDimension(R.dimen.grid_value_padding));
        this.columnValueCellView.setBorderTop((int) context.getResources().getDimension(R.dimen.grid_cell_margin_top));
        this.columnValueCellView.setBorderRight((int) context.getResources().getDimension(R.dimen.grid_cell_margin_right));
        this.columnValueCellView.setBorderBottom((int) context.getResources().getDimension(R.dimen.grid_cell_margin_top));
        this.columnValueCellView.setBorderLeft((int) context.getResources().getDimension(R.dimen.grid_cell_margin_top));
        this.columnValueCellView.setBorderTopColor(context.getResources().getColor(R.color.grid_background));
        this.columnValueCellView.setBorderRightColor(context.getResources().getColor(R.color.grid_background));
        this.columnValueCellView.setBorderBottomColor(context.getResources().getColor(R.color.grid_background));
        this.columnValueCellView.setBorderLeftColor(context.getResources().getColor(R.color.grid_background));

        this.columnValueCellView.setOnLongClickListener(this.columnCellOnLongClickListener);
        this.columnValueCellView.setOnCreateContextMenuListener(this.contextMenuListener);
        this.columnValueCellView.setOnTouchListener(this.columnCellTouchListener);

        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        int color = ContextCompat.getColor(context, R.color.darkgray);
        btnConfig.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
            }
        });

        btnConfig.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowSettingsPopover(view);
            }
        });

        // Accepting every drag event keeps this box among the receivers for a whole drag,
        // including one it started itself.
        OnDragListener onTouchListener = new OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                return true;
            }
        };

        this.setOnDragListener(onTouchListener);
    }

    /**
     * The drag carries the same JSON that is saved, as plain text, labeled with the view's tag;
     * when the value is NaN or infinite the text item is null.
     */
    private void createDragShadow(View v) {
        String savedState = this.convertStateToString();

        ClipData.Item item = new ClipData.Item(savedState);
        ClipData dragData = new ClipData((CharSequence) v.getTag(), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
        View.DragShadowBuilder magicBoxDragShadowBuilder = new MagicBoxDragShadowBuilder(this.columnValueCellView);

        // No local state is passed, so drop targets must read the state from the clip data.
        v.startDrag(dragData, magicBoxDragShadowBuilder, null, 0);
    }

    /**
     * Returning false lets the long press fall through to the view's context menu, built by
     * contextMenuListener.
     */
    private OnLongClickListener columnCellOnLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };

    /**
     * The static menu is inflated first, and the helper then adds items for the mark type or, when
     * there is none, for the rubric.
     */
    private OnCreateContextMenuListener contextMenuListener = new OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            fragment.requireActivity().getMenuInflater().inflate(R.menu.contextual_menu_magic_box, menu);

            if (self.mMarkType != null) {
                DynamicContextualMenuHelper.newInstanceForMagicBox(fragment, menu, group, columnValue, self.mMarkType);
            } else if (self.mRubric != null) {
                DynamicContextualMenuHelper.newInstanceForMagicBox(fragment, menu, group, columnValue, self.mRubric);
            }
        }
    };

    /**
     * Gestures get the event first; any move the detector does not consume starts a drag of the
     * current value.
     */
    private OnTouchListener columnCellTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = gestureDetector.onTouchEvent(event);

            if (!result) {
                int action = event.getAction();
                int eventAction = action & MotionEvent.ACTION_MASK;

                switch (eventAction) {
                    case MotionEvent.ACTION_MOVE:
                        createDragShadow(v);
                        result = true;
                        break;
                }
            }
            return result;
        }
    };

    /**
     * The current rubric is passed when set, otherwise the mark type; the choice comes back to the
     * fragment under REQUEST_SELECTOR.
     */
    private boolean showMarkTypeAndRubricSelector() {
        MagicBoxMarkTypeAndRubricSelectorDlgFragment selectorDlgFragment;

        if (this.mRubric != null) {
            selectorDlgFragment = MagicBoxMarkTypeAndRubricSelectorDlgFragment.newInstance(this.group, this.mRubric);
        } else {
            selectorDlgFragment = MagicBoxMarkTypeAndRubricSelectorDlgFragment.newInstance(this.group, this.mMarkType);
        }
        selectorDlgFragment.setTargetFragment(this.fragment, MagicBoxFragment.REQUEST_SELECTOR);

        selectorDlgFragment.show(self.fm, "MagicBoxMarkTypeAndRubricSelectorDlgFragment");

        return true;
    }

    /**
     * setup picks the first usable mark type without regard to group and resets the value. The
     * refresh uses update true, which keeps old flags, so comment, accessory icon and icon are
     * then cleared by hand.
     */
    private void resetMagicBox() {
        this.setup();
        this.updateMagicBoxColumnValueView(this.columnValue,true);

        this.columnValueCellView.setComment(false);
        this.columnValueCellView.setAccessoryIcon(false);
        this.columnValueCellView.setAccessoryIconResource(null);
        this.columnValueCellView.setIconResource(null);
        this.columnValueCellView.invalidate();
    }

    private void setMagicBoxColor() {
        if (this.group != null) {
            // mutate gives this view its own copy of the drawable state, so the stroke does not
            // change other views that share the background. The width is 5 dp, so 10 px at a
            // density of 2.0.
            GradientDrawable backGrnd = (GradientDrawable) magicBoxContainer.getBackground().mutate();
            backGrnd.setStroke(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics())), this.getColor());

            this.rlTriangle.getBackground().setColorFilter(this.getColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * bringToFront keeps the box above sibling views in the drop area.
     */
    private void innerShowView() {
        self.setVisibility(VISIBLE);
        self.bringToFront();
    }

    private void centerInWindow() {
        this.centerView(this.dropZone, this);
    }

    private boolean isIconType(MagicBoxColumnValue value) {
        // icon mark type (not attendance), or the value already holds an icon name
        return (this.mMarkType != null && this.mMarkType.isTypeIcon() && !this.mMarkType.isAttendance()) || !Strings.isNullOrEmpty(value.getIconNameValue());
    }

    /**
     * Only the mark-type path sets defaults; a rubric selection or a null mark type leaves all
     * four fields empty, and mark types of any other type also stay empty.
     */
    private void applyDefaultValue() {
        // Reset all
        columnValue.setIconNameValue(null);
        columnValue.setNumericValue(null);
        columnValue.setTextValue(null);
        columnValue.setRubricMarkList(null);

        // Apply default value
        if (this.mMarkType != null) {
            switch (evaluationType) {
                case EVALUATION_MARKTYPE:
                    switch (this.mMarkType.getType()) {
                        case MarkType.MARK_TYPE_NUMERIC_TYPE:
                        case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                        case MarkType.MARK_TYPE_PICKER_TYPE:
                        case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                            columnValue.setNumericValue(this.mMarkType.getDefaultNumericValue());
                            columnValue.setTextValue(this.mMarkType.getDefaultValue());
                            break;
                        case MarkType.MARK_TYPE_ICON_TYPE:
                            columnValue.setNumericValue(this.mMarkType.getDefaultNumericValue());
                            columnValue.setIconNameValue(this.mMarkType.getDefaultValue());
                            break;

                    }
                    break;
            }
        }
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences("MagicBox", Context.MODE_PRIVATE);
    }

    /**
     * Lets the host react when the box appears or disappears.
     */
    public interface OnMagicBoxActionListener {
        /**
         * When hiding the magicBox.
         *
         * @param withState true when the view is detached from the window.
         */
        abstract void onHide(boolean withState);

        /**
         * When showing the magicBox.
         */
        abstract void onShow();
    }

    // endregion

    // //////////////////////////////////////////////////////////////////////
    // region[colors=orange] INNER CLASSES
    // //////////////////////////////////////////////////////////////////////

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Consumes the tap once bound, even when the mark type's type opens no dialog; before bind
         * the tap is passed on.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean result = false;

            if (initialized) {
                result = true;

                if (mMarkType != null) {

                    switch (mMarkType.getType()) {
                        case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                        case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                            this.openMarkTypeOpenTypeDlgFragment(columnValue);
                            break;
                        case MarkType.MARK_TYPE_ICON_TYPE:
                            this.openIconPickerDlgFragment(columnValue);
                            break;
                        case MarkType.MARK_TYPE_PICKER_TYPE:
                        case MarkType.MARK_TYPE_NUMERIC_TYPE:
                            this.openMarkTypePickerTypeDlgFragment(columnValue);
                            break;
                        default:
                            break;
                    }
                } else if (mRubric != null) {
                    openRubricMarkerDlgFragment(columnValue);
                }

            }

            return result;
        }

        /**
         * Picker and numeric types share this dialog; like the others, it reports back to the
         * fragment under REQUEST_VALUE.
         */
        private void openMarkTypePickerTypeDlgFragment(MagicBoxColumnValue columnValue) {
            DialogFragment dialog = MagicBoxMarkTypePickerTypeDlgFragment.newInstance(group, columnValue, mMarkType);
            dialog.setShowsDialog(true);
            dialog.setTargetFragment(fragment, MagicBoxFragment.REQUEST_VALUE);
            dialog.show(fm, "MagicBoxMarkTypePickerTypeDlgFragment");
        }

        private void openMarkTypeOpenTypeDlgFragment(MagicBoxColumnValue columnValue) {
            DialogFragment dialog = MagicBoxMarkTypeOpenTypeDlgFragment.newInstance(group, columnValue, mMarkType);
            dialog.setShowsDialog(true);
            dialog.setTargetFragment(fragment, MagicBoxFragment.REQUEST_VALUE);
            dialog.show(fm, "MagicBoxMarkTypeOpenTypeDlgFragment");
        }

        private void openIconPickerDlgFragment(MagicBoxColumnValue columnValue) {
            DialogFragment dialog = MagicBoxIconPickerDlgFragment.newInstance(group, columnValue, mMarkType);
            dialog.setShowsDialog(true);
            dialog.setTargetFragment(fragment, MagicBoxFragment.REQUEST_VALUE);
            dialog.show(fm, "MagicBoxIconPickerDlgFragment");
        }

        /**
         * Used only when there is no mark type and a rubric is selected.
         */
        private void openRubricMarkerDlgFragment(MagicBoxColumnValue columnValue) {
            DialogFragment dialog = MagicBoxRubricGridDlgFragment.newInstance(group, columnValue, mRubric);
            dialog.setTargetFragment(fragment, MagicBoxFragment.REQUEST_VALUE);
            dialog.setShowsDialog(true);
            dialog.show(fm, "MagicBoxRubricGridDlgFragment");
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // From API 24, the menu opens at a point a quarter across and halfway down the cell,
            // converted with the Helper method; older versions use the default position. Returning
            // false leaves the event unconsumed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                columnValueCellView.showContextMenu(Helper.convertFakePixelsToFakeDp(mContext.getResources(), (int) columnValueCellView.getX() + columnValueCellView.getWidth() / 4),
                        Helper.convertFakePixelsToFakeDp(mContext.getResources(), (int) columnValueCellView.getY() + columnValueCellView.getHeight() / 2));
            } else {
                columnValueCellView.showContextMenu();
            }

            return false;
        }
    }
    // endregion
}
