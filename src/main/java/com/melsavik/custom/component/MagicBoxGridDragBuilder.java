package com.melsavik.custom.component;

import com.melsavik.grid.GridColumnValueView;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;

/**
 * Makes the drag listener for one grid cell, so a magic box value dropped on the cell is applied
 * to that cell's column config and value.
 */
public abstract class MagicBoxGridDragBuilder {

    public abstract MagicBoxGridDragEventListener build(GridColumnValueView columnValueView, ColumnConfig columnConfig,
                                                        ColumnValue columnValue);
}
