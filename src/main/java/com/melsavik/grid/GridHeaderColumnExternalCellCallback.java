/*
 * Extends the header-cell listener bundle with a click listener and a context-menu listener for an
 * external average column, both marked required by the annotations. The seven shared listeners are
 * forwarded to the superclass constructor unchanged. Unlike the configuration subtype, this class
 * overrides no inherited accessor, so the inner-category, formula and activity listeners are read
 * from the superclass fields.
 */
package com.melsavik.grid;

import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GridHeaderColumnExternalCellCallback extends GridHeaderColumnCellCallback {
    private OnClickListener averageColumnExternalOnClickListener;
    /**
     * Holds an OnCreateContextMenuListener despite the OnLongClick in its name.
     * getAverageColumnExternalOnCreateContextMenuListener reads it, and
     * setAverageColumnExternalOnLongClickListener replaces it.
     */
    private OnCreateContextMenuListener averageColumnExternalOnLongClickListener;

    public GridHeaderColumnExternalCellCallback(final @NotNull OnClickListener columnTitleOnClickListener,
                                                final @NotNull OnCreateContextMenuListener columnTitleOnCreateContextMenuListener,
                                                final @NotNull OnClickListener averageColumnExternalOnClickListener,
                                                final @NotNull OnCreateContextMenuListener averageColumnExternalOnLongClickListener,
                                                final @Nullable OnClickListener addColumnListener,
                                                final @Nullable OnClickListener categoryColumnOnClickListener,
                                                final @Nullable OnClickListener innerCategoryColumnOnClickListener,
                                                final @Nullable OnClickListener innerFormulaOnClickListener,
                                                final @Nullable OnClickListener innerActivityOnClickListener) {
        // The super call must come first. The two average-column listeners are assigned after it
        // and are the only state this class adds.
        super(columnTitleOnClickListener,
                columnTitleOnCreateContextMenuListener,
                addColumnListener,
                categoryColumnOnClickListener,
                innerCategoryColumnOnClickListener,
                innerFormulaOnClickListener,
                innerActivityOnClickListener);

        this.averageColumnExternalOnClickListener = averageColumnExternalOnClickListener;
        this.averageColumnExternalOnLongClickListener = averageColumnExternalOnLongClickListener;
    }

    public @NotNull OnClickListener getAverageColumnExternalOnClickListener() {
        return averageColumnExternalOnClickListener;
    }

    public void setAverageColumnExternalOnClickListener(@NotNull OnClickListener averageColumnExternalOnClickListener) {
        this.averageColumnExternalOnClickListener = averageColumnExternalOnClickListener;
    }

    public @NotNull OnCreateContextMenuListener getAverageColumnExternalOnCreateContextMenuListener() {
        return averageColumnExternalOnLongClickListener;
    }

    public void setAverageColumnExternalOnLongClickListener(@NotNull OnCreateContextMenuListener averageColumnExternalOnLongClickListener) {
        this.averageColumnExternalOnLongClickListener = averageColumnExternalOnLongClickListener;
    }
}
