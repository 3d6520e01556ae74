package com.melsavik.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.ValueRangeListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.model.ValueRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Page that edits a list of value ranges: each range maps the numbers between two bounds to a text
 * (type 0) or an icon (type 1). It works on copies of the ranges passed in; the hosting dialog reads
 * the edited list with getValueRangeList and forwards the results of the value, text and icon
 * pickers (opened by the row views) to the update methods.
 *
 * The mode tells who hosts it: a column's value range dialog (MODE_COLUMN_CONFIG) also offers to
 * load the ranges of a stored conditional value, the conditional value editor
 * (MODE_CONDITIONAL_VALUE) does not. The restriction comes from the column's mark type: 0 allows
 * both kinds of range, 1 only icon ranges and 3 none.
 */
public class ValueRangeDlgPager extends AdditioFragment {

    public static final int MODE_COLUMN_CONFIG = 0;
    public static final int MODE_CONDITIONAL_VALUE = 1;

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_ICON = 1;

    private static final String TAG_VALUE_RANGE_LIST = "ValueRangeList";
    private static final String TAG_COLOR = "color";
    private static final String TAG_MODE = "mode";
    private static final String TAG_RESTRICTION = "valueRangeRestriction";

    private Context context;
    private View rootView;
    private SwipeListView lvValueRanges;
    private ValueRangeListAdapter valueRangeListAdapter;

    private ArrayList<ValueRange> mValueRangeList;
    /**
     * Copies of the ranges as they were loaded; hasChanges compares against them.
     */
    private ArrayList<ValueRange> mOriginalValueRangeList;
    private Integer color;
    private int mode = MODE_COLUMN_CONFIG;
    private int valueRangeRestriction = 0;
    private Boolean editMode = false;

    public ValueRangeDlgPager() {
    }

    public static ValueRangeDlgPager newInstance(List<ValueRange> valueRangeList, Integer color, int mode, int valueRangeRestriction) {
        ValueRangeDlgPager fragment = new ValueRangeDlgPager();
        Bundle args = new Bundle();
        // Copied into an ArrayList so the bundle can hold it as Serializable.
        args.putSerializable(TAG_VALUE_RANGE_LIST, new ArrayList<>(valueRangeList != null ? valueRangeList : new ArrayList<ValueRange>()));
        if (color != null) {
            args.putInt(TAG_COLOR, color);
        }
        args.putInt(TAG_MODE, mode);
        args.putInt(TAG_RESTRICTION, valueRangeRestriction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
    }

    /**
     * Reads the arguments once. The list is built from copies that keep the id, so stored ranges
     * are updated on save and the entities cached by the session are not touched while editing.
     * Ranges of a kind the restriction does not allow are left out.
     */
    private void loadArguments() {
        if (mValueRangeList != null) {
            return;
        }

        mValueRangeList = new ArrayList<>();
        mOriginalValueRangeList = new ArrayList<>();

        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt(TAG_MODE, MODE_COLUMN_CONFIG);
            valueRangeRestriction = args.getInt(TAG_RESTRICTION, 0);
            if (args.containsKey(TAG_COLOR)) {
                color = args.getInt(TAG_COLOR);
            }
            if (args.containsKey(TAG_VALUE_RANGE_LIST)) {
                ArrayList<ValueRange> valueRanges = (ArrayList<ValueRange>) args.getSerializable(TAG_VALUE_RANGE_LIST);
                if (valueRanges != null) {
                    for (ValueRange valueRange : valueRanges) {
                        if (isAllowed(valueRange)) {
                            mValueRangeList.add(new ValueRange(valueRange));
                            mOriginalValueRangeList.add(new ValueRange(valueRange));
                        }
                    }
                }
            }
        }
    }

