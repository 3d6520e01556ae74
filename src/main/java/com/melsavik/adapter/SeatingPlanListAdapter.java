/*
 * Shows seating-plan items in a SwipeListView, each row with a name, a check mark tinted with the
 * group colour, and a delete button. A tap on the name sends the item's id to
 * ISwipeActions.onEditedItem, and a tap on delete sends the row position to onDeletedItem, but
 * only while the button's parent is visible. Rows are reused through a ViewHolder kept in each
 * view's tag. notifyDataSetChanged(list) replaces the contents of the list given to the
 * constructor, so the caller's list changes as well.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;

import com.melsavik.additio.R;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

/**
 * The SeatingPlanListAdapter showed names items.
 */
public class SeatingPlanListAdapter extends AbstractListAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<SeatingPlanListItem> items;
    public View.OnClickListener listener;
    private final ISwipeActions swipeActions;
    private final int layout;
    private final int groupColor;

    public SeatingPlanListAdapter(Context context, ArrayList<SeatingPlanListItem> items,
                                  int layout, int groupColor, ISwipeActions swipeActions) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.layout = layout;
        this.groupColor = groupColor;
        this.swipeActions = swipeActions;
    }

    @Override
    public ArrayList<SeatingPlanListItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            final ViewHolder holder;

            // A view without a holder tag cannot be rebound, so it is treated like a missing one
            // and a new row is inflated.
            if (convertView == null || convertView.getTag() == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(this.layout, null);

                holder.name = convertView.findViewById(R.id.tv_name);
                holder.checked = convertView.findViewById(R.id.iv_checked);
                holder.delete = convertView.findViewById(R.id.btn_delete);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ((SwipeListView) parent).recycle(convertView, position);

            final SeatingPlanListItem item = this.items.get(position);

            if (item != null) {

                holder.name.setText(item.getName());

                if (item.getChecked()) {
                    // MULTIPLY scales the icon's colours by the group colour, so white parts take
                    // the group colour fully.
                    holder.checked.setColorFilter(new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));
                    holder.checked.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE, unlike GONE, keeps the icon's space so the rows stay aligned.
                    holder.checked.setVisibility(View.INVISIBLE);
                }

                // The id is kept in the view's tag and read back on click, so a reused row reports
                // the item it currently shows; the cast requires the tag to hold a Long.
                holder.name.setTag(item.getId());
                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editItem((Long) view.getTag());
                    }
                });

                // The position is read from the tag on each click for the same reason, so the
                // callback always gets the row's current position.
                holder.delete.setTag(position);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only delete while the swiped row's delete area is visible
                        View viewParent = (View) view.getParent();
                        // A button with no parent view never triggers a delete.
                        if (viewParent != null) {
                            if (viewParent.getVisibility() == View.VISIBLE) {
                                deleteItem((Integer) view.getTag());
                            }
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Any failure while binding is only printed, and the view is returned as far as it
            // got; if inflation failed, this is the incoming convertView, which may be null.
            e.printStackTrace();
        }

        return convertView;

    }


    /**
     * Exceptions from the callback are caught and printed, including one from a null
     * swipeActions.
     */
    public void deleteItem(int pos) {
        try {
            swipeActions.onDeletedItem(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same handling as deleteItem applies to edit callbacks.
     */
    public void editItem(Long id) {
        try {
            swipeActions.onEditedItem(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears and refills the list passed to the constructor before redrawing, so the adapter keeps
     * the same list object.
     */
    public void notifyDataSetChanged(ArrayList<SeatingPlanListItem> items) {
        this.items.clear();
        this.items.addAll(items);
        super.notifyDataSetChanged();
    }

    /**
     * Receives a position for deletes and an item id for edits, matching the tags set on the two
     * buttons.
     */
    public interface ISwipeActions {
        void onDeletedItem(int position);
        void onEditedItem(Long id);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Empty: scroll state does not change how this adapter binds rows.
     */
    @Override
    public void scrollIdle(AbsListView view) {

    }

    @Override
    public void setScrollStatus(boolean scrollStatus) {

    }

    /**
     * Caches the row views found once per inflated row so that reuse skips the findViewById calls.
     */
    public static class ViewHolder {

        TypefaceTextView name;

        ImageView checked;
        Button delete;
        Long id;

        public ViewHolder() {
        }

        public TypefaceTextView getName() {
            return name;
        }

        public void setName(TypefaceTextView name) {
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }

}
