/*
 * Builds a collapsible planning card: a tinted header with an editable title, a vertical list of
 * section cells rebuilt from an in-memory list, an optional linked-project row, and an add button
 * that opens a popup menu. Setters for flags such as editable, template, read-only, plus and
 * starter refresh the matching child views and redraw the border, header tint and separator in
 * onDraw. Title edits, section callbacks and the lost-focus listener share the hasChanges flag,
 * which decides when changes are reported and saved through IPlanningCallback. Callers must call
 * bindView before the config, add or linked-project buttons are tapped, because those handlers
 * read activity and fragment.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.PlanningWebViewDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.ClipboardManager;
import com.melsavik.helper.ColorHelper;
import com.melsavik.helper.Helper;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningSection;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the settings popover; everything else, including section reconciliation and
 * saving, is handled here.
 */
public abstract class PlanningViewBase extends RelativeLayout {

    public static final int TYPE_UNIT = 0;
    public static final int TYPE_SESSION = 1;
    // Planning
    @BindView(R.id.llPlanningHeader)
    View llPlanningHeader;
    @BindView(R.id.tv_planning_unit)
    TextView tvPlanningUnit;
    @BindView(R.id.tv_planning_date)
    TextView tvPlanningDate;
    @BindView(R.id.tv_planning_group)
    TextView tvPlanningGroup;
    @BindView(R.id.et_planning_title)
    EditText etPlanningTitle;
    @BindView(R.id.btn_show_items)
    ImageView btnShowItems;
    @BindView(R.id.btn_config)
    ImageView btnConfig;
    // Planning section
    @BindView(R.id.planningSectionHandlerFake)
    View planningSectionHandlerFake;
    @BindView(R.id.ll_planning_sections)
    LinearLayout llPlanningSections;
    @BindView(R.id.rl_addPlanningSection)
    RelativeLayout rlAddPlanningSection;
    // Project linked
    @BindView(R.id.rl_project_linked)
    RelativeLayout rlProjectLinked;
    @BindView(R.id.ic_open_external)
    ImageView icOpenExternal;
    @BindView(R.id.txt_project_linked)
    TypefaceTextView txtProjectLinked;
    // Planning
    protected Context mContext = getContext();
    /**
     * Lets the anonymous listeners below pass the outer view to callbacks without writing
     * PlanningViewBase.this.
     */
    protected PlanningViewBase self = this;
    /**
     * Live list that drives the section cells; its indices match child indices in
     * llPlanningSections after each notifyDatasetChanged.
     */
    protected List<PlanningSection> mPlanningSections = new ArrayList<>();
    // Attributes
    private boolean editable = true;
    /**
     * The styled attribute read in the constructor replaces this default, and that attribute
     * itself defaults to true.
     */
    private boolean open = false;
    private boolean template = false;
    private boolean isReadOnly = false;
    private int type = TYPE_SESSION;
    private boolean showFollowings = true;
    /**
     * Alpha factor applied to the group color for the header fill in onDraw.
     */
    private static final float PLANNING_ALPHA = 0.4F;
    /**
     * Shared by the title watcher, the section callback and the lost-focus listener; set on any
     * edit and cleared only after a save on focus loss.
     */
    protected boolean hasChanges = false;
    /**
     * Becomes true once bindView has supplied the fragment manager, fragment and activity.
     */
    private boolean initialized = false;
    private boolean virtual;
    private boolean isPlus;
    private boolean isStarter;
    private int groupColor;
    private final TextWatcher mTextChanged;
    private View.OnFocusChangeListener mTextLostFocus;
    private final Paint mDrawerPaint;
    private final Paint mBorderPaint;
    // Callback
    protected IPlanningCallback planningCallback;
    /**
     * These start null and are filled by bindView; new section cells receive them in getView, so
     * cells created earlier get nulls.
     */
    protected FragmentManager fm = null;
    protected Fragment fragment = null;
    protected FragmentActivity activity = null;
    private PorterDuffColorFilter colorFilter;

    // Helpers
    protected final ClipboardManager clipboardManager;

    /**
     * Inflation and view binding come before the attribute reads because setOpen inside the try
     * already touches the bound arrow and section list.
     */
    public PlanningViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Defaults when the attribute is absent: editable, opened and virtual true; template,
        // plus, starter and read-only false; color from the red resource.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlanningView, 0, 0);

