/*
 * Shows an editable list of associated columns in which each row has a selection checkbox and a
 * decimal weight field. getView builds a new row on every call and wires in the click and checkbox
 * listeners supplied from outside. It also attaches a CustomTextWatcher that parses the typed text
 * and writes it back into the matching helper in items. Each parsed weight is also appended to
 * changes as a helper and weight pair, and undoChanges replays those pairs. The swatch and
 * checkbox tint use color, so setColor has to run before rows are drawn for them to show it.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.helper.AssociatedColumnsStandardSkillHelper;
import com.melsavik.helper.DecimalDigitsInputFilter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class AssociatedColumnsStandardSkillConfigAdapter extends
        AbstractListAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<AssociatedColumnsStandardSkillHelper> items;
    /**
     * When true, the checkbox and weight field are shown but cannot be edited.
     */
    private final boolean readOnly;
    private int color;
    /**
     * Grows by one pair for each weight the watcher parses; nothing in this class removes entries.
     */
    private final ArrayList<Pair<AssociatedColumnsStandardSkillHelper, String>> changes = new ArrayList<>();
    private View.OnClickListener viewOnClickListener;
    private CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener;

    public AssociatedColumnsStandardSkillConfigAdapter(final Context context,
                                                       final ArrayList<AssociatedColumnsStandardSkillHelper> items, final boolean readOnly) {
        super(context);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.readOnly = readOnly;
    }

    @Override
    public ArrayList<AssociatedColumnsStandardSkillHelper> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {

        final AssociatedColumnsStandardSkillHelper item = items.get(position);
        // convertView is ignored. Every call inflates and binds a fresh row, so no watcher or tag
        // from an earlier position stays attached to the weight field.
        AssociatedColumnsStandardSkillConfigAdapter.ViewHolder holder = new ViewHolder();

        final View rowView = mInflater.inflate(
                R.layout.list_item_standard_skill_default, null);
        ButterKnife.bind(holder, rowView);

        rowView.setOnClickListener(viewOnClickListener);
        rowView.setLongClickable(false);
        // The watcher is added before the weight text is set further down, so that setText already
        // runs it.
        holder.etWeight.addTextChangedListener(new CustomTextWatcher(
                holder.etWeight));

        holder.etWeight.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});

        rowView.setTag(holder);
        // The watcher reads this tag to find the item to update, so the tag must be in place
        // before any text reaches the field.
        holder.etWeight.setTag(position);

        if (item != null) {

            holder.position = position;

            holder.description.setText(item.getColumnLabel());
            holder.description.setVisibility(View.VISIBLE);

            holder.viewColor.setBackgroundColor(color);

            // The checkbox listener gets the row's position from this tag.
            holder.cbSelected.setTag(position);
            // The checked state is set while no listener is attached yet, so filling the row does
            // not fire the caller's listener.
            holder.cbSelected.setChecked(item.isSelected());
            holder.cbSelected
                    .setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
            holder.cbSelected.setEnabled(!readOnly);
            Drawable cbBackgroundDr = holder.cbSelected.getBackground();
            if (cbBackgroundDr != null) {
                // mutate() gives this checkbox its own drawable state, so the multiply tint does
                // not spread to other views that share the same background drawable.
                cbBackgroundDr.mutate().setColorFilter(color,
                        PorterDuff.Mode.MULTIPLY);
            }

            // Because the watcher is already attached, this call runs afterTextChanged. That
            // stores the weight back in "0.##" form and appends a pair to changes. An empty weight
            // becomes "1" and adds no entry.
            holder.etWeight.setText(item.getColumnWeight());
            holder.etWeight.setEnabled(!readOnly);
            // The weight editor is shown only for selected columns.
            if (item.isSelected()) {
                holder.llEditWeigth.setVisibility(View.VISIBLE);
            } else {
                holder.llEditWeigth.setVisibility(View.GONE);
            }

            // This runs after the readOnly settings, so a disabled item stays locked even when
            // readOnly is false. It also removes the row's click listener and dims the frame to 60
            // percent opacity.
            if (item.isDisabled()) {
                holder.cbSelected.setEnabled(false);
                holder.etWeight.setEnabled(false);
                holder.description.setTextColor(context.getResources().getColor(R.color.additio_new_black));
                holder.etWeight.setTextColor(context.getResources().getColor(R.color.additio_new_black));
                holder.itemLayout.setAlpha(0.6f);
                rowView.setOnClickListener(null);
            }
        }

        return rowView;
    }

    public void setCheckBoxOnCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener) {
        this.checkBoxOnCheckedChangeListener = checkBoxOnCheckedChangeListener;
    }

    public void setViewOnClickListener(View.OnClickListener viewOnClickListener) {
        this.viewOnClickListener = viewOnClickListener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public static class ViewHolder {
        @BindView(R.id.list_item_frame_layout)
        FrameLayout itemLayout;
        @BindView(R.id.txt_description)
        TypefaceTextView description;
        @BindView(R.id.view_group_color)
        View viewColor;
        @BindView(R.id.cb_selected)
        CheckBox cbSelected;
        @BindView(R.id.ll_standard_skill_weigth)
        LinearLayout llEditWeigth;
        @BindView(R.id.et_standard_skill_weigth)
        EditText etWeight;

        public Integer position;
    }

    private class CustomTextWatcher implements TextWatcher {
        private final EditText view;

        public CustomTextWatcher(EditText view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void afterTextChanged(Editable e) {

            String s = e.toString();

            // The cast relies on getView having tagged the field with an Integer position.
            Integer position = (Integer) view.getTag();

            if (s.length() != 0) {
                if (view.getId() == R.id.et_standard_skill_weigth) {

                    try {
                        // Commas are accepted as decimal marks. "2,50" parses to 2.5 and "0.##"
                        // formats it as "2.5", with the default locale's separator, while "3"
                        // stays "3".
                        Double pesoDouble = Double.parseDouble(s.replace(",", "."));

                        DecimalFormat formatoNumerico = new DecimalFormat("0.##");

                        items.get(position).setWeight(formatoNumerico.format(pesoDouble));
                        // The pair holds the helper and its weight as getColumnWeight reports it
                        // right after the write.
                        Pair<AssociatedColumnsStandardSkillHelper, String> pair = new Pair<>(items.get(position), items.get(position).getColumnWeight());
                        changes.add(pair);

                    } catch (NumberFormatException ex) {
                        // Text that does not parse, such as a lone ".", falls back to weight "1".
                        // That fallback is recorded in changes just like a parsed value.
                        items.get(position).setWeight("1");
                        Pair<AssociatedColumnsStandardSkillHelper, String> pair = new Pair<>(items.get(position), items.get(position).getColumnWeight());
                        changes.add(pair);
                    }


                }
            } else {
                if (view.getId() == R.id.et_standard_skill_weigth) {
                    // Clearing the field sets the weight to "1", but unlike the branches above it
                    // adds nothing to changes, so undoChanges never sees it.
                    items.get(position).setWeight("1");
                }
            }

        }
    }

    /**
     * Writes each recorded weight back onto its helper. The list is kept afterwards, so a later
     * call replays the same entries plus any added since.
     */
    public void undoChanges() {
        // Walks changes newest first without modifying it, so each helper ends on its oldest weight.
        for (int i = changes.size() - 1; i >= 0; i--) {
            Pair<AssociatedColumnsStandardSkillHelper, String> pair = changes.get(i);
            pair.first.setWeight(pair.second);
        }
    }

    @Override
    public void scrollIdle(AbsListView view) {

    }

    @Override
    public void setScrollStatus(boolean status) {

    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
