package com.melsavik.adapter;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base for list adapters that can react to the list's scroll state; each subclass decides what
 * busy and idle mean.
 */
public abstract class AbstractListAdapter extends BaseAdapter {

	/** Indica si el listview es busy */
	protected boolean busy;

	/**
	 * Contexto
	 */
	protected Context context;

	/**
	 * Contructor del adaptador.
	 * 
	 * @param context
	 *            Contexto
	 */
	public AbstractListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Establece el estado del scroll
	 * 
	 * @param scrollStatus
	 *            Indica el estado piel scroll (busy)
	 */
	public abstract void setScrollStatus(boolean scrollStatus);

	/**
	 * Accion al finalizar el scroll.
	 */
	public abstract void scrollIdle(AbsListView listView);

	/**
	 * Devuelve una lista con los elementos del adaptador
	 */
	public ArrayList<?> getItems() {
		// Subclasses without a backing list keep this null, so callers must check for null.
		return null;
	}

}