        // ViewGroups skip onDraw by default, so this is required for the header fill, border and
        // separator to appear.
        setWillNotDraw(false);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ButterKnife.bind(this, ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_planning_item, this, true));

        try {
            editable = a.getBoolean(R.styleable.PlanningView_editable, true);
            open = a.getBoolean(R.styleable.PlanningView_opened, true);
            template = a.getBoolean(R.styleable.PlanningView_template, false);
            virtual = a.getBoolean(R.styleable.PlanningView_virtual, true);
            isPlus = a.getBoolean(R.styleable.PlanningView_plus, false);
            isStarter = a.getBoolean(R.styleable.PlanningView_starter, false);
            groupColor = a.getColor(R.styleable.PlanningView_color, ContextCompat.getColor(getContext(), R.color.additio_red));
            isReadOnly = a.getBoolean(R.styleable.PlanningView_read_only, false);
            setOpen(open);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }

        colorFilter = new PorterDuffColorFilter(getGroupColor(), PorterDuff.Mode.MULTIPLY);

        // The listeners must exist before initializeViews attaches them to the title field.
        mTextChanged = getInputChanged();
        mTextLostFocus = getInputLostFocus();

        // Requires the application object to be an AppCommons, otherwise the cast throws.
        clipboardManager = ((AppCommons)mContext.getApplicationContext()).getClipboardManager();

        mDrawerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A stroke width of zero draws a one-pixel hairline regardless of canvas scale.
        mBorderPaint.setStrokeWidth(0);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        // Also runs updateViews, which calls notifyDatasetChanged on the still-empty section list.
        initializeViews();

        updateGroupColor();

        etPlanningTitle.setSelected(false);
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * updateViews rebuilds the section cells so they pick up the new editable flag, and invalidate
     * redraws the card.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;

        updateViews();
        invalidate();
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Only the arrow icon, section visibility and add button change; no redraw is requested here.
     */
    public void setOpen(boolean open) {
        this.open = open;

        updateOpenView();
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;

        updateViews();
        invalidate();
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;

        invalidate();
    }

    public boolean isPlus() {
        return isPlus;
    }

    public void setPlus(boolean isPlus) {
        this.isPlus = isPlus;

        updateViews();
        invalidate();
    }

    public boolean isStarter() {
        return isStarter;
    }

    public void setStarter(boolean isStarter) {
        this.isStarter = isStarter;

        updateViews();
        invalidate();
    }

    public void setGroupColor(int groupColor) {
        this.groupColor = groupColor;

        updateGroupColor();
        invalidate();
    }

    public int getGroupColor() {
        return this.groupColor;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    /**
     * Touches only the config and add buttons; section cells keep their current editable state.
     */
    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;

        updateViewsReadOnly();
    }

    protected boolean isInitialized() {
        return initialized;
    }

    public void bindView(FragmentManager fg, Fragment fr, FragmentActivity act) {
        initialized=true;
        this.fm = fg;
        this.fragment = fr;
        this.activity = act;
    }

    /**
     * Returns the internal list itself, so callers' changes show up on the next
     * notifyDatasetChanged.
     */
    public List<PlanningSection> getPlanningSections() {
        return mPlanningSections;
    }

    /**
     * Copies into the internal list without touching the child views; call notifyDatasetChanged
     * afterwards to show the new sections.
     */
    public void setPlanningSections(List<PlanningSection> sections) {
        this.mPlanningSections.clear();
        this.mPlanningSections.addAll(sections);
    }

    public IPlanningCallback getPlanningCallback() {
        return planningCallback;
    }

    public void setPlanningCallback(IPlanningCallback planningCallback) {
        this.planningCallback = planningCallback;
    }

    private BitmapDrawable resize(Drawable image, int width, int height) {
        Bitmap result = Bitmap.createScaledBitmap(((BitmapDrawable)image).getBitmap(), width, height, false);
        return new BitmapDrawable(getResources(), result);
    }

    /**
     * Draws behind the children first (header tint), lets the layout draw, then draws the border
     * and separator over them.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // Skip drawing in design mode
        if (isInEditMode()) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        int left = getPaddingLeft();
        int right = getPaddingRight();
        // The header's measured size limits the tinted rectangle, so the tint follows the header
        // layout rather than the whole card.
        int headerWidth = llPlanningHeader.getWidth();
        int headerHeight = llPlanningHeader.getHeight();

        // Initialize colors
        mDrawerPaint.setColor(groupColor);
        mBorderPaint.setColor(groupColor);

        // Example: with PLANNING_ALPHA at 0.4, an opaque group color gets roughly 40% opacity for
        // the header fill.
        int head_color = ColorHelper.adjustAlpha(groupColor, PLANNING_ALPHA);
        mDrawerPaint.setColor(head_color);

        // Header
        canvas.drawRect(0, 0, headerWidth, headerHeight, mDrawerPaint);

        // Margin
        mDrawerPaint.setColor(groupColor);

        super.onDraw(canvas);

        // Border
        canvas.drawRect(left, top, width - right, height - bottom, mBorderPaint);

        // Separator
        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
        // Drawn under the same license condition that shows the add row, so the line is present
        // only when that row can be visible.
        if (open && (isPlus || loginAndLicenseManager.userIsStarter())) {

            // Y position equals header height plus the current section list height, placing the
            // line directly below the last section.
            float separatorY = headerHeight + llPlanningSections.getHeight();
            canvas.drawLine(0, separatorY, width, separatorY, mBorderPaint);
        }
    }


    /**
     * Mirrors the adapter convertView pattern: a null convertView yields a new cell with a holder
     * stored in its tag, and both paths then rebind holder and content for the position.
     */
    public View getView(int position, PlanningSectionView convertView, ViewGroup parent) {
        PlanningSectionView cell;
        if (convertView == null) {
            cell = new PlanningSectionView(parent.getContext(), null);
            // Uses the fm, fragment and activity captured by bindView at this moment.
            cell.bindView(fm, fragment, activity);
            PlanningSectionViewHolder holder = new PlanningSectionViewHolder(cell);
            // The section callback's notifySave reads this tag to map the cell back to its list
            // index.
            cell.setTag(holder);
            onBindViewHolder(holder, position);
            onBindView(cell, position);
        } else {
            cell = convertView;
            PlanningSectionViewHolder holder = (PlanningSectionViewHolder) cell.getTag();
            onBindViewHolder(holder, position);
            onBindView(cell, position);
        }
        return cell;
    }

    /**
     * Throws if position is outside mPlanningSections.
     */
    public void onBindViewHolder(PlanningSectionViewHolder holder, int position) {
        holder.position = position;
        holder.planningSectionId = mPlanningSections.get(position).getId();
    }

    public void onBindView(PlanningSectionView planningSectionView, int position) {
        PlanningSection planningSection = mPlanningSections.get(position);

        // Each bind installs a fresh callback object that writes back into this view's list and
        // hasChanges flag.
        planningSectionView.setPlanningCallback(getPlanningSectionCallback());
        planningSectionView.setType(planningSection.getType());
        planningSectionView.setTitle(planningSection.getTitle());
        planningSectionView.setEditable(isEditable());
        planningSectionView.setContent(planningSection.getContent());
        planningSectionView.setFilesCount(planningSection.getFilesCount(mContext));
        planningSectionView.notifyDatasetChanged(true);
    }


    /**
     * Used only as a tag on a section cell to remember its list position and section id.
     */
    public static class PlanningSectionViewHolder extends RecyclerView.ViewHolder {

        public int position;
        public Long planningSectionId;

        PlanningSectionViewHolder(View itemView) {
            super(itemView);
        }
    }


    public void notifyDatasetChanged() {
        notifyDatasetChanged(false);
    }

    /**
     * Reconciles child cells with mPlanningSections in place: the i-th existing child is reused
     * for the i-th section, missing children are created and appended, and surplus trailing
     * children are removed.
     */
    public void notifyDatasetChanged(boolean removeAll) {

        // With removeAll, childCount below is zero, so every section gets a newly created cell.
        if (removeAll) {
            llPlanningSections.removeAllViews();
        }

        int i=0;
        int childCount = llPlanningSections.getChildCount();
        for(PlanningSection section : mPlanningSections) {

            PlanningSectionView child = null;
            boolean addView = false;

            // Children are cast to PlanningSectionView, so llPlanningSections must hold nothing
            // else.
            if (i < childCount) {
                child = (PlanningSectionView) llPlanningSections.getChildAt(i);
            } else {
                addView = true;
            }

            child = (PlanningSectionView) getView(i, child, llPlanningSections);

            // Follow-up cells stay in the layout but are hidden, keeping child indices equal to
            // list indices.
            if (!showFollowings && child.isFollowUp()) {
                child.setVisibility(GONE);
            } else {
                child.setVisibility(VISIBLE);
            }

            // Reapplied on every pass so color, template and editable changes made on this view
            // reach reused cells too.
            child.setGroupColor(self.groupColor);
            child.setTemplate(self.isTemplate());
            child.setEditable(self.isEditable());

            if (addView)
                llPlanningSections.addView(child);

            i++;
        }
        // Example: 3 children and 2 sections leave i at 2, so index 2 is removed and the loop
        // stops when the count reaches 2.
        while (childCount > i && childCount > 0) {
            llPlanningSections.removeViewAt(childCount-1);
            childCount = llPlanningSections.getChildCount();
        }
    }

    /**
     * Only null hides the date; an empty string still shows the empty label.
     */
    public void setEventDate(String eventDate) {
        if (eventDate != null) {
            tvPlanningDate.setText(eventDate);
            tvPlanningDate.setVisibility(VISIBLE);
        } else {
            tvPlanningDate.setVisibility(GONE);
        }
    }

    /**
     * Hidden for both null and empty text.
     */
    public void setPlanningUnit(String planningUnit) {
        if (planningUnit != null && !TextUtils.isEmpty(planningUnit)) {
            tvPlanningUnit.setText(planningUnit);
            tvPlanningUnit.setVisibility(VISIBLE);
        } else {
            tvPlanningUnit.setVisibility(GONE);
        }
    }

    public void setGroupName(String groupName) {
        tvPlanningGroup.setText(groupName);
    }

    public String getTitle() {
        return etPlanningTitle.getText().toString();
    }

    /**
     * The watcher is detached while setting text so programmatic titles do not set hasChanges or
     * trigger notifyChanges.
     */
    public void setTitle(String title) {
        etPlanningTitle.removeTextChangedListener(mTextChanged);
        etPlanningTitle.setText(title);
        etPlanningTitle.addTextChangedListener(mTextChanged);
    }

    /**
     * A null id hides the row; otherwise the row is tinted with the group color and tapping it
     * opens a web dialog for that project.
     */
    public void setProjectLinked(final Long projectId) {

        if (projectId != null) {

            rlProjectLinked.setVisibility(VISIBLE);

            // Alpha 51 out of 255 gives the background about 20% opacity of the group color.
            int linked_project_color = Color.argb(51, Color.red(groupColor), Color.green(groupColor), Color.blue(groupColor));
            rlProjectLinked.setBackgroundColor(linked_project_color);

            icOpenExternal.setColorFilter(new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));
            txtProjectLinked.setTextColor(groupColor);

            rlProjectLinked.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    String hex_idToken = "";
                    int auth_type = 0;

                    // Below Android 7 shows information dialog explaining minimum requisites
                    if (Build.VERSION.SDK_INT < 24) {

                        // On API levels below 24 only a warning dialog is shown and no request is
                        // built.
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(), null);
                        customAlertDialog.showWarningDialog(getResources().getString(R.string.alert), getResources().getString(R.string.min_version_web_view));

                    } else {

                        String baseUrl = Helper.getAdditioBaseUrl();

                        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();

                        // Social logins send auth_type 1 with the current ID token; other logins
                        // send auth_type 0 with an encoded credential string.
                        if (loginAndLicenseManager.isLoggedWithSocialAccount()) {
                            auth_type = 1;
                            hex_idToken = loginAndLicenseManager.getCurrentUserIdToken();
                        } else {
                            auth_type = 0;

                            String auth_credentials = loginAndLicenseManager.getCurrentUserEmail() + ":" + loginAndLicenseManager.getCurrentUserPassword();

                            // Encode using Base64
                            try {
                                byte[] byteAuth = auth_credentials.getBytes("UTF-8");
                                // Base64.DEFAULT breaks long output into lines and ends with a
                                // newline, which the following replace strips.
                                hex_idToken = Base64.encodeToString(byteAuth, Base64.DEFAULT);
                                // remove line_separator encoded
                                hex_idToken = hex_idToken.replace(System.getProperty("line.separator"),"");

                            } catch (UnsupportedEncodingException e) {
                                // Log encoding failure
                                if (!Constants.DEVELOPMENT_MODE) {
                                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                    crashlytics.log("STUDENT_DLG_FRAGMENT");
                                }
                            }

                        }

                        // Uri.encode escapes characters such as '+', '/' and '=' from the Base64
                        // output so the token survives as a query value.
                        String route = baseUrl + "access/device"
                                + "?appid="+ Uri.encode(hex_idToken)
                                + "&auth_type=" + auth_type + "&r=project-planner/preview-project/" + projectId;
                        DialogFragment projectWebViewDlgFragment = PlanningWebViewDlgFragment.newInstance(route);
                        projectWebViewDlgFragment.setShowsDialog(true);
                        // Needs a non-null fragment from bindView; otherwise this call or the show
                        // below fails.
                        projectWebViewDlgFragment.setTargetFragment(fragment, 119);
                        projectWebViewDlgFragment.show(fragment.getFragmentManager(), "PlanningWebViewDlgFragment");
                    }

                }
            });

        } else {
            rlProjectLinked.setVisibility(GONE);
        }

    }

    /**
     * Takes effect on the next notifyDatasetChanged, which hides or shows follow-up cells.
     */
    public void setShowFollowings(boolean showFollowings) {
        this.showFollowings = showFollowings;
    }

    protected void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getRootView().getWindowToken(), 0);
    }

    /**
     * Focuses the section at index only when it exists in both the list and the child views;
     * otherwise falls back to the no-argument version.
     */
    protected void requestFormFocus(int index) {
        if(mPlanningSections.size() > 0 && llPlanningSections.getChildCount() > 0
                && index < mPlanningSections.size()
                && index < llPlanningSections.getChildCount()) {
            ((PlanningSectionView) llPlanningSections.getChildAt(index)).requestFormFocus();
        } else {
            requestFormFocus();
        }
    }
    /**
     * Focuses the last section cell, or the title field with the cursor at the end when there are
     * no sections.
     */
    protected void requestFormFocus() {
        if(mPlanningSections.size() > 0 && llPlanningSections.getChildCount() > 0) {
            ((PlanningSectionView) llPlanningSections.getChildAt(llPlanningSections.getChildCount() - 1)).requestFormFocus();
        } else {
            etPlanningTitle.requestFocus();
            etPlanningTitle.setSelection(etPlanningTitle.getText().length());
        }
    }

    protected abstract void onShowSettingsPopover(final View anchor);

    /**
     * Uses activity from bindView and does nothing when no fragment carries the group-details tag.
     */
    protected void reloadGroupViewTabs(){
        FragmentManager fm = activity.getSupportFragmentManager();
        GroupDetailsFragment groupDetailsFragment = (GroupDetailsFragment) fm.findFragmentByTag(Constants.TAG_GROUP_DETAILS);

        if (groupDetailsFragment != null) {
            groupDetailsFragment.refreshTabViews();
        }
    }

    // Private

    private void initializeViews() {
        // Attaches the listeners created in the constructor before any text is set.
        etPlanningTitle.setOnFocusChangeListener(mTextLostFocus);
        etPlanningTitle.addTextChangedListener(mTextChanged);
        // Clearing focus first means a focused title fires the lost-focus listener, which saves
        // pending edits before the popover opens.
        btnConfig.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clear focus
                View focusedView = activity.getCurrentFocus();
                if (focusedView != null) {
                    focusedView.clearFocus();
                }

                onShowSettingsPopover(v);
            }
        });
        // Toggles between open and closed through setOpen so the arrow, list and add button stay
        // in sync.
        btnShowItems.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpen(!self.isOpen());
            }
        });
        // Same focus clearing as the config button, so pending title edits are saved before a new
        // section is added.
        rlAddPlanningSection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Clear focus
                View focusedView = activity.getCurrentFocus();
                if (focusedView != null) {
                    focusedView.clearFocus();
                }

                PopupMenu popupMenu = new PopupMenu(mContext, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each menu entry appends a section of a different type; unmatched ids are
                        // still reported as handled.
                        switch (item.getItemId()) {
                            case R.id.action_planning_new_section:
                                addPlanningSection();
                                return true;
                            case R.id.action_planning_new_following:
                                addPlanningFollowing();
                                return true;
                            case R.id.action_planning_new_activity:
                                addPlanningActivity();
                                return true;
                        }
                        return true;
                    }
                });
                popupMenu.inflate(R.menu.planning_add_actions);
                popupMenu.show();
            }
        });
        updateViews();
    }

    /**
     * Recomputes every state-dependent child view; called after any flag change that affects more
     * than open/closed.
     */
    private void updateViews() {
        llPlanningSections.setVisibility(open ? VISIBLE : GONE);

        updateEditableViews();
        updateConfigView();
        updateAddButtonView();
    }

    private void updateEditableViews() {
        etPlanningTitle.setEnabled(isEditable());

        // Rebuilds the section cells so each gets the current editable flag.
        notifyDatasetChanged();
    }

    private void updateConfigView() {
        // Config button shows only for non-template, non-read-only cards.
        if (!isTemplate() && !isReadOnly) {
            btnConfig.setVisibility(VISIBLE);
        } else {
            btnConfig.setVisibility(GONE);
        }
    }

    private void updateOpenView() {

        if (open) {
            btnShowItems.setImageResource(R.drawable.ic_planning_arrow_down);
        } else {
            btnShowItems.setImageResource(R.drawable.ic_planning_arrow_up);
        }

        if (open) {
            llPlanningSections.setVisibility(VISIBLE);
        } else {
            llPlanningSections.setVisibility(GONE);
        }

        updateAddButtonView();
    }

    private void updateAddButtonView() {
        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();

        // Add row shows only when the card is open, not read-only, and the card is plus or the
        // user has a starter license.
        if ((isPlus || loginAndLicenseManager.userIsStarter()) && !isReadOnly) {
            rlAddPlanningSection.setVisibility(open ? VISIBLE : GONE);
        } else {
            rlAddPlanningSection.setVisibility(GONE);
        }
    }

    private void updateViewsReadOnly() {
        updateConfigView();
        updateAddButtonView();
    }

    /**
     * Appends a default-type section titled with the new-section string, saves the whole list
     * through the callback, rebuilds the cells and then focuses the new last cell.
     */
    private void addPlanningSection() {
        final PlanningSection planningSection = new PlanningSection();
        planningSection.setTitle(mContext.getString(R.string.planningSection_new_title));
        planningSection.setType(PlanningSection.TYPE_DEFAULT);

        mPlanningSections.add(planningSection);

        if (planningCallback != null) {
            planningCallback.notifyChanges(self);
            planningCallback.notifySave(self, mPlanningSections);
        }

        notifyDatasetChanged();

        // Posted to the view's queue so focusing runs after the current click handling, when the
        // newly added cell is already in the layout.
        self.post(new Runnable() {
            @Override
            public void run() {
                requestFormFocus();
            }
        });
    }

    /**
     * Same sequence as addPlanningSection, but the new entry has the follow-up type, so it can be
     * hidden when followings are not shown.
     */
    private void addPlanningFollowing() {
        final PlanningSection planningSection = new PlanningSection();
        planningSection.setTitle(mContext.getString(R.string.planningSection_new_title));
        planningSection.setType(PlanningSection.TYPE_FOLLOW_UP);

        mPlanningSections.add(planningSection);

        if (planningCallback != null) {
            planningCallback.notifyChanges(self);
            planningCallback.notifySave(self, mPlanningSections);
        }

        notifyDatasetChanged();

        self.post(new Runnable() {
            @Override
            public void run() {
                requestFormFocus();
            }
        });
    }

    /**
     * Same sequence as addPlanningSection with the activity type and the add-activity title.
     */
    private void addPlanningActivity() {
        final PlanningSection planningSection = new PlanningSection();
        planningSection.setTitle(mContext.getString(R.string.planning_add_activity));
        planningSection.setType(PlanningSection.TYPE_ACTIVITY);

        mPlanningSections.add(planningSection);

        if (planningCallback != null) {
            planningCallback.notifyChanges(self);
            planningCallback.notifySave(self, mPlanningSections);
        }

        notifyDatasetChanged();

        self.post(new Runnable() {
            @Override
            public void run() {
                requestFormFocus();
            }
        });
    }

    /**
     * Rebuilds the multiply filter from the current group color and applies it to the section
     * handle background.
     */
    private void updateGroupColor() {

        colorFilter = new PorterDuffColorFilter(getGroupColor(), PorterDuff.Mode.MULTIPLY);
        planningSectionHandlerFake.getBackground().setColorFilter(colorFilter);
        planningSectionHandlerFake.getBackground().mutate();
    }


    // Callbacks
    // ---------


    // Planning Callback Interface
    public interface IPlanningCallback<T extends PlanningViewBase> {
        /**
         * Callers pass this view as T so the implementation can reach the concrete subclass.
         */
        void reload(T planningView);

        void notifyChanges(T planningView);

        /**
         * Receives the full section list and may return the saved Planning, which section saves
         * hand back to their cell.
         */
        Planning notifySave(T planningView, List<PlanningSection> listPlanningSections);

        void openPlanningEditor(T planningView);
    }

    // PlanningSection Callback Interface
    public PlanningSectionView.IPlanningSectionCallback getPlanningSectionCallback() {
        // A new instance per bind; all instances share this view's list, hasChanges flag and
        // planningCallback.
        return new PlanningSectionView.IPlanningSectionCallback() {
            @Override
            public void notifyChanges(PlanningSectionView planningSectionView) {

                // Marks the card dirty so later notifySave and focus-loss saves actually reach the
                // callback.
                hasChanges = true;

                if (planningCallback != null) {
                    planningCallback.notifyChanges(self);
                }

            }

            @Override
            public Planning notifySave(PlanningSectionView planningSectionView) {

                if (planningSectionView != null) {

                    // Uses the holder stored in getView to locate the section behind this cell.
                    PlanningSectionViewHolder holder = (PlanningSectionViewHolder) planningSectionView.getTag();

                    // Position is checked against the list size so a stale cell after a removal
                    // does not throw.
                    if (holder.position < mPlanningSections.size()) {
                        PlanningSection planningSection = mPlanningSections.get(holder.position);
                        planningSection.setTitle(planningSectionView.getTitle());
                        planningSection.setContent(planningSectionView.getContent());
                    }
                }

                Planning planning = null;

                // Returns null without saving when nothing is dirty or no callback is set;
                // hasChanges is left as it is here.
                if (hasChanges && planningCallback != null) {
                    planning = planningCallback.notifySave(self, mPlanningSections);

                    notifyDatasetChanged();
                }

                return planning;
            }

            @Override
            public void showPlanningSectionOptions(PlanningSectionView planningSectionView, final Integer position) {
                // Options menu opens only when a callback exists and the card is not read-only.
                if (planningCallback != null && !isReadOnly) {
                    planningSectionView.showPlanningSectionOptionsMenu(self, position);
                }
            }

            @Override
            public void addPlanningSectionActivity(PlanningSectionView planningSectionView, Integer position) {
                // Passes this card so the cell can add the activity to the card's own list.
                planningSectionView.addActivity(self, position);
            }
        };
    }

    // Listeners
    // ---------

    private TextWatcher getInputChanged() {
        // Only afterTextChanged reacts; it marks the card dirty and reports the change without
        // saving.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                hasChanges = true;

                if (hasChanges && planningCallback != null) {
                    planningCallback.notifyChanges(self);
                }
            }
        };
    }


    /**
     * Saves only when the title loses focus with pending changes, which is how title edits reach
     * notifySave.
     */
    private View.OnFocusChangeListener getInputLostFocus(){
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && hasChanges && planningCallback != null) {
                    planningCallback.notifySave(self, mPlanningSections);
                    self.notifyDatasetChanged();

                    // Reset after the save so a later focus loss without edits does not save
                    // again.
                    hasChanges = false;
                }
            }
        };
    }
}
