/*
 * Renders one section of a planning as a custom layout whose title and content editors or activity
 * lists are shown according to the section type, tinted with the group colour. User edits flow out
 * through an IPlanningSectionCallback: every text change marks the view dirty and calls
 * notifyChanges, and losing focus afterwards calls notifySave. The section is identified by a
 * PlanningViewBase.PlanningSectionViewHolder set as this view's tag, which supplies both the
 * database id used to reload the PlanningSection and the list position used by paste and delete.
 * bindView must supply the fragment manager, fragment and activity before click handlers, child
 * activity views or dialogs are used. A contextual menu adds copy, paste with optional activity
 * import, delete and linked-file actions, some gated by login and licence checks.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.ContextualMenuBaseDlgFragment;
import com.melsavik.dialog.FileRelationsListDlgFragment;
import com.melsavik.dialog.InviteSubscriptionDlgFragment;
import com.melsavik.dialog.PlanningSectionActiviyDlgFragment;
import com.melsavik.dialog.PlanningSectionMenuDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.ClipboardManager;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.ColumnConfigStandard;
import com.melsavik.model.DaoSession;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionActivity;
import com.melsavik.model.Skill;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardSkill;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The tag of this view must be a PlanningViewBase.PlanningSectionViewHolder before
 * getPlanningSection, getPlanningSectionPosition or the menu actions run, because they cast
 * getTag() to that type.
 */
public class PlanningSectionView extends RelativeLayout {

    /**
     * Alias of this, so that anonymous listeners below can pass the view itself to callbacks
     * instead of the listener object.
     */
    private PlanningSectionView self = this;

    private Context mContext;
    private LoginAndLicenseManager licenseManager;

    @BindView(R.id.et_planning_section_title)
    EditText etTitle;

    @BindView(R.id.et_planning_section_content)
    EditText etContent;

    @BindView(R.id.planningSectionHandler)
    View dndHandler;

    @BindView(R.id.planningSectionTextContainer)
    ViewGroup planningSectionTextContainer;

    @BindView(R.id.rl_addPlanningSectionActivity)
    View rlAddPlanningSectionActivity;

    @BindView(R.id.planningSectionActivityContainer)
    ViewGroup planningSectionActivityContainer;

    @BindView(R.id.planningSectionActivityEvaluableContainer)
    ViewGroup planningSectionActivityEvaluableContainer;

    @BindView(R.id.planningSectionActivityEvaluableList)
    ViewGroup planningSectionActivityEvaluableList;

    @BindView(R.id.planningSectionActivityNotEvaluableContainer)
    ViewGroup planningSectionActivityNotEvaluableContainer;

    @BindView(R.id.planningSectionActivityNotEvaluableList)
    ViewGroup planningSectionActivityNotEvaluableList;
    @BindView(R.id.planningSectionActivityStandardSkillsContainer)
    ViewGroup planningSectionActivityStandardSkillsContainer;

    @BindView(R.id.planningSectionActivitySkillsList)
    PlanningSectionActivitySubitemView planningSectionActivitySkillsList;

    @BindView(R.id.planningSectionActivityStandardsList)
    PlanningSectionActivitySubitemView planningSectionActivityStandardsList;

    @BindView(R.id.planning_section_files)
    IconFilesView planningSectionFiles;

    /**
     * Starts true and is then overwritten from the XML attributes in the constructor; read through
     * isEditable when enabling the editors and the add-activity button.
     */
    private boolean editable = true;
    /**
     * Compared with the PlanningSection TYPE_ constants; a value matching none of them leaves the
     * text and activity containers as they already were.
     */
    private int type = 0;

    /**
     * Dirty flag set by the text watcher and cleared on focus loss once notifySave has been
     * called, so one save covers a whole burst of typing.
     */
    private boolean hasChanges = false;

    private int groupColor;
    private int filesCount;

    /**
     * Icon size and padding in pixels, read only by drawFileIcon when it sets the drawable bounds.
     */
    private int mFileIconWidth = 10;
    private int mFileIconHeight = 26;
    private int mPadding = 5;

    /**
     * One paint reused by onDraw for both the translucent follow-up fill and the top line, so its
     * colour is reset after each use.
     */
    private final Paint mDrawerPaint;

    /**
     * Single watcher instance shared by both editors; keeping the reference lets setTitle and
     * setContent detach and reattach it.
     */
    private final TextWatcher mTextChanged;
    private final View.OnFocusChangeListener mTextLostFocus;

    protected final ClipboardManager clipboardManager;

    /**
     * Set to true by bindView.
     */
    private boolean initialized = false;

    /**
     * These stay null until bindView runs; the click handlers and the child activity views created
     * in notifyDatasetChanged dereference them.
     */
    private FragmentManager fm = null;
    private Fragment fragment = null;
    private FragmentActivity activity = null;

    private boolean isTemplate;

