/*
 * Provides a GridHeaderColumnCellCallback whose seven constructor arguments are all null.
 */
package com.melsavik.grid;

public class NilGridHeaderColumnCellCallback extends GridHeaderColumnCellCallback {

	public NilGridHeaderColumnCellCallback() {
		super(null, null, null, null, null, null, null);
	}
}
