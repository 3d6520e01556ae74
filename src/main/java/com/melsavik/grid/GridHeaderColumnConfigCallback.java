/*
 * Extends the header-cell listener bundle for column-configuration cells with click and
 * context-menu listeners for a skill area and a standard area; the annotations mark all four as
 * required. The constructor forwards the seven shared listeners to the superclass, then stores the
 * three inner listeners a second time in fields declared here. The overridden accessors read and
 * write those second copies. As a result, the superclass's inner fields keep their constructor
 * values, while accessors on this type see only the copies below. The title, add-column and
 * category listeners still live only in the superclass.
 */
package com.melsavik.grid;

import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GridHeaderColumnConfigCallback extends GridHeaderColumnCellCallback {
    /**
     * The skill and standard listeners exist only on this subtype, so header code needs a
     * reference typed as this class, not the base class, to reach them.
     */
    private OnClickListener columnSkillOnClickListener;
    private OnCreateContextMenuListener columnSkillOnCreateContextMenuListener;
    private OnClickListener columnStandardOnClickListener;
    private OnCreateContextMenuListener columnStandardOnCreateContextMenuListener;
    /**
     * These three fields have the same names as private superclass fields and hide them. They are
     * set from the same constructor arguments, so both copies start out equal.
     */
    private OnClickListener innerCategoryColumnOnClickListener;
    private OnClickListener innerFormulaOnClickListener;
    private OnClickListener innerActivityOnClickListener;

    public GridHeaderColumnConfigCallback(final @NotNull OnClickListener columnTitleOnClickListener,
                                          final @NotNull OnCreateContextMenuListener columnTitleOnCreateContextMenuListener,
                                          final @NotNull OnClickListener columnSkillOnClickListener,
                                          final @NotNull OnCreateContextMenuListener periodSkillOnCreateContextMenuListener,
                                          final @NotNull OnClickListener columnStandardOnClickListener,
                                          final @NotNull OnCreateContextMenuListener columnStandardOnCreateContextMenuListener,
                                          final @Nullable OnClickListener addColumnListener,
                                          final @Nullable OnClickListener categoryColumnOnClickListener,
                                          final @Nullable OnClickListener innerCategoryColumnOnClickListener,
                                          final @Nullable OnClickListener innerFormulaOnClickListener,
                                          final @Nullable OnClickListener innerActivityOnClickListener)
    {
        // Passes the shared listeners up first, since Java requires the super call before any
        // field assignment in this constructor.
        super(columnTitleOnClickListener,
                columnTitleOnCreateContextMenuListener,
                addColumnListener,
                categoryColumnOnClickListener,
                innerCategoryColumnOnClickListener,
                innerFormulaOnClickListener,
                innerActivityOnClickListener);

        this.columnSkillOnClickListener = columnSkillOnClickListener;
        // The context-menu parameter for the skill area is named
        // periodSkillOnCreateContextMenuListener, but it is stored in
        // columnSkillOnCreateContextMenuListener, which getColumnSkillOnCreateContextMenuListener
        // returns.
        this.columnSkillOnCreateContextMenuListener = periodSkillOnCreateContextMenuListener;
        this.columnStandardOnClickListener = columnStandardOnClickListener;
        this.columnStandardOnCreateContextMenuListener = columnStandardOnCreateContextMenuListener;

        // These receive the same values already given to super. This is needed because the
        // overrides below read these fields rather than the superclass ones, and would otherwise
        // return null.
        this.innerCategoryColumnOnClickListener = innerCategoryColumnOnClickListener;
        this.innerFormulaOnClickListener = innerFormulaOnClickListener;
        this.innerActivityOnClickListener = innerActivityOnClickListener;
    }

    public @NotNull OnClickListener getColumnSkillOnClickListener() {
        return columnSkillOnClickListener;
    }

    public void setColumnSkillOnClickListener(@NotNull OnClickListener columnSkillOnClickListener) {
        this.columnSkillOnClickListener = columnSkillOnClickListener;
    }

    public @NotNull OnCreateContextMenuListener getColumnSkillOnCreateContextMenuListener() {
        return columnSkillOnCreateContextMenuListener;
    }

    public void setColumnSkillOnCreateContextMenuListener(@NotNull OnCreateContextMenuListener columnSkillOnCreateContextMenuListener) {
        this.columnSkillOnCreateContextMenuListener = columnSkillOnCreateContextMenuListener;
    }

    public @NotNull OnClickListener getColumnStandardOnClickListener() {
        return columnStandardOnClickListener;
    }

    public void setColumnStandardOnClickListener(@NotNull OnClickListener columnStandardOnClickListener) {
        this.columnStandardOnClickListener = columnStandardOnClickListener;
    }

    public @NotNull OnCreateContextMenuListener getColumnStandardOnCreateContextMenuListener() {
        return columnStandardOnCreateContextMenuListener;
    }

    public void setColumnStandardOnCreateContextMenuListener(@NotNull OnCreateContextMenuListener columnStandardOnCreateContextMenuListener) {
        this.columnStandardOnCreateContextMenuListener = columnStandardOnCreateContextMenuListener;
    }

    @Override
    public @Nullable OnClickListener getInnerCategoryColumnOnClickListener() {
        return innerCategoryColumnOnClickListener;
    }

    /**
     * Updates only this class's field. The superclass copy keeps the value given at construction.
     */
    @Override
    public void setInnerCategoryColumnOnClickListener(@Nullable OnClickListener innerCategoryColumnOnClickListener) {
        this.innerCategoryColumnOnClickListener = innerCategoryColumnOnClickListener;
    }

    @Override
    public @Nullable OnClickListener getInnerFormulaOnClickListener() {
        return innerFormulaOnClickListener;
    }

    @Override
    public void setInnerFormulaOnClickListener(@Nullable OnClickListener innerFormulaOnClickListener) {
        this.innerFormulaOnClickListener = innerFormulaOnClickListener;
    }

    @Override
    public @Nullable OnClickListener getInnerActivityOnClickListener() {
        return innerActivityOnClickListener;
    }

    @Override
    public void setInnerActivityOnClickListener(@Nullable OnClickListener innerActivityOnClickListener) {
        this.innerActivityOnClickListener = innerActivityOnClickListener;
    }
}
