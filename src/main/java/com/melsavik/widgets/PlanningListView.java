/*
 * A bordered panel lists a group's planning units and sessions as one date-ordered list, lets the
 * user pick a row, and reports picks and create requests through the IPlanningListView callback.
 * Sessions and units are kept in two source lists. After every change they are flattened by
 * PlanningItemPreview.fromSource into mItems, which the RecyclerView adapter reads directly.
 * Selection always ends in a simulated row click. The row click moves the adapter's focus, then
 * the panel's listener reloads the matching entity from the DAO session and hands it to the
 * callback. Call setPlanningListCallback before any row or add button can be clicked, because
 * those handlers call the callback unchecked.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.ColorHelper;
import com.melsavik.helper.DateHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningUnit;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class PlanningListView extends LinearLayout {
    private final Context mContext;
    /**
     * Opacity factor applied to the group colour for the translucent header fill drawn in onDraw.
     */
    private static final float PLANNING_ALPHA = 0.4f;
    private IPlanningListView planningListCallback;
    @BindView(R.id.planning_list_header)
    View planningListHeader;
    @BindView(R.id.tv_planning_list_date)
    TypefaceTextView tvPlanningListDate;
    @BindView(R.id.tv_planning_list_group)
    TypefaceTextView tvPlanningListGroup;
    @BindView(R.id.ll_add_unit)
    LinearLayout llAddUnit;
    @BindView(R.id.ll_add_session)
    LinearLayout llAddSession;
    @BindView(R.id.rvItems)
    RecyclerView rvItems;
    private PlanningListView self;
    /**
     * Flattened rows shown by the list. The adapter holds this same list instance, so it is only
     * ever cleared and refilled, never reassigned.
     */
    private List<PlanningItemPreview> mItems = new ArrayList<>();
    /**
     * Sessions and units from which mItems is rebuilt, and against which clicked rows are matched
     * by id.
     */
    private List<Event> mEvents = new ArrayList<>();
    private List<PlanningUnit> mUnits = new ArrayList<>();
    private RVAdapter adapter;
    /**
     * Set after the first addPlanningItems call, so the automatic jump to the next session happens
     * only on the first load.
     */
    private boolean selectionDone = false;
    private final Paint paint;
    private int groupColor;
    private boolean isReadOnly;

    public PlanningListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        self = this;
        mContext = getContext();
        // Must be recycled once read, which the finally block below guarantees even if a read
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlanningListView, 0, 0);

        // LinearLayout skips onDraw unless this flag is cleared, and the header fill and border
        // are drawn there.
        setWillNotDraw(false);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into this view, so Butter Knife can bind the header, add
        // buttons and list from it.
        View view = inflater.inflate(R.layout.view_planning_list, this, true);
        ButterKnife.bind(this, view);
        try {
            // Attributes are read by index: index 0 as the group colour, defaulting to the red
            // colour resource, and index 1 as the read-only flag, defaulting to false.
            groupColor = a.getColor(0, ContextCompat.getColor(getContext(), R.color.additio_red));
            isReadOnly = a.getBoolean(1, false);
        } finally {
            a.recycle();
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        initializeViews();

        // The adapter receives mItems itself rather than a copy, so rebuilding mItems in place is
        // enough before notifying it.
        adapter = new RVAdapter(mContext, self, mItems);
        adapter.setOnItemClickListener(new View.OnClickListener() {
            // Receives the clicked row's root view, or null when a selection is being cleared; see
            // deselectItemForList.
            public void onClick(View itemView) {
                if (itemView != null) {
                    // Each view holder stores itself as its root view's tag, and its position
                    // field is the index last bound, which selects the preview in mItems.
                    RVAdapter.PlanningItemViewHolder holder = (RVAdapter.PlanningItemViewHolder) itemView.getTag();
                    final PlanningItemPreview targetPreview = mItems.get(holder.position);
                    switch (targetPreview.type) {
                        case PLANNING_ITEM_TYPE_PLANNING:
                            // The preview keeps only the id, so the full Event is looked up in
                            // mEvents by id.
                            Optional<Event> event = Iterators.tryFind(mEvents.iterator(), new Predicate<Event>() {
                                @Override
                                public boolean apply(Event event) {
                                    return event.getId().equals(targetPreview.itemId);
                                }
                            });
                            if (event.isPresent()) {
                                // The DAO session is cleared before load so that load reads the
                                // entity from storage instead of returning a cached instance, and
                                // the callback gets current data.
                                DaoSession d = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
                                d.clear();
                                Event sessionToLoad = d.getEventDao().load((event.get()).getId());
                                planningListCallback.onSessionSelected(sessionToLoad);
                            } else {
                                Log.e(self.getClass().getSimpleName(), "Error finding elem for callback");
                            }

                            break;
                        case PLANNING_ITEM_TYPE_UNIT:
                            Optional<PlanningUnit> unit = Iterators.tryFind(mUnits.iterator(), new Predicate<PlanningUnit>() {
                                @Override
                                public boolean apply(PlanningUnit unit) {
                                    return unit.getId().equals(targetPreview.itemId);
                                }
                            });

                            if (unit.isPresent()) {
                                DaoSession d = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
                                d.clear();
                                PlanningUnit unitToLoad = d.getPlanningUnitDao().load((unit.get()).getId());
                                planningListCallback.onUnitSelected(unitToLoad);
                            } else {
                                Log.e(self.getClass().getSimpleName(), "Error finding elem for callback");
                            }

                            break;
                    }
                } else {
                    // A null view means there is nothing to select, so the host is told to drop
                    // its current selection.
                    planningListCallback.onUnselect();
                }
            }
        });

        // Draws a divider under each row; see SimpleDividerItemDecoration.
        rvItems.addItemDecoration(new SimpleDividerItemDecoration(mContext));
        rvItems.setAdapter(adapter);
        initializeViews();
        updateViewsReadOnly();
        updateGroupColor();
    }

    private void updateGroupColor() {
    }

    public int getGroupColor() {
        return groupColor;
    }

    /**
     * Rows take their text and highlight colour from getGroupColor when bound, so the list is
     * rebuilt to repaint them.
     */
    public void setGroupColor(int groupColor) {
        this.groupColor = groupColor;
        updateGroupColor();
        notifyDatasetChanged();
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
        updateViewsReadOnly();
    }

    /**
     * In read-only mode both add buttons are hidden, so neither create callback can be triggered.
     */
    private void updateViewsReadOnly() {
        if (isReadOnly) {
            llAddUnit.setVisibility(View.GONE);
            llAddSession.setVisibility(View.GONE);
        } else {
            llAddUnit.setVisibility(View.VISIBLE);
            llAddSession.setVisibility(View.VISIBLE);
        }
    }

    public IPlanningListView getPlanningListCallback() {
        return planningListCallback;
    }

    public void setPlanningListCallback(IPlanningListView planningListCallback) {
        this.planningListCallback = planningListCallback;
    }

    /**
     * Skipped in the layout editor. The order matters: the translucent header fill is painted
     * before super.onDraw, and the outline strokes after it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ColorHelper.adjustAlpha(getGroupColor(), PLANNING_ALPHA));
            // The fill covers only the header's width and height, measured from this view's
            // top-left corner.
            canvas.drawRect(0, 0, planningListHeader.getWidth(), planningListHeader.getHeight(), paint);
            super.onDraw(canvas);

            // A stroke width of zero draws a one-pixel hairline whatever the canvas scale.
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getGroupColor());
            canvas.drawLine(0, planningListHeader.getHeight(), planningListHeader.getWidth(), planningListHeader.getHeight(), paint);
            // Outlines the whole panel in the solid group colour, on top of the header separator
            // line drawn just above.
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    /**
     * Rebuilds every row from the two source lists and refreshes the whole adapter. The row
     * indices held as focus may then point to different items.
     */
    public void notifyDatasetChanged() {
        mItems.clear();
        mItems.addAll(PlanningItemPreview.fromSource(mContext, mUnits, mEvents));
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps mEvents ordered by date, which the selection methods rely on when they take the first
     * or last match.
     */
    public void addSession(Event session) {
        mEvents.add(session);
        Collections.sort(mEvents, Event.comparatorDate);
        notifyDatasetChanged();
    }

    public void addUnit(PlanningUnit unit) {
        mUnits.add(unit);
        Collections.sort(mUnits, PlanningUnit.comparatorDate);
        notifyDatasetChanged();
    }

    /**
     * Replaces both source lists with copies of the given contents, rebuilds the rows, and on the
     * first call only selects the next upcoming session.
     */
    public void addPlanningItems(List<Event> sessionsToAdd, List<PlanningUnit> unitsToAdd) {
        mEvents.clear();
        mEvents.addAll(sessionsToAdd);
        mUnits.clear();
        mUnits.addAll(unitsToAdd);
        notifyDatasetChanged();

        if (!selectionDone) {
            selectNextSession();
            selectionDone = true;
        }
    }


    /**
     * Host callbacks: the two create methods fire from the add buttons, the selected methods fire
     * with freshly loaded entities after a row click, and onUnselect fires when no row can be
     * selected.
     */
    public interface IPlanningListView {
        // Callbacks
        void onCreateSession();

        void onCreateUnit();

        void onSessionSelected(Event sessionToLoad);

        void onUnitSelected(PlanningUnit unitToLoad);

        void onUnselect();
    }


    /**
     * One display row. It holds the source entity's id and type together with text already
     * formatted for the row's three labels.
     */
    static class PlanningItemPreview {
        public long itemId;
        // Name of unit or session string.format depending in item.element type
        public String typeName;
        public PlanningItemType type;
        // Title of the unit or session planning
        public String title;
        // Start date of event or unit
        public String date;
        /**
         * True for sessions placed under a unit, which makes the row show its indent spacer.
         */
        public boolean isChild;

        PlanningItemPreview(long itemId, PlanningItemType type, String typeName, String title, String date) {
            this(itemId, type, typeName, title, date, false);
        }

        PlanningItemPreview(long itemId, PlanningItemType type, String typeName, String title, String date, boolean isChild) {
            this.itemId = itemId;
            this.typeName = typeName;
            this.type = type;
            this.title = title;
            this.date = date;
            this.isChild = isChild;
        }

        /**
         * Builds rows by grouping sessions under the latest unit that starts at or before them. It
         * sorts the passed lists in place. For example, with units U1 on Jan 10 and U2 on Feb 1,
         * and sessions on Jan 5, Jan 12 and Feb 3, the rows are: Session 1 (Jan 5), Unit 1,
         * Session 1 (Jan 12, child), Unit 2, Session 1 (Feb 3, child). Sessions before the first
         * unit are not children.
         */
        public static List<PlanningItemPreview> fromSource(final Context context, List<PlanningUnit> units, List<Event> sessions) {
            // Ordenar las listas
            Collections.sort(units, PlanningUnit.comparatorDate);
            Collections.sort(sessions, Event.comparatorDate);
            final Locale userLocale = context.getResources().getConfiguration().locale;
            List<PlanningItemPreview> previews = new ArrayList<>();
            if (units.size() > 0) {
                PlanningUnit unitPrev = null;
                for (int i = 0; i < units.size(); i++) {
                    // Only the first pass has no previous unit, so sessions before the first unit
                    // are the only ones shown as top-level rows.
                    final boolean isUnitSession = unitPrev != null;
                    PlanningUnit unitNow = units.get(i);
                    // Each pass emits the previous unit followed by its sessions, so a unit's row
                    // is written one iteration after it is first seen.
                    List<Event> sessionsBetweenUnits = getSessionsBetweenUnits(sessions, unitPrev, unitNow);
                    if (unitPrev != null) {
                        // The loop index i here equals the 1-based number of unitPrev, since
                        // unitPrev is units.get(i - 1).
                        previews.add(getPlanningUnitPreview(context, userLocale, unitPrev, i));
                    }
                    // Collections2.transform gives a lazy view, and addAll walks it once, so the
                    // counter numbers that unit's sessions 1, 2, 3 in date order and restarts for
                    // each unit.
                    previews.addAll(Collections2.transform(sessionsBetweenUnits, new Function<Event, PlanningItemPreview>() {
                        int indexSession = 1;

                        @Override
                        public PlanningItemPreview apply(Event session) {
                            PlanningItemPreview sessionPreview = getPlanningSessionPreview(context, userLocale, session, indexSession, isUnitSession);
                            indexSession++;
                            return sessionPreview;
                        }
                    }));
                    unitPrev = units.get(i);
                }
                // Sessions on or after the last unit's start belong to that unit. Its number is
                // units.size(), because the loop never emitted it.
                List<Event> sessionsLast = getSessionsBetweenUnits(sessions, unitPrev, null);
                if (unitPrev != null) {
                    previews.add(getPlanningUnitPreview(context, userLocale, unitPrev, units.size()));
                }
                previews.addAll(Collections2.transform(sessionsLast, new Function<Event, PlanningItemPreview>() {
                    int indexSession = 1;

                    @Override
                    public PlanningItemPreview apply(Event session) {
                        PlanningItemPreview sessionPreview = getPlanningSessionPreview(context, userLocale, session, indexSession, true);
                        indexSession++;
                        return sessionPreview;
                    }
                }));
            } else {
                // Without units every session is a top-level row, numbered from 1 across the whole
                // list.
                previews.addAll(Collections2.transform(sessions, new Function<Event, PlanningItemPreview>() {
                    int indexSession = 1;

                    @Override
                    public PlanningItemPreview apply(Event session) {
                        PlanningItemPreview sessionPreview = getPlanningSessionPreview(context, userLocale, session, indexSession, false);
                        indexSession++;
                        return sessionPreview;
                    }
                }));
            }
            return previews;
        }

        /**
         * Row label is the localised session word followed by its index. The date uses the short
         * date-time format, while units use the date-only format.
         */
        private static PlanningItemPreview getPlanningSessionPreview(Context context, Locale userLocale, Event session, int indexSession, boolean isChild) {
            String typeName = String.format(userLocale, "%s %d", context.getString(R.string.planning_session), indexSession);
            String title = session.getPlanningSafe(context).getTitle();
            String date = Planning.stringShortDateTimeFormat.format(session.getStartDate());
            return new PlanningItemPreview(session.getId(), PlanningItemType.PLANNING_ITEM_TYPE_PLANNING,
                    typeName, title, date, isChild);
        }

        private static PlanningItemPreview getPlanningUnitPreview(Context context, Locale userLocale, PlanningUnit unitPrev, int i) {
            String typeName = String.format(userLocale, "%s %d", context.getString(R.string.planning_unit), i);
            String title = unitPrev.getPlanningSafe(context).getTitle();
            String date = Planning.stringShortDateFormat.format(unitPrev.getStartDate());
            return new PlanningItemPreview(unitPrev.getId(), PlanningItemType.PLANNING_ITEM_TYPE_UNIT, typeName, title, date);
        }

        /**
         * Returns the sessions in the window starting at unitPrev, inclusive, and ending at
         * unitTarget, exclusive. A null bound leaves that side open. A session starting exactly
         * when a unit starts is therefore grouped under that unit and not under the one before it.
         */
        private static List<Event> getSessionsBetweenUnits(List<Event> events, PlanningUnit unitPrev, PlanningUnit unitTarget) {
            List<Event> eventsList = new ArrayList<>();
            if (unitPrev == null && unitTarget == null) {
                // Solo existen sessions
                eventsList.addAll(events);
            } else if (unitPrev == null) {
                // Catching all sessions before unit target
                eventsList.addAll(Collections2.filter(events, new Predicate<Event>() {
                    @Override
                    public boolean apply(Event e) {
                        return e.getStartDate().before(unitTarget.getStartDate());
                    }
                }));
            } else if (unitTarget == null) {
                // Catching all sessions after unit prev (inclusive)
                eventsList.addAll(Collections2.filter(events, new Predicate<Event>() {
                    @Override
                    public boolean apply(Event e) {
                        return !e.getStartDate().before(unitPrev.getStartDate());
                    }
                }));
            } else {
                // Catching all sessions between unit prev (inclusive) and unitTarget (exclusive)
                eventsList.addAll(Collections2.filter(events, new Predicate<Event>() {
                    @Override
                    public boolean apply(Event e) {
                        return e.getStartDate().compareTo(unitPrev.getStartDate()) >= 0 && e.getStartDate().before(unitTarget.getStartDate());
                    }
                }));
            }
            return eventsList;
        }
    }

    /**
     * Draws the divider drawable across each visible row's bottom edge, over the row content.
     */
    public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public SimpleDividerItemDecoration(Context context) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.recyclerview_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Dividers span from the left edge to the list's width minus its right padding, so
            // left padding is ignored.
            int left = 0;
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    public enum PlanningItemType {
        PLANNING_ITEM_TYPE_PLANNING,
        PLANNING_ITEM_TYPE_UNIT
    }

    /*
        Recyclerview adapter
     */
    public static class RVAdapter extends RecyclerView.Adapter<RVAdapter.PlanningItemViewHolder> {
        private View.OnClickListener onItemClickListener;
        /**
         * Holds the same list instance as the panel's mItems. The initial empty list is replaced
         * in the constructor.
         */
        private List<PlanningItemPreview> data = new ArrayList<PlanningItemPreview>();
        /**
         * Adapter position of the highlighted row. It starts at 0, so the first row is highlighted
         * before any click.
         */
        private int focusedItem = 0;
        private Context context;
        private PlanningListView plv;
        RVAdapter(Context context, PlanningListView plv, List<PlanningItemPreview> data) {
            this.data = data;
            this.plv = plv;
            this.context = context;
        }

        public int getFocusedItem() {
            return focusedItem;
        }

        public void setFocusedItem(int focusedItem) {
            this.focusedItem = focusedItem;
        }

        public View.OnClickListener getOnItemClickListener() {
            return onItemClickListener;
        }

        public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        /**
         * Returns null when that position is not currently laid out, for example when it is
         * scrolled off screen.
         */
        public View getViewAtPosition(int position) {
            return plv.rvItems.getLayoutManager().findViewByPosition(position);
        }

        /**
         * Declared as an inner class so its click handler can update the adapter's focusedItem and
         * call notifyItemChanged.
         */
        public class PlanningItemViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.planning_list_unit_session_space)
            View nestedViewSpace;
            @BindView(R.id.planning_list_title)
            TypefaceTextView planningType;
            @BindView(R.id.planning_list_description)
            TypefaceTextView planningTitle;
            @BindView(R.id.planning_list_date)
            TypefaceTextView planningDate;
            /**
             * Copied from onBindViewHolder. The panel's click listener uses it to index mItems.
             */
            public int position;

            PlanningItemViewHolder(final View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                // The tag lets code that has only the row view, such as the click listener and the
                // title updaters, get back to this holder.
                itemView.setTag(this);
                itemView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Rebinds the old and then the new focused row so that only the new one
                        // shows the highlight, before the panel listener is told of the click.
                        notifyItemChanged(focusedItem);
                        focusedItem = getLayoutPosition();
                        notifyItemChanged(focusedItem);
                        if (onItemClickListener != null) {
                            onItemClickListener.onClick(itemView);
                        }
                    }
                });
            }

        }

        @Override
        public PlanningItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_planning_year_list_item, parent, false);
            return new PlanningItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PlanningItemViewHolder holder, int position) {
            // The focused row gets the group colour at reduced opacity, since setAlpha takes
            // values from 0 to 255. Every other row is reset to transparent, because recycled
            // views keep their old background.
            if (focusedItem == position) {
                holder.itemView.setBackgroundColor(plv.getGroupColor());
                holder.itemView.getBackground().setAlpha(51);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            PlanningItemPreview previewItem = data.get(position);
            holder.position = position;
            holder.planningType.setText(previewItem.typeName);
            holder.planningTitle.setText(previewItem.title);
            holder.planningDate.setText(previewItem.date);
            holder.planningType.setTextColor(plv.getGroupColor());
            holder.planningTitle.setTextColor(plv.getGroupColor());
            holder.planningDate.setTextColor(plv.getGroupColor());

            // Units are set in the regular font and sessions in the light font. Both branches set
            // all three labels, so recycled rows never keep the other type's font.
            if (previewItem.type == PlanningItemType.PLANNING_ITEM_TYPE_UNIT) {
                // Regular
                Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/inter_regular.ttf");
                holder.planningType.setTypeface(typeFace, Typeface.NORMAL);
                holder.planningTitle.setTypeface(typeFace, Typeface.NORMAL);
                holder.planningDate.setTypeface(typeFace, Typeface.NORMAL);
            }else {
                // Light
                Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/inter_light.ttf");
                holder.planningType.setTypeface(typeFace, Typeface.NORMAL);
                holder.planningTitle.setTypeface(typeFace, Typeface.NORMAL);
                holder.planningDate.setTypeface(typeFace, Typeface.NORMAL);
            }

            // The spacer is set both ways on every bind, because recycled holders can arrive from
            // either kind of row.
            if (previewItem.isChild) {
                holder.nestedViewSpace.setVisibility(VISIBLE);
            } else {
                holder.nestedViewSpace.setVisibility(GONE);
            }

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Updates the cached title of the session's row and, if that row is on screen, its label,
     * without rebuilding the list. Expects the session's planning list to have at least one entry.
     */
    public void changeSessionTitle(Event session) {
        // Search item event session in list
        Iterator<PlanningItemPreview> it = mItems.iterator();
        // Counts rows as the loop goes, so after a match it holds that row's adapter position.
        int index = -1;
        boolean found = false;
        while (it.hasNext()) {
            PlanningItemPreview item = it.next();
            index++;
            if (item.type == PlanningItemType.PLANNING_ITEM_TYPE_PLANNING && item.itemId == session.getId()) {
                item.title = session.getPlanningList().get(0).getTitle();
                found = true;
                break;
            }
        }

        // When nothing matched, index is the last row, but found is false, so the label is left
        // alone. An off-screen row shows the new title when it is next bound.
        View view = adapter.getViewAtPosition(index);
        if (found && view != null) {
            RVAdapter.PlanningItemViewHolder viewHolder = (RVAdapter.PlanningItemViewHolder) view.getTag();
            viewHolder.planningTitle.setText(session.getPlanningList().get(0).getTitle());
        }
    }


    public void changeUnitTitle(PlanningUnit unit) {
        // Search item unit in list
        Iterator<PlanningItemPreview> it = mItems.iterator();
        int index = -1;
        boolean found = false;
        while (it.hasNext()) {
            PlanningItemPreview item = it.next();
            index++;
            if (item.type == PlanningItemType.PLANNING_ITEM_TYPE_UNIT && item.itemId == unit.getId()) {
                item.title = unit.getPlanningList().get(0).getTitle();
                found = true;
                break;
            }
        }

        View view = adapter.getViewAtPosition(index);
        if (found && view != null) {
            RVAdapter.PlanningItemViewHolder viewHolder = (RVAdapter.PlanningItemViewHolder) view.getTag();
            viewHolder.planningTitle.setText(unit.getPlanningList().get(0).getTitle());
        }
    }

    /**
     * Clicks the focused row again if that index still exists after a rebuild, and otherwise falls
     * back to the next upcoming session.
     */
    public void selectCurrentItem() {
        if (mItems.size() > adapter.getFocusedItem()) {
            proxyOnItemSelected(adapter.getFocusedItem());
        } else {
            selectNextSession();
        }
    }

    /**
     * Selection is always done by clicking the row, so focus, highlight and callback all follow
     * the same path as a user tap.
     */
    private void proxyOnItemSelected(int finalIndexItem) {
        rvItems.getLayoutManager().scrollToPosition(finalIndexItem);
        final Handler handler = new Handler(mContext.getMainLooper());
        // The 50 ms delay gives the layout manager time to lay out the row after scrolling. If the
        // row is still not laid out by then, nothing is clicked.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Click the item once it has been laid out after scrolling
                View view = rvItems.getLayoutManager().findViewByPosition(finalIndexItem);
                if (view != null) {
                    view.performClick();
                }
            }
        }, 50);
    }

    /**
     * Sends a null view through the row listener, which turns it into onUnselect.
     */
    private void deselectItemForList() {
        View.OnClickListener listener = adapter.getOnItemClickListener();
        if (listener != null) {
            listener.onClick(null);
        }

    }

    /**
     * Finds the first session row with this id and selects it. If none matches, nothing happens.
     */
    private void selectItemForList(Event session) {
        ListIterator<PlanningItemPreview> it = mItems.listIterator();
        boolean found = false;
        int indexItem = 0;
        while (it.hasNext() && !found) {
            int itemIndex = it.nextIndex();
            PlanningItemPreview item = it.next();
            if (item.type == PlanningItemType.PLANNING_ITEM_TYPE_PLANNING && item.itemId == session.getId()) {
                // Has found underlying item
                // Get index in list
                indexItem = itemIndex;
                found = true;
            }
        }

        if (found) {
            proxyOnItemSelected(indexItem);
        }

    }

    private void selectItemForList(PlanningUnit unit) {
        ListIterator<PlanningItemPreview> it = mItems.listIterator();
        boolean found = false;
        int indexItem = 0;
        while (it.hasNext() && !found) {
            int itemIndex = it.nextIndex();
            PlanningItemPreview item = it.next();
            if (item.type == PlanningItemType.PLANNING_ITEM_TYPE_UNIT && item.itemId == unit.getId()) {
                // Has found underlying item
                // Get index in list
                indexItem = itemIndex;
                found = true;
            }
        }

        if (found) {
            proxyOnItemSelected(indexItem);
        }

    }

    /**
     * Like selectCurrentItem, but also requires the focused index to be non-negative before
     * reusing it.
     */
    private void findNextItemWithIndex() {
        if (mItems.size() > adapter.getFocusedItem() && adapter.getFocusedItem() >= 0) {
            proxyOnItemSelected(adapter.getFocusedItem());
        } else {
            selectNextSession();
        }
    }

    /**
     * Runs the selection only when at least one session or unit exists. Otherwise the host is told
     * to unselect.
     */
    private void proxySelectItemWithSources(Runnable runnable) {
        if (mEvents.size() + mUnits.size() > 0) {
            runnable.run();
        } else {
            // No data available. Deselecting
            deselectItemForList();
        }
    }

    private void selectFirstSession() {
        if (mEvents.size() > 0) {
            selectItemForList(mEvents.get(0));
        } else {
            deselectItemForList();
        }
    }

    private void selectFirstUnit() {
        if (mUnits.size() > 0) {
            selectItemForList(mUnits.get(0));
        } else {
            // No data available. Deselecting
            deselectItemForList();
        }
    }

    private void selectLastSession() {
        if (mEvents.size() > 0) {
            selectItemForList(mEvents.get(mEvents.size() - 1));
        } else {
            deselectItemForList();
        }
    }

    private void selectLastUnit() {
        if (mUnits.size() > 0) {
            selectItemForList(mUnits.get(mUnits.size() - 1));
        } else {
            deselectItemForList();
        }
    }

    /**
     * Selects the unit with the same id as mUnit. When no unit matches or mUnit is null, it falls
     * back to the focused row or the next session.
     */
    public void selectUnitWithModel(final PlanningUnit mUnit) {
        proxySelectItemWithSources(new Runnable() {
            @Override
            public void run() {
                if (mUnits.size() > 0) {
                    List<PlanningUnit> filteredUnits = new ArrayList<>(Collections2.filter(mUnits, new Predicate<PlanningUnit>() {
                        @Override
                        public boolean apply(PlanningUnit unit) {
                            return unit != null && mUnit != null ? unit.getId().equals(mUnit.getId()) : false;
                        }
                    }));

                    if (filteredUnits.size() > 0) {
                        PlanningUnit targetUnit = filteredUnits.get(0);
                        selectItemForList(targetUnit);
                    } else {
                        findNextItemWithIndex();
                    }
                } else {
                    findNextItemWithIndex();
                }

            }
        });
    }

    /**
     * Session counterpart of selectUnitWithModel. A null session or null ids count as no match.
     */
    public void selectSessionWithModel(final Event mSession) {
        proxySelectItemWithSources(new Runnable() {
            @Override
            public void run() {
                if (mEvents.size() > 0 && mSession != null) {
                    List<Event> filteredEvents = new ArrayList<>(Collections2.filter(mEvents, new Predicate<Event>() {
                        @Override
                        public boolean apply(Event event) {
                            return event != null && event.getId() != null && mSession.getId() != null ? event.getId().equals(mSession.getId()) : false;
                        }
                    }));

                    if (filteredEvents.size() > 0) {
                        Event targetSession = filteredEvents.get(0);
                        selectItemForList(targetSession);
                    } else {
                        findNextItemWithIndex();
                    }
                } else {
                    findNextItemWithIndex();
                }
            }
        });
    }

    /**
     * Picks the earliest session starting at or after from, or the last session if all are
     * earlier. With no sessions it hands over to unit selection. Because mEvents is date-sorted,
     * the first filtered entry is the earliest.
     */
    public void selectNextSessionWithDate(final Date from) {
        proxySelectItemWithSources(new Runnable() {
            @Override
            public void run() {
                // Se necesitan al menos elementos en la segunda lista
                if (mEvents.size() > 0) {
                    List<Event> filteredSessions = new ArrayList<>(Collections2.filter(mEvents, new Predicate<Event>() {
                        @Override
                        public boolean apply(Event event) {
                            return event.getStartDate().compareTo(from) >= 0;
                        }
                    }));

                    if (filteredSessions.size() > 0) {
                        Event targetSession = filteredSessions.get(0);
                        selectItemForList(targetSession);
                    } else {
                        selectLastSession();
                    }

                } else {
                    // Reached only when there are no sessions. The guard above ensures units
                    // exist, so the unit search will find a row.
                    selectNextUnitWithDate(from);
                }
            }
        });
    }

    /**
     * Picks the earliest unit starting at or after from, comparing against from normalised by
     * DateHelper.startTime. If every unit is earlier it takes the last unit. If there are no units
     * it takes the last session.
     */
    public void selectNextUnitWithDate(final Date from) {
        proxySelectItemWithSources(new Runnable() {
            @Override
            public void run() {
                // Se necesitan al menos elementos en la segunda lista
                if (mUnits.size() > 0) {
                    final Date fromForUnit = DateHelper.startTime(from);
                    List<PlanningUnit> filteredUnits = new ArrayList<>(Collections2.filter(mUnits, new Predicate<PlanningUnit>() {
                        @Override
                        public boolean apply(PlanningUnit unit) {
                            return unit.getStartDate().compareTo(fromForUnit) >= 0;
                        }
                    }));

                    if (filteredUnits.size() > 0) {
                        PlanningUnit targetUnit = filteredUnits.get(0);
                        selectItemForList(targetUnit);
                    } else {
                        selectLastUnit();
                    }
                } else {
                    selectLastSession();
                }
            }
        });
    }

    /**
     * Uses the current time, so the selection lands on the first session from now on.
     */
    public void selectNextSession() {
        selectNextSessionWithDate(Calendar.getInstance().getTime());
    }

    public void selectNextUnit() {
        selectNextUnitWithDate(Calendar.getInstance().getTime());
    }

    public void setGroupDates(String datesString) {
        tvPlanningListDate.setText(datesString);
    }

    public void setGroupName(String groupName) {
        tvPlanningListGroup.setText(groupName);
    }

    /**
     * Sets up the list's layout manager and wires the add buttons to the create callbacks. The
     * debounced listener takes the minimum time between accepted clicks, so quick repeated taps do
     * not start several creations.
     */
    private void initializeViews() {
        rvItems.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        rvItems.setLayoutManager(linearLayoutManager);


        llAddUnit.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Se añade una nueva unidad
                planningListCallback.onCreateUnit();
            }
        });

        llAddSession.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Se añade una nueva sesión
                planningListCallback.onCreateSession();
            }
        });
    }

}
