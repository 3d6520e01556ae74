/*
 * A page inside a FormulaFxDlgFragment dialog that shows and edits the column configs a function
 * formula is built from. On creation it parses the parent's current formula into list items and
 * builds a swipeable list, with a footer that shows the percentage total in the weighted-average
 * modes. Items come back from the parent through addColumnConfig or addAllColumnsConfig. Deletion
 * works only after the edit icon turns on edit mode. getFunctionFormula rebuilds the formula from
 * the list and the avoid-whites checkbox, and hasChanges compares that result with the parent's
 * original formula. The adapter exists only after onActivityCreated, so update() must not run
 * before then.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.ColumnConfigFxListAdapter;
import com.melsavik.adapter.ColumnConfigFxListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.BaseSwipeListViewListener;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.ColumnConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FormulaFxDlgPagerColumnConfigs extends AdditioFragment {

    @BindView(R.id.layout_top)
    LinearLayout layoutTop;
	
    @BindView(R.id.iv_add)
    ImageView btnAddColumnConfigs;
	
	/**
	 * Alias of this, used as the ButterKnife bind target.
	 */
	private final FormulaFxDlgPagerColumnConfigs self = this;

    private View mRootView;

    private SwipeListView mColumnConfigListView;
    /**
     * Backing list that the adapter displays and the add button hands to the parent. Items are
     * changed in place, so percentage edits show on the next refresh.
     */
    private ArrayList<ColumnConfigFxListItem> mColumnConfigFxList;
    private ColumnConfigFxListAdapter mColumnConfigFxListAdapter;

    private View mListFooterView;
    private Context mContext;

    private RelativeLayout mRlAvoidWhites;
    private CheckBox mCbAvoidWhites;

    private Fragment mParentFragment;

    private TypefaceTextView txtNoColumnsSelected;

    private TypefaceTextView tvTotalAsPercentValue;
    /**
     * While false, the weighted modes spread 100 evenly across all items on every add or delete.
     * It starts true in edit mode so the stored percentages are kept, and becomes true once the
     * user enters a percentage.
     */
    private Boolean mAsPercentHumanModified;
    /**
     * Prints at most two decimals, so 33.333 gives "33.33" and 100.0 gives "100".
     */
    private DecimalFormat mDecimalFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mColumnConfigFxList = new ArrayList<>();
        mAsPercentHumanModified = ((FormulaFxDlgFragment) getParentFragment()).getMode() == FormulaFxDlgFragment.FX_MODE_EDIT;
        mDecimalFormat = new DecimalFormat("0.##");
    }

    /**
     * Toggled by the edit icon. The delete listener does nothing unless this is true.
     */
    private Boolean editMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity().getApplicationContext();

        mRootView = inflater.inflate(R.layout.pager_formula_fx_columns, container, false);
        ButterKnife.bind(self, mRootView);
		
        // Phones stack the top section vertically and tablets lay it out horizontally.
        if(!((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            layoutTop.setOrientation(LinearLayout.VERTICAL);
        }
        else {
            layoutTop.setOrientation(LinearLayout.HORIZONTAL);
        }


        txtNoColumnsSelected = (TypefaceTextView) mRootView.findViewById(R.id.txt_no_columns_selected);

        mColumnConfigListView = (SwipeListView) mRootView.findViewById(R.id.lv_columns);

        ImageView ivEditColumns = (ImageView) mRootView.findViewById(R.id.iv_edit_columns);
        mParentFragment = getParentFragment();
        // Falls back to red when there is no parent fragment
        int color = (mParentFragment != null)
                ? ((FormulaFxDlgFragment) mParentFragment).getGroup().getRGBColor()
                : getResources().getColor(R.color.additio_red);
        // MULTIPLY tints the icon with the group colour.
        ivEditColumns.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ivEditColumns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips edit mode and swipes every row to show or hide its delete control.
                editMode = !editMode;
                mColumnConfigListView.swipeAllItems();
            }
        });

        LayoutInflater mInflater;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is added here, before onActivityCreated sets the adapter.
        mListFooterView = mInflater.inflate(R.layout.list_item_fx_footer, null, false);
        tvTotalAsPercentValue = (TypefaceTextView) mListFooterView.findViewById(R.id.tv_total_as_percent_value);
        mColumnConfigListView.addFooterView(mListFooterView);
        mParentFragment = getParentFragment();

        // load column configs list
        String formula = ((FormulaFxDlgFragment) mParentFragment).getFormula();
        // An empty formula leaves the list empty and the "no columns" text in its layout state.
        if (!formula.isEmpty()) {

            this.splitFormula(formula);
            txtNoColumnsSelected.setVisibility(mColumnConfigFxList.size() > 0 ? View.GONE : View.VISIBLE);
        }


        btnAddColumnConfigs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Closes open swipes and leaves edit mode before the pager moves to page 1,
                // handing over the current list.
                mColumnConfigListView.closeAllItems();
                editMode = false;

                mColumnConfigFxListAdapter.notifyDataSetChanged();

                // change visible fragment to columns
                ((FormulaFxDlgFragment) getParentFragment())
                        .changePagerPage(1, mColumnConfigFxList);
            }
        });

        mRlAvoidWhites = (RelativeLayout) mRootView.findViewById(R.id.rl_avoid_whites);
        mCbAvoidWhites = (CheckBox) mRootView.findViewById(R.id.chck_avoid_whites);

        // The avoid-whites checkbox applies only to the four average modes. It starts checked when
        // the mode is one of the avoid-whites variants.
        if (((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_AVERAGE
                || ((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_AVERAGE_AVOID_WHITES
                || ((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE
                || ((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE_AVOID_WHITES) {

            // mutate() keeps the tint from reaching other views that share the same background
            // drawable.
            mCbAvoidWhites.getBackground().mutate().setColorFilter(
                    ((FormulaFxDlgFragment) mParentFragment).getGroup().getRGBColor(),
                    PorterDuff.Mode.MULTIPLY);
            mCbAvoidWhites.setChecked(((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_AVERAGE_AVOID_WHITES ||
					((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE_AVOID_WHITES);
        } else {
            // INVISIBLE rather than GONE keeps the row's space in the layout.
            mRlAvoidWhites.setVisibility(View.INVISIBLE);
        }


        initializeViews();


        return mRootView;
    }

	/**
	 * For a calculated column whose virtual mark type is category weighted average, hides the top
	 * section and the add button, so no columns can be added.
	 */
	private void initializeViews()
	{
		mParentFragment = getParentFragment();
		ColumnConfig cc = ((FormulaFxDlgFragment) mParentFragment).getColumnConfig();

		if(cc.isCalculated())
		{
			if(cc.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_WEIGHTED_AVERAGE)
			{
				layoutTop.setVisibility(View.GONE);
				btnAddColumnConfigs.setVisibility(View.GONE);
			}
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The adapter is built only once. If this runs again, the existing adapter and list are
        // reused.
        if (mColumnConfigFxListAdapter == null) {

            mColumnConfigFxListAdapter = new ColumnConfigFxListAdapter(
                    mContext, mColumnConfigFxList, R.layout.list_item_fx_column_config);
            mColumnConfigFxListAdapter.setFxMode(((FormulaFxDlgFragment) getParentFragment())
                    .getFxMode());
            mColumnConfigFxListAdapter.setParentFragment(this);
            mColumnConfigFxListAdapter.setDeleteButtonVisible(true);
            mColumnConfigFxListAdapter.setDeleteOnClickListener(mDeleteOnClickListener);
            mColumnConfigFxListAdapter.setAsPercentVisible(true);

            mColumnConfigListView.setAdapter(mColumnConfigFxListAdapter);

            // Click handlers for list view elements
            mColumnConfigListView.setOnItemClickListener(lvColumnConfigsOnItemClickListener);

            // This is the first update() call, made once the adapter exists, so the parsed
            // formula's footer total appears.
            update();
        }

        // The swipe listener is set again on every call. Its callbacks only log events.
        mColumnConfigListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));
            }

            @Override
            public void onStartClose(int position, boolean right) {
                Log.d("swipe", String.format("onStartClose %d", position));
            }

            @Override
            public void onClickFrontView(int position) {
                Log.d("swipe", String.format("onClickFrontView %d", position));
            }

            @Override
            public void onClickBackView(int position) {
                Log.d("swipe", String.format("onClickBackView %d", position));
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {

            }

        });

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to request code 63 with RESULT_OK and with both "numericValue" and
        // "position" present.
        if (requestCode == 63 && Activity.RESULT_OK == resultCode && data != null
                && data.getExtras() != null && data.getExtras().containsKey("numericValue")
                && data.getExtras().containsKey("position")) {

            Double asPercent;

            // From now on, adds and deletes keep the hand-entered percentages.
            mAsPercentHumanModified = true;

            // If a "nothing" extra is present, the percentage is 0 whatever numericValue holds.
            asPercent = data.getExtras().containsKey("nothing") ? 0d : data.getExtras().getDouble("numericValue");

            // The position is an index into mColumnConfigFxList.
            Integer position =  (Integer) data.getExtras().get("position");

            ColumnConfigFxListItem cc = mColumnConfigFxList.get(position);
            cc.setAsPercent(asPercent);
            update();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scrolls the list to the last valid one
     */
    private void scrollListViewToBottom() {

        // Posting runs the selection after the list has laid out the rows just added.
        mColumnConfigListView.post(new Runnable() {
            @Override
            public void run() {
                // The adapter's count does not include the footer, so with 3 items this selects
                // index 2.
                mColumnConfigListView.setSelection(mColumnConfigFxListAdapter.getCount() - 1);
            }
        });

    }

    /**
     * Gets the users column configs list
     *
     * @return column configs list
     */
    public ArrayList<ColumnConfigFxListItem> getColumnConfigFxList() {
        return mColumnConfigFxList;
    }

    /**
     * Adds a user column config to the list
     *
     * @param cc column config
     */
    public void addColumnConfig(ColumnConfigFxListItem cc) {
        mColumnConfigFxList.add(cc);

        // When percentages were not set by hand, a weighted mode spreads 100 evenly. With 3 items,
        // each gets 33.33 and the footer shows "100 ".
        if (!mAsPercentHumanModified && (((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE
                || ((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE_AVOID_WHITES)) {
            Double newValue = 100d / mColumnConfigFxList.size();
            for (ColumnConfigFxListItem column : mColumnConfigFxList) {
                column.setAsPercent(newValue);
            }
        } else {
            // Otherwise only the new item starts at 0 and the other items keep their values.
            cc.setAsPercent(0.0);
        }

        update();

        scrollListViewToBottom();
    }

    public void addAllColumnsConfig(ArrayList<ColumnConfigFxListItem> columns) {
        // Items are re-spread after each add, so they end at 100 divided by the final size. Adding
        // 2 items to an empty list first gives 100, then 50 and 50.
        for (int i = 0; i < columns.size(); i++) {
            mColumnConfigFxList.add(columns.get(i));
            if (!mAsPercentHumanModified && (((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE
                    || ((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE_AVOID_WHITES)) {
                Double newValue = 100d / mColumnConfigFxList.size();
                for (ColumnConfigFxListItem column : mColumnConfigFxList) {
                    column.setAsPercent(newValue);
                }
            } else {
                // Outside auto-spread, each added item starts at 0.
                columns.get(i).setAsPercent(0.0);
            }
        }

        update();

        scrollListViewToBottom();
    }


    /**
     * Checks if page has changes
     *
     * @return true/false
     */
    public boolean hasChanges() {

        // In edit mode a change means the rebuilt formula differs from the original string. For a
        // new formula, any item counts as a change.
        if (((FormulaFxDlgFragment) getParentFragment()).getMode() == FormulaFxDlgFragment.FX_MODE_EDIT) {
            return !((FormulaFxDlgFragment) getParentFragment()).getFormula().equals(getFunctionFormula());
        }
        return mColumnConfigFxList.size() > 0;
    }

    /**
     * Checks if can save
     *
     * @return true/false
     */
    public boolean canSave() {

        // Saving needs at least one column.
        return mColumnConfigFxList.size() > 0;
    }

    /**
     * Refreshes the empty-list text, the footer total and the rows. It needs the adapter built in
     * onActivityCreated.
     */
    public void update() {
        txtNoColumnsSelected.setVisibility(mColumnConfigFxList.size() > 0 ? View.GONE : View.VISIBLE);

        if (((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE
                || ((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE_AVOID_WHITES) {
            if (mColumnConfigFxList.size() > 0) {
                mListFooterView.setVisibility(View.VISIBLE);
                Double total = 0d;
                // Null items and null percentages are skipped. For 50, 30 and 20 the footer shows
                // "100 ".
                for (ColumnConfigFxListItem column : mColumnConfigFxList) {
                    if (column != null && column.getAsPercent() != null) {
                        total += column.getAsPercent();
                    }
                }
                tvTotalAsPercentValue.setText(mDecimalFormat.format(total) + " ");
            } else {
                mListFooterView.setVisibility(View.GONE);
            }
        } else {
            mListFooterView.setVisibility(View.GONE);
        }
        mColumnConfigFxListAdapter.notifyDataSetChanged();
    }

    /**
     * Gets the function formula
     *
     * @return function formula
     */
    public String getFunctionFormula() {
        String functionFormula;
        int fxMode = ((FormulaFxDlgFragment) getParentFragment()).getFxMode();

        // Modes 0, 1, 2 and 6 also pass the avoid-whites checkbox state. Other modes use the
        // overload without it.
        switch (fxMode) {
            case 0:
            case 1:
            case 2:
            case 6:
                functionFormula = ColumnConfig.getFunctionFormula(
                        fxMode,
                        mColumnConfigFxList, mCbAvoidWhites.isChecked());
                break;

            default:
                functionFormula =
                        ColumnConfig.getFunctionFormula(fxMode, mColumnConfigFxList);
                break;
        }

        // Replaces every occurrence of the formula_generator_decimalpoint string with ".", so the
        // stored formula always uses a dot.
        functionFormula = functionFormula.replace(getString(R.string.formula_generator_decimalpoint), ".");

        return functionFormula;
    }

    /**
     * Splits the column config functional string and sets them to the lists.
     *
     * @param formula functional string
     */
    private void splitFormula(String formula) {
        // Parsed items are appended to the current list.
        mColumnConfigFxList.addAll(ColumnConfig.splitFunctionFormula(mContext,
                ((FormulaFxDlgFragment) getParentFragment()).getFxMode(), formula));
    }

    /**
     * Row clicks do nothing.
     */
    private final AdapterView.OnItemClickListener lvColumnConfigsOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        }
    };

    private final View.OnClickListener mDeleteOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position;

            // The row's tag is read as the item's index in the list.
            position = (int) v.getTag();
            if (editMode) {
                mColumnConfigFxList.remove(position);

                // Re-spreads after a removal: going from 3 items to 2 gives 50 each. If the list
                // becomes empty, the loop has nothing to change.
                if (!mAsPercentHumanModified && (((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE
                        || ((FormulaFxDlgFragment) mParentFragment).getFxMode() == ColumnConfig.FX_WEIGHTED_AVERAGE_AVOID_WHITES)) {
                    Double newValue = 100d / mColumnConfigFxList.size();
                    for (ColumnConfigFxListItem column : mColumnConfigFxList) {
                        column.setAsPercent(newValue);
                    }
                }

                // Closes the swipes and ends edit mode, so each further delete needs the edit icon
                // again.
                mColumnConfigListView.closeAllItems();
                editMode = false;

                update();
            }
        }
    };


}
