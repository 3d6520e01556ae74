/*
 * Holds the set of View listeners that a grid column header cell is wired with, so the
 * header-building code can take one object instead of seven separate callbacks. The annotations
 * mark the title click and title context-menu listeners as required. The add-column, category,
 * inner-category, inner-formula and inner-activity listeners may be null, and the two-argument
 * constructor leaves all five null. Each field has a setter, so a listener swapped after
 * construction is what later getter calls return. Subclasses add listeners for more specialised
 * header cells and pass the shared ones up through the seven-argument constructor.
 */
package com.melsavik.grid;

import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GridHeaderColumnCellCallback {
    /**
     * Required listener; the annotations mark this one and the context-menu listener below as
     * never null, unlike the five that follow.
     */
    private OnClickListener columnTitleOnClickListener;
    private OnCreateContextMenuListener columnTitleOnCreateContextMenuListener;
    /**
     * Optional listeners from here down. When the caller supplied none, the getters return null,
     * as their annotations state, so anything attaching them must allow for that.
     */
    private OnClickListener addColumnListener;
    private OnClickListener categoryColumnOnClickListener;
    private OnClickListener innerCategoryColumnOnClickListener;
    private OnClickListener innerFormulaOnClickListener;
    private OnClickListener innerActivityOnClickListener;

    public GridHeaderColumnCellCallback(final @NotNull OnClickListener columnTitleOnClickListener,
                                        final @NotNull OnCreateContextMenuListener columnTitleOnCreateContextMenuListener
    ) {
        // Delegates to the full constructor with null for all five optional listeners. This suits
        // headers that only react to taps and context menus on the title.
        this(columnTitleOnClickListener,
                columnTitleOnCreateContextMenuListener,
                null,
                null,
                null,
                null,
                null);
    }

    public GridHeaderColumnCellCallback(final @NotNull OnClickListener columnTitleOnClickListener,
                                        final @NotNull OnCreateContextMenuListener columnTitleOnCreateContextMenuListener,
                                        final @Nullable OnClickListener addColumnListener,
                                        final @Nullable OnClickListener categoryColumnOnClickListener,
                                        final @Nullable OnClickListener innerCategoryColumnOnClickListener,
                                        final @Nullable OnClickListener innerFormulaOnClickListener,
                                        final @Nullable OnClickListener innerActivityOnClickListener
    ) {
        // Each field takes its matching parameter. Both subclasses rely on this constructor to
        // store the shared listeners, so a listener added here also needs a parameter in their
        // super calls.
        this.columnTitleOnClickListener = columnTitleOnClickListener;
        this.columnTitleOnCreateContextMenuListener = columnTitleOnCreateContextMenuListener;
        this.addColumnListener = addColumnListener;
        this.categoryColumnOnClickListener = categoryColumnOnClickListener;
        this.innerCategoryColumnOnClickListener = innerCategoryColumnOnClickListener;
        this.innerFormulaOnClickListener = innerFormulaOnClickListener;
        this.innerActivityOnClickListener = innerActivityOnClickListener;
    }

    public @NotNull OnClickListener getColumnTitleOnClickListener() {
        return columnTitleOnClickListener;
    }

    public void setColumnTitleOnClickListener(@NotNull OnClickListener columnTitleOnClickListener) {
        this.columnTitleOnClickListener = columnTitleOnClickListener;
    }

    public @NotNull OnCreateContextMenuListener getColumnTitleOnCreateContextMenuListener() {
        return columnTitleOnCreateContextMenuListener;
    }

    public void setColumnTitleOnCreateContextMenuListener(@NotNull OnCreateContextMenuListener columnTitleOnCreateContextMenuListener) {
        this.columnTitleOnCreateContextMenuListener = columnTitleOnCreateContextMenuListener;
    }

    public @Nullable OnClickListener getAddColumnListener() {
        return addColumnListener;
    }

    public void setAddColumnListener(@Nullable OnClickListener addColumnListener) {
        this.addColumnListener = addColumnListener;
    }

    /**
     * The inner-category, inner-formula and inner-activity accessors are overridden in
     * GridHeaderColumnConfigCallback, which keeps its own fields for them. On that subtype these
     * methods do not read the fields of this class.
     */
    public @Nullable OnClickListener getInnerCategoryColumnOnClickListener() {
        return innerCategoryColumnOnClickListener;
    }

    public void setInnerCategoryColumnOnClickListener(@Nullable OnClickListener innerCategoryColumnOnClickListener) {
        this.innerCategoryColumnOnClickListener = innerCategoryColumnOnClickListener;
    }

    public @Nullable OnClickListener getCategoryColumnOnClickListener() {
        return categoryColumnOnClickListener;
    }

    public void setCategoryColumnOnClickListener(@Nullable OnClickListener categoryColumnOnClickListener) {
        this.categoryColumnOnClickListener = categoryColumnOnClickListener;
    }

    public @Nullable OnClickListener getInnerFormulaOnClickListener() {
        return innerFormulaOnClickListener;
    }

    public void setInnerFormulaOnClickListener(@Nullable OnClickListener innerFormulaOnClickListener) {
        this.innerFormulaOnClickListener = innerFormulaOnClickListener;
    }

    public @Nullable OnClickListener getInnerActivityOnClickListener() {
        return innerActivityOnClickListener;
    }

    public void setInnerActivityOnClickListener(@Nullable OnClickListener innerActivityOnClickListener) {
        this.innerActivityOnClickListener = innerActivityOnClickListener;
    }
}
