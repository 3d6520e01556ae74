/*
 * Shows an editable list of skills, each row with a selection checkbox and a weighing field that
 * appears only for selected skills. getView inflates a row, binds its views through ButterKnife
 * into a ViewHolder, and fills it from the StandardSkillWeighingItem at that position. Typing into
 * the weighing field writes the parsed number straight back into the shared items list through
 * CustomTextWatcher, then runs the callback set by setOnTextChangeCallback. Callers must set the
 * listeners and the color before the list is drawn, because each bind reads the current field
 * values.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.ExtendedEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.helper.DecimalDigitsInputFilter;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class StandardSkillWeighingAdapter extends AbstractListAdapter {

    private final LayoutInflater mInflater;

    private final ArrayList<StandardSkillWeighingItem> items;

    private View.OnClickListener viewOnClickListener;
    private CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener;
    private Runnable callbackTextChange;
    private int color;
    /**
     * Formats stored weighings for display in the edit field.
     */
    private final DecimalFormat mDecimalFormat;

    public StandardSkillWeighingAdapter(Context context, ArrayList<StandardSkillWeighingItem> items) {
        super(context);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;

        // The pattern allows at most two decimals and drops trailing zeros, so 3.0 shows as "3"
        // and 2.5 as "2.5". This matches the two-decimal input filter.
        mDecimalFormat = new DecimalFormat("0.##");
    }

    @Override
    public void setScrollStatus(boolean scrollStatus) {

    }

    @Override
    public void scrollIdle(AbsListView view) {

    }

    @Override
    public ArrayList<StandardSkillWeighingItem> getItems() {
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
        // Returns the skill id rather than the item object. getItemId returns the row position
        // instead.
        return items.get(position).getId();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StandardSkillWeighingItem curItemSection = items.get(position);
        return getItemView(position, curItemSection);
    }

    /**
     * Builds a row by inflating the weighing layout and binding it on first use. It installs the
     * input filter, click listener and tag once. It then rebinds text, checkbox, weighing and
     * visibility from the given item on every call.
     */
    private View getItemView(int position, StandardSkillWeighingItem standardSkillWeighingItem) {
        ViewHolder viewHolder;
        View view = mInflater.inflate(R.layout.list_item_standard_skill_weighing, null);
        if (view == null || view.getTag() == null) {
            viewHolder = new ViewHolder();
            ButterKnife.bind(viewHolder, view);

            // Set an InputFilter to accept only two decimal places
            viewHolder.etWeighing.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});

            view.setOnClickListener(viewOnClickListener);
            view.setLongClickable(false);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The position on the EditText tag is how CustomTextWatcher finds which list entry to
        // update.
        viewHolder.etWeighing.setTag(position);
        if (standardSkillWeighingItem != null) {
            viewHolder.id = standardSkillWeighingItem.getId();
            viewHolder.position = position;

            String description = standardSkillWeighingItem.getDescription();
            // With title "A1" and description "Read", the text becomes "A1 Read". A null
            // description leaves "A1 ".
            String stringDescription = String.format("%s %s", standardSkillWeighingItem.getTitle(), standardSkillWeighingItem.getDescription() != null ? standardSkillWeighingItem.getDescription() : "");
            SpannableString ss = new SpannableString(stringDescription);
            int color = standardSkillWeighingItem.getColor() != null ? standardSkillWeighingItem.getColor() : Color.BLACK;
            // The span covers the title plus the following space, so only the title is drawn in
            // the item's color. It falls back to black when the item has no color.
            ss.setSpan(new ForegroundColorSpan(color), 0, standardSkillWeighingItem.getTitle().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            viewHolder.description.setText(ss);
            viewHolder.description.setVisibility(View.VISIBLE);
            // The color strip and checkbox tint use the adapter-wide color from setColor, not the
            // per-item color used for the title.
            viewHolder.viewColor.setBackgroundColor(this.color);
            viewHolder.cbSelected.setTag(standardSkillWeighingItem.getId());
            viewHolder.cbSelected.setChecked(standardSkillWeighingItem.getSelected());
            viewHolder.cbSelected.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);

            // Fix checkbox unchecked color
            Drawable checkBoxDrawable = viewHolder.cbSelected.getBackground();
            if (checkBoxDrawable != null) {
                checkBoxDrawable.mutate().setColorFilter(this.color, PorterDuff.Mode.MULTIPLY);
            }

            viewHolder.etWeighing.clearTextChangedListeners();
            // The text is set before the new watcher is attached, so filling the field here does
            // not write the value back into the item or fire the callback.
            viewHolder.etWeighing.setText(standardSkillWeighingItem.getWeighing() != null ? mDecimalFormat.format(standardSkillWeighingItem.getWeighing()) : "");

            // Each bind creates a new watcher tied to this EditText and the current callback.
            CustomTextWatcher customTextWatcher = new CustomTextWatcher(viewHolder.etWeighing, callbackTextChange);
            viewHolder.etWeighing.addTextChangedListener(customTextWatcher);

            // The weighing editor is shown only for selected skills. Its visibility is reset on
            // every bind.
            if (standardSkillWeighingItem.getSelected()) {
                viewHolder.llEditWeighing.setVisibility(View.VISIBLE);
            } else {
                viewHolder.llEditWeighing.setVisibility(View.GONE);
            }
        }
        return view;
    }

    public void setOnTextChangeCallback(Runnable callback) {
        this.callbackTextChange = callback;
    }

    public void setCheckBoxOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener) {
        this.checkBoxOnCheckedChangeListener = checkBoxOnCheckedChangeListener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public static class ViewHolder {

        @BindView(R.id.txt_description)
        TypefaceTextView description;
        @BindView(R.id.view_group_color)
        View viewColor;
        @BindView(R.id.cb_selected)
        CheckBox cbSelected;
        @BindView(R.id.ll_standard_skill_weighing)
        LinearLayout llEditWeighing;
        @BindView(R.id.et_standard_skill_weighing)
        ExtendedEditText etWeighing;
        Long id;
        public Integer position;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }




    }

    /**
     * Keeps the items list in step with the weighing EditText it was created for, so the typed
     * value survives rebinding.
     */
    private class CustomTextWatcher implements TextWatcher {

        private final EditText view;
        private final Runnable callbackTextChange;

        public CustomTextWatcher(EditText view, Runnable onTextChangeCallback) {
            this.view = view;
            this.callbackTextChange = onTextChangeCallback;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // Reads the row position at the time of the change, which is the value set during the
            // latest bind.
            Integer position = (Integer) view.getTag();
            // Non-empty text is parsed, so "1.5" stores 1.5. Either branch runs the callback after
            // storing.
            if (text.length() != 0) {
                if (view.getId() == R.id.et_standard_skill_weighing) {
                    items.get(position).setWeighing(StandardSkillWeighingItem.parseWeighing(text));
                    if (this.callbackTextChange != null) {
                        this.callbackTextChange.run();
                    }
                }
            } else {
                if (view.getId() == R.id.et_standard_skill_weighing) {
                    // Clearing the field stores the default weighing (0) rather than null, because
                    // parseWeighing(null) returns DEFAULT_WEIGHING.
                    items.get(position).setWeighing(StandardSkillWeighingItem.parseWeighing(null));
                    if (this.callbackTextChange != null) {
                        this.callbackTextChange.run();
                    }
                }
            }
        }
    }
}