    /**
     * Order matters: attributes are read and recycled, the layout is inflated and bound, mContext
     * is stored before initializeViews needs its assets, and the listeners exist before
     * initializeViews attaches them.
     */
    public PlanningSectionView(final Context context, AttributeSet attrs) {

        super(context, attrs);

        TypedArray planningSectionViewStyle = context.getTheme().obtainStyledAttributes(attrs, R.styleable
                .PlanningSectionView, 0, 0);

        // A ViewGroup skips onDraw by default, so this is needed for the follow-up background and
        // the top line to be painted.
        setWillNotDraw(false);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with attachToRoot true adds the layout as children of this view, so the
        // bindings below resolve against this layout.
        final View rootView = layoutInflater.inflate(R.layout.view_planning_section_item, this, true);

        try {
            // Styleable values are read by their position in the attribute array, with the second
            // argument used when the attribute is absent.
            editable = planningSectionViewStyle.getBoolean(2, true);
            type = planningSectionViewStyle.getInt(4, 0);
            groupColor = planningSectionViewStyle.getColor(1, ContextCompat
                    .getColor(getContext(), R.color.additio_red));
            filesCount = planningSectionViewStyle.getColor(0, 0);
            isTemplate = planningSectionViewStyle.getBoolean(3, false);

        } finally {
            // Recycled in finally so the TypedArray is released even if one of the reads throws.
            planningSectionViewStyle.recycle();
        }

        mDrawerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Binding must come before anything touches the annotated fields, which are null until
        // then.
        ButterKnife.bind(this, rootView);

        mContext = context;

        licenseManager = LoginAndLicenseManager.getInstance();

        mTextChanged = getInputChanged();
        mTextLostFocus = getInputLostFocus();

        // The application object must be an AppCommons, otherwise this cast throws
        // ClassCastException during construction.
        clipboardManager = ((AppCommons) mContext.getApplicationContext()).getClipboardManager();

        initializeViews();

        // At construction the activity lists have no children yet, so this only colours the title
        // and the files badge.
        updateGroupColor();
    }

    /* ************************************
     * ******** PROPERTIES ***************
     **************************************/

    public boolean isEditable() {
        return editable;
    }

    /**
     * Refreshes the editors' enabled state, the files badge and, for activity sections, the
     * add-activity button, then redraws.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        updateViews();
        invalidate();
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    /**
     * Only activity sections react: templates hide the add-activity button and remove its click
     * listener.
     */
    public void setTemplate(boolean template) {
        isTemplate = template;
        updateTemplateViews();
        invalidate();
    }

    public String getTitle() {
        return etTitle.getText().toString();
    }

    /**
     * The watcher is detached around setText so that loading stored text does not set hasChanges
     * or report a change to the callback.
     */
    public void setTitle(String title) {
        etTitle.removeTextChangedListener(mTextChanged);
        etTitle.setText(title);
        etTitle.addTextChangedListener(mTextChanged);
    }

    public String getContent() {
        return etContent.getText().toString();
    }

    public void setContent(String content) {
        etContent.removeTextChangedListener(mTextChanged);
        etContent.setText(content);
        etContent.addTextChangedListener(mTextChanged);
    }

    public boolean isDefault() {
        return this.type == PlanningSection.TYPE_DEFAULT;
    }

    public boolean isFollowUp() {
        return this.type == PlanningSection.TYPE_FOLLOW_UP;
    }

    public boolean isActivity() {
        return this.type == PlanningSection.TYPE_ACTIVITY;
    }

    /**
     * Switches between the text container and the activity container for the new type.
     */
    public void setType(int type) {
        this.type = type;
        updateTypeViews();
    }

    public int getGroupColor() {
        return groupColor;
    }

    public void setGroupColor(int groupColor) {
        this.groupColor = groupColor;
        updateGroupColor();
        invalidate();
    }

    public int getFilesCount() {
        return filesCount;
    }

    /**
     * The files badge is shown only when the count is above zero.
     */
    public void setFilesCount(int filesCount) {
        this.filesCount = filesCount;
        updateFilesView();
    }

    private boolean isInitialized() {
        return initialized;
    }

    /* ************************************
     * ******** INTERFACES ***************
     **************************************/

    public void bindView(FragmentManager fragmentManager, Fragment fragment, FragmentActivity activity) {

        this.initialized = true;

        this.fm = fragmentManager;
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Implemented by the host planning screen. A null menuId in showPlanningSectionOptions asks
     * for the full menu, while an id asks for that action directly; notifyChanges and notifySave
     * receive null after a delete; notifySave returns the saved Planning, and
     * insertPlanningSectionFrom imports activities only when that result is non-null.
     */
    public interface IPlanningSectionCallback {
        void addPlanningSectionActivity(PlanningSectionView planningSectionView, Integer menuId);

        void showPlanningSectionOptions(PlanningSectionView planningSectionView, Integer menuId);

        void notifyChanges(PlanningSectionView planningSectionView);

        Planning notifySave(PlanningSectionView planningSectionView);
    }

    private IPlanningSectionCallback onPlanningSectionCallback;

    public IPlanningSectionCallback getOnPlanningSectionCallback() {
        return onPlanningSectionCallback;
    }

    public void setPlanningCallback(IPlanningSectionCallback onPlanningSectionCallback) {
        this.onPlanningSectionCallback = onPlanningSectionCallback;
    }

    /**
     * Focuses the title and moves the cursor after its last character.
     */
    public void requestFormFocus() {

        etTitle.requestFocus();
        etTitle.setSelection(etTitle.getText().length());
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            mDrawerPaint.setColor(groupColor);
            if (isFollowUp()) {
                int fillColor = Color.argb(51, Color.red(groupColor), Color.green(groupColor),
                        Color.blue(groupColor));
                mDrawerPaint.setColor(fillColor);
                canvas.drawRect(0, 0, width, height, mDrawerPaint);
                mDrawerPaint.setColor(groupColor);
            }
            super.onDraw(canvas);
            canvas.drawRect(0, 0, width, 1, mDrawerPaint);
        }
    }

