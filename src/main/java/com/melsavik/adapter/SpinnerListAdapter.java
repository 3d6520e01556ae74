/*
 * Shows a list of strings, one per row, in the given layout. Rows are recycled through a
 * ViewHolder kept in the view's tag, and a null string leaves whatever text a recycled row already
 * had.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import butterknife.R;

import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class SpinnerListAdapter extends AbstractListAdapter {

	public static class ViewHolder {
		TypefaceTextView text;
    }

	private final int layout;
	private final LayoutInflater mInflater;
    private final ArrayList<String> items;

    public View.OnClickListener listener;

	public SpinnerListAdapter(Context context, ArrayList<String> items, int layout) {
			super(context);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
			this.layout = layout;
	}

    @Override
    public ArrayList<String> getItems() {
        return items;
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the string; the string is available from
		// getItems.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try {
			ViewHolder holder;
			// An untagged convertView is not reused; a new row is inflated instead.
			if (convertView != null && convertView.getTag() != null) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = mInflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.text = (TypefaceTextView) view.findViewById(R.id.text);
				view.setTag(holder);
			}
			String text = items.get(position);
			if (text != null) {
				holder.text.setText(text);
            }
			return view;
		} catch (Exception e) {
			// Failures are printed, and the view built so far, or the unchanged convertView, is
			// returned.
			e.printStackTrace();
			return view;
		}
	}
    
	@Override
    public void scrollIdle(AbsListView view) {
		// Hacer nada
		
	}

	@Override
	public void setScrollStatus(boolean scrollStatus) {
		// Nada
		
	}
}
