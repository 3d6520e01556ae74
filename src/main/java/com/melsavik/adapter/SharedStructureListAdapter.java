/*
 * Shows shared structure items in a searchable list, each row having a title and a description
 * that is hidden when blank. getView inflates the given layout for a new row view and keeps its
 * text views in a ViewHolder stored as the view's tag, reusing that holder when a tagged view is
 * recycled. The holder also records the item's id, so code holding a row view can tell which item
 * it shows.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class SharedStructureListAdapter extends SearchableListAdapter<SharedStructureListItem> {

	public static class ViewHolder {
		Integer id;
		TypefaceTextView title;
		TypefaceTextView description;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }
    }

	private final int layout;
	private final LayoutInflater mInflater;
    private final ArrayList<SharedStructureListItem> items;

	public SharedStructureListAdapter(Context context, ArrayList<SharedStructureListItem> items, int layout) {
			super(context, items);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
			this.layout = layout;
	}

    @Override
    public ArrayList<SharedStructureListItem> getItems() {
        return items;
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the item's id rather than the item itself.
		return items.get(position).getId();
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
			// Only tagged views are reused; an untagged convertView is replaced by a new
			// inflation.
			if (convertView != null && convertView.getTag() != null) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = mInflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.title = (TypefaceTextView) view.findViewById(R.id.txt_title);
				holder.description = (TypefaceTextView) view.findViewById(R.id.txt_description);
				view.setTag(holder);
			}
			SharedStructureListItem item = items.get(position);
			if (item != null) {
                holder.setId(item.getId());
                holder.title.setText(item.getTitle());
				String description = item.getDescription();
				// Null and zero-length descriptions both hide the view, and the else branch sets
				// VISIBLE explicitly because a recycled row may have been hidden for an earlier
				// item.
				if(TextUtils.isEmpty(description)){
					holder.description.setVisibility(View.GONE);
				}else{
					holder.description.setVisibility(View.VISIBLE);
					holder.description.setText(description);
				}
			}
			return view;
		} catch (Exception e) {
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