    /**
     * Rebuilds the activity lists from scratch.
     */
    public void notifyDatasetChanged() {
        notifyDatasetChanged(true);
    }

    /**
     * Reloads the section from the database through the tag, hides every activity sub-container,
     * and for activity sections re-adds child views and shows only the containers that have
     * content. With cleanContainers false the existing children stay and new ones are appended
     * after them.
     */
    public void notifyDatasetChanged(boolean cleanContainers) {

        List<Skill> planningSectionActivitySkillList = new ArrayList<>();
        List<Standard> planningSectionActivityStandardList = new ArrayList<>();

        PlanningSection planningSection = getPlanningSection();

        // Null when the tag holder or its id is missing; in that case the view is left unchanged.
        if (planningSection != null) {

            planningSectionActivityNotEvaluableContainer.setVisibility(View.GONE);
            planningSectionActivityEvaluableContainer.setVisibility(View.GONE);
            planningSectionActivityStandardSkillsContainer.setVisibility(View.GONE);
            planningSectionActivitySkillsList.setVisibility(View.GONE);
            planningSectionActivityStandardsList.setVisibility(View.GONE);

            if (cleanContainers) {
                planningSectionActivityNotEvaluableList.removeAllViews();
                planningSectionActivityEvaluableList.removeAllViews();
            }

            if (isActivity()) {
                // not evaluative
                List<PlanningSectionActivity> planningSectionActivityList = planningSection
                        .getPlanningSectionActivityNotEvaluativeList();

                if (planningSectionActivityList.size() > 0) {
                    planningSectionActivityNotEvaluableContainer.setVisibility(View.VISIBLE);

                    for (PlanningSectionActivity planningSectionActivity : planningSectionActivityList) {
                        addPlanningSectionActivityNotEvaluativeView(planningSectionActivity);
                    }
                }

                // evaluative
                planningSectionActivityList = planningSection.getPlanningSectionActivityEvaluativeList();

                if (planningSectionActivityList.size() > 0) {
                    planningSectionActivityEvaluableContainer.setVisibility(View.VISIBLE);

                    for (PlanningSectionActivity planningSectionActivity : planningSectionActivityList) {
                        addPlanningSectionActivityEvaluativeView(planningSectionActivity);

                        // Only evaluative entries with a ColumnConfig contribute skills and
                        // standards; each standard also contributes the skills linked to it.
                        if (planningSectionActivity.isEvaluative()) {

                            ColumnConfig columnConfig = planningSectionActivity.getColumnConfig();

                            if (columnConfig != null) {

                                List<ColumnConfigSkill> columnConfigSkillList = columnConfig.getColumnConfigSkillList();
                                for (ColumnConfigSkill configSkill : columnConfigSkillList) {
                                    Skill skill = configSkill.getSkill();
                                    if (skill != null) {
                                        planningSectionActivitySkillList.add(skill);
                                    }
                                }

                                List<ColumnConfigStandard> columnStandardList = columnConfig.getColumnConfigStandardList();
                                for (ColumnConfigStandard columnConfigStandard : columnStandardList) {
                                    Standard standard = columnConfigStandard.getStandard();
                                    if (standard != null) {
                                        planningSectionActivityStandardList.add(standard);

                                        List<StandardSkill> standardSkillList = standard.getStandardSkillList();
                                        for (StandardSkill skill : standardSkillList) {
                                            if (skill.getSkill() != null) {
                                                planningSectionActivitySkillList.add(skill.getSkill());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // LinkedHashSet removes duplicates according to the entities' equals while keeping
                // first-seen order, so the summary lists follow the activity order.
                Set<Skill> skillSet = new LinkedHashSet<>(planningSectionActivitySkillList);
                Set<Standard> standardSet = new LinkedHashSet<>(planningSectionActivityStandardList);

                if (skillSet.size() > 0 || standardSet.size() > 0) {
                    planningSectionActivityStandardSkillsContainer.setVisibility(View.VISIBLE);

                    if (skillSet.size() > 0) {

                        planningSectionActivitySkillsList.setVisibility(View.VISIBLE);
                        Spannable sbt = getPlanningSectionActivitySkillsSpannable(skillSet);

                        planningSectionActivitySkillsList.setText(sbt);
                    }

                    if (standardSet.size() > 0) {

                        List<Standard> uniqueStandardList = new ArrayList<>(standardSet);

                        // Standard codes are joined with a trailing space each, so the codes A1
                        // and B2 give "A1 B2 "; standards without a code are skipped.
                        String code = "";
                        for (Standard standard : uniqueStandardList) {
                            if (standard.getCode() != null) {
                                code += String.format("%s ", standard.getCode());
                            }
                        }

                        planningSectionActivityStandardsList.setVisibility(View.VISIBLE);
                        planningSectionActivityStandardsList.setText(code);
                    }
                }
            }
        }
    }

    /**
     * Builds a comma-separated line of skill acronyms, each coloured with its skill colour. Only
     * skills with a non-empty getAcronym are kept, and duplicates are removed by their displayable
     * acronym, keeping the colour of the first skill seen. Because the acronym and colour lists
     * grow together, the same index addresses an acronym and its colour.
     */
    private Spannable getPlanningSectionActivitySkillsSpannable(Set<Skill> skillSet) {

        List<Skill> skillList = new ArrayList<>(skillSet);
        List<String> skillAcronymList = new ArrayList<>();
        List<String> skillColorList = new ArrayList<>();

        for (Skill skill : skillList) {
            // skill exists and has an acronym
            if (skill != null && !TextUtils.isEmpty(skill.getAcronym())) {

                String acronym = skill.getAcronymDisplayable();
                if (!skillAcronymList.contains(acronym)) {

                    skillAcronymList.add(acronym);
                    skillColorList.add(skill.getColor());
                }
            }
        }

        String delimiter = ", ";
        String skillListText = TextUtils.join(delimiter, skillAcronymList);
        Spannable spannable = new SpannableString(skillListText);

        int colorIndex = 0;
        int firstIndex = 0;

        // Span ranges are tracked by adding each acronym's length plus the delimiter. For "CL" and
        // "MAT" the text is "CL, MAT": CL covers 0 to 2, firstIndex moves to 2 + 2 = 4, and MAT
        // covers 4 to 7.
        for (String skillAcronym : skillAcronymList) {

            int letterAcronym = skillAcronym.length();

            int lastIndex = firstIndex + letterAcronym;

            if (colorIndex < skillColorList.size() && skillColorList.get(colorIndex) != null) {

                String skillColor = skillColorList.get(colorIndex);

                // Only colours of up to 7 characters are applied, with "#" prepended when it is
                // absent, so "FF0000" becomes "#FF0000"; longer values such as "#80FF0000" get no
                // span, and Color.parseColor throws IllegalArgumentException on text it cannot
                // parse.
                if (skillColor.length() <= 7) {
                    if (!skillColor.contains("#")) {
                        skillColor = String.format("#%s", skillColor);
                    }
                    spannable.setSpan(new ForegroundColorSpan(Color.parseColor(skillColor)), firstIndex, lastIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            firstIndex += skillAcronym.length();

            if (colorIndex < skillAcronymList.size()) {
                firstIndex += delimiter.length();
            }

            colorIndex++;
        }

        return spannable;
    }

    /* ************************************
     * ******* INITIALIZE VIEWS **********
     **************************************/

    private void initializeViews() {

        etTitle.setOnFocusChangeListener(mTextLostFocus);
        etContent.setOnFocusChangeListener(mTextLostFocus);

        etTitle.addTextChangedListener(mTextChanged);
        etContent.addTextChangedListener(mTextChanged);

        dndHandler.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The options menu opens only for users with plus access or starter users, and
                // only once a callback is set.
                if (licenseManager.hasPlusAccess() || licenseManager.userIsStarter()) {
                    if (onPlanningSectionCallback != null) {

                        // Clearing the focused editor fires its focus-loss listener, which saves
                        // any pending text before the options are shown.
                        View view = activity.getCurrentFocus();
                        if (view != null) {
                            view.clearFocus();
                            self.requestFocus();
                        }

                        onPlanningSectionCallback.showPlanningSectionOptions(self, null);
                    }
                }
            }
        });

        // The font is loaded from the app assets on every construction; the call fails if the
        // asset is missing.
        Typeface requiredTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_light.ttf");
        etTitle.setTypeface(requiredTypeface, Typeface.NORMAL);
        etContent.setTypeface(requiredTypeface, Typeface.NORMAL);

        updateTypeViews();
        updateActivityViews();

        // Tapping the files badge skips the menu and asks the callback for the resources action
        // directly.
        planningSectionFiles.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onPlanningSectionCallback != null) {
                    onPlanningSectionCallback.showPlanningSectionOptions(self, R.id.action_planningsection_resources);
                }
            }
        });

        updateViews();
    }

    /**
     * The add-activity button is offered only for editable, non-template sections; otherwise it is
     * hidden and its listener removed, so a stale handler cannot fire.
     */
    private void updateActivityViews() {

        if (!isTemplate() && isEditable()) {
            rlAddPlanningSectionActivity.setVisibility(View.VISIBLE);

            rlAddPlanningSectionActivity.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clearing focus first triggers the focus-loss save of any pending title or
                    // content edits.
                    View view = activity.getCurrentFocus();
                    if (view != null) {
                        view.clearFocus();
                    }

                    final PopupMenu popupMenu = new PopupMenu(getContext(), rlAddPlanningSectionActivity);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // The didactic-program item only shows an informational message; the
                            // two activity items are handed to the callback with their menu id,
                            // which later reaches addActivity.
                            switch (item.getItemId()) {
                                case R.id.action_planningUnit_didacticProgram:

                                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext, null);
                                    customAlertDialog.showMessageDialog(getResources().getString(R
                                            .string.planningSection_link_project_message));

                                    break;
                                case R.id.action_planningSection_evaluableActivity:
                                case R.id.action_planningSection_noEvaluableActivity:

                                    if (onPlanningSectionCallback != null) {
                                        onPlanningSectionCallback.addPlanningSectionActivity(self, item.getItemId());
                                    }

                                    break;
                            }

                            // Returning true marks every item click as handled.
                            return true;
                        }
                    });

                    popupMenu.inflate(R.menu.planning_section_add_activity);
                    popupMenu.show();
                }
            });
        } else {
            rlAddPlanningSectionActivity.setVisibility(View.GONE);
            rlAddPlanningSectionActivity.setOnClickListener(null);
        }
    }

    /**
     * Routes a menu item id from the add-activity popup to the evaluative or non-evaluative flow;
     * any other id does nothing.
     */
    public void addActivity(PlanningViewBase planningView, int itemId) {

        switch (itemId) {
            case R.id.action_planningSection_evaluableActivity:

                addActivityEvaluable(planningView);
                break;
            case R.id.action_planningSection_noEvaluableActivity:

                addActivityNoEvaluable(planningView);
                break;
        }
    }

    /**
     * Does nothing without a callback. When the planning view reports isVirtual, the section is
     * first notified, saved and the planning list refreshed, then reloaded so the dialog receives
     * the stored record. An evaluative activity needs at least one group tab from
     * getTabListWithoutAssistance, otherwise a warning is shown instead of the dialog.
     */
    private void addActivityEvaluable(PlanningViewBase planningView) {
        if (onPlanningSectionCallback != null) {

            PlanningSection planningSection = getPlanningSection();
            if (planningView.isVirtual()) {
                onPlanningSectionCallback.notifyChanges(self);
                onPlanningSectionCallback.notifySave(self);
                planningView.notifyDatasetChanged();

                // refresh planningSection data
                planningSection = getPlanningSection();
            }

            if (planningSection.getPlanning().getGroup().getTabListWithoutAssistance().size() > 0) {

                PlanningSectionActiviyDlgFragment addPlanningSectionActivityDialogFragment = PlanningSectionActiviyDlgFragment
                        .newInstanceEvaluative(planningSection);
                // Results from the dialog go to the bound fragment under request code 142.
                addPlanningSectionActivityDialogFragment.setTargetFragment(fragment, 142);
                addPlanningSectionActivityDialogFragment.show(fm, "PlanningSectionActiviyDlgFragment");
            } else {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext, null);
                customAlertDialog.showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R
                        .string.copy_group_structure_dialog_no_tabs));
            }
        }
    }

    /**
     * Same save-then-reload step as the evaluative flow, but the dialog opens without checking the
     * group's tabs.
     */
    private void addActivityNoEvaluable(PlanningViewBase planningView) {
        if (onPlanningSectionCallback != null) {

            PlanningSection planningSection = getPlanningSection();
            if (planningView.isVirtual()) {
                onPlanningSectionCallback.notifyChanges(self);
                onPlanningSectionCallback.notifySave(self);
                planningView.notifyDatasetChanged();

                // refresh planningSection data
                planningSection = getPlanningSection();
            }
            PlanningSectionActiviyDlgFragment addPlanningSectionActivityDialogFragment = PlanningSectionActiviyDlgFragment
                    .newInstanceNotEvaluative(planningSection);
            addPlanningSectionActivityDialogFragment.setTargetFragment(fragment, 142);
            addPlanningSectionActivityDialogFragment.show(fm, "PlanningSectionActiviyDlgFragment");
        }
    }

    /**
     * Default and follow-up sections show the text editors; activity sections show the activity
     * lists instead.
     */
    private void updateTypeViews() {

        if (isDefault() || isFollowUp()) {
            planningSectionTextContainer.setVisibility(View.VISIBLE);
            planningSectionActivityContainer.setVisibility(View.GONE);

        } else if (isActivity()) {
            planningSectionTextContainer.setVisibility(View.GONE);
            planningSectionActivityContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every edit, including one character, sets the dirty flag and reports the change; the save
     * itself waits for focus loss.
     */
    private TextWatcher getInputChanged() {

        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                hasChanges = true;
                if (onPlanningSectionCallback != null) {
                    onPlanningSectionCallback.notifyChanges(self);
                }
            }
        };
    }

    /**
     * Saves only when an editor loses focus with pending changes. The flag is cleared only if a
     * callback exists, so edits made before a callback is set are still saved on a later focus
     * loss.
     */
    private OnFocusChangeListener getInputLostFocus() {

        return new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    if (hasChanges) {
                        if (onPlanningSectionCallback != null) {
                            onPlanningSectionCallback.notifySave(self);
                            hasChanges = false;
                        }
                    }
                }
            }
        };
    }

    /**
     * Reapplies every state-dependent part of the view; the add-activity button is refreshed only
     * for activity sections.
     */
    private void updateViews() {
        updateEditableViews();
        updateFilesView();
        updateTemplateViews();

        if (isActivity()) {
            updateActivityViews();
        }
    }

    private void updateTemplateViews() {
        if (isActivity()) {
            updateActivityViews();
        }
    }

    /**
     * Child views share this view's fragment manager, fragment and activity and take the current
     * group colour; non-evaluative children receive the activity id through
     * setPlanningSectionActivity.
     */
    private void addPlanningSectionActivityNotEvaluativeView(PlanningSectionActivity planningSectionActivity) {
        final PlanningSectionActivityView planningSectionActivityView = new PlanningSectionActivityView(mContext, null);
        planningSectionActivityView.bindView(fm, fragment, activity);

        planningSectionActivityView.setTitle(planningSectionActivity.getTitle());
        planningSectionActivityView.setGroupColor(self.groupColor);
        planningSectionActivityView.setPlanningSectionActivity(planningSectionActivity.getId());
        planningSectionActivityNotEvaluableList.addView(planningSectionActivityView);
    }

    /**
     * Evaluative children carry the activity id as their tag and refresh their exercise display
     * before being added.
     */
    private void addPlanningSectionActivityEvaluativeView(PlanningSectionActivity planningSectionActivity) {
        final PlanningSectionActivityView planningSectionActivityView = new PlanningSectionActivityView(mContext, null);
        planningSectionActivityView.bindView(fm, fragment, activity);

        planningSectionActivityView.setTitle(planningSectionActivity.getTitle());
        if (planningSectionActivity.isEvaluative()) {
            planningSectionActivityView.setTitle(planningSectionActivity.getTitle());
        }
        planningSectionActivityView.setGroupColor(self.groupColor);
        planningSectionActivityView.setTag(planningSectionActivity.getId());
        planningSectionActivityView.updateExerciseView();
        planningSectionActivityEvaluableList.addView(planningSectionActivityView);
    }

    /**
     * Disabling the editors also blocks the text watcher from firing from user input.
     */
    private void updateEditableViews() {
        etTitle.setEnabled(isEditable());
        etContent.setEnabled(isEditable());
    }

    /**
     * The count is passed to the badge even when it is zero; the badge is hidden in that case.
     */
    private void updateFilesView() {

        planningSectionFiles.setFilesLinked(filesCount);

        if (filesCount > 0) {
            planningSectionFiles.setVisibility(View.VISIBLE);
        } else {
            planningSectionFiles.setVisibility(View.GONE);
        }
    }

    /**
     * Every child of both activity lists is cast to PlanningSectionActivityView, so those lists
     * must hold only views added by the add methods above.
     */
    private void updateGroupColor() {

        etTitle.setTextColor(groupColor);

        planningSectionFiles.setTextColor(Color.WHITE);
        planningSectionFiles.setBadgeColor(groupColor);
        planningSectionFiles.setIconColor(groupColor);

        for (int i = 0; i < planningSectionActivityNotEvaluableList.getChildCount(); i++) {
            PlanningSectionActivityView planningSectionActivityView = (PlanningSectionActivityView)
                    planningSectionActivityNotEvaluableList
                    .getChildAt(i);
            planningSectionActivityView.setGroupColor(groupColor);
        }

        for (int i = 0; i < planningSectionActivityEvaluableList.getChildCount(); i++) {
            PlanningSectionActivityView planningSectionActivityView = (PlanningSectionActivityView)
                    planningSectionActivityEvaluableList
                    .getChildAt(i);
            planningSectionActivityView.setGroupColor(groupColor);
        }
    }

    /**
     * Draws the file drawable in the top-left corner, offset by mPadding, when files are linked;
     * MULTIPLY blends the icon's pixels with the group colour.
     */
    private void drawFileIcon(Canvas canvas) {

        if (filesCount > 0) {

            Drawable icon = mContext.getResources().getDrawable(R.drawable.ic_planningsection_files);

            icon.setBounds(mPadding,
                    mPadding,
                    mPadding + mFileIconWidth,
                    mPadding + mFileIconHeight);

            icon.setColorFilter(new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));

            icon.draw(canvas);
        }
    }

    /**
     * Loads a fresh copy from the database on every call, so callers see the stored state rather
     * than a cached object. Returns null when there is no tag holder or it has no id.
     */
    public PlanningSection getPlanningSection() {

        PlanningViewBase.PlanningSectionViewHolder psHolder = (PlanningViewBase.PlanningSectionViewHolder) self
                .getTag();

        if (psHolder != null && psHolder.planningSectionId != null) {
            return new PlanningSection().getDao(mContext).load(psHolder.planningSectionId);
        } else {
            return null;
        }
    }

    /* ************************************
     * ******** CONTEXTUAL MENU ***********
     **************************************/

    protected void showPlanningSectionOptionsMenu(final PlanningViewBase planningView, Integer menuItemId) {

        if (menuItemId != null) {

            onPlanningSectionOptionMenuSelected(fragment.getFragmentManager(), fragment, planningView,
                    menuItemId.intValue());

        } else {

            if (editable) {

                final boolean showInviteSubscription = !planningView.isTemplate();

                final PlanningSectionMenuDlgFragment newDialogFragment = PlanningSectionMenuDlgFragment.newInstance
                        (self.dndHandler, groupColor, showInviteSubscription);
                newDialogFragment.setShowsDialog(true);

                newDialogFragment.setOnOptionItemSelected(new ContextualMenuBaseDlgFragment.IOptionSelected() {
                    @Override
                    public void onOptionSelected(View v, int position) {
                        int actionId = newDialogFragment.getActionByPosition(position);

                        onPlanningSectionOptionMenuSelected(fragment.getFragmentManager(), fragment, planningView,
                                actionId);
                    }
                });
                newDialogFragment.show(fragment.getFragmentManager(), "PlanningSectionMenuDlgFragment");
            }
        }
    }

    /**
     * The parameter fm shadows the field of the same name and is the one used by the dialogs
     * below. The position is captured before any dialog opens, so the delete confirmation later
     * removes the entry the menu was opened on.
     */
    private void onPlanningSectionOptionMenuSelected(final FragmentManager fm, Fragment fragment,
                                                     final PlanningViewBase planningView, int actionId) {

        final int positionSection = getPlanningSectionPosition();

        PlanningSection planningSection = getPlanningSection();

        switch (actionId) {
            case R.id.action_planningsection_copy:

                clipboardManager.copyItem(planningSection);

                Toast.makeText(this.mContext, this.mContext.getString(R.string.planningSection_copied), Toast
                        .LENGTH_SHORT).show();

                break;
            case R.id.action_planningsection_paste:

                // A starter user with 500 or more non-template, non-deleted plannings sees the
                // limitation dialog when the section's planning has no id yet; otherwise the
                // clipboard item is pasted and must be a PlanningSection for the cast to work.
                if (licenseManager.userIsStarter() && getPlanningCount(this.mContext) >= 500 && planningSection
                        .getPlanning().getId() == null) {
                    StarterLimitationsHelper.showStarterLimitation(this.fragment.getFragmentManager(), 7, this.mContext);

                } else {

                    final PlanningSection sectionPasted = (PlanningSection) clipboardManager.pasteItem();

                    // Template plannings always receive the pasted activities. Otherwise, when the
                    // copied section has evaluative activities the user chooses: the positive
                    // button includes them and the negative button pastes the section without
                    // activities.
                    if (isTemplate()) {
                        insertPlanningSectionFrom(planningView, sectionPasted, true);
                    } else {
                        if (sectionPasted.getPlanningSectionActivityEvaluativeList().size() > 0) {
                            DialogInterface.OnClickListener confirmListener = new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            insertPlanningSectionFrom(planningView, sectionPasted, true);

                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            insertPlanningSectionFrom(planningView, sectionPasted, false);

                                            break;
                                    }

                                }
                            };

                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(this.fragment, confirmListener);
                            customAlertDialog.showConfirmDialogWith2Buttons(this.fragment.getString(R.string.alert),
                                    this.fragment.getString(R.string.pastePlanningSectionWithActivities_alert_message));
                        } else {
                            insertPlanningSectionFrom(planningView, sectionPasted, true);
                        }
                    }
                }

                break;
            case R.id.action_planningsection_delete:

                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Removes the entry from the planning view's section list; the
                                // callbacks get null because this view's section no longer exists.
                                planningView.getPlanningSections().remove(positionSection);

                                if (onPlanningSectionCallback != null) {
                                    onPlanningSectionCallback.notifyChanges(null);
                                    onPlanningSectionCallback.notifySave(null);
                                }

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:

                                dialog.dismiss();

                                break;
                        }
                    }
                };

                CustomAlertDialog customAlertDialog = new CustomAlertDialog(this.mContext, confirmListener);
                customAlertDialog.showConfirmDialog(this.mContext.getString(R.string.alert), this.mContext.getString(R
                        .string.planningSection_delete_message));

                break;

            case R.id.action_planningsection_resources:

                // Linked files are blocked for starters at 500 or more plannings, and for users
                // who are not logged in, who see a dialog whose negative button opens the
                // subscription invite.
                if (licenseManager.userIsStarter() && PlanningSectionView.getPlanningCount(this.mContext) >= 500) {

                    StarterLimitationsHelper.showStarterLimitation(this.fragment.getFragmentManager(), 7, this.mContext);

                } else if (!licenseManager.userIsLogged()) {

                    DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    DialogFragment inviteSubscriptionDialogFragment = InviteSubscriptionDlgFragment
                                            .newInstance();
                                    inviteSubscriptionDialogFragment.setShowsDialog(true);
                                    inviteSubscriptionDialogFragment.setRetainInstance(true);
                                    inviteSubscriptionDialogFragment.show(fm, "InviteSubscriptionDlgFragment");

                                    break;
                                default:

                                    break;
                            }
                        }
                    };

                    CustomAlertDialog alertDialog = new CustomAlertDialog(this.mContext, confirmDialogListener);
                    alertDialog
                            .showConfirmDialogCustom(fragment.getString(R.string.alert), fragment.getString(R.string
                                    .feature_not_available), fragment.getString(R.string.OK), fragment.getString(R
                                    .string
                                    .subscription_moreInfo_button));

                } else {
                    if (onPlanningSectionCallback != null) {
                        // A virtual planning is saved first and the section reloaded, so the file
                        // dialog works on the stored section; the result returns to the fragment
                        // under request code 114.
                        if (planningView.isVirtual()) {
                            onPlanningSectionCallback.notifyChanges(self);
                            onPlanningSectionCallback.notifySave(self);

                            // reload planning section
                            planningSection = getPlanningSection();
                        }
                        FileRelationsListDlgFragment fileRelationsListDlgFragment = FileRelationsListDlgFragment
                                .newInstance(planningSection);

                        fileRelationsListDlgFragment.setTargetFragment(fragment, 114);
                        fileRelationsListDlgFragment.show(fm, "FileRelationsListDlgFragment");
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Counts plannings that are neither templates nor deleted by loading the whole matching list
     * from the DAO session; throws DaoException when the application has no session.
     */
    private static int getPlanningCount(Context context) {

        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();

        if (daoSession != null) {

            QueryBuilder queryBuilder = daoSession.getPlanningDao().queryBuilder()
                    .where(PlanningDao.Properties.IsTemplate.eq(false))
                    .where(PlanningDao.Properties.Deleted.eq(0));
            List<Planning> planningList = new ArrayList<>(queryBuilder.list());

            return planningList.size();
        } else {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    /**
     * Reads the list index from the tag holder; the tag must be set, otherwise this throws a
     * NullPointerException.
     */
    private int getPlanningSectionPosition() {
        return ((PlanningViewBase.PlanningSectionViewHolder) self.getTag()).position;
    }

    /**
     * Duplicates the pasted section with a new GUID, copies its file links to that GUID and
     * inserts the copy directly after this section. For example, pasting on the section at
     * position 2 puts the copy at 3. After notifySave returns a planning, the stored copy at that
     * index optionally imports the source activities.
     */
    private void insertPlanningSectionFrom(final PlanningViewBase planningView, PlanningSection sectionPasted,
                                           boolean includeActivities) {

        final int positionSection = getPlanningSectionPosition();

        PlanningSection planningSectionNew = PlanningSection.duplicate(sectionPasted);
        planningSectionNew.setGuid(UUID.randomUUID().toString());

        // File relations are inserted for the new GUID straight away, before the section itself is
        // saved through the callback.
        List<FileRelation> frspcList = sectionPasted.getFileRelations(mContext, null);

        if (frspcList != null) {
            for (FileRelation frspc : frspcList) {
                FileRelation frspcNew = FileRelation.createFileRelationForPlanningSection(mContext, frspc.getFileId(),
                        planningSectionNew.getGuid());

                // insert fileRelation
                frspcNew.getDao(mContext).insert(frspcNew);
            }
        }

        List<PlanningSection> psList = planningView.getPlanningSections();
        int index = positionSection;
        psList.add(index + 1, planningSectionNew);

        if (onPlanningSectionCallback != null) {
            onPlanningSectionCallback.notifyChanges(self);
            Planning planning = onPlanningSectionCallback.notifySave(self);

            if (planning != null) {
                if (includeActivities) {
                    DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
                    SQLiteDatabase db = daoSession.getDatabase();
                    db.beginTransaction();
                    try {
                        // The entry is reread from the list after the save so the import targets
                        // the instance that the save produced.
                        PlanningSection planningSectionPaste = planningView.getPlanningSections().get(index + 1);
                        planningSectionPaste.importPlanningSectionActivitiesFrom(mContext, sectionPasted
                                .getPlanningSectionActivityList());
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        Log.e("PlanningSectionView", "Could not import planning section activities", e);
                        CustomAlertDialog errorDialog = new CustomAlertDialog(mContext, null);
                        errorDialog.showWarningDialog(mContext.getString(R.string.alert), e.toString());
                    } finally {
                        db.endTransaction();
                    }
                    planningView.notifyDatasetChanged();
                    if (includeActivities) {
                        planningView.reloadGroupViewTabs();
                    }
                }
            }
        }

        // Focus is posted to run after the current UI work, so the list rebuilt by the save has a
        // view at the new position when focus is requested.
        planningView.post(new Runnable() {
            @Override
            public void run() {
                planningView.requestFormFocus(positionSection+1);
            }
        });
    }

}
