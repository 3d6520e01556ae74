/*
 * Feeds a list view with skill rows of three kinds, chosen per position by the item's type:
 * selectable items, read-only previews and section headers. Each kind inflates its own layout,
 * binds a holder through ButterKnife and fills it from the item, using the adapter-wide color for
 * the color strip and the checkbox tint. The item list is also written back: a text watcher on
 * each item row's weight field parses what is typed and stores the formatted weight on the item at
 * the position tagged on that field. Checkbox and row click handling come from listeners the
 * caller sets before rows are drawn, and readOnly disables both checkbox and weight editing.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.helper.DecimalDigitsInputFilter;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class StandardSkillListAdapter extends AbstractListAdapter {

    /**
     * Set only by the four-argument constructor; the three-argument one leaves items editable.
     */
    private final boolean readOnly;
    /**
     * When true, the weight editor shows for selected items and previews; when false it is always
     * hidden.
     */
    private final boolean showWeight;
    private final LayoutInflater mInflater;
    /**
     * Held by reference, not copied, so weight edits from the text watcher change the caller's
     * list.
     */
    private final ArrayList<StandardSkillItem> items;

    private CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener;
    private View.OnClickListener viewOnClickListener;
    /**
     * Tints the color strip and checkbox background of every item and preview row; zero until
     * setColor is called.
     */
    private int color;

    // Constructor
    public StandardSkillListAdapter(final Context context, final ArrayList<StandardSkillItem> items, boolean showWeight) {
        super(context);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.showWeight = showWeight;
        this.readOnly = false;
    }

    public StandardSkillListAdapter(final Context context, final ArrayList<StandardSkillItem> items, boolean showWeight, boolean readOnly) {
        super(context);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.showWeight = showWeight;
        this.readOnly = readOnly;

    }

    @Override
    public ArrayList<StandardSkillItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns the item's id rather than the item itself, while getItemId returns the position.
     */
    @Override
    public Object getItem(int position) {
        return this.items.get(position).getId();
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
     * Picks a row builder by item type; a type outside the three constants leaves convertView as
     * given and returns it. Any exception while building is printed and the passed-in view is
     * returned, which may be null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StandardSkillItem item = this.items.get(position);
        View view = convertView;

        try {
            switch (item.getType()) {
                case StandardSkillItem.TYPE_ITEM:
                    convertView = getItemView(position, item);
                    break;
                case StandardSkillItem.TYPE_SECTION:
                    convertView = getItemSectionView(item);
                    break;
                case StandardSkillItem.TYPE_PREVEW:
                    convertView = getItemPreviewView(item);
                    break;

            }

            view = convertView;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Inflates the default item layout, wires the row click listener and a weight text watcher,
     * then fills description, checkbox and weight from the item.
     */
    private View getItemView(int position, StandardSkillItem item) {

        View view = null;
        // shows items
        ViewHolder holder;
        if (view == null
                || view.getTag() == null) {
            view = mInflater.inflate(R.layout.list_item_standard_skill_default,
                    null);
            holder = new ViewHolder();
            ButterKnife.bind(holder, view);

            // set listeners
            view.setOnClickListener(viewOnClickListener);
            view.setLongClickable(false);

            holder.etWeight.addTextChangedListener(new CustomTextWatcher(holder.etWeight));
            holder.etWeight.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Must come before setText below, because setText fires the weight watcher, which reads
        // this tag as the list position; e.g. with tag 3, text "2,5" stores "2.5" on item 3.
        holder.etWeight.setTag(position);

        if (item != null) {

            holder.setId(item.getId());
            holder.position = position;

            //Set description text
            SpannableString spanString = new SpannableString(String.format("%s %s", item.getTitle(), item.getDescription() != null? item.getDescription() : ""));
            spanString.setSpan(new ForegroundColorSpan(item.getColor() != null? item.getColor() : Color.BLACK), 0, item.getTitle().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.description.setText(spanString);
            holder.description.setVisibility(View.VISIBLE);
            holder.viewColor.setBackgroundColor(color);

            holder.cbSelected.setTag(item.getId());
            // The item's selected flag must be non-null here, since setChecked takes a primitive
            // boolean.
            holder.cbSelected.setChecked(item.getSelected());
            // The listener is attached after setChecked, so restoring the saved state does not
            // fire it; the checkbox tag carries the item id for the listener to read.
            holder.cbSelected.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
            holder.cbSelected.setEnabled(!readOnly);

            Drawable drawable = holder.cbSelected.getBackground();
            // mutate gives this checkbox its own drawable state, so the tint does not spread to
            // other views sharing the same drawable.
            if(drawable != null)
                drawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            String weight = item.getWeight() != null ? item.getWeight() : StandardSkillItem.DEFAULT_WEIGHT;
            holder.etWeight.setText(weight);
            if(!readOnly){
                holder.etWeight.setEnabled(true);
            } else{
                holder.etWeight.setEnabled(false);
            }

            // The weight editor is shown only for selected items, and only when weights are
            // enabled.
            if(showWeight && item.getSelected()){
                holder.llEditWeigth.setVisibility(View.VISIBLE);
            }else{
                holder.llEditWeigth.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Builds a preview row with the same description, color and weight display as an item, but the
     * checkbox and weight field are disabled and no click or text listeners are attached, so
     * nothing here writes back to the list.
     */
    private View getItemPreviewView(StandardSkillItem item) {

        View view = null;
        // shows items
        ViewHolderPreview holderPreview;
        if (view == null
                || view.getTag() == null) {
            view = mInflater.inflate(
                    R.layout.list_item_standard_skill_preview,
                    null);
            holderPreview = new ViewHolderPreview();
            ButterKnife.bind(holderPreview, view);

            // set listeners
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);

            holderPreview.etWeight.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});

            view.setTag(holderPreview);
        } else {
            holderPreview = (ViewHolderPreview) view.getTag();
        }

        if (item != null) {

            //Set description text
            SpannableString spanString = new SpannableString(String.format("%s %s", item.getTitle(), item.getDescription() != null? item.getDescription() : ""));
            spanString.setSpan(new ForegroundColorSpan(item.getColor() != null? item.getColor() : Color.BLACK), 0, item.getTitle().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holderPreview.description.setText(spanString);
            holderPreview.description.setVisibility(View.VISIBLE);

            holderPreview.viewColor.setBackgroundColor(color);
            holderPreview.cbSelected.setChecked(item.getSelected());
            holderPreview.cbSelected.setEnabled(false);

            Drawable drawable = holderPreview.cbSelected.getBackground();
            if(drawable != null)
                drawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            String weight = item.getWeight() != null ? item.getWeight() : StandardSkillItem.DEFAULT_WEIGHT;
            holderPreview.etWeight.setText(weight);
            holderPreview.etWeight.setEnabled(false);

            if(showWeight && item.getSelected()){
                holderPreview.llEditWeigth.setVisibility(View.VISIBLE);
            }else{
                holderPreview.llEditWeigth.setVisibility(View.GONE);
            }

        }

        return view;
    }

    /**
     * Builds a section header that shows only the item's title, with clicks and long clicks
     * removed.
     */
    private View getItemSectionView(StandardSkillItem item) {

        View view = null;
        // shows items
        ViewHolderSection holderSection;
        if (view == null
                || view.getTag() == null) {
            view = mInflater.inflate(
                    R.layout.list_item_standard_skill_section,
                    null);
            holderSection = new ViewHolderSection();
            ButterKnife.bind(holderSection, view);

            // set listeners
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);

            view.setTag(holderSection);
        } else {
            holderSection = (ViewHolderSection) view.getTag();
        }

        if (item != null) {

            String title = item.getTitle();
            holderSection.title.setText(title);
        }

        return view;
    }


    /**
     * Must be set before rows are built; each item row's checkbox gets the listener that is
     * current when the row is made.
     */
    public void setCheckBoxOnCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener) {
        this.checkBoxOnCheckedChangeListener = checkBoxOnCheckedChangeListener;
    }

    public void setViewOnClickListener(
            View.OnClickListener viewOnClickListener) {
        this.viewOnClickListener = viewOnClickListener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Both scroll callbacks are empty, so scrolling does not affect how rows are built.
     */
    @Override
    public void setScrollStatus(boolean idle) {

    }

    @Override
    public void scrollIdle(AbsListView abslistview) {

    }

    /**
     * Holder for the default item row; its five view fields are filled by ViewHolder_ViewBinding,
     * while id and position are set by getItemView.
     */
    public static class ViewHolder {
        public Integer position;
        @BindView(R.id.txt_description)
        TypefaceTextView description;
        @BindView(R.id.view_group_color)
        View viewColor;
        @BindView(R.id.cb_selected)
        CheckBox cbSelected;
        @BindView(R.id.et_standard_skill_weigth)
        EditText etWeight;
        @BindView(R.id.ll_standard_skill_weigth)
        LinearLayout llEditWeigth;

        Long id;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }

    public static class ViewHolderPreview {
        @BindView(R.id.txt_description)
        TypefaceTextView description;
        @BindView(R.id.view_group_color)
        View viewColor;
        @BindView(R.id.cb_selected)
        CheckBox cbSelected;
        @BindView(R.id.et_standard_skill_weigth)
        EditText etWeight;
        @BindView(R.id.ll_standard_skill_weigth)
        LinearLayout llEditWeigth;
    }

    public static class ViewHolderSection {
        @BindView(R.id.txt_title)
        TypefaceTextView title;
    }

    /**
     * Writes typed weights back into the adapter's list. The field's tag gives the list position;
     * non-empty text is parsed with a comma as decimal point and reformatted to at most two
     * decimals, while empty or unparseable text stores the default weight "1".
     */
    private class CustomTextWatcher implements TextWatcher {

        private final EditText mView;

        public CustomTextWatcher(EditText view) {
            mView = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {

            String weight = s.toString();
            Integer position = (Integer) mView.getTag();

            if (weight.length() != 0) {
                // Checks the id of the bound field, so only the weight EditText writes back.
                if (mView.getId() == R.id.et_standard_skill_weigth)
                    try{
                        Double d = Double.parseDouble(weight.replace(",","."));

                        // "0.##" drops trailing zeros and keeps at most two decimals, e.g. 3.10
                        // becomes "3.1" and 3.456 becomes "3.46"; setWeight then normalizes the
                        // text again.
                        DecimalFormat format = new DecimalFormat("0.##");
                        String result = format.format(d);
                        items.get(position).setWeight(result);
                    }catch(NumberFormatException n){
                        items.get(position).setWeight(StandardSkillItem.DEFAULT_WEIGHT);
                    }
            } else {
                if (mView.getId() == R.id.et_standard_skill_weigth)
                    items.get(position).setWeight(StandardSkillItem.DEFAULT_WEIGHT);
            }

        }
    }
}