    private boolean isAllowed(ValueRange valueRange) {
        switch (valueRangeRestriction) {
            case 3:
                return false;
            case 1:
                return valueRange.getType() != null && valueRange.getType() == TYPE_ICON;
            default:
                return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();
        if (color == null) {
            color = getResources().getColor(R.color.additio_red);
        }

        rootView = inflater.inflate(R.layout.dlgfragment_value_range_pager, container, false);

        lvValueRanges = (SwipeListView) rootView.findViewById(R.id.lv_value_ranges);

        ImageView ivEditRanges = (ImageView) rootView.findViewById(R.id.iv_edit_ranges);
        ivEditRanges.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        ivEditRanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit mode gates deletion, as in the colour range editor.
                editMode = !editMode;
                lvValueRanges.swipeAllItems();
            }
        });

        View footerView = inflater.inflate(R.layout.list_item_marktype_footer, null, false);
        lvValueRanges.addFooterView(footerView);
        ImageView ivAdd = (ImageView) footerView.findViewById(R.id.iv_add_marktype);
        ivAdd.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                onAddValueRange(v);
            }
        });

        int[] titleIds = {R.id.tv_from_value_title, R.id.tv_from_included_title, R.id.tv_to_value_title,
                R.id.tv_to_included_title, R.id.tv_text_title};
        for (int titleId : titleIds) {
            ((TypefaceTextView) rootView.findViewById(titleId)).setTextColor(color);
        }

        TypefaceTextView txtLoadConditionalValue = (TypefaceTextView) rootView.findViewById(R.id.txt_load_conditional_value);
        txtLoadConditionalValue.setTextColor(color);
        // Only the column's dialog hosts the list of stored conditional values.
        if (mode == MODE_COLUMN_CONFIG && valueRangeRestriction != 3) {
            txtLoadConditionalValue.setVisibility(View.VISIBLE);
            txtLoadConditionalValue.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    if (getParentFragment() instanceof ValueRangeDlgFragment) {
                        ((ValueRangeDlgFragment) getParentFragment()).changePagerPage(1);
                    }
                }
            });
        } else {
            txtLoadConditionalValue.setVisibility(View.GONE);
        }

        TypefaceTextView txtNotAllowed = (TypefaceTextView) rootView.findViewById(R.id.txt_value_ranges_not_allowed);
        txtNotAllowed.setVisibility(valueRangeRestriction == 3 ? View.VISIBLE : View.GONE);
        footerView.setVisibility(valueRangeRestriction == 3 ? View.GONE : View.VISIBLE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Built once, so a recreated view keeps the ranges already edited.
        if (valueRangeListAdapter == null) {
            valueRangeListAdapter = new ValueRangeListAdapter(context, mValueRangeList, R.layout.list_item_value_range, new ValueRangeListAdapter.ISwipeActions() {
                @Override
                public void onDeletedItem(int position) {
                    if (editMode && position < mValueRangeList.size()) {
                        mValueRangeList.remove(position);
                        lvValueRanges.closeAllItems();
                        editMode = false;
                        valueRangeListAdapter.notifyDataSetChanged();
                    }
                }
            });
            valueRangeListAdapter.setColor(color);
        }
        // The row pickers send their results to the hosting dialog, which forwards them here.
        if (getParentFragment() instanceof DialogFragment) {
            valueRangeListAdapter.setDialogFragment((DialogFragment) getParentFragment());
        }
        lvValueRanges.setAdapter(valueRangeListAdapter);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Offers the kinds of range the restriction allows: only icons for restriction 1, text or icon
     * otherwise.
     */
    private void onAddValueRange(View anchor) {
        if (valueRangeRestriction == 3) {
            return;
        }
        if (valueRangeRestriction == 1) {
            addValueRange(TYPE_ICON);
            return;
        }

        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.getMenu().add(0, TYPE_TEXT, 0, getString(R.string.valueRange_add_text));
        popupMenu.getMenu().add(0, TYPE_ICON, 1, getString(R.string.valueRange_add_icon));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                addValueRange(item.getItemId());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * A new range starts where the last one ends, includes its lower bound and excludes its upper
     * bound. For example after [0, 5) the new range is [5, 5).
     */
    private void addValueRange(int type) {
        ValueRange valueRange = new ValueRange();
        Double start = 0d;
        if (!mValueRangeList.isEmpty() && mValueRangeList.get(mValueRangeList.size() - 1).getToValue() != null) {
            start = mValueRangeList.get(mValueRangeList.size() - 1).getToValue();
        }
        valueRange.setFromValue(start);
        valueRange.setToValue(start);
        valueRange.setFromIncluded(true);
        valueRange.setToIncluded(false);
        valueRange.setType(type);
        valueRange.setText("");
        valueRange.setPosition(mValueRangeList.size());
        mValueRangeList.add(valueRange);

        editMode = false;
        lvValueRanges.closeAllItems();
        valueRangeListAdapter.notifyDataSetChanged();
        lvValueRanges.post(new Runnable() {
            @Override
            public void run() {
                lvValueRanges.setSelection(mValueRangeList.size());
            }
        });
    }

    public ArrayList<ValueRange> getValueRangeList() {
        loadArguments();
        return mValueRangeList;
    }

    /**
     * Replaces the edited ranges with the given ones (for example the ranges of a conditional
     * value), keeping only the kinds the restriction allows. The replaced stored ranges are
     * removed when the list is saved.
     */
    public void setValueRangeList(List<ValueRange> valueRanges) {
        loadArguments();
        mValueRangeList.clear();
        for (ValueRange valueRange : valueRanges) {
            if (isAllowed(valueRange)) {
                valueRange.setPosition(mValueRangeList.size());
                mValueRangeList.add(valueRange);
            }
        }
        notifyChanged();
    }

    public void updateValueRangeText(String text, Integer position) {
        if (position != null && position >= 0 && position < mValueRangeList.size()) {
            mValueRangeList.get(position).setText(text);
            notifyChanged();
        }
    }

    public void updateValueRangeFromValue(Double value, Integer position) {
        if (position != null && position >= 0 && position < mValueRangeList.size()) {
            mValueRangeList.get(position).setFromValue(value);
            notifyChanged();
        }
    }

    public void updateValueRangeToValue(Double value, Integer position) {
        if (position != null && position >= 0 && position < mValueRangeList.size()) {
            mValueRangeList.get(position).setToValue(value);
            notifyChanged();
        }
    }

    private void notifyChanged() {
        if (valueRangeListAdapter != null) {
            valueRangeListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True when a range was added, removed or any of its bounds, inclusion flags, text or type
     * differs from the loaded one at the same position.
     */
    public Boolean hasChanges() {
        loadArguments();
        if (mValueRangeList.size() != mOriginalValueRangeList.size()) {
            return true;
        }
        for (int i = 0; i < mValueRangeList.size(); i++) {
            ValueRange current = mValueRangeList.get(i);
            ValueRange original = mOriginalValueRangeList.get(i);
            if (!same(current.getId(), original.getId())
                    || !same(current.getFromValue(), original.getFromValue())
                    || !same(current.getToValue(), original.getToValue())
                    || !same(current.getFromIncluded(), original.getFromIncluded())
                    || !same(current.getToIncluded(), original.getToIncluded())
                    || !same(current.getText(), original.getText())
                    || !same(current.getType(), original.getType())) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Every range needs both bounds with the lower one not above the upper one, and no two ranges
     * may share a value. Touching ranges are fine when the shared bound is included in only one of
     * them: [0, 5) and [5, 10] pass, [0, 5] and [5, 10] do not. An empty list is valid.
     */
    public boolean isValueRangeListValid() {
        loadArguments();
        for (ValueRange valueRange : mValueRangeList) {
            if (!valueRange.isValid()) {
                return false;
            }
        }

        List<ValueRange> sorted = new ArrayList<>(mValueRangeList);
        Collections.sort(sorted, new Comparator<ValueRange>() {
            @Override
            public int compare(ValueRange first, ValueRange second) {
                return first.getFromValue().compareTo(second.getFromValue());
            }
        });

        for (int i = 1; i < sorted.size(); i++) {
            ValueRange previous = sorted.get(i - 1);
            ValueRange next = sorted.get(i);
            if (next.getFromValue() < previous.getToValue()) {
                return false;
            }
            if (next.getFromValue().equals(previous.getToValue())
                    && Boolean.TRUE.equals(previous.getToIncluded()) && Boolean.TRUE.equals(next.getFromIncluded())) {
                return false;
            }
        }
        return true;
    }
}
