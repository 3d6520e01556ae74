/*
 * Builds the header of a category column as a vertical block: a title row with an add icon, the
 * category's own cell, and below it the views of its child columns when the category is unfolded.
 * updateViewFromModel clears and rebuilds both containers on each call, hands out grid positions
 * one after another starting with the category cell, and returns the next unused position to its
 * caller. A click on the title row is forwarded to whatever listener the last bind stored, which
 * is none for a read-only group.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.domain.Constants;
import com.melsavik.grid.GridHeaderColumnCellCallback;
import com.melsavik.grid.GridHeaderColumnHelper;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nullable;

public class GridColumnConfigCategoryView extends GridColumnContainerView {

    @BindView(R.id.ll_column_config_category_header)
    ViewGroup columnConfigCategoryHeader;

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.grid_column_children)
    LinearLayout gridColumnChildren;

    @BindView(R.id.v_column_category_cell)
    LinearLayout viewColumnCategoryCell;

    @BindView(R.id.iv_add)
    ImageView ivAdd;

    private View.OnClickListener addNewChildColumnOnClickListener;

    public GridColumnConfigCategoryView(Context context) {
        this(context, null);
    }

    public GridColumnConfigCategoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridColumnConfigCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(LinearLayout.VERTICAL);
        setWillNotDraw(false);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.view_grid_column_category_item, this, true);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.TOP);

        // Binding has to happen before initializeViews, which works on the bound header and ivAdd.
        ButterKnife.bind(this, v);

        initializeViews();
    }

    @Override
    protected void init() {
        super.init();

        // Starts white; updateViewFromModel may replace the overlay with the category colour.
        setRealBackgroundColor(Color.WHITE);
        setOverlayBackgroundColor(Color.WHITE);
    }

    /**
     * Both gesture hooks return false, so the container itself acts on neither a long press nor a
     * tap.
     */
    @Override
    public boolean onViewLongPress(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onViewSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public int updateViewFromModel(int position, Fragment parentFragment, Group group, Tab tab, ColumnConfig itemModel, int height, boolean showHiddenColumns, GridHeaderColumnCellCallback callback, GridColumnBaseCellView.ViewModelBinder viewModelBinder) {
        // The width covers the category and its children, counting hidden ones only when
        // showHiddenColumns is set.
        int width = GridHeaderColumnHelper.getWidthWithChildren(itemModel, showHiddenColumns);

        setWidth(Helper.convertFakePixelsToFakeDp(mResources, width));
        setHeight(height);

        columnConfigCategoryHeader.setTag(itemModel);

        // Height left for the category cell and the child columns below the title row.
        int heightWithoutTitle = mHeight - GridHeaderColumnHelper.getColumnCategoryHeaderHeight(mContext);

        Integer categoryColumnBackgroundColor = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(itemModel);

        if (categoryColumnBackgroundColor != null) {
            setOverlayBackgroundColor(categoryColumnBackgroundColor);
        }

        if (itemModel.isCategoryChildColumn()) {
            setBackgroundColor(categoryColumnBackgroundColor);
        }

        // The category cell takes position and each child the value returned for the one before,
        // e.g. a folded category bound at position 3 returns 4.
        int currentPosition = position;
        tvTitle.setText(itemModel.getTitle());

        // Both containers are emptied first so a rebind does not stack old cells.
        viewColumnCategoryCell.removeAllViews();

        GridColumnConfigCategoryCellView gridColumnConfigCategoryCellView = GridHeaderColumnHelper.createColumnConfigCategoryCellView(mContext, currentPosition,
                parentFragment, group, tab, itemModel, heightWithoutTitle, showHiddenColumns, callback, viewModelBinder);
        itemModel.setView(gridColumnConfigCategoryCellView);

        currentPosition++;
        viewColumnCategoryCell.addView(gridColumnConfigCategoryCellView);

        gridColumnChildren.removeAllViews();

        // Se comprueba si la categoría está plegada o desplegada
        if (itemModel.isFolded()) {
            // A folded category shows no children but still registers this view as its header
            // view.
            gridColumnChildren.setVisibility(View.GONE);
            itemModel.setCategoryHeaderView(this);
        } else {
            gridColumnChildren.setVisibility(View.VISIBLE);

            ArrayList<ColumnConfig> sortedColumnConfigChildren = new ArrayList<>(Collections2.filter(itemModel.getSortedColumnConfigChildren(),
                    new Predicate<ColumnConfig>() {
                        @Override
                        public boolean apply(@Nullable ColumnConfig columnConfig) {
                            // Keeps visible children, and hidden ones only when showHiddenColumns
                            // is set.
                            return !columnConfig.isHidden() || (columnConfig.isHidden() && showHiddenColumns);
                        }

                    }));

            int maxColumnsPerGrid = ColumnConfig.getGridMaxColumns();

            // Se comprueba si la categoría tiene cabeceras
            if (sortedColumnConfigChildren.size() > 0) {
				for (ColumnConfig columnConfig : sortedColumnConfigChildren) {
					// Children whose position has reached getGridMaxColumns are skipped; if all
					// are skipped this view is not registered as the header view.
					if (currentPosition < maxColumnsPerGrid) {
						Map.Entry<? extends View, Integer> gridColumnConfigCellView = GridHeaderColumnHelper.createViewForColumnConfig(mContext, currentPosition, parentFragment, group, tab, columnConfig,
                                heightWithoutTitle, showHiddenColumns, callback, viewModelBinder);

						View view = gridColumnConfigCellView.getKey();

						currentPosition = gridColumnConfigCellView.getValue();
						gridColumnChildren.addView(view);

						itemModel.setCategoryHeaderView(this);
					}
				}
            } else {
                itemModel.setCategoryHeaderView(this);
            }
        }

		// Si no se trata de un grupo cerrado se asigna el listener correspondiente
		if (!group.isReadOnly()) {
            // The header listener reads this field on each click, so a rebind changes or clears
            // the action without registering again.
            addNewChildColumnOnClickListener = callback.getCategoryColumnOnClickListener();
        } else {
            addNewChildColumnOnClickListener = null;
        }

        return currentPosition;
    }

    private void initializeViews() {
        // Registered once; each click passes the header view on to the stored listener, or does
        // nothing while it is null.
        columnConfigCategoryHeader.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                if (addNewChildColumnOnClickListener != null) {
                    addNewChildColumnOnClickListener.onClick(v);
                }
            }
        });

        ivAdd.setColorFilter(getResources().getColor(R.color.additio_new_black), PorterDuff.Mode.MULTIPLY);
    }
}
