/*
 * Binds a list of MarkListItems rows into list row views, showing each row's description and a
 * shared indicator. For any row that matches the selected mark type or rubric, it also shows a
 * checked, disabled check box tinted with a color. The tint comes from the Group given to the
 * constructor, or from the additio_red resource when no group is given. Callers set the selection
 * with setSelectedMarkType or setSelectedRubric, and the change appears only when getView binds
 * the rows again. Each inflated view keeps its ViewHolder as its tag, so recycled views skip the
 * findViewById lookups.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.Rubric;

import java.util.ArrayList;

public class MarkListAdapter extends SearchableListAdapter<MarkListItems> {

    public View.OnClickListener listener;
    private final LayoutInflater mInflater;
    /**
     * The caller's list is kept by reference, so rows the caller adds or removes show up after the
     * adapter is notified and rows are bound again.
     */
    private final ArrayList<MarkListItems> items;
    private final int layout;
    /**
     * Tint for the selection check box, fixed at construction; a null group keeps the resource
     * color.
     */
    private int color;
    private Rubric selectedRubric;
    private MarkType selectedMarkType;

    public MarkListAdapter(Context context, ArrayList<MarkListItems> objects, int layout) {
        this(context, objects, layout, null);
    }

    public MarkListAdapter(Context context, ArrayList<MarkListItems> objects, int layout, Group group) {
        super(context, objects);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = objects;
        this.layout = layout;

        color = ContextCompat.getColor(context, R.color.additio_red);
        if (group != null) {
            color = group.getRGBColor();
        }
    }

    @Override
    public ArrayList<MarkListItems> getItems() {
        return items;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Object, not the row, so callers that need the row must
        // use getItems().get(position).
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setScrollStatus(boolean isScrolling) {

    }

    @Override
    public void scrollIdle(AbsListView view) {

    }

    /**
     * Rellena la vista para la grilla.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ViewHolder item;

        try {
            // A view is reused only if it carries a holder tag; any other view is discarded and a
            // fresh one is inflated.
            if (convertView != null && convertView.getTag() != null) {
                item = (ViewHolder) convertView.getTag();
            } else {
                vi = mInflater.inflate(layout, null);
                item = new ViewHolder();

                item.description = vi.findViewById(R.id.txt_description);
                item.shared = vi.findViewById(R.id.rl_shared);
                item.cbSelected = vi.findViewById(R.id.cb_selected);

                vi.setTag(item);
            }

            MarkListItems row = items.get(position);
            if (row != null) {

                item.description.setText(row.getItemDescription());
                item.setId(row.getItemId());

                if (row.isItemShared()) {
                    item.shared.setVisibility(View.VISIBLE);
                } else {
                    item.shared.setVisibility(View.GONE);
                }

                // Both branches set the check box visibility, so a recycled view never keeps the
                // check from the row it showed before.
                if (isSelectedItem(row)) {
                    item.cbSelected.setVisibility(View.VISIBLE);
                    item.cbSelected.setChecked(true);
                    item.cbSelected.setEnabled(false);
                    // mutate() gives this check box its own background drawable, so the color
                    // filter does not also tint other views that share the same drawable state.
                    item.cbSelected.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    item.cbSelected.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any failure during binding is only logged, and the view is returned partly bound or,
            // if inflation failed, as the original convertView.
            e.printStackTrace();
        }

        return vi;
    }

    public void setSelectedMarkType(MarkType selectedMarkType) {
        this.selectedMarkType = selectedMarkType;
    }

    public void setSelectedRubric(Rubric selectedRubric) {
        this.selectedRubric = selectedRubric;
    }

    private boolean isSelectedItem(MarkListItems markListItem) {

        // Rubric rows are compared only with selectedRubric and all other rows only with
        // selectedMarkType. For example, if the selected rubric has id 5, a mark type row with id
        // 5 is not marked. With nothing selected, no row is marked.
        if (selectedMarkType != null || selectedRubric != null) {
            if (markListItem.isItemIsRubric()) {
                return (selectedRubric != null) && (selectedRubric.getId().equals(markListItem.getItemId()));
            } else {
                return (selectedMarkType != null) && (selectedMarkType.getId().equals(markListItem.getItemId()));
            }
        }

        return false;
    }

    public static class ViewHolder {
        TypefaceTextView description;
        ViewGroup shared;
        CheckBox cbSelected;
        /**
         * Copy of the bound row's item id, so code that holds the view can read which row it
         * shows.
         */
        Long id;
        public Long getId() {
            return id;
        }
        public void setId(Long id) {
            this.id = id;
        }
    }
}
